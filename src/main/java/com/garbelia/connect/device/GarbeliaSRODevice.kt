/*
 * Models the smart reverse-osmosis purifier as a concrete GarbeliaPurifierDeviceBase. It maps the
 * device's properties onto capacities, filter life, error and warning sets, alerts and online
 * status. Two integer flag properties, critical_errors and non_critical_errors, feed the errors
 * and warnings getters, and the presence of both marks the device as loaded. Filter life compares
 * remaining volume and remaining days against capacities chosen by two boolean properties. Every
 * getter re-reads properties on access, and createAlert turns one of five alertable keys into a
 * GarbeliaAlert, leaving any other key to the parent.
 */
package com.garbelia.connect.device

import android.content.Context
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FilterModel
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import kotlin.math.min
import kotlin.math.roundToInt

class GarbeliaSRODevice(dsn: String) : GarbeliaPurifierDeviceBase(dsn) {

    companion object {
        const val PROPERTY_CAP_VOLUME = "cap_volume"
        const val PROPERTY_CAP_YEARS = "cap_years"
        const val PROPERTY_TDS_REDUCTION = "tds_reduction"
        /**
         * Private, exposed only through dealerId.
         */
        private const val PROPERTY_DEALER_ID = "dealer_id"
        const val PROPERTY_BATTERY_INSTALLED = "battery_installed"
        const val PROPERTY_MEMBRANE_FAILURE = "membrane_failure"

        const val PROPERTY_BATTERY_LOW = "battery_low"
        const val PROPERTY_WARNING_FILTER = "warning_filter"
        const val PROPERTY_FILTER_VOLUME_REMAINING = "filter_volume_remaining"
        const val PROPERTY_FILTER_DAYS_REMAINING = "filter_days_remaining"

        const val PROPERTY_PFOA_PFOS = "pfoa_pfos"
        const val PROPERTY_MERCURY = "mercury"
        const val PROPERTY_MTBE = "mtbe"
        const val PROPERTY_TURBIDITY = "turbidity"
        const val PROPERTY_BARIUM = "barium"
        const val PROPERTY_CYST = "cyst"
        const val PROPERTY_SELENIUM = "selenium"

        const val PROPERTY_ERROR_LEAK_INTERNAL = "error_leak_internal"
        const val PROPERTY_ERROR_LEAK_EXTERNAL = "error_leak_external"

        const val PROPERTY_CRITICAL_ERRORS = "critical_errors"
        const val PROPERTY_NON_CRITICAL_ERRORS = "non_critical_errors"

        /**
         * These are bit masks tested with a bitwise and in hasCriticalError; for example, 65536 is
         * 1 shl 16.
         */
        const val CRITICAL_ERROR_BATTERY_CRITICAL = 2
        const val CRITICAL_ERROR_FILTER_EXPIRED = 65536

        const val PROPERTY_TOTAL_FLOW_BEFORE_FILTRATION = "flow1_totalizer_all"
        const val PROPERTY_TOTAL_FLOW_AFTER_FILTRATION = "flow2_totalizer_all"

        const val PROPERTY_TDS_1 = "tds_1"
        const val PROPERTY_TDS_2 = "tds_2"
        const val PROPERTY_RADIUM = "radium"
        const val PROPERTY_CADMIUM = "cadmium"

        /**
         * Per-day keys are this prefix plus the day count, for example filtered_water_3 for three
         * days ago; see getWaterUsageFromNDaysAgo.
         */
        const val PROPERTY_FILTERED_WATER_BASE = "filtered_water_"
        const val PROPERTY_FILTERED_WATER_1 = "${PROPERTY_FILTERED_WATER_BASE}1"

        const val PROPERTY_SRO_FW_VERSION = "sro_fw_version"
        const val PROPERTY_WIFI_MODULE_FW_VERSION = "wifi_module_fw_version"

        const val PROPERTY_SET_LOW_POWER_MODE = "set_low_power_mode"
    }

    /**
     * A true cap_volume property selects 2000 gallons and anything else selects 1000. This value
     * is the denominator for volume-based filter life.
     */
    val capacityVolume: Measurement<Int>
        get() = if (getBooleanProperty(PROPERTY_CAP_VOLUME)) {
            Measurement(2000, UnitOfMeasure.Gallons)
        } else {
            Measurement(1000, UnitOfMeasure.Gallons)
        }

    val capacityDays: Int
        /**
         * @return Integer value representing capacity duration in days.
         */
        get() = if (getBooleanProperty(PROPERTY_CAP_YEARS)) {
            // Two years count as 730 days and one year as 365; leap days are not counted.
            2 * 365
        } else {
            1 * 365
        }

