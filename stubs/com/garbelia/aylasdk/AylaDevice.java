// Stand-in for the Ayla SDK's AylaDevice.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.change.Change;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AylaDevice {
    public enum RegistrationType { SameLan, ButtonPush, APMode, Display, DSN, Node }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error);
    }

    protected String dsn;
    protected String oemModel;
    private String productName;
    private boolean online;
    private Date connectedAt;
    private final Map<String, AylaProperty> properties = new LinkedHashMap<>();
    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    private final AylaDeviceManager manager;

    public AylaDevice() {
        this(null);
    }

    AylaDevice(AylaDeviceManager manager) {
        this.manager = manager;
    }

    public String getDsn() { return dsn; }
    public String getOemModel() { return oemModel; }
    public String getProductName() { return productName; }
    public String getFriendlyName() { return productName; }
    public boolean isOnline() { return online; }
    public Date getConnectedAt() { return connectedAt; }

    public void addListener(DeviceChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** The device manager polls for all its devices. */
    public void startPolling() {
    }

    public void stopPolling() {
    }

    public synchronized AylaProperty getProperty(String name) {
        return properties.get(name);
    }

    public synchronized boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public AylaAPIRequest updateProductName(String productName, Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                            ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = unit();
            unit.productName = productName;
            if (update(unit)) notifyChanged();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest fetchTimeZone(Response.Listener<AylaTimeZone> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            AylaTimeZone timeZone = new AylaTimeZone();
            String tzId = unit().tzId;
            // A record with no zone answers America/Chicago in this stub, a fixed value; the Ayla
            // SDK reads the device's time zone from the Ayla cloud.
            timeZone.tzId = tzId != null ? tzId : "America/Chicago";
            return timeZone;
        });
    }

    public AylaAPIRequest unregister(Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                     ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = unit();
            manager.account().devices.remove(unit);
            manager.refresh();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    /** Answers the named properties that exist (all of them for null names), fresh from the cloud. */
    public AylaAPIRequest fetchPropertiesCloud(String[] propertyNames, Response.Listener<AylaProperty[]> successListener,
                                               ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            if (update(unit())) notifyChanged();
            List<AylaProperty> result = new ArrayList<>();
            synchronized (this) {
                if (propertyNames == null) {
                    result.addAll(properties.values());
                } else {
                    for (String name : propertyNames) if (properties.containsKey(name)) result.add(properties.get(name));
                }
            }
            if (propertyNames != null && propertyNames.length > 0 && result.isEmpty()) {
                throw new ServerError(404, "{\"error\":\"Property not found\"}");
            }
            return result.toArray(new AylaProperty[0]);
        });
    }

    public AylaAPIRequest fetchNotifications(Response.Listener<AylaDeviceNotification[]> successListener,
                                             ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<AylaDeviceNotification> notifications = unit().notifications;
            for (AylaDeviceNotification n : notifications) n.device = this;
            return notifications.toArray(new AylaDeviceNotification[0]);
        });
    }

    public AylaAPIRequest createNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaDeviceNotification> successListener,
                                             ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Unit unit = unit();
            notification.device = this;
            unit.notifications.add(notification);
            return notification;
        });
    }

    public AylaAPIRequest deleteNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                             ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            if (!unit().notifications.remove(notification)) {
                throw new ServerError(404, "{\"error\":\"Notification not found\"}");
            }
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    /** This device's record in the signed-in account. */
    CloudState.Unit unit() throws AylaError {
        if (manager != null) {
            for (CloudState.Unit u : manager.account().devices) if (u.dsn.equals(dsn)) return u;
        }
        throw new ServerError(404, "{\"error\":\"Device not found\"}");
    }

    /** Copies the cloud record; true when anything changed. */
    synchronized boolean update(CloudState.Unit unit) {
        boolean changed = !Objects.equals(productName, unit.productName) || online != unit.online
                || !Objects.equals(connectedAt, unit.connectedAt);
        dsn = unit.dsn;
        oemModel = unit.oemModel;
        productName = unit.productName;
        online = unit.online;
        connectedAt = unit.connectedAt;
        for (Map.Entry<String, CloudState.Prop> e : unit.props.entrySet()) {
            AylaProperty p = properties.get(e.getKey());
            if (p == null) properties.put(e.getKey(), p = new AylaProperty(this, e.getKey(), e.getValue().baseType));
            changed |= p.update(e.getValue());
        }
        changed |= properties.keySet().retainAll(unit.props.keySet());
        return changed;
    }

    void notifyChanged() {
        List<DeviceChangeListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        // Each listener gets a bare Change in this stub that names nothing. The Ayla SDK sends
        // changes such as PropertyChange and FieldChange, which say what changed.
        for (DeviceChangeListener l : copy) l.deviceChanged(this, new Change());
    }
}
