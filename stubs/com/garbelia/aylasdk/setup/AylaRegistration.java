// Stand-in for the Ayla SDK's AylaRegistration.
package com.garbelia.aylasdk.setup;

import com.android.volley.Response;
import com.garbelia.aylasdk.AylaAPIRequest;
import com.garbelia.aylasdk.AylaDevice;
import com.garbelia.aylasdk.AylaDeviceManager;
import com.garbelia.aylasdk.CloudState;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;
import com.garbelia.aylasdk.util.ObjectUtils;

@SuppressWarnings("rawtypes")
public class AylaRegistration {
    private final AylaDeviceManager deviceManager;

    public AylaRegistration(AylaDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public AylaAPIRequest fetchCandidate(String dsn, AylaDevice.RegistrationType registrationType,
                                         Response.Listener<AylaRegistrationCandidate> successListener,
                                         ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = CloudState.get().setupDevice(dsn);
            if (unit == null || unit.joinedNetwork == null) {
                throw new ServerError(404, "{\"error\":\"No registration candidate found\"}");
            }
            if (unit.registrationToken == null) unit.registrationToken = ObjectUtils.generateRandomToken(8);
            AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
            candidate.setDsn(unit.dsn);
            candidate.setRegistrationToken(unit.registrationToken);
            candidate.setRegistrationType(registrationType);
            return candidate;
        });
    }

    /** Moves the device into the signed-in account; the device manager has it before success is called. */
    public AylaAPIRequest registerCandidate(AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> successListener,
                                            ErrorListener errorListener) {
        // Only the DSN is used: the candidate's token and registration type go unchecked here,
        // whereas the real SDK submits them to the cloud service.
        return CloudState.call(successListener, errorListener,
                () -> deviceManager.registerSetupDevice(candidate.getDsn()));
    }
}
