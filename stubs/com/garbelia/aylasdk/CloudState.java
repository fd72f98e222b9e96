// Stand-in for the Ayla cloud service behind the SDK: its in-memory state (the SDK has no class of this name).
/*
 * Loaded lazily once per process from the JSON file named by the system property garbelia.cloud.data
 * (unset: an empty cloud); reset() drops it so that the next use reloads the file. Format:
 * {
 *   "accounts": [{ "email", "password", "firstname", "lastname", "phone", "phoneCountryCode", "country",
 *                  "street", "city", "state", "zip", "confirmed": bool, "datums": {key: string}, "devices": [unit] }],
 *   "setupDevices": [unit + "ssid"],   devices in setup mode, SSID matching ^Garbelia-.*
 *   "homeNetworks": [{ "ssid", "security" ("None", "WPA2 Personal AES", ...), "signal" (dBm int), "password" }],
 *   "dealers": {dealerId: {"Email", "Phone", "Title"}}   read by the dealer-details stand-in, not here
 * }
 * unit: { "dsn", "oemModel", "productName", "connectedAt" (ISO-8601 instant), "online": bool, "tzId" (optional),
 *         "properties": {name: {"baseType": "integer"|"boolean"|"string"|"decimal", "value"}} }
 * Integer and boolean values are JSON integers (0/1 for booleans); strings are strings.
 * Mails go to the folder named by the system property garbelia.cloud.outbox (default <java.io.tmpdir>/garbelia-outbox),
 * one text file each.
 */
