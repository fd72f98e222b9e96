// Stand-in for the Ayla SDK's AylaDeviceNotification.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class AylaDeviceNotification {
    public enum NotificationType {
        ConnectionLost("on_connection_lost"), ConnectionRestore("on_connection_restore");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    private NotificationType notificationType;
    private String message;
    private int threshold;
    AylaDevice device;
    private final List<AylaDeviceNotificationApp> apps = new ArrayList<>();

    public NotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(NotificationType notificationType) { this.notificationType = notificationType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getThreshold() { return threshold; }
    public void setThreshold(int threshold) { this.threshold = threshold; }

    /**
     * fetchApps returns only the apps added through createApp on this same object and kept in
     * memory, whereas the Ayla SDK fetches a notification's apps from the cloud service.
     */
    public AylaAPIRequest fetchApps(Response.Listener<AylaDeviceNotificationApp[]> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            checkStored();
            return apps.toArray(new AylaDeviceNotificationApp[0]);
        });
    }

    public AylaAPIRequest createApp(AylaDeviceNotificationApp app, Response.Listener<AylaDeviceNotificationApp> successListener,
                                    ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            checkStored();
            apps.add(app);
            return app;
        });
    }

    public AylaAPIRequest deleteApp(AylaDeviceNotificationApp app, Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                    ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            checkStored();
            if (!apps.remove(app)) throw new ServerError(404, "{\"error\":\"App not found\"}");
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    private void checkStored() throws AylaError {
        if (device == null || !device.unit().notifications.contains(this)) {
            throw new ServerError(404, "{\"error\":\"Notification not found\"}");
        }
    }
}
