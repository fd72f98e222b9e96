/*
 * Models one connected device, keyed by its DSN, and sends every read and write through the shared
 * DeviceService instance under that DSN. Name, online state, Wi-Fi strength and typed property
 * values are read from the service on each access. Writes and bulk initialization push values back
 * through the same service. Alert settings are kept in a per-instance map that getAlertMap
 * refreshes and updateAlert writes through. Subclasses supply the property initializations, the
 * alertable property names and createAlert.
 */
package com.garbelia.connect.device

import android.content.Context
import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaProperty
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.SimpleCounter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.function.Consumer
import java.util.regex.Pattern

abstract class GarbeliaDevice(val dsn: String) {
    protected val deviceService: DeviceService = DeviceService.getInstance()
    open val deviceType: GarbeliaDataModel.GarbeliaDeviceType
        get() = GarbeliaDataModel.GarbeliaDeviceType.Unknown
    open val errors: Set<Enum<*>>
        get() = HashSet()
    open val warnings: Set<Enum<*>>
        get() = HashSet()
    open val deviceRegisteredAtDate: LocalDate? = null
    val deviceRegisteredAgeInDays: Long
        get() {
            // A device with no registration date reports Long.MAX_VALUE, so any age comparison
            // treats it as older than every registered device.
            val registeredDate = deviceRegisteredAtDate ?: return Long.MAX_VALUE
            return ChronoUnit.DAYS.between(registeredDate, LocalDate.now())
        }

    val name: String
        get() {
            val deviceName = deviceService.getDeviceName(dsn)
            // A null or empty stored name falls back to the DSN, so callers always get a non-empty
            // label when the DSN is non-empty.
            return if (deviceName.isNullOrEmpty()) dsn else deviceName
        }

    fun setName(
        name: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        deviceService.setDeviceName(dsn, name, onSuccess, onError)
    }

    open val isOnline: Boolean
        get() = deviceService.getIsOnlineForDevice(dsn)
    val wifiStrength: Int
        get() = getIntProperty(PROPERTY_WIFI_SIGNAL_STRENGTH)

    var timeZone: TimeZone = TimeZone.getDefault()

    init {
        // timeZone holds the system default until the service's callback replaces it, so reads
        // made before that callback see the default.
        deviceService.getTimeZone(dsn) { timeZone = it }
    }

    override fun equals(other: Any?): Boolean {
        // Equality uses only the DSN, matching hashCode, so two instances for the same device are
        // interchangeable in sets and maps.
        return if (other !is GarbeliaDevice) false else other.dsn == dsn
    }

    override fun hashCode(): Int {
        return dsn.hashCode()
    }

    fun setPropertyValue(name: String, value: Any) {
        // Booleans are sent to the device as 1 / 0
        val piVal = if (value is Boolean) (if (value) 1 else 0) else value
        // Both callbacks are empty, so the caller is never told whether the write succeeded.
        deviceService.setPropertyValue(dsn, name, piVal, { }, { })
    }

    protected open fun getPropertyInitializations(): Map<String, Any> = HashMap()

    fun hasProperty(name: String): Boolean {
        return deviceService.hasPropertyInitialized(dsn, name)
    }
    val device: AylaDevice?
        get() = deviceService.getDevice(dsn)

    fun getAylaProperty(name: String): AylaProperty<Any>? {
        return deviceService.getAylaProperty(dsn, name)
    }

    fun getPropertyLastUpdate(name: String): LocalDateTime? {
        return deviceService.getPropertyLastUpdate(dsn, name)
    }

    fun initializeProperties(onComplete: Runnable) {
        // onComplete runs on success and on failure alike, so callers continue either way and
        // cannot tell the two outcomes apart.
        deviceService.setBulkPropertiesOnDevice(
            dsn,
            getPropertyInitializations(),
            { onComplete.run() },
            { onComplete.run() })
    }

    fun initializeAlerts(context: Context, onComplete: Runnable) {
        // The counter is sized to the number of alertable properties and is advanced only from
        // each updateAlert's finished callback.
        val counter = SimpleCounter(
            alertablePropertyNames.size
        ) { onComplete.run() }
        for (property in alertablePropertyNames) {
            // Both push and SMS are switched on explicitly, so no cached alert state is needed
            // here.
            updateAlert(property, true, true, context) { counter.increment() }
        }
    }