    override val tdsReduction: Int
        /**
         * @return Integer value representing TDS Reduction value.
         */
        get() = getIntProperty(PROPERTY_TDS_REDUCTION)

    override val dealerId: String? get() = getStringProperty(PROPERTY_DEALER_ID)

    /**
     * Starts from a copy of the parent's errors and adds one SmartROError for each matching flag.
     * Several flags can map to the same error, and because the result is a set, each error appears
     * at most once however many of its flags match.
     */
    override val errors: MutableSet<Enum<*>> get() {
        val errors = super.errors.toMutableSet()
        // Read once so that all the checks below test the same flag value.
        val criticalErrors = criticalErrorFlags

        if (criticalErrors.matchesBit(1)) {
            errors.add(SmartROError.BatteryCritical)
        }

        if (criticalErrors.matchesBit(2)) {
            errors.add(SmartROError.P1NoPressure)
        }

        // Seven separate flags all report as the single FaultySensorError.
        if (criticalErrors.matchesBit(4) || criticalErrors.matchesBit(10) || criticalErrors.matchesBit(11) || criticalErrors.matchesBit(12) || criticalErrors.matchesBit(13) || criticalErrors.matchesBit(14) || criticalErrors.matchesBit(15)) {
            errors.add(SmartROError.FaultySensorError)
        }

        if (criticalErrors.matchesBit(5)) {
            errors.add(SmartROError.NoFeedFlow)
        }

        if (criticalErrors.matchesBit(6)) {
            errors.add(SmartROError.EmptyTank)
        }

        if (criticalErrors.matchesBit(7) || criticalErrors.matchesBit(8)) {
            errors.add(SmartROError.NotRunningOptimallyError)
        }

        if (criticalErrors.matchesBit(9)) {
            errors.add(SmartROError.MembraneFailure)
        }

        if (criticalErrors.matchesBit(16)) {
            errors.add(SmartROError.Filter)
        }

        if (criticalErrors.matchesBit(17)) {
            errors.add(SmartROError.LeakInternal)
        }

        if (criticalErrors.matchesBit(18)) {
            errors.add(SmartROError.LeakExternal)
        }

        return errors
    }

    /**
     * Copies the parent's warnings and adds SmartROWarning entries. A warning is left out when the
     * matching critical mask is set in critical_errors, as checked by hasCriticalError.
     */
    override val warnings: MutableSet<Enum<*>> get() {
        val warnings = super.warnings.toMutableSet()
        val nonCriticalErrors = nonCriticalErrorFlags

        // Example: critical_errors of 2 makes hasCriticalError(2) true, so LowBattery is skipped
        // even when the non-critical flag matches.
        if (!hasCriticalError(CRITICAL_ERROR_BATTERY_CRITICAL) && nonCriticalErrors.matchesBit(1)) {
            warnings.add(SmartROWarning.LowBattery)
        }

        if (!hasCriticalError(CRITICAL_ERROR_FILTER_EXPIRED) && nonCriticalErrors.matchesBit(17)) {
            warnings.add(SmartROWarning.FilterLifeLow)
        }

        // WifiOffline is added when either this flag matches or isOnline is false, so an offline
        // device gets the warning without any flag set.
        val radius2dLeakError = nonCriticalErrors.matchesBit(2)
        val wifiConnectionProblem = !isOnline

        if (radius2dLeakError || wifiConnectionProblem) {
            warnings.add(SmartROWarning.WifiOffline)
        }

        return warnings
    }

    /**
     * The five keys for which createAlert builds a specific alert.
     */
    override val alertablePropertyNames: Array<String> get() {
        return arrayOf(
            PROPERTY_WARNING_FILTER,
            PROPERTY_MEMBRANE_FAILURE,
            PROPERTY_BATTERY_LOW,
            PROPERTY_ERROR_LEAK_EXTERNAL,
            PROPERTY_ERROR_LEAK_INTERNAL
        )
    }

    override val filterAlertProperties: Array<String> get() {
        return arrayOf(PROPERTY_WARNING_FILTER)
    }

    override val membraneAlertProperties: Array<String> get() {
        return arrayOf(PROPERTY_MEMBRANE_FAILURE)
    }

    override val batteryAlertProperties: Array<String> get() {
        return arrayOf(PROPERTY_BATTERY_LOW)
    }

