/*
 * Defines the device service contract the rest of the app calls: reading device properties,
 * sending commands, registering or removing devices and controlling polling. Results arrive
 * through success and failure callbacks. The base class holds only the listener list and its
 * notify helpers. Subclasses implement every abstract member and call the protected notify methods
 * when devices load or change. Each instance registers itself with the user service as a session
 * listener during construction, and the shared instance in the companion defaults to
 * AylaDeviceService.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaProperty
import com.garbelia.connect.device.GarbeliaDevice
import java.time.LocalDateTime
import java.util.Date
import java.util.TimeZone

/**
 * Abstract class for handling device logic.
 */

abstract class DeviceService : UserSessionListener {

    /**
     * Runs during construction, so creating the default companion instance also reads
     * UserService.instance and adds this object to its session listeners.
     */
    init {
        UserService.instance.addUserSessionListener(this)
    }

    /**
     * Listeners are kept in registration order and duplicates are allowed, so a listener added
     * twice is called twice for each event.
     */
    private val listeners: MutableList<DeviceServiceListener> = mutableListOf()

    fun addDeviceListListener(listener: DeviceServiceListener): Boolean {
        return listeners.add(listener)
    }

    /**
     * Removes only the first matching entry and returns false when the listener was not
     * registered.
     */
    fun removeDeviceListListener(listener: DeviceServiceListener): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Empties the list without notifying anyone, so later events reach only listeners added
     * afterwards.
     */
    fun clearDeviceListListeners() {
        listeners.clear()
    }

    protected fun notifyListenersDevicesLoaded() {
        // need to make a copy of the listeners list because calls to these listeners may
        // remove the listener from the listeners list.
        val curListeners = listeners.toMutableList()
        for (listener in curListeners) {
            listener.onDevicesLoaded()
        }
    }

    /**
     * Iterates a snapshot for the same reason as notifyListenersDevicesLoaded, calling listeners
     * in the order they were added.
     */
    protected fun notifyListenersDeviceListChanged() {
        val curListeners = listeners.toMutableList()
        for (listener in curListeners) {
            listener.onDeviceListChanged()
        }
    }

    /**
     * Passes dsn unchanged to each listener registered when the call starts; a listener added
     * during the loop waits until the next event.
     */
    protected fun notifyListenersDeviceChanged(dsn: String) {
        val curListeners = listeners.toMutableList()
        for (listener in curListeners) {
            listener.onDeviceChanged(dsn)
        }
    }

    val SMS_TRIGGER = "Sms"
    val PUSH_TRIGGER = "AndroidPush"

    abstract val hasLoadedDevices: Boolean

    abstract val deviceList: List<GarbeliaDevice>

    abstract val hasSofteners: Boolean

    abstract val hasPurifiers: Boolean

    abstract fun getIsDeviceLoaded(dsn: String): Boolean

    abstract fun getDevice(dsn: String): AylaDevice?

    abstract fun getIsOnlineForDevice(dsn: String): Boolean

    abstract fun getBooleanValue(dsn: String, name: String): Boolean

    abstract fun getIntValue(dsn: String, name: String): Int

    abstract fun getStringValue(dsn: String, name: String): String?

    abstract fun getAylaProperty(dsn: String, name: String): AylaProperty<Any>?

    abstract fun getPropertyLastUpdate(dsn: String, name: String): LocalDateTime?

    abstract fun hasPropertyInitialized(dsn: String, name: String): Boolean

    abstract fun getTimeZone(dsn: String, success: (TimeZone) -> Unit)

    abstract fun getDeviceName(dsn: String): String?

    abstract fun getConnectedAtDateForDevice(dsn: String): Date?

    /* Property alerts */

    abstract fun fetchPropertyAlertsForDevice(dsn: String, propertyName: String,
                                              success: (alert: GarbeliaAlert) -> Unit,
                                              failure: (error: Error) -> Unit)

    abstract fun updatePropertyAlertsForDevice(dsn: String, desiredAlertState: GarbeliaAlert,
                                               finished: () -> Unit)

    abstract val pollInterval: Int

    /* Device commands */

    abstract fun setBulkPropertiesOnDevice(dsn: String, properties: Map<String, Any>,
                                           success: () -> Unit, failure: () -> Unit)

    abstract fun setDeviceName(dsn: String, newName: String, success: () -> Unit, failure: (Exception) -> Unit)

    abstract fun getDeviceConfig(dsn: String, appliedOnly: Boolean, success: (DeviceConfigResponse) -> Unit, failure: () -> Unit)

    abstract fun setPropertyValue(dsn: String, name: String, value: Any,
        success: () -> Unit, failure: (Exception) -> Unit)

    abstract fun setDeviceConfig(dsn: String, schemaVersion: Int, config: Map<String, Any>, success: () -> Unit, failure: () -> Unit)

    /* Device management */

    abstract fun removeDevice(device: GarbeliaDevice, success: () -> Unit, failure: () -> Unit)

    abstract fun registerDevice(deviceInfo: WifiDeviceInfo,
                                success: (device: GarbeliaDevice) -> Unit,
                                failure: (error: Exception) -> Unit)

    abstract fun sendDeviceCommand(deviceCommand: GoogleDeviceCommand, success: () -> Unit, failure: () -> Unit)

    abstract fun startPolling()

    abstract fun stopPolling()

    companion object {
        // Mutable, so the default AylaDeviceService can be replaced; JvmField exposes it to Java as
        // a static field, and getInstance() reads it.
        @JvmField
        var instance: DeviceService = AylaDeviceService()

        // Returns whatever instance holds at the moment of the call, so Java callers get any
        // replacement assigned earlier.
        @JvmStatic
        fun getInstance() = instance
    }
}