    private var alertsMap = HashMap<String, GarbeliaAlert>()
    open fun getAlertMap(
        context: Context,
        successHandler: Consumer<Map<String, GarbeliaAlert>>
    ) {
        // A non-empty cache is handed over at once, and the handler is then called again after the
        // refresh below, so it can run twice.
        if (alertsMap.isNotEmpty()) {
            successHandler.accept(alertsMap)
        }
        val counter = SimpleCounter(
            alertablePropertyNames.size
        ) {
            successHandler.accept(
                alertsMap
            )
        }
        for (property in alertablePropertyNames) {
            deviceService.fetchPropertyAlertsForDevice(dsn, property,
                {
                    alertsMap[property] = it
                    // Success and failure both advance the counter, so one failed fetch still lets
                    // the handler fire with the alerts that did load.
                    counter.increment()
                },
                { counter.increment() })
        }
    }

    fun updateAlert(
        propertyName: String,
        pushActive: Boolean?,
        smsActive: Boolean?,
        context: Context,
        finished: () -> Unit
    ) {
        // A null flag keeps the cached setting; for example updateAlert(p, null, true, ...) keeps
        // p's cached push flag and turns SMS on. With no cached alert the flag stays null.
        val push = if (pushActive == null) alertsMap[propertyName]?.isPushActive else pushActive
        val sms = if (smsActive == null) alertsMap[propertyName]?.isSmsActive else smsActive
        val newAlert = createAlert(propertyName, push, sms, context)
        // When the subclass builds no alert, nothing is sent and finished is not invoked.
        if (newAlert == null) { return }
        deviceService.updatePropertyAlertsForDevice(dsn, newAlert) {
            // The cache is updated only inside the service callback, after the update has been
            // handed back by the service.
            alertsMap[propertyName] = newAlert
            finished.invoke()
        }
    }

    open fun patchAlerts(context: Context?) {}

    protected open fun createAlert(
        propertyName: String,
        pushActive: Boolean?,
        smsActive: Boolean?,
        context: Context
    ): GarbeliaAlert? {
        return null
    }

    open val alertablePropertyNames: Array<String>
        get() = arrayOf()

    fun getBooleanProperty(propertyName: String): Boolean {
        return deviceService.getBooleanValue(dsn, propertyName)
    }

    fun getIntProperty(propertyName: String): Int {
        return deviceService.getIntValue(dsn, propertyName)
    }

    fun getStringProperty(propertyName: String): String? {
        return deviceService.getStringValue(dsn, propertyName)
    }

    protected fun parseRegisteredAtDate(registeredAt: String?): LocalDate? {
        var date: LocalDate? = null
        try {
            val formatter =
                DateTimeFormatter.ofPattern(TIME_DATE_REGISTRATION_FORMAT)
            // A null or unparsable string is caught below and yields null. A valid date-time
            // string keeps only its date part.
            date = LocalDate.parse(registeredAt, formatter)
        } catch (ignored: Exception) {
        }
        return date
    }

    abstract val dealerId: String?
    abstract val defaultNameResourceKey: Int
    open fun startPolling() {}
    open fun stopPolling() {}

    abstract val maximumAgeOfWaterUsageData: Long
    val deviceNotificationThresholdForType: Int
        get() = 300

    open fun getWaterUsageFromNDaysAgo(nDaysAgo: Int): Measurement<Int>? {
        return null
    }

    abstract val isDeviceLoaded: Boolean
    protected fun Int.matchesBit(bitPosition: Int): Boolean {
        // Example: 5 (binary 101) gives true for positions 0 and 2 and false for position 1.
        return (this and (1 shl bitPosition)) != 0
    }

    companion object {
        const val PROPERTY_WIFI_SIGNAL_STRENGTH = "rssi"
        const val TIME_DATE_REGISTRATION_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

        /**
         * Extracts the number after "ESP" from a firmware version string; otherwise
         * strips everything but digits, '.' and '^', falling back to the input if nothing remains.
         */
        @JvmStatic
        protected fun getEspVersionFromFirmwareVersionString(firmwareVersionString: String?): String? {
            var result = firmwareVersionString
            // The pattern matches "ESP", then any non-digits, then a dotted number; for example
            // "ESP v1.23" gives "1.23".
            val p = Pattern.compile("ESP\\D*(\\d+\\.\\d+)")
            // A null input is matched as an empty string, which never matches, and then flows
            // through the else branch to return null.
            val matcher = p.matcher(firmwareVersionString ?: "")
            if (matcher.find()) {
                result = matcher.group(1)
            } else {
                result = firmwareVersionString?.replace("[^\\d^\\.]".toRegex(), "")
                if (result.isNullOrEmpty()) {
                    result = firmwareVersionString
                }
            }
            return result
        }
    }
}