    override val leakAlertProperties: Array<String> get() {
        return arrayOf(PROPERTY_ERROR_LEAK_INTERNAL, PROPERTY_ERROR_LEAK_EXTERNAL)
    }

    /**
     * Read in gallons; this is the numerator for volume-based filter life.
     */
    val filterVolumeRemaining: Measurement<Int> get() {
        return Measurement(getIntProperty(PROPERTY_FILTER_VOLUME_REMAINING), UnitOfMeasure.Gallons)
    }

    val filterDaysRemaining: Int get() {
        return getIntProperty(PROPERTY_FILTER_DAYS_REMAINING)
    }

    val isBatteryInstalled: Boolean get() {
        return getBooleanProperty(PROPERTY_BATTERY_INSTALLED)
    }

    override val defaultNameResourceKey: Int get() {
        return R.string.default_sro_device_name
    }

    override val deviceType: GarbeliaDataModel.GarbeliaDeviceType get() {
        return GarbeliaDataModel.GarbeliaDeviceType.Aquasential
    }

    /**
     * True once both error-flag properties exist, whatever their values; the errors and warnings
     * getters read these two properties.
     */
    override val isDeviceLoaded: Boolean get() {
        return hasProperty(PROPERTY_CRITICAL_ERRORS) && hasProperty(PROPERTY_NON_CRITICAL_ERRORS)
    }

    /**
     * Extends the base defaults with zeros for the SRO-only contaminants listed here and for both
     * flow totals.
     */
    override fun getPropertyInitializations(): Map<String, Any> {
        val properties = mutableMapOf<String, Any>()

        properties.putAll(super.getPropertyInitializations())
        properties[PROPERTY_PFOA_PFOS] = 0
        properties[PROPERTY_MERCURY] = 0
        properties[PROPERTY_MTBE] = 0
        properties[PROPERTY_TURBIDITY] = 0
        properties[PROPERTY_BARIUM] = 0
        properties[PROPERTY_CYST] = 0
        properties[PROPERTY_SELENIUM] = 0
        properties[PROPERTY_TOTAL_FLOW_BEFORE_FILTRATION] = 0
        properties[PROPERTY_TOTAL_FLOW_AFTER_FILTRATION] = 0

        return properties
    }

    override val compatibleFilterModels: Array<FilterModel> get() {
        return arrayOf(FilterModel.SMART_RO, FilterModel.SMART_RO_TD)
    }

    /**
     * Reads the after-filtration total as gallons, not the before-filtration one.
     */
    override val totalVolumeFiltered: Measurement<Int> get() {
        return Measurement(getIntProperty(PROPERTY_TOTAL_FLOW_AFTER_FILTRATION), UnitOfMeasure.Gallons)
    }

    override var lowPowerMode: Boolean
        get() = getBooleanProperty(PROPERTY_SET_LOW_POWER_MODE)
        set(value) = setPropertyValue(PROPERTY_SET_LOW_POWER_MODE, value)

    /**
     * Takes the smaller of the volume and day percentages, so whichever limit is closer decides
     * the result. Example: cap_volume false gives 1000 gallons, and 250 remaining gives 25%;
     * cap_years true gives 730 days, and 500 remaining gives about 68.5%; the result is 25. There
     * is no clamp, so a remaining value above capacity gives a result above 100.
     */
    override val percentOfFilterLifeRemaining: Int get() {
        val capacityVolume = capacityVolume.gallons.toFloat()
        val filterVolumeRemaining = filterVolumeRemaining.gallons.toFloat()
        val percentOfFilterLifeRemainingBasedOnVolume = filterVolumeRemaining / capacityVolume * 100f

        val capacityDays = capacityDays.toFloat()
        val filterDaysRemaining = filterDaysRemaining.toFloat()
        val percentOfFilterLifeRemainingBasedOnDays = filterDaysRemaining / capacityDays * 100f

        return min(percentOfFilterLifeRemainingBasedOnVolume, percentOfFilterLifeRemainingBasedOnDays).roundToInt()
    }

    /**
     * Passes the raw Wi-Fi module string through getEspVersionFromFirmwareVersionString, while
     * sroFwVersion returns its string unchanged.
     */
    val wifiFwVersion: String? get() {
        return getEspVersionFromFirmwareVersionString(getStringProperty(PROPERTY_WIFI_MODULE_FW_VERSION))
    }

    val sroFwVersion: String? get() {
        return getStringProperty(PROPERTY_SRO_FW_VERSION)
    }

    private val criticalErrorFlags: Int get() = getIntProperty(PROPERTY_CRITICAL_ERRORS)

