// Stand-in for the Ayla SDK's AylaSessionManager.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.auth.AylaAuthorization;
import com.garbelia.aylasdk.error.AuthError;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class AylaSessionManager {
    public interface SessionManagerListener {
        void authorizationRefreshed(String sessionName, AylaAuthorization authorization);

        void sessionClosed(String sessionName, AylaError error);
    }

    private final String sessionName;
    final String email;
    private final AylaDeviceManager deviceManager;
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private boolean closed;

    AylaSessionManager(String sessionName, String email) {
        this.sessionName = sessionName;
        this.email = email;
        this.deviceManager = new AylaDeviceManager(this);
    }

    public String getSessionName() {
        return sessionName;
    }

    public AylaDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void addListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    /** The signed-in account; an AuthError once the session is closed or the account is gone. */
    CloudState.Account account() throws AylaError {
        CloudState.Account a = closed ? null : CloudState.get().account(email);
        if (a == null) throw new AuthError("Unauthorized: no open session");
        return a;
    }

    /**
     * Listeners added through addListener are not told of the close here, while the Ayla SDK calls
     * sessionClosed on its listeners when a session shuts down.
     */
    void close() {
        closed = true;
        deviceManager.stop();
        MiteNia.sharedInstance().removeSession(this);
    }

    public AylaAPIRequest shutDown(Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                   ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            close();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest deleteAccount(Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.get().accounts.remove(account());
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest fetchUserProfile(Response.Listener<AylaUser> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> account().toUser());
    }

    public AylaAPIRequest updateUserProfile(AylaUser user, Response.Listener<AylaUser> successListener,
                                            ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = account();
            if (user.getFirstname() != null) a.firstname = user.getFirstname();
            if (user.getLastname() != null) a.lastname = user.getLastname();
            if (user.getPhone() != null) a.phone = user.getPhone();
            if (user.getPhoneCountryCode() != null) a.phoneCountryCode = user.getPhoneCountryCode();
            if (user.getCountry() != null) a.country = user.getCountry();
            if (user.getStreet() != null) a.street = user.getStreet();
            if (user.getCity() != null) a.city = user.getCity();
            if (user.getState() != null) a.state = user.getState();
            if (user.getZip() != null) a.zip = user.getZip();
            return a.toUser();
        });
    }

    public AylaAPIRequest updatePassword(String currentPassword, String newPassword,
                                         Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                         ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = account();
            List<String> errors = new ArrayList<>();
            if (!a.password.equals(currentPassword)) { errors.add("current_password"); errors.add("is invalid"); }
            if (!CloudState.validPassword(newPassword)) {
                errors.add("password"); errors.add("must be between 8 and 128 characters");
            }
            if (!errors.isEmpty()) throw CloudState.errors(422, errors.toArray(new String[0]));
            a.password = newPassword;
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest createDatum(String key, String value, Response.Listener<AylaDatum> successListener,
                                      ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = account();
            if (a.datums.containsKey(key)) throw CloudState.errors(422, "key", "has already been taken");
            a.datums.put(key, value);
            return new AylaDatum(key, value);
        });
    }

    public AylaAPIRequest updateDatum(String key, String value, Response.Listener<AylaDatum> successListener,
                                      ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = account();
            if (!a.datums.containsKey(key)) throw new ServerError(404, "{\"error\":\"Datum not found\"}");
            a.datums.put(key, value);
            return new AylaDatum(key, value);
        });
    }

    public AylaAPIRequest fetchAylaDatum(String key, Response.Listener<AylaDatum> successListener,
                                         ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            String value = account().datums.get(key);
            if (value == null) throw new ServerError(404, "{\"error\":\"Datum not found\"}");
            return new AylaDatum(key, value);
        });
    }

    public AylaAPIRequest fetchContacts(Response.Listener<AylaContact[]> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<AylaContact> contacts = account().contacts;
            AylaContact[] result = new AylaContact[contacts.size()];
            for (int i = 0; i < result.length; i++) result[i] = contacts.get(i).copy();
            return result;
        });
    }

    public AylaAPIRequest createContact(AylaContact contact, Response.Listener<AylaContact> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = account();
            AylaContact stored = contact.copy();
            stored.setId(CloudState.get().nextId());
            a.contacts.add(stored);
            return stored.copy();
        });
    }

    public AylaAPIRequest updateContact(AylaContact contact, Response.Listener<AylaContact> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<AylaContact> contacts = account().contacts;
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getId().equals(contact.getId())) {
                    contacts.set(i, contact.copy());
                    return contact.copy();
                }
            }
            throw new ServerError(404, "{\"error\":\"Contact not found\"}");
        });
    }
}