package com.garbelia.aylasdk;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CloudState {
    public static final class Account {
        public String email, password, firstname, lastname, phone, phoneCountryCode, country, street, city, state, zip;
        public String uuid = UUID.randomUUID().toString(), confirmToken, resetToken;
        public boolean confirmed;
        public final Map<String, String> datums = new LinkedHashMap<>();
        public final List<Unit> devices = new ArrayList<>();
        public final List<AylaContact> contacts = new ArrayList<>();

        /** The access token: it stays valid until the password changes or the account goes. */
        public String token() {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest((email.toLowerCase() + ":" + password).getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 20; i++) sb.append(String.format("%02x", hash[i]));
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        AylaUser toUser() {
            AylaUser u = new AylaUser();
            u.setEmail(email); u.setFirstname(firstname); u.setLastname(lastname); u.setPhone(phone);
            u.setPhoneCountryCode(phoneCountryCode); u.setCountry(country); u.setStreet(street);
            u.setCity(city); u.setState(state); u.setZip(zip);
            u.uuid = uuid;
            return u;
        }
    }

    public static final class Unit {
        public String dsn, oemModel, productName, tzId, ssid;
        public Date connectedAt;
        public boolean online;
        /** Setup mode: the home network the device joined and the setup token it was given. */
        public String joinedNetwork, setupToken, registrationToken;
        public final Map<String, Prop> props = new LinkedHashMap<>();
        public final List<AylaDeviceNotification> notifications = new ArrayList<>();
        /** What the unit reports at its next poll: its answers to the commands written since. */
        final Map<String, Object> nextReport = new LinkedHashMap<>();

        /** A GBE or GBX softener answers a command from the value written and its current properties. */
        void command(String name, Object value) {
            boolean gbx = oemModel != null && oemModel.startsWith("GBX");
            if (!(gbx || oemModel != null && oemModel.startsWith("01030728")) || !(value instanceof Integer)) return;
            int v = (Integer) value;
            String status = gbx ? "unit_status_1" : "unit_status";
            if (name.equals("regen") && v == 2) {
                nextReport.put("regen_tonight_pending", 1);
                nextReport.put(gbx ? "last_regen_trigger_1" : "last_regen_trigger", gbx ? 2 : 1);
            } else if (name.equals("regen") && v == 1) {
                nextReport.put(status, 3);
            } else if (name.equals("regen") && v == 0) {
                nextReport.put("regen_tonight_pending", 0);
                if (intValue(status) == 3) nextReport.put(status, 1);
            } else if (name.equals("set_manual_salt_level_fill") && v >= 0 && v <= 3) {
                // A GBX with its salt level monitor (accessory bit 2) reports what it senses: a check keeps the level.
                boolean sensor = gbx && (intValue("accessories_installed") & 2) != 0;
                nextReport.put("manual_salt_level_rem_calc", sensor ? intValue("manual_salt_level_rem_calc") : 25 * (v + 1));
                nextReport.put(name, 255);
            } else if (name.equals("set_standard_bypass") && v >= 0 && v <= 6) {
                nextReport.put(status, v == 0 ? 1 : gbx ? 6 : 4);
                nextReport.put("time_rem_in_position", v == 0 ? 0 : v == 6 ? 255 : v == 5 ? 180 : 30 * v);
            }
        }

        /** The unit's report at a poll: its answers become its property values. */
        void report() {
            for (Map.Entry<String, Object> e : nextReport.entrySet()) {
                Prop prop = props.get(e.getKey());
                if (prop != null) {
                    prop.value = e.getValue();
                    prop.updatedAt = new Date();
                }
            }
            nextReport.clear();
        }

        private int intValue(String name) {
            Prop prop = props.get(name);
            return prop != null && prop.value instanceof Integer ? (Integer) prop.value : 0;
        }
    }

    public static final class Prop {
        public String baseType;
        public Object value;
        public Date updatedAt;
        public final List<AylaPropertyTrigger> triggers = new ArrayList<>();
    }

    public static final class Network {
        public String ssid, security, password;
        public int signal;
    }

    /** Work done on the main looper; it answers a value or throws the error to deliver. */
    public interface Work<T> {
        T run() throws AylaError;
    }

    /** Marks a value that does not fit a property's base type. */
    static final Object INVALID = new Object();

    private static CloudState instance;
    private static int mailCount;

    public final List<Account> accounts = new ArrayList<>();
    public final List<Unit> setupDevices = new ArrayList<>();
    public final List<Network> homeNetworks = new ArrayList<>();
    private int nextId = 1;

    public static synchronized CloudState get() {
        if (instance == null) instance = load();
        return instance;
    }

    /** Drops the state and closes every session; the next use reloads the data file. */
    public static void reset() {
        MiteNia.sharedInstance().dropSessions();
        synchronized (CloudState.class) {
            instance = null;
        }
    }

    /** Runs the work on the main looper, later, and answers through the listeners. */
    public static <T> AylaAPIRequest<T> call(Response.Listener<T> success, ErrorListener failure, Work<T> work) {
        post(() -> {
            T result;
            try {
                result = work.run();
            } catch (AylaError e) {
                if (failure != null) failure.onErrorResponse(e);
                return;
            }
            if (success != null) success.onResponse(result);
        });
        return new AylaAPIRequest<>();
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A server error with a Rails-style body, e.g. errors("email", "has already been taken"). */
    public static ServerError errors(int code, String... fieldMessagePairs) {
        StringBuilder sb = new StringBuilder("{\"errors\":{");
        for (int i = 0; i < fieldMessagePairs.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(fieldMessagePairs[i]).append("\":[\"").append(fieldMessagePairs[i + 1]).append("\"]");
        }
        return new ServerError(code, sb.append("}}").toString());
    }

    static boolean validPassword(String password) {
        return password != null && password.length() >= 8 && password.length() <= 128;
    }

    int nextId() {
        return nextId++;
    }

    public Account account(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) return a;
        return null;
    }

    public Unit setupDevice(String dsn) {
        for (Unit u : setupDevices) if (u.dsn.equals(dsn)) return u;
        return null;
    }

    public Network homeNetwork(String ssid) {
        for (Network n : homeNetworks) if (n.ssid.equals(ssid)) return n;
        return null;
    }

    /** Fits a value to a base type: Integer for integer and boolean, Double for decimal, else String. */
    static Object coerce(String baseType, Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        try {
            switch (baseType) {
                case "integer":
                    if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                case "boolean":
                    if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
                    return (value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim())) != 0 ? 1 : 0;
                case "decimal":
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
                default:
                    return value.toString();
            }
        } catch (NumberFormatException e) {
            return INVALID;
        }
    }

    /** Writes one mail into the outbox folder. */
    public static void mail(String to, String subject, String template, String token, String kind) {
        File dir = new File(System.getProperty("garbelia.cloud.outbox",
                new File(System.getProperty("java.io.tmpdir"), "garbelia-outbox").getPath()));
        String text = "To: " + to + "\nSubject: " + subject + "\nTemplate: " + template + "\nToken: " + token
                + "\nKind: " + kind + "\n";
        try {
            Files.createDirectories(dir.toPath());
            int n;
            synchronized (CloudState.class) {
                n = ++mailCount;
            }
            Files.write(new File(dir, System.currentTimeMillis() + "-" + n + "-" + kind + ".txt").toPath(),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CloudState load() {
        String path = System.getProperty("garbelia.cloud.data");
        CloudState state = new CloudState();
        if (path == null || path.isEmpty()) return state;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            JSONArray accounts = root.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject o = accounts.getJSONObject(i);
                Account a = new Account();
                a.email = o.getString("email");
                a.password = o.getString("password");
                a.firstname = o.optString("firstname", null);
                a.lastname = o.optString("lastname", null);
                a.phone = o.optString("phone", null);
                a.phoneCountryCode = o.optString("phoneCountryCode", null);
                a.country = o.optString("country", null);
                a.street = o.optString("street", null);
                a.city = o.optString("city", null);
                a.state = o.optString("state", null);
                a.zip = o.optString("zip", null);
                a.confirmed = o.optBoolean("confirmed", true);
                JSONObject datums = o.optJSONObject("datums");
                for (Iterator<String> k = datums == null ? null : datums.keys(); k != null && k.hasNext(); ) {
                    String key = k.next();
                    a.datums.put(key, datums.getString(key));
                }
                JSONArray devices = o.optJSONArray("devices");
                for (int j = 0; devices != null && j < devices.length(); j++) a.devices.add(unit(devices.getJSONObject(j)));
                state.accounts.add(a);
            }
            JSONArray setup = root.optJSONArray("setupDevices");
            for (int i = 0; setup != null && i < setup.length(); i++) state.setupDevices.add(unit(setup.getJSONObject(i)));
            JSONArray networks = root.optJSONArray("homeNetworks");
            for (int i = 0; networks != null && i < networks.length(); i++) {
                JSONObject o = networks.getJSONObject(i);
                Network n = new Network();
                n.ssid = o.getString("ssid");
                n.security = o.optString("security", "None");
                n.signal = o.optInt("signal", -60);
                n.password = o.optString("password", "");
                state.homeNetworks.add(n);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read cloud data from " + path, e);
        }
        return state;
    }

    private static Unit unit(JSONObject o) throws JSONException {
        Unit u = new Unit();
        u.dsn = o.getString("dsn");
        u.oemModel = o.optString("oemModel", null);
        u.productName = o.optString("productName", u.dsn);
        u.ssid = o.optString("ssid", null);
        u.tzId = o.optString("tzId", null);
        u.online = o.optBoolean("online", true);
        String connectedAt = o.optString("connectedAt", null);
        u.connectedAt = connectedAt == null ? new Date() : Date.from(Instant.parse(connectedAt));
        JSONObject props = o.optJSONObject("properties");
        for (Iterator<String> k = props == null ? null : props.keys(); k != null && k.hasNext(); ) {
            String name = k.next();
            JSONObject p = props.getJSONObject(name);
            Prop prop = new Prop();
            prop.baseType = p.optString("baseType", "integer");
            prop.value = coerce(prop.baseType, p.opt("value"));
            if (prop.value == INVALID) throw new JSONException("Bad value of " + u.dsn + "/" + name);
            prop.updatedAt = u.connectedAt;
            u.props.put(name, prop);
        }
        return u;
    }
}