    private val nonCriticalErrorFlags: Int get() = getIntProperty(PROPERTY_NON_CRITICAL_ERRORS)

    /**
     * Tests a mask rather than a bit index: hasCriticalError(65536) is true only when that bit is
     * set in critical_errors.
     */
    fun hasCriticalError(error: Int): Boolean {
        return criticalErrorFlags and error != 0
    }

    /**
     * A device without a battery uses the parent's rule. With a battery installed, the device is
     * online if the service reports it online or if its last connection falls after the current
     * moment minus one day.
     */
    override val isOnline: Boolean get() {
        if (!isBatteryInstalled) {
            return super.isOnline
        }

        // Battery-powered devices count as online if they connected within the last day
        val yesterday = LocalDateTime.now().minusDays(1).atZone(ZoneId.systemDefault()).toInstant()
        val timeMarginBeforeOffline = Date.from(yesterday)
        val connectedAt = deviceService.getConnectedAtDateForDevice(dsn)
        // A null connection time counts as not recent. before is strict, so a connection exactly
        // at the margin does not count.
        val connectedRecently = connectedAt?.let { timeMarginBeforeOffline.before(it) } ?: false
        val onlineAccordingToService = deviceService.getIsOnlineForDevice(dsn)

        return onlineAccordingToService || connectedRecently
    }

    /**
     * Days 0 through 7, compared against maximumAgeOfWaterUsageData, read filtered_water_ plus the
     * number, in ounces. For example, daysAgo 3 reads filtered_water_3, while daysAgo 8 goes to
     * the parent.
     */
    override fun getWaterUsageFromNDaysAgo(daysAgo: Int): Measurement<Int>? {
        if (daysAgo <= maximumAgeOfWaterUsageData) {
            val propertyName = PROPERTY_FILTERED_WATER_BASE + daysAgo
            return Measurement(getIntProperty(propertyName), UnitOfMeasure.Ounces)
        }
        return super.getWaterUsageFromNDaysAgo(daysAgo)
    }

    /**
     * Each of the five alertable keys gets a named GarbeliaAlert carrying the same "1" and "=="
     * arguments and a message localized through context. Both leak keys share one message text.
     */
    override fun createAlert(propertyName: String, pushActive: Boolean?, smsActive: Boolean?, context: Context): GarbeliaAlert? {
        when (propertyName) {
            PROPERTY_ERROR_LEAK_INTERNAL -> {
                return GarbeliaAlert(
                    "InternalLeakDetectedAlert",
                    propertyName,
                    pushActive,
                    smsActive,
                    "1",
                    "==",
                    context.getString(R.string.sro_leak_detected_alert_msg)
                )
            }
            PROPERTY_MEMBRANE_FAILURE -> {
                return GarbeliaAlert(
                    "MembraneAlert",
                    propertyName,
                    pushActive,
                    smsActive,
                    "1",
                    "==",
                    context.getString(R.string.sro_replace_membrane_alert_msg)
                )
            }
            PROPERTY_WARNING_FILTER -> {
                return GarbeliaAlert(
                    "FilterAlert",
                    propertyName,
                    pushActive,
                    smsActive,
                    "1",
                    "==",
                    context.getString(R.string.sro_replace_filter_alert_msg)
                )
            }
            PROPERTY_ERROR_LEAK_EXTERNAL -> {
                return GarbeliaAlert(
                    "ExternalLeakDetectedAlert",
                    propertyName,
                    pushActive,
                    smsActive,
                    "1",
                    "==",
                    context.getString(R.string.sro_leak_detected_alert_msg)
                )
            }
            PROPERTY_BATTERY_LOW -> {
                return GarbeliaAlert(
                    "LowBatteryAlert",
                    propertyName,
                    pushActive,
                    smsActive,
                    "1",
                    "==",
                    context.getString(R.string.sro_low_battery_alert_msg)
                )
            }
        }
        // Reached for every key not matched above.
        return super.createAlert(propertyName, pushActive, smsActive, context)
    }

    /**
     * Errors and warnings derived from the device's error flags.
     */

    enum class SmartROError {
        BatteryCritical,
        P1NoPressure,
        FaultySensorError,
        NotRunningOptimallyError,
        MembraneFailure,
        Filter,
        LeakInternal,
        LeakExternal,
        NoFeedFlow,
        EmptyTank,
    }

    /**
     * Values for the warnings set; the errors set uses SmartROError above.
     */
    enum class SmartROWarning {
        LowBattery,
        FilterLifeLow,
        WifiOffline,
    }
}
