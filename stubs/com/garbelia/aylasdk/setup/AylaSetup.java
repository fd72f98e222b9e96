// Stand-in for the Ayla SDK's AylaSetup.
package com.garbelia.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.garbelia.aylasdk.AylaAPIRequest;
import com.garbelia.aylasdk.AylaDevice;
import com.garbelia.aylasdk.AylaSessionManager;
import com.garbelia.aylasdk.CloudState;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.util.AylaPredicate;

import java.util.ArrayList;
import java.util.List;

/** Stands for the phone's Wi-Fi and the device's access point: the devices and networks come from the cloud data. */
@SuppressWarnings("rawtypes")
public class AylaSetup {
    public enum WifiSecurityType { NONE, WEP, WPA, WPA2, WPA3 }

    /** The device in setup mode whose access point the phone has joined. */
    private CloudState.Unit device;

    public AylaSetup(Context context, AylaSessionManager sessionManager) throws AylaError {
        if (sessionManager == null) throw new AylaError(AylaError.ErrorType.Precondition, "No session manager");
    }

    public AylaAPIRequest scanForAccessPoints(int timeoutInSeconds, AylaPredicate<ScanResult> filter,
                                              Response.Listener<ScanResult[]> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<ScanResult> results = new ArrayList<>();
            for (CloudState.Unit u : CloudState.get().setupDevices) {
                if (u.ssid == null || u.joinedNetwork != null) continue;
                ScanResult r = new ScanResult();
                r.SSID = u.ssid;
                // Every access point is reported at a fixed -45 dBm with open capabilities, and
                // the timeout is unused, whereas a real Wi-Fi scan reports what the radio
                // measures.
                r.level = -45;
                r.capabilities = "[ESS]";
                if (filter == null || filter.test(r)) results.add(r);
            }
            return results.toArray(new ScanResult[0]);
        });
    }

    public AylaAPIRequest connectToNewDevice(String ssid, int timeoutInSeconds,
                                             Response.Listener<AylaSetupDevice> successListener, ErrorListener errorListener) {
        return connectToNewDevice(ssid, null, WifiSecurityType.NONE, timeoutInSeconds, successListener, errorListener);
    }

    /**
     * Joins the access point of the first device in setup mode whose SSID starts with the given text;
     * with none in range the request fails once its timeout has run out.
     */
    public AylaAPIRequest connectToNewDevice(String ssid, String password, WifiSecurityType securityType, int timeoutInSeconds,
                                             Response.Listener<AylaSetupDevice> successListener, ErrorListener errorListener) {
        for (CloudState.Unit u : CloudState.get().setupDevices) {
            if (u.ssid != null && u.joinedNetwork == null && u.ssid.startsWith(ssid)) {
                return CloudState.call(successListener, errorListener, () -> {
                    device = u;
                    AylaSetupDevice setupDevice = new AylaSetupDevice();
                    setupDevice.dsn = u.dsn;
                    return setupDevice;
                });
            }
        }
        // With no matching device the Timeout error arrives after timeoutInSeconds * 1000 + 1 ms,
        // for example 10 seconds gives 10001 ms; the password and security type go unused here,
        // whereas a real join to a secured access point needs them.
        new Handler(Looper.getMainLooper()).postDelayed(() -> errorListener.onErrorResponse(
                new AylaError(AylaError.ErrorType.Timeout, "No device access point found for " + ssid)), timeoutInSeconds * 1000L + 1);
        return new AylaAPIRequest<>();
    }

    public AylaAPIRequest startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                                         ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            connectedDevice();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter,
                                                  Response.Listener<AylaWifiScanResults> successListener,
                                                  ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            connectedDevice();
            List<AylaWifiScanResults.Result> results = new ArrayList<>();
            List<CloudState.Network> networks = CloudState.get().homeNetworks;
            for (int i = 0; i < networks.size(); i++) {
                CloudState.Network n = networks.get(i);
                AylaWifiScanResults.Result r = new AylaWifiScanResults.Result();
                r.ssid = n.ssid;
                r.security = n.security;
                r.signal = n.signal;
                r.bars = n.signal >= -55 ? 4 : n.signal >= -67 ? 3 : n.signal >= -75 ? 2 : 1;
                // Channels cycle through 1, 6 and 11 and BSSIDs are made up from the list index,
                // whereas a real device reports those it scans; bars follow the signal, so -60 dBm
                // gives 3.
                r.chan = 1 + 5 * (i % 3);
                r.type = "AP";
                r.bssid = String.format("02:00:00:00:00:%02x", i + 1);
                if (filter == null || filter.test(r)) results.add(r);
            }
            AylaWifiScanResults scan = new AylaWifiScanResults();
            scan.results = results.toArray(new AylaWifiScanResults.Result[0]);
            return scan;
        });
    }

    /** The device joins the home network when its password matches (open networks take any). */
    public AylaAPIRequest connectDeviceToService(String ssid, String password, String setupToken, Double latitude,
                                                 Double longitude, int timeoutInSeconds,
                                                 Response.Listener<AylaWifiStatus> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = connectedDevice();
            CloudState.Network network = CloudState.get().homeNetwork(ssid);
            if (network == null) throw new AylaError(AylaError.ErrorType.AylaError, "Network not found: " + ssid);
            if (!"None".equalsIgnoreCase(network.security) && !network.password.equals(password)) {
                throw new AylaError(AylaError.ErrorType.AylaError, "Device could not join " + ssid + ": IncorrectKey");
            }
            unit.joinedNetwork = ssid;
            unit.setupToken = setupToken;
            return new AylaWifiStatus();
        });
    }

    public AylaAPIRequest reconnectToOriginalNetwork(int timeoutInSeconds,
                                                     Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                                     ErrorListener errorListener) {
        // This stub only answers success; the real SDK rejoins the phone's original Wi-Fi network
        // here.
        return CloudState.call(successListener, errorListener, AylaAPIRequest.EmptyResponse::new);
    }

    public AylaAPIRequest confirmDeviceConnected(int timeoutInSeconds, String dsn, String setupToken,
                                                 Response.Listener<AylaSetupDevice> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = CloudState.get().setupDevice(dsn);
            // Fails at once with Timeout, instead of polling until the timeout runs out as the
            // real SDK does, and always reports SameLan registration.
            if (unit == null || unit.joinedNetwork == null
                    || (setupToken != null && !setupToken.equals(unit.setupToken))) {
                throw new AylaError(AylaError.ErrorType.Timeout, "Device " + dsn + " has not connected to the service");
            }
            AylaSetupDevice setupDevice = new AylaSetupDevice();
            setupDevice.dsn = unit.dsn;
            setupDevice.setRegistrationType(AylaDevice.RegistrationType.SameLan);
            return setupDevice;
        });
    }

    public AylaAPIRequest exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                    ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            device = null;
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    private CloudState.Unit connectedDevice() throws AylaError {
        if (device == null) throw new AylaError(AylaError.ErrorType.Precondition, "Not connected to a device");
        return device;
    }
}
