// Stand-in for the Ayla SDK's AylaDeviceManager.
package com.garbelia.aylasdk;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.garbelia.aylasdk.change.ListChange;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;
import com.garbelia.aylasdk.setup.AylaRegistration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class AylaDeviceManager {
    public enum DeviceManagerState { Uninitialized, Ready, Paused }

    public interface DeviceManagerListener {
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);

        void deviceListChanged(ListChange change);

        void deviceManagerError(AylaError error);

        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);
    }

    private static final int POLL_INTERVAL_MS = 15000;

    private final AylaSessionManager session;
    private final Map<String, AylaDevice> devices = new LinkedHashMap<>();
    private final List<DeviceManagerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };
    private DeviceManagerState state = DeviceManagerState.Uninitialized;
    private boolean polling, pollingBeforePause, stopped;
    private AylaRegistration registration;

    AylaDeviceManager(AylaSessionManager session) {
        this.session = session;
    }

    CloudState.Account account() throws AylaError {
        return session.account();
    }

    public synchronized List<AylaDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized AylaDevice deviceWithDSN(String dsn) {
        return devices.get(dsn);
    }

    public void fetchDevices() {
        CloudState.post(this::refresh);
    }

    public int getPollInterval() {
        return POLL_INTERVAL_MS;
    }

    public void startPolling() {
        if (polling || stopped) return;
        polling = true;
        handler.postDelayed(poll, POLL_INTERVAL_MS);
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    public DeviceManagerState getState() {
        return state;
    }

    public void addListener(DeviceManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(DeviceManagerListener listener) {
        listeners.remove(listener);
    }

    public AylaRegistration getAylaRegistration() {
        if (registration == null) registration = new AylaRegistration(this);
        return registration;
    }

    public AylaAPIRequest createDatapointBatch(AylaDatapointBatchRequest[] requests,
                                               Response.Listener<AylaDatapointBatchResponse[]> successListener,
                                               ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            Object[] values = new Object[requests.length];
            for (int i = 0; i < requests.length; i++) values[i] = requests[i].property.checkValue(requests[i].value);
            Set<AylaDevice> changed = new LinkedHashSet<>();
            AylaDatapointBatchResponse[] responses = new AylaDatapointBatchResponse[requests.length];
            for (int i = 0; i < requests.length; i++) {
                requests[i].property.store(values[i]);
                changed.add(requests[i].property.owner);
                responses[i] = new AylaDatapointBatchResponse();
            }
            for (AylaDevice d : changed) d.notifyChanged();
            return responses;
        });
    }

    /**
     * Stand-in internal, for setup.AylaRegistration: moves a device in setup mode that has joined a
     * network into the signed-in account and this manager, telling the listeners.
     */
    public AylaDevice registerSetupDevice(String dsn) throws AylaError {
        CloudState cloud = CloudState.get();
        CloudState.Unit unit = cloud.setupDevice(dsn);
        if (unit == null || unit.joinedNetwork == null) {
            throw new ServerError(404, "{\"error\":\"Device " + dsn + " is not connected to the service\"}");
        }
        CloudState.Account account = account();
        cloud.setupDevices.remove(unit);
        boolean registered = false;
        for (CloudState.Unit u : account.devices) registered |= u.dsn.equals(dsn);
        if (!registered) {
            unit.online = true;
            unit.connectedAt = new Date();
            account.devices.add(unit);
        }
        refresh();
        return deviceWithDSN(dsn);
    }

    /** The first fetch, after sign-in: then the manager is Ready. */
    void start() {
        CloudState.post(() -> {
            if (stopped) return;
            refresh();
            DeviceManagerState old = state;
            state = DeviceManagerState.Ready;
            // In this stub init always completes with an empty failure map, and
            // deviceManagerInitFailure and deviceManagerError are never called. The Ayla SDK
            // reports init and per-device failures through them.
            for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerInitComplete(new HashMap<>());
            for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerStateChanged(old, state);
        });
    }

    void stop() {
        stopped = true;
        stopPolling();
    }

    void pause() {
        pollingBeforePause = polling;
        stopPolling();
        if (state == DeviceManagerState.Ready) changeState(DeviceManagerState.Paused);
    }

    void resume() {
        if (state == DeviceManagerState.Paused) changeState(DeviceManagerState.Ready);
        if (pollingBeforePause) startPolling();
    }

    private void changeState(DeviceManagerState newState) {
        DeviceManagerState old = state;
        state = newState;
        CloudState.post(() -> {
            for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceManagerStateChanged(old, newState);
        });
    }

    /** Re-reads the account's devices from the cloud and tells the listeners what changed. */
    void refresh() {
        if (stopped) return;
        CloudState.Account account = CloudState.get().account(session.email);
        List<CloudState.Unit> units = account == null ? new ArrayList<>() : account.devices;
        boolean listChanged = false;
        List<AylaDevice> changed = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        synchronized (this) {
            for (CloudState.Unit unit : units) {
                seen.add(unit.dsn);
                unit.report();
                AylaDevice device = devices.get(unit.dsn);
                if (device == null) {
                    device = new AylaDevice(this);
                    device.update(unit);
                    devices.put(unit.dsn, device);
                    listChanged = true;
                } else if (device.update(unit)) {
                    changed.add(device);
                }
            }
            listChanged |= devices.keySet().retainAll(seen);
        }
        for (AylaDevice d : changed) d.notifyChanged();
        if (listChanged) {
            // Listeners get an empty ListChange in this stub, naming no added or removed device,
            // whereas the Ayla SDK's ListChange lists them.
            for (DeviceManagerListener l : new ArrayList<>(listeners)) l.deviceListChanged(new ListChange());
        }
    }
}
