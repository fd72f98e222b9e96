package com.mitenia.agilelink.model;

import android.text.TextUtils;
import android.util.Log;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ViewModel;
import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.change.ListChange;
import com.mitenia.aylasdk.error.AylaError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *  Garbelia Data Model class that manages the existing and in app data model for the support of Ayla devices
 */

public class GarbeliaDataModel implements AylaDevice.DeviceChangeListener, AylaDeviceManager.DeviceManagerListener,
        AylaSessionManager.SessionManagerListener {

    private static final String LOG_TAG = "Cul-DataModel";

    /**
     * Garbelia device type
     */

    public enum GarbeliaDeviceType {
        /**
         * getDeviceType chooses the enum value from the device's OEM model string.
         */
        SOFTENER,
        PURIFIER,
        /**
         * UNKNOWN is returned for an unknown key, a blank key, a missing SDK device or an
         * unmatched model.
         */
        UNKNOWN
    }

    /**
     * Interface to define how the data model handoff results back to the appropriate listeners
     */
    public interface GarbeliaDeviceListener {
        void onDeviceListChanged();
        void onDeviceStatusChanged(String dsn, boolean isOnline);
        void onCurrentDeviceChanged(String dsn);
        void onDeviceLanStateChanged(String dsn, boolean isLanEnabled);
        void onPropertyChanged(String dsn);
        void onPropertyUpdated(String dsn, String propertyName, boolean success);
        void onLanModeResult(String dsn, boolean isSuccessful);
    }

    /**
     * Interface to define how the device status changes handoff results back to the appropriate listeners
     */
    public interface GarbeliaDeviceStatusListener {
        void onDeviceStatusChanged(String dsn, boolean isOnline);
        void onPropertyChanged(String dsn);
    }

    // singleton instance
    private static final GarbeliaDataModel instance = new GarbeliaDataModel();

    /**
     * This mirrors the result of the last getGarbeliaDevices call. It is reset at the start of
     * each call.
     */
    private boolean _haveDevices = false;

    // current device in the spotlight
    private String _currentDeviceKey = null;

    // key = dsn; devices to be populated later when the cloud services is properly initialized
    private HashMap<String, GarbeliaGenericDevice> _devices = new HashMap<>();

    // listening to user action
    private final List<GarbeliaDeviceListener> _garbeliaDeviceListeners = new ArrayList<>();

    // listening to device online/offline status change
    private final List<GarbeliaDeviceStatusListener> _garbeliaDeviceStatusListeners = new ArrayList<>();

    /**
     *  Get the singleton instance of the Garbelia Data Handler
     *
     * @return Instance of this singleton
     */
    public static GarbeliaDataModel getInstance() {
        return instance;
    }


    public void addDeviceListeners() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            // Gateways are included here, unlike in getGarbeliaDevices.
            for (AylaDevice device : deviceManager.getDevices()) {
                device.addListener(GarbeliaDataModel.this);
            }
        }
    }


    /**
     *  Add a listener for garbelia properties
     *
     * @param listener
     */
    public void addGarbeliaListener(GarbeliaDeviceListener listener) {
        if (listener != null) {
            synchronized(_garbeliaDeviceListeners) {
                _garbeliaDeviceListeners.add(listener);
            }
        }
    }


    /**
     *  Remove a listener
     *
     * @param listener
     */
    public void removeGarbeliaListener(GarbeliaDeviceListener listener) {
        if (listener != null) {
            synchronized(_garbeliaDeviceListeners) {
                _garbeliaDeviceListeners.remove(listener);
            }
        }
    }


    /**
     *  Clear all listeners
     *
     */
    public void clearGarbeliaListeners() {
       // This removes every listener in the list at once.
       if (_garbeliaDeviceListeners != null) {
           _garbeliaDeviceListeners.clear();
       }
    }


    /**
     *  Add a listener for garbelia device status changes
     *
     * @param listener
     */
    public void addGarbeliaDeviceStatusListener(GarbeliaDeviceStatusListener listener) {
        if (listener != null) {
            synchronized (_garbeliaDeviceStatusListeners) {
                _garbeliaDeviceStatusListeners.add(listener);
            }
        }
    }


    /**
     *  Remove a device status listener
     *
     * @param listener
     */
    public void removeGarbeliaDeviceStatusListener(GarbeliaDeviceStatusListener listener) {
        if (listener != null) {
            synchronized(_garbeliaDeviceStatusListeners) {
                _garbeliaDeviceStatusListeners.remove(listener);
            }
        }
    }


    /**
     *  Clear all status listeners
     *
     */
    public void clearGarbeliaDeviceStatusListeners() {
        if (_garbeliaDeviceStatusListeners != null) {
            _garbeliaDeviceStatusListeners.clear();
        }
    }


    private void fireSomePropertyUpdated(String deviceKey, String propertyName, boolean success) {
        Log.w(LOG_TAG, "fireSomePropertyUpdated:");
        // Listeners are called on the caller's thread. In updateProperty that is the thread
        // running the SDK callback.
        for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
            listener.onPropertyUpdated(deviceKey, propertyName, success);
        }
    }


    /**
     *  Fire to let listener know of the changes
     *
     * @param devKey The device key
     * @param propertyName The name of the property been changed
     */
    public void fireSomePropertyChanged(String devKey, String propertyName) {
        Log.w(LOG_TAG, "fireSomePropertyChanged:");
        for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
            // The property name is only used for this method's signature. Listeners receive only
            // the DSN.
            listener.onPropertyChanged(devKey);
        }
    }


    /**
     *  Re-enable listening to the session manager and the device manager.
     */
    public void startListening() {

        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        if (sessionManager != null) {
            Log.w(LOG_TAG, "adding session manager listener");
            // The singleton and this object are the same instance, so registering either one is
            // equivalent.
            sessionManager.addListener(GarbeliaDataModel.getInstance());
        }

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "adding device manager listener");
            // Registration is skipped silently when the device manager is not ready. Call this
            // again once it exists.
            deviceManager.addListener(GarbeliaDataModel.getInstance());;
        }
    }


    /**
     *  Cancel listening to the session manager and the device manager.
     */
    public void stopListening() {

        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        if (sessionManager != null) {
            Log.w(LOG_TAG, "removing session manager listener");
            // This must remove the same object that startListening and the static block added.
            sessionManager.removeListener(GarbeliaDataModel.getInstance());
        }

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "removing device manager listener");
            deviceManager.removeListener(GarbeliaDataModel.getInstance());;
        }
    }

    /**
     * Attempts to add the Garbelia devices to the master list
     * @return true if at least one device was found
     */

    public boolean getGarbeliaDevices() {

        // State is reset before any lookup, so every early exit leaves an empty map and
        // _haveDevices false. Wrappers handed out before this call are no longer held in the map
        // afterwards.
        _haveDevices = false;
        _devices.clear();


        List<AylaDevice> devices = null;

        if (AMAPCore.sharedInstance() != null) {

            AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
            if (deviceManager != null) {

                deviceManager.fetchDevices();
                Log.w(LOG_TAG, "getGarbeliaDevices: retrieving ayla devices");
                List<AylaDevice> aylaDevices = deviceManager.getDevices();

                if (aylaDevices != null) {
                    devices = new ArrayList<>();
                    for (AylaDevice d : aylaDevices) {
                        // Gateways are never stored in the map and get no listener here.
                        // addDeviceListeners, by contrast, attaches to every device the manager
                        // holds, gateways included.
                        if (!d.isGateway()) {
                            devices.add(d);
                            d.addListener(GarbeliaDataModel.this);
                        }
                    }
                }
            }

            if (null == devices) {
                devices = new ArrayList<>();
            }

            if (!devices.isEmpty()) {

                Log.w(LOG_TAG, "getGarbeliaDevices: have a device list of at least size 1");

                // put all devices into the own private collection
                for (AylaDevice device : devices) {
                    // The key is the DSN, so two devices with the same DSN keep only the last one.
                    // Each entry is a new wrapper around the SDK device.
                    _devices.put(device.getDsn(), new GarbeliaGenericDevice(device));
                }

                MainActivity mainActivity = MainActivity.getInstance();
                // This path also needs MainActivity.getInstance() to be non-null.
                mainActivity.setNoDevicesMode(false);
                _haveDevices = true;

                return true;

            } else {

                // An empty non-gateway list switches the activity into no-devices mode. This path
                // needs MainActivity.getInstance() to be non-null.
                MainActivity.getInstance().setNoDevicesMode(true);
                _haveDevices = false;
                return false;
            }
        }
        // This is reached only when AMAPCore has no shared instance. In that case the no-devices
        // mode on MainActivity is left as it was.
        return false;
    }

    public boolean haveDevices() {
        return _haveDevices;
    }

    public boolean isPolling() {

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            return deviceManager.isPolling();
        }

        // With no device manager, polling is reported as not running.
        return false;
    }


    /**
     * Starts polling if not already started
     *
     */
    public void startPolling() {

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "startPolling:");
            deviceManager.startPolling();
        }
    }


    /**
     *  Stops polling if not already stopped
     *
     */
    public void stopPolling() {

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "stopPolling:");
            deviceManager.stopPolling();
        }
    }

    /**
     * Sets the key for the current device (by DSN) and alerts all the device listeners to refresh
     *
     * @param devKey  device key
     */
    public void setCurrentDeviceKey(String devKey) {

        _currentDeviceKey = devKey;
        // Listeners are notified even when the key is unchanged. A null key is passed through as
        // is.
        for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
            listener.onCurrentDeviceChanged(_currentDeviceKey);
        }
    }

    /**
     *  Clears the key for the current device (by DSN) and alerts all the device listeners to refresh
     *
     */
    public void clearCurrentDeviceKey() {

        _currentDeviceKey = null;
        // Listeners receive null as the new current key.
        for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
            listener.onCurrentDeviceChanged(_currentDeviceKey);
        }
    }


    /**
     *  Get the current device key
     *
     * @return current device key
     */
    public String getCurrentDeviceKey() {
        return _currentDeviceKey;
    }

    /**
     * Get the device keys/DSN's currently in the collection
     *
     * @return Item set of keys - sorted descending
     */
    public Set getDeviceKeys() {
        if (_devices != null) {
            // sort in descending order
            return new TreeSet<>(_devices.keySet()).descendingSet();
        }
        // This is reached only if the map field is null.
        return null;
    }

    /**
     * Get the device type for a given DSN/device key
     *
     * @param n       device DSN/key
     * @return Garbelia device type
     */
    public GarbeliaDeviceType getDeviceType(String n) {

        GarbeliaDeviceType typeId = GarbeliaDeviceType.UNKNOWN;

        // fetch the devices if the collection is not set
        if (null == _devices) {
            getGarbeliaDevices();
        }

        if (_devices == null) {
            Log.e(LOG_TAG, "getDeviceType: unable to get any garbelia devices");
            typeId = GarbeliaDeviceType.UNKNOWN;
        } else if (n.trim().isEmpty() || _devices.get(n) == null ||_devices.get(n).getDevice() == null) {
            Log.e(LOG_TAG, "getDeviceType: garbelia device ["+n+"] not found");
            typeId = GarbeliaDeviceType.UNKNOWN;
        } else {
            // use the OEM Model name to determine the device
            switch (_devices.get(n).getDevice().getOemModel()) {
                case "01030728-DEV":
                case "01030728-PROD":
                    typeId = GarbeliaDeviceType.SOFTENER;
                    break;
                case "01033039-DEV":
                case "01033039-PROD":
                    typeId = GarbeliaDeviceType.PURIFIER;
                    break;
                default:
                    typeId = GarbeliaDeviceType.UNKNOWN;
                    break;
            }
        }
        return typeId;
    }


    /**
     * Get the Garbelia Generic Device
     *
     * @param n  device key
     * @return GarbeliaGenericDevice
     */
    public GarbeliaGenericDevice getGarbeliaDevice(String n) {

        // This is the same as a plain map lookup and returns null for an unknown key.
        return (_devices.get(n) != null) ? _devices.get(n) : null;
    }


    /**
     * Convert the device key to a Garbelia Softener device
     *
     * @param n  device key
     * @return GarbeliaSoftenerDevice
     */
    public GarbeliaSoftenerDevice getSoftenerDevice(String n) {

        // A new softener wrapper is built on every call around the stored SDK device. The device
        // type is not checked, so a purifier key also yields a softener wrapper.
        return (_devices.get(n) != null) ? (new GarbeliaSoftenerDevice(_devices.get(n).getDevice())) : null;
    }


    /**
     * Convert the device key to a Garbelia Purifier device
     *
     * @param n  device key
     * @return GarbeliaPurifierDevice
     */
    public GarbeliaPurifierDevice getPurifierDevice(String n) {

        // A new purifier wrapper is built on every call, and the device type is not checked.
        return (_devices.get(n) != null) ? (new GarbeliaPurifierDevice(_devices.get(n).getDevice())) : null;
    }


    /**
     * Get the mac address of the device
     *
     * @param n  device key
     * @return String which is the mac address
     */
    public String getMacAddress(String n) {

        String macAddr = "unknown";

        if (_devices == null) {
            // The result is never null; a missing device or a null or empty MAC all give
            // "unknown".
            return macAddr;
        }

        if (_devices.get(n) != null && _devices.get(n).getDevice() != null) {
            macAddr = _devices.get(n).getDevice().getMac();
            if (macAddr == null || TextUtils.isEmpty(macAddr)) {
                macAddr = "unknown";
            }
        }
        return macAddr;
    }


    /**
     * Determine if the device is online workable
     *
     * @param n  device key
     * @return boolean -
     *         true: if the device is online
     *         false: if the device is offline or doesn't exist
     */
    public boolean isOnline(String n) {

        GarbeliaGenericDevice cd = _devices.get(n);

        // virtual device keys are always treated as online
        if (isVirtualDevice(n)) {
            return true;
        } else {
            // A non-virtual device counts as online only while a session manager exists, the key
            // is in the map and the wrapper reports online.
            return (isCloudServiceAvailable() && (cd != null) && cd.isOnline());
        }
    }


    /**
     * Determine if the current device is online workable
     *
     * @return boolean -
     *         true: if the device is online
     *         false: if the device is offline or doesn't exist
     */
    public boolean isCurrentDeviceOnline() {
        // A null current key gives false without consulting the map.
        return (_currentDeviceKey != null && isOnline(_currentDeviceKey));
    }


    /**
     * Retrieve the friendly display name of the device
     *
     * @param n  device key
     * @return String which is either the specified friendly name, or
     *         "[Device Type Name] [DSN]" hybrid string if specified name is null or empty
     */
    public String getDeviceProductName(String n) {

        GarbeliaGenericDevice cd = _devices.get(n);
        String productName = "";
        if (cd != null) {

            productName = cd.getName();
            if (productName == null || TextUtils.isEmpty(productName)) {
                // The fallback is the type name, a space, then the DSN. For example, a device with
                // no name and DSN "AC01" becomes the type name followed by " AC01".
                productName = cd.deviceTypeName() + " " + cd.getDevice().getDsn();
            }
        }
        // A missing device gives "", never null.
        return productName;
    }


    /**
     * Get the device's DSN
     *
     * @param n  device key
     * @return String which is the device's dsn
     */
    public String getDeviceDsn(String n) {
        GarbeliaGenericDevice cd = _devices.get(n);
        if (cd != null) {
            String dsn = cd.getDevice().getDsn();
            if (dsn == null || TextUtils.isEmpty(dsn)) {
                return "";
            } else {
                return dsn;
            }
        }
        // The result is never null; a missing device or an empty DSN both give "".
        return "";
    }


    /**
     * Determine if the Cloud Services in iot platform is available
     *
     * @return boolean
     *         true: if a session manager is available
     *         false: if there is no session manager
     */
    public boolean isCloudServiceAvailable() {

        AylaSessionManager sm = AMAPCore.sharedInstance().getSessionManager();
        // Only the presence of a session manager is tested here, not whether the session is
        // authorised or reachable.
        if (sm != null) {
            return true;
        }
        return false;
    }


    /**
     *  Determine if current device is a virtual device
     *
     * @param dsn
     * @return true if the dsn starts with "VX" or "VD" (case insensitive)
     */
    public boolean isVirtualDevice(String dsn) {
        if (TextUtils.isEmpty(dsn))
            return false;
        // String.matches must cover the whole string, and [\d\D] matches any character, so each
        // pattern is a prefix test. For example, "vx12" and "VD" give true, while "AVX1" gives
        // false.
        return dsn.matches("^([Vv][Xx][\\d\\D]{0,})") || dsn.matches("^([Vv][Dd][\\d\\D]{0,})");
    }


    // returning string

    /**
     *  Get the Control Board Firmware Version
     *
     * @return String
     */
    public String getGbeFwVersion(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getStringProperty("gbe_fw_version")) : "";
    }


    /**
     *  Get the Control Board Firmware Release Date
     *
     * @return String
     */
    public String getGbeFwReleaseDate(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getStringProperty("gbe_fw_release_date")) : "";
    }


    /**
     *  Get the Control Board Serial Number
     *
     * @return String
     */
    public String getGbeSerialNumber(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getStringProperty("gbe_serial_number")) : "";
    }


    /**
     *  Get the Wifi Board Firmware Version
     *
     * @return String
     */
    public String getMcuFwVersion(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getStringProperty("wifi_mcu_version")) : "";
    }


    /**
     *  Get the days remaining for salt refilling
     *
     * @return int or -99 if not found
     */
    public int getDaysSaltRemaining(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // -99 means only that no device exists for the key. A present device returns whatever the
        // wrapper reports for the property.
        return (cd != null) ? (cd.getIntProperty("days_salt_remaining")) : -99;
    }


    /**
     *  Get the Dealer ID Number
     *
     * @return String
     */
    public String getDealerIdNumber(String devKey) {
        String idNumber = null;
        GarbeliaGenericDevice cd = _devices.get(devKey);
        if (cd != null) {

            // Every branch reads the same property, so the result does not depend on the device
            // type. The type lookup still logs when the device is unknown. A missing device gives
            // null, not the "" returned by the other string getters.
            switch (this.getDeviceType(devKey)) {
                case SOFTENER:
                    idNumber = cd.getStringProperty("dealer_id_number");
                    break;
                case PURIFIER:
                    idNumber = cd.getStringProperty("dealer_id_number");
                    break;
                default:
                    idNumber = cd.getStringProperty("dealer_id_number");
                    break;
            }
        }
        return idNumber;
    }


    /**
     *  Get the last regeneration trigger
     *
     * @return int or -99 if not found
     */
    public int getLastRegenTrigger(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("last_regen_trigger")) : -99;
    }


    /**
     *  Get the water softener unit status
     *
     * @return int or -99 if not found
     */
    public int getUnitStatus(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("unit_status")) : -99;
    }


    /**
     *  Get the Int network error flags
     *
     * @return int
     */
    public int getErrorFlags(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("error_flags")) : -99;
    }


    /**
     * Get the Report Daily Water Flow Usage Data (from day7 to day1)
     *
     * @param devKey
     * @return int or -99 if not found
     */
    // one day ago
    public int getTotalGallonsUsedOneDayAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // "day_1" holds usage from one day ago, and so on up to "day_7" for seven days ago.
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_1")) : -99;
    }


    // two day ago
    public int getTotalGallonsUsedTwoDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_2")) : -99;
    }


    // three day ago
    public int getTotalGallonsUsedThreeDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_3")) : -99;
    }


    // four day ago
    public int getTotalGallonsUsedFourDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_4")) : -99;
    }


    // five day ago
    public int getTotalGallonsUsedFiveDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_5")) : -99;
    }


    // six day ago
    public int getTotalGallonsUsedSixDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_6")) : -99;
    }


    // seven day ago
    public int getTotalGallonsUsedSevenDaysAgo(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("daily_usage_day_7")) : -99;
    }


    /**
     * Get the Report Hour Water Flow Usage Data (from hour24 to hour1)
     *
     * @param devKey
     * @return int or -99 if not found
     */
    // 1 to 24 hours
    public int getHour1Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // The hourly getters read "hourly_usage_hour_1" through "hourly_usage_hour_24", one getter
        // per hour. Each returns -99 for an unknown key.
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_1")) : -99;
    }


    public int getHour2Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_2")) : -99;
    }


    public int getHour3Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_3")) : -99;
    }


    public int getHour4Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_4")) : -99;
    }


    public int getHour5Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_5")) : -99;
    }


    public int getHour6Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_6")) : -99;
    }


    public int getHour7Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_7")) : -99;
    }


    public int getHour8Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_8")) : -99;
    }


    public int getHour9Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_9")) : -99;
    }


    public int getHour10Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_10")) : -99;
    }


    public int getHour11Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_11")) : -99;
    }


    public int getHour12Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_12")) : -99;
    }


    public int getHour13Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_13")) : -99;
    }


    public int getHour14Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_14")) : -99;
    }


    public int getHour15Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_15")) : -99;
    }


    public int getHour16Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_16")) : -99;
    }


    public int getHour17Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_17")) : -99;
    }


    public int getHour18Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_18")) : -99;
    }


    public int getHour19Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_19")) : -99;
    }


    public int getHour20Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_20")) : -99;
    }


    public int getHour21Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_21")) : -99;
    }


    public int getHour22Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_22")) : -99;
    }


    public int getHour23Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_23")) : -99;
    }


    public int getHour24Usage(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("hourly_usage_hour_24")) : -99;
    }


    /**
     *  Check if regeneration is pending to complete for the day
     *
     * @param devKey
     * @return true if pending, false otherwise or if the device is not found
     */
    public boolean getRegenTonightPending(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // A missing device reads as false, so false cannot tell "not pending" from "not found".
        return (cd != null && cd.getBooleanProperty("regen_tonight_pending"));
    }


    /**
     * Get the soften water regeneration config settings
     *
     * @param devKey
     * @return int
     */
    // bw_time
    public int getBwTimeMinutes(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("bw_time")) : -99;
    }

    // bd_rinse
    public int getBdRinseMinutes(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // Property names are matched exactly, including case, so this one uses "BD_rinse" and not
        // "bd_rinse".
        return (cd != null) ? (cd.getIntProperty("BD_rinse")) : -99;
    }


    // f_rinse
    public int getFRinseMinutes(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("F_rinse")) : -99;
    }


    // fill_time
    public int getFillTimeSeconds(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("fill_time")) : -99;
    }


    // manual_salt_level_rem_calc
    public int getManualSaltLevelRemCalc(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("manual_salt_level_rem_calc")) : -99;
    }


    /**
     * Get further device settings
     *
     * @param devKey
     * @return int or -99 if not found
     */
    // current_flow_rate
    public int getCurrentFlowRate(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("current_flow_rate")) : -99;
    }


    // time_rem_in_position
    public int getTimeRemainingInPosition(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("time_rem_in_position")) : -99;
    }


    // set_standard_bypass
    public int getStandardBypassMode(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // This reads back the same property that setStandardByPassMode writes.
        return (cd != null) ? (cd.getIntProperty("set_standard_bypass")) : -99;
    }


    // regen_mode
    public int getRegenMode(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // This reads "regen", the same property that setRegenControl writes, and not a property
        // named regen_mode.
        return (cd != null) ? (cd.getIntProperty("regen")) : -99;
    }


    // actual_state_dealer_bypass
    public int getActualDealerBypassState(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("actual_state_dealer_bypass")) : -99;
    }


    // config_register
    public int getConfigRegister(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // This reads "config_register_1".
        return (cd != null) ? (cd.getIntProperty("config_register_1")) : -99;
    }


    // total_gallons_today
    public int getTotalGallonsToday(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("total_gallons_today")) : -99;
    }


    // away_mode_water_use
    public boolean getAwayModeWaterUse(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // A missing device reads as false.
        return (cd != null && (cd.getBooleanProperty("away_mode_water_use")));
    }

    // system_type
    public int getSystemType(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        return (cd != null) ? (cd.getIntProperty("system_type")) : -99;
    }


    /**
     * Set daily call in frequency for the unit to auto upload data
     *
     * @param devKey
     * @param freqInterval
     */
    public void setCallInFrequency(String devKey, int freqInterval) {
        updateProperty(devKey, "set_call_in_frequency", freqInterval);
    }


    /**
     * Set regeneration mode
     *
     * @param devKey
     * @param modeValue
     */
    public void setRegenControl(String devKey, int modeValue) {
        updateProperty(devKey, "regen", modeValue);
    }


    /**
     * Set dealer bypass mode
     *
     * @param dKey
     * @param mode
     */
    public void setDealerByPassMode(String dKey, int mode) {
        updateProperty(dKey, "set_dealer_bypass", mode);
    }


    /**
     * Set vacation mode
     *
     * @param dKey
     * @param enabled
     */
    public void setVacationMode(String dKey, boolean enabled) {
        updateProperty(dKey, "set_vacation_mode", enabled);
    }


    /**
     * Set new device registered
     *
     * @param dKey
     * @param enabled
     */
    public void setNewDeviceRegistered(String dKey, boolean enabled) {
        updateProperty(dKey, "new_device_registered", enabled);
    }


    /**
     * Set Wi-Fi report
     *
     * @param dKey
     * @param on
     */
    public void setWifiReport(String dKey, boolean on) {
        updateProperty(dKey, "wifi_report", on);
    }


    /**
     * Set Standard by pass mode
     *
     * @param dKey
     * @param mode
     */
    public void setStandardByPassMode(String dKey, int mode) {
        updateProperty(dKey, "set_standard_bypass", mode);
    }


    /**
     * Set gallons refresh update
     *
     * @param dKey
     * @param gallons
     */
    public void setGallonsUpdate(String dKey, int gallons) {
        updateProperty(dKey, "set_gallons_update", gallons);
    }


    /**
     * Set current system date time
     *
     * @param devKey
     * @param dateTime
     */
    public void setSystemDateTime(String devKey, String dateTime) {
        updateProperty(devKey, "set_date_time", dateTime);
    }


    /**
     * Manually set salt filled or removed
     *
     * @param dKey
     * @param level
     */
    public void setManualSaltLevelFill(String dKey, int level) {
        updateProperty(dKey, "set_manual_salt_level_fill", level);
    }


    /**
     * Set the excessive water flow alert duration
     *
     * @param devKey
     * @param valueNum
     */
    public void setExcWaterFlowAlertDuration(String devKey, int valueNum) {
        updateProperty(devKey, "set_exc_water_flow_alert", valueNum);
    }


    /**
     * Set the vacation mode water flow alert gallons
     *
     * @param devKey
     * @param valueNum
     */
    public void setVacWaterFlowAlertGallons(String devKey, int valueNum) {
        updateProperty(devKey, "set_vac_water_flow_alert", valueNum);
    }


    /**
     * Clear the water flow alert
     *
     * @param devKey
     * @param clear
     */
    public void clearWaterFlowAlert(String devKey, boolean clear) {
        updateProperty(devKey, "clear_water_flow_alert", clear);
    }


    /**
     * Set Dealer ID number
     *
     * @param mac
     * @param value
     */
    public void setDealerId(String mac, String value) {
        // The argument is looked up as a device key, not compared against MAC addresses. All
        // branches write the same property.
        switch (this.getDeviceType(mac)) {
            case SOFTENER:
                updateProperty(mac, "dealer_id_number", value);
                break;
            case PURIFIER:
                updateProperty(mac, "dealer_id_number", value);
                break;
            default:
                updateProperty(mac, "dealer_id_number", value);
        }
    }


    /**
     * For the Purifier, get the model type.
     *
     * @param devKey
     */
    public boolean getPurifierModelType(String devKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);
        // A missing device reads as false, the same as a false "model" property.
        return (cd != null && cd.getBooleanProperty("model"));
    }


    // return boolean
    /**
     * Get the boolean type of the Property data point for a Garbelia device
     *
     * @param devKey
     * @param dsPropertyKey
     */
    public boolean getBooleanProperty(String devKey, String dsPropertyKey) {
        GarbeliaGenericDevice cd = _devices.get(devKey);

        // A missing device reads as false.
        boolean value = false;
        if (cd != null) {
            value = cd.getBooleanProperty(dsPropertyKey);
        }
        return value;
    }


    // return int
    /**
     * Get the int type of the Property data point for a Garbelia device
     *
     * @param devKey
     * @param dsPropertyKey
     */
    public int getIntProperty(String devKey, String dsPropertyKey){
        GarbeliaGenericDevice cd = _devices.get(devKey);

        // A missing device gives 0 here, while the named int getters above give -99. Callers
        // cannot use this method to tell a missing device from a zero value.
        int value = 0;
        if (cd != null) {
            value = cd.getIntProperty(dsPropertyKey);
        }
        return value;
    }


    // return String displayValue
    /**
     * Get the string value (display value) of the Property data point for a Garbelia device
     *
     * @param devKey
     * @param dsPropertyKey
     */
    public String getStringProperty(String devKey, String dsPropertyKey){
        GarbeliaGenericDevice cd = _devices.get(devKey);

        // A missing device gives null here, while the named string getters give "".
        String value = null;
        if (cd != null) {
            value = cd.getStringProperty(dsPropertyKey);
        }
        return value;
    }


    // return String for setter/action
    /**
     * Get the raw string (base value) of the Property data point for a Garbelia device
     *
     * @param devKey
     * @param dsPropertyKey
     */
    public String getStringPropertyRaw(String devKey, String dsPropertyKey){
        GarbeliaGenericDevice cd = _devices.get(devKey);

        String value = null;
        // Unlike getStringProperty, this returns the base value through the wrapper's raw
        // accessor. A missing device gives null.
        if (cd != null) {
            value = cd.getStringPropertyRaw(dsPropertyKey);
        }
        return value;
    }


    /**
     * Update the property for a specific Garbelia device
     *
     * @param devKey
     * @param propertyName
     * @param value
     */
    public void updateProperty(final String devKey, final String propertyName, Object value) {
        final GarbeliaGenericDevice device = _devices.get(devKey);

        // Callback listener for SetProperty change
        if (device != null) {
            // The callback closes over the wrapper found now. A refresh that replaces the map
            // entry before completion does not change which wrapper is read.
            ViewModel.SetDatapointListener listener = new ViewModel.SetDatapointListener() {
                @Override
                public void setDatapointComplete(AylaDatapoint datapoint, final AylaError error) {

                    if (error == null) {

                        // This runs only on success. The property is looked up by the same name
                        // that was written.
                        AylaProperty culProp = device.getProperty(propertyName);
                        Log.w(LOG_TAG, "updateProperty: " + propertyName + " updated with success, data source - " +
                                culProp.getLastUpdateSource().toString());

                    } else {
                        Log.e(LOG_TAG, "updateProperty: " + propertyName + " failed to update, error - " +
                                error.getDetailMessage());
                    }
                    // Listeners hear about both success and failure, and success is exactly error
                    // == null. The DSN comes from the wrapped device, which equals devKey because
                    // the map is keyed by DSN.
                    fireSomePropertyUpdated(device.getDevice().getDsn(), propertyName, (error == null));
                }
            };
            // The value is passed on unchanged as an Object. Its runtime type decides what the
            // wrapper sends.
            device.setProperty(propertyName, value, listener);
        } else {
            // With no device for the key, nothing is sent and no listener is notified. A caller
            // waiting for onPropertyUpdated will receive nothing.
            Log.e(LOG_TAG, "updateProperty:  unable to update property for a null device");
        }
    }

    // static initializer

    static {

        // This block runs after the instance field above is initialised, because static
        // initialisers run in textual order. So getInstance() here returns the constructed
        // singleton. If this block moved above that field, getInstance() would return null and the
        // managers would be handed a null listener.
        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        if (sessionManager != null) {
            Log.w(LOG_TAG, "adding session manager listener");
            sessionManager.addListener(GarbeliaDataModel.getInstance());
        }
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "adding device manager listener");
            deviceManager.addListener(GarbeliaDataModel.getInstance());
        }
    }

    // private constructor
    private GarbeliaDataModel()
    {
        // The constructor runs during class initialisation, before the static block registers the
        // manager listeners. Devices are loaded and polling starts only when at least one
        // non-gateway device exists.
        if( getGarbeliaDevices() ) {
            startPolling();
        }
    }


    // # # #   AylaDevice.DeviceChangeListener events   # # #

    /**
     * Handler function for device changes
     * @param device the current device
     * @param change change for device
     */
    @Override
    public void deviceChanged(AylaDevice device, Change change)
    {
        if (change != null) {

            if (!_garbeliaDeviceListeners.isEmpty()) {
                try {
                    Log.w(LOG_TAG, "deviceChanged: " + device.getDsn() + " change type - " +
                            change.getType().toString());
                    for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
                        // Property changes go to onPropertyChanged. Every other change type is
                        // reported as a status change carrying the device's current online state.
                        if (change.getType().equals(Change.ChangeType.Property)) {
                            listener.onPropertyChanged(device.getDsn());
                        } else {
                            listener.onDeviceStatusChanged(device.getDsn(), isOnline(device.getDsn()));
                        }
                    }
                } catch (NullPointerException npe) {
                    Log.e(LOG_TAG, "deviceChanged: device info not available");
                }
            }

            if (!_garbeliaDeviceStatusListeners.isEmpty()) {
                try {
                    Log.w(LOG_TAG, "deviceChanged: (deviceStatusListeners)" + device.getDsn() + " change type - " +
                            change.getType().toString());
                    for (GarbeliaDeviceStatusListener listener : _garbeliaDeviceStatusListeners) {
                        if (change.getType().equals(Change.ChangeType.Property)) {
                            listener.onPropertyChanged(device.getDsn());
                        } else {
                            listener.onDeviceStatusChanged(device.getDsn(), isOnline(device.getDsn()));
                        }
                    }
                } catch (NullPointerException npe) {
                    Log.e(LOG_TAG, "deviceChanged:(deviceStatusListeners) device info not available");
                }
            }
        } else {
            Log.w(LOG_TAG, "deviceChanged: change type not available");
        }
    }

    /**
     * Handle device errors
     * @param device AylaDevice the device in error
     * @param aylaError AylaError
     */
    @Override
    public void deviceError(AylaDevice device, AylaError aylaError)
    {
        if (aylaError != null) {
            try {
                    // A null device makes the first log throw, and the catch logs the error again
                    // without a DSN.
                    Log.e(LOG_TAG, "deviceError: device " + device.getDsn() + ", type " +
                            aylaError.getErrorType() + ", details " + aylaError.getDetailMessage());
            } catch (NullPointerException npe) {
                    Log.e(LOG_TAG, "deviceError: type " + aylaError.getErrorType() + ", details " +
                            aylaError.getDetailMessage());
            }

        } else {
            Log.e(LOG_TAG, "deviceError: error info not available");
        }
    }

    /**
     * Handle LAN state changes for a device
     * @param device the current device
     * @param lanModeEnabled indicates if LAN mode is enabled
     * @param aylaError AylaError
     */
    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError aylaError)
    {
        try {
            // The error argument is not read; only the DSN and the LAN flag reach listeners.
            Log.w(LOG_TAG, "deviceLanStateChanged: device " + device.getDsn() + " lan mode - " + lanModeEnabled);
            if (!_garbeliaDeviceListeners.isEmpty()) {
                Log.w(LOG_TAG, "deviceLanStateChanged: call all listeners");
                for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
                    listener.onDeviceLanStateChanged(device.getDsn(), lanModeEnabled);
                }
            }
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, "deviceLanStateChanged: device data not available");
        }
    }


    // # # #  AylaSessionManager events   # # #

    /**
     * Handles session authorization refreshing event
     */
    @Override
    public void authorizationRefreshed(String status, AylaAuthorization aylaAuthorization)
    {

    }

    /**
     * Handles session closed events
     * @param status name of the closed session
     * @param aylaError AylaError
     */
    @Override
    public void sessionClosed(String status, AylaError aylaError)
    {

        // Closing a session only logs here. The device map and listeners are left as they were.
        if (aylaError != null) {
            Log.e(LOG_TAG, "sessionClosed: for " + status + ", error type " + aylaError.getErrorType() +
                    ", error details " + aylaError.getDetailMessage());
        } else {
            Log.e(LOG_TAG, "sessionClosed: for " + status + ", error info not available");
        }
    }

    // # # #  AylaDeviceManager events   # # #

    /**
     * Handles the device manager init complete (device manager ready to use)
     * @param errorMap list of device failures
     */
    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> errorMap)
    {

    }

    /**
     * Handles device manager init failure
     * @param aylaError indicates the device manager failed to initialize
     * @param deviceManagerState the AylaDeviceManager.DeviceManagerState
     */
    @Override
    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState)
    {
        if (aylaError != null) {
            // The failure state is logged only when it is supplied.
            if (deviceManagerState != null) {
                Log.e(LOG_TAG, "deviceManagerInitFailure: type " + aylaError.getErrorType() + ", details " +
                        aylaError.getDetailMessage() + ", failure state " + deviceManagerState.toString());
            } else {
                Log.e(LOG_TAG, "deviceManagerInitFailure: type " + aylaError.getErrorType() + ", details " +
                        aylaError.getDetailMessage());
            }
        } else {
            Log.e(LOG_TAG, "deviceManagerInitFailure: error info not available");
        }
    }

    /**
     * Handles the device list changed event
     * A call back for when a device list change occurs (either remove or add).
     * Device list changes in GarbeliaDataModel.
     * Info broadcast to action listeners
     *
     * @param listChange
     */
    @Override
    public void deviceListChanged(ListChange listChange)
    {


        try {
            // A null listChange or null type only changes this log line. The refresh below still
            // runs.
            Log.w(LOG_TAG, "deviceListChanged: " + listChange.getType().toString() );
        } catch ( Exception ex ) {
            Log.w(LOG_TAG, "deviceListChanged: unable to get change type info" );
        }

        // The device map is rebuilt from scratch on every list change. Polling starts only when
        // devices exist and it is not already running; an empty list does not stop polling.
        if ( getGarbeliaDevices() ) {
            if (!isPolling())
                startPolling();
        }

        if (!_garbeliaDeviceListeners.isEmpty()) {
            try {
                Log.w(LOG_TAG, "deviceListChanged: calling listeners onDeviceListChanged for " + _garbeliaDeviceListeners.toString());
                for (GarbeliaDeviceListener listener : _garbeliaDeviceListeners) {
                    listener.onDeviceListChanged();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "deviceListChanged: exception error while calling listeners onDeviceListChanged");
            }
        }
    }

    /**
     * Handles device manager errors
     * @param aylaError the device manager error
     */
    @Override
    public void deviceManagerError(AylaError aylaError)
    {
        if (aylaError != null) {
            Log.e(LOG_TAG, "deviceManagerError: type " + aylaError.getErrorType() + ", details " +
                    aylaError.getDetailMessage());

        } else {
            Log.e(LOG_TAG, "deviceManagerError: error info not available");
        }
    }

    /**
     * Handles device manager state changes
     * @param oldState the old state of AylaDeviceManager.DeviceManagerState enum
     * @param newState the new state of AylaDeviceManager.DeviceManagerState enum
     */
    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState)
    {

    }
}
