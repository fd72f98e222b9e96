/*
 * Adapts a Google-backed device backend to the app's DeviceService contract. All state is read
 * from the GoogleDeviceManager singleton, and every change or registration goes out as a command
 * built by GoogleApiCommandFactory and run by GoogleApiHelper. Property reads find the device by
 * DSN in the manager's deviceMap and pull JSON primitives from its datapoints, falling back to
 * defaults when anything is absent. The class subscribes to the manager on login and unsubscribes
 * on logout. Each manager callback rebuilds the local device list from deviceMap before notifying
 * this service's own listeners, and network results arrive asynchronously through the success and
 * failure lambdas.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaProperty
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.util.TimeSpan
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class GoogleDeviceService : DeviceService(), GoogleDeviceManagerListener {
    /**
     * Set to true only in deviceManagerDevicesLoaded and reset in onLogout; outside code can read
     * it but not assign it.
     */
    override var hasLoadedDevices: Boolean = false
        private set
    /**
     * Replaced wholesale by getDevicesFromGoogleDeviceManager rather than edited in place, so
     * deviceList returns whichever list instance is current.
     */
    private var devices: MutableList<GarbeliaDevice> = mutableListOf<GarbeliaDevice>()
    override val deviceList: List<GarbeliaDevice>
        get() = devices

    override fun stopPolling() {
        GoogleDeviceManager.getInstance().stopPolling()
    }

    override fun startPolling() {
        GoogleDeviceManager.getInstance().startPolling()
    }

    /**
     * Reads offsetValue of the manager's poll interval TimeSpan and narrows it with toInt.
     */
    override val pollInterval: Int
        get() = GoogleDeviceManager.getInstance().pollInterval.offsetValue.toInt()
    override val hasSofteners: Boolean
        get() {
            // True when at least one device in the current list is a softener subclass; false for
            // an empty list.
            return devices.firstOrNull { it is GarbeliaSoftenerDeviceBase } != null
        }
    override val hasPurifiers: Boolean
        get() {
            return devices.firstOrNull { it is GarbeliaPurifierDeviceBase } != null
        }

    override fun getStringValue(dsn: String, name: String): String? {
        val property = getProperty(dsn, name)

        return property?.contentOrNull
    }

    override fun getIntValue(dsn: String, name: String): Int {
        val property = getProperty(dsn, name)

        // A missing device, a missing datapoint or a non-integer value all yield 0, so callers
        // cannot tell absence from a real zero.
        return property?.intOrNull ?: 0
    }

    override fun getBooleanValue(dsn: String, name: String): Boolean {
        val property = getProperty(dsn, name) ?: return false

        // JSON true/false wins first; otherwise an integer acts as a flag, e.g. 1 gives true and 0
        // gives false, and a string such as "yes" falls through to 0 and gives false.
        return property.booleanOrNull ?: ((property.intOrNull ?: 0) != 0)
    }

    private fun getProperty(dsn: String, name: String): JsonPrimitive? {
        // The safe cast yields null when the DSN maps to an entry that is not a GoogleDevice,
        // which sends every getter to its default.
        val dataPoints =
            (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.deviceData?.datapoints

        // jsonPrimitive throws IllegalArgumentException when the datapoint is a JSON object or
        // array, so non-scalar datapoints raise an exception instead of returning a default.
        return dataPoints?.get(name)?.jsonPrimitive
    }

    override fun hasPropertyInitialized(dsn: String, name: String): Boolean {
        // Reports device-level loading, so the property name does not change the answer.
        return (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.isLoaded
            ?: false
    }

    override fun getPropertyLastUpdate(dsn: String, propertyName: String): LocalDateTime? {
        // There is one timestamp per device: every property name on the same DSN returns the same
        // lastUpdate.
        return (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.deviceData?.lastUpdate
    }

    override fun setBulkPropertiesOnDevice(
        dsn: String,
        properties: Map<String, Any>,
        success: () -> Unit,
        failure: () -> Unit
    ) {
    }

    override fun setPropertyValue(
        dsn: String,
        name: String,
        value: Any,
        success: () -> Unit,
        failure: (Exception) -> Unit
    ) {
        // Setting properties is not supported for Google devices, so this always fails.
        failure(Exception())
    }

    override fun registerDevice(
        deviceInfo: WifiDeviceInfo,
        success: (device: GarbeliaDevice) -> Unit,
        failure: (error: Exception) -> Unit
    ) {
        // Ayla device info is not sent to the API; a device object is built locally with a fixed
        // model string.
        if (deviceInfo is AylaWifiDeviceInfo) {
            val device = GarbeliaDeviceFactory.buildGarbeliaDevice(deviceInfo.dsn, "GBX-DEV")
            success(device!!)
        } else if (deviceInfo is GoogleWifiDeviceInfo) {

            // Registration happens server-side first; the device is added to the manager only
            // after the API reports success.
            val apiCommand =
                GoogleApiCommandFactory().registerDeviceCommand(
                    deviceIdentifier = deviceInfo.dsn,
                    deviceName = deviceInfo.deviceName,
                    deviceModel = deviceInfo.model
                )
            GoogleApiHelper.getInstance().execute(
                apiCommand,
                {
                    val device = GarbeliaDeviceFactory.buildGarbeliaDevice(deviceInfo.dsn, deviceInfo.model)
                    // The factory returns null for a model it cannot build; the manager is then
                    // left unchanged and the caller receives failure, even though the server
                    // accepted the request.
                    if (device != null) {
                        GoogleDeviceManager.getInstance().addDevice(
                            deviceIdentifier = deviceInfo.dsn,
                            deviceName = deviceInfo.deviceName,
                            model = deviceInfo.model
                        )
                        success(device)
                    } else {
                        failure(Exception("Unknown device model"))
                    }
                },
                { errorResult ->
                    val errMsg = when (errorResult.httpStatusCode) {
                        // Known HTTP status codes map to fixed messages; any other code, e.g. 403,
                        // uses the string form of the raw response.
                        401 -> "Authenticated user does not have permission to register"
                        404 -> "Could not find a device with the serial number \"${deviceInfo.dsn}\" in the device registry"
                        422 -> "Registration request body not complete or formatted correctly"
                        429 -> "Server received too many requests"
                        500 -> "Internal server issue"
                        else -> errorResult.response.toString()
                    }

                    // The server's own error message is appended to the mapped text whichever
                    // status code arrived.
                    failure(Exception(errMsg + ". Server error message: " + errorResult.response?.error?.message))
                },
                2,
                TimeSpan(5000, TimeUnit.MILLISECONDS),
            )

        } else {
            failure(Exception("Device info is not of correct type GoogleWifiDeviceInfo"))
        }
    }

    override fun removeDevice(
        device: GarbeliaDevice,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // The device leaves the manager only after the unregister call succeeds, so a failed
        // request leaves deviceMap as it was.
        val apiCommand = GoogleApiCommandFactory().unregisterDevice(deviceIdentifier = device.dsn)
        GoogleApiHelper.getInstance().execute(apiCommand, {
            GoogleDeviceManager.getInstance().removeDevice(device.dsn)
            success()
        }, {
            failure()
        })
    }

    override fun getTimeZone(dsn: String, success: (tz: TimeZone) -> Unit) {
        // Reports the phone's default time zone whatever the DSN is, and calls back synchronously.
        val tz = TimeZone.getDefault()
        success(tz)
    }

    override fun updatePropertyAlertsForDevice(
        dsn: String,
        desiredAlertState: GarbeliaAlert,
        finished: () -> Unit
    ) {
    }

    override fun fetchPropertyAlertsForDevice(
        dsn: String,
        propertyName: String,
        success: (alert: GarbeliaAlert) -> Unit,
        failure: (error: Error) -> Unit
    ) {
        // Calls success synchronously without contacting the backend; failure is not invoked on
        // this path.
        success(GarbeliaAlert(""))
    }

    override fun getDeviceName(dsn: String): String? {
        val device = GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice
        // The name comes from the manager's cached list info, not from a fresh fetch.
        return device?.deviceListInfo?.name
    }

    override fun setDeviceName(
        dsn: String,
        newName: String,
        success: () -> Unit,
        failure: (Exception) -> Unit
    ) {
        // The callbacks are passed through unchanged, so their timing depends entirely on the
        // manager.
        GoogleDeviceManager.getInstance().setDeviceName(dsn, newName, success, failure)
    }

    override fun onLogin() {
        // Registering before checking hasFetchedDevices means a load that finishes later still
        // arrives through the listener, while a load that already finished is replayed right away.
        GoogleDeviceManager.getInstance().addGoogleDeviceManagerListener(this)
        if (GoogleDeviceManager.getInstance().hasFetchedDevices) {
            this.deviceManagerDevicesLoaded()
        }
    }

    override fun onLogout() {
        // Clears the loaded flag but keeps the current device list; that list is rebuilt on the
        // next load.
        hasLoadedDevices = false
        GoogleDeviceManager.getInstance().removeGoogleDeviceManagerListener(this)
    }

    private fun getDevicesFromGoogleDeviceManager() {
        // Rebuilt from every deviceMap entry, dropping those whose model the factory cannot map,
        // so the list can be shorter than the map.
        this.devices = GoogleDeviceManager.getInstance().deviceMap.values
            .mapNotNull {
                GarbeliaDeviceFactory.buildGarbeliaDevice(
                    it.deviceListInfo.serialNumber,
                    it.deviceListInfo.model
                )
            }.toMutableList()
    }

    override fun deviceManagerDevicesLoaded() {
        // The flag is set before the rebuild and the notification so listeners already see
        // hasLoadedDevices as true.
        this.hasLoadedDevices = true
        getDevicesFromGoogleDeviceManager()
        this.notifyListenersDevicesLoaded()
    }

    override fun deviceManagerDeviceListChanged() {
        getDevicesFromGoogleDeviceManager()
        this.notifyListenersDeviceListChanged()
    }

    override fun deviceManagerDeviceChanged(dsn: String) {
        // Even a change to a single device rebuilds the whole list before listeners are told that
        // DSN.
        getDevicesFromGoogleDeviceManager()
        this.notifyListenersDeviceChanged(dsn)
    }

    override fun getAylaProperty(dsn: String, name: String): AylaProperty<Any> {
        TODO("Not yet implemented")
    }

    override fun getDevice(dsn: String): AylaDevice? {
        return null
    }

    override fun getIsOnlineForDevice(dsn: String): Boolean {
        // Offline is assumed when the device, its state or its connected flag is missing.
        return (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.deviceState?.connected
            ?: false
    }

    override fun getIsDeviceLoaded(dsn: String): Boolean {
        return (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.isLoaded
            ?: false
    }

    override fun getConnectedAtDateForDevice(dsn: String): Date? {
        val fetchedDt =
            (GoogleDeviceManager.getInstance().deviceMap[dsn] as? GoogleDevice)?.deviceState?.lastHeartbeatTime

        // lastHeartbeatTime is treated as local time in the system zone, e.g. 10:00 in a UTC+2
        // zone becomes 08:00Z; no heartbeat returns null.
        val instant: Instant =
            fetchedDt?.atZone(ZoneId.systemDefault())?.toInstant() ?: return null

        return Date.from(instant)
    }

    override fun getDeviceConfig(
        dsn: String,
        appliedOnly: Boolean,
        success: (config: DeviceConfigResponse) -> Unit,
        failure: () -> Unit
    ) {
        val config = GoogleApiCommandFactory().getDeviceConfig(dsn, appliedOnly)
        GoogleApiHelper.getInstance().execute(config, { response ->
            val deviceConfig: DeviceConfigResponse = try {
                // A missing response (the !! throws) or JSON that does not match
                // DeviceConfigResponse is caught and turned into failure, and return@execute keeps
                // success from also running.
                Json.decodeFromJsonElement<DeviceConfigResponse>(response.response!!.data)
            } catch (e: Exception) {
                failure()
                return@execute
            }

            success(deviceConfig)
        }, {
            failure()
        })
    }

    override fun setDeviceConfig(
        dsn: String,
        schemaVersion: Int,
        config: Map<String, Any>,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // The response body is ignored; only the outcome is forwarded to the caller.
        val cmd = GoogleApiCommandFactory().setDeviceConfig(dsn, schemaVersion, config)
        GoogleApiHelper.getInstance().execute(cmd, {
            success()
        }, {
            failure()
        })
    }

    override fun sendDeviceCommand(
        deviceCommand: GoogleDeviceCommand,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // The command enum's value string is sent together with the DSN and the params.
        val cmd = GoogleApiCommandFactory().postDeviceCommand(
            deviceCommand.dsn,
            deviceCommand.command.value,
            deviceCommand.params
        )
        GoogleApiHelper.getInstance().execute(cmd, {
            success()
        }, {
            failure()
        })
    }
}
