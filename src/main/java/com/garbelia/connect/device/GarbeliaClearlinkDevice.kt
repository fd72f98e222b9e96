package com.garbelia.connect.device

import android.content.Context
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FilterModel
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure

/**
 * This class represents a ClearLink purifier device.
 */
class GarbeliaClearlinkDevice(dsn: String) : GarbeliaPurifierDeviceBase(dsn) {

    companion object {
        /**
         * The encoded dip switch settings that determine the filter capacity in flow and days.
         */
        const val PROPERTY_CAP_DIP_SWITCH_SETTINGS = "cap"

        /**
         * The time and volume mode dip switch setting positions are encoded into the final cap
         * setting property for the device as a value containing the various permutations of the
         * 1st and 2nd dip switch settings.
         */
        const val CAP_DIP_SWITCH_OPEN_60_SEC_OPEN_180_DAYS = 0
        /**
         * Bit 1 selects the 120 setting and bit 0 selects the 365-day setting, e.g. 3 means both
         * switches are closed.
         */
        const val CAP_DIP_SWITCH_OPEN_60_SEC_CLOSED_365_DAYS = 1
        const val CAP_DIP_SWITCH_CLOSED_120_SEC_OPEN_180_DAYS = 2
        const val CAP_DIP_SWITCH_CLOSED_120_SEC_CLOSED_365_DAYS = 3

        /**
         * Whether this device is a Pro model of the ClearLink.
         */
        const val PROPERTY_MODEL_TYPE = "model"

        /**
         * The current FW version installed on the MCU.
         */
        const val PROPERTY_MCU_FW_VERSION = "mcu_fw_version"

        /**
         * Whether low power mode is currently enabled.
         */
        const val PROPERTY_LOW_POWER_MODE = "low_power_mode"

        /**
         * The remaining filter life in days and in flow. Used to derive the filter percent life.
         */
        const val PROPERTY_DAYS_FILTER_LIFE_REMAINING = "fdays"
        const val PROPERTY_SECS_FILTER_FLOW_REMAINING = "fgals"

        /**
         * The total cumulative gallons filtered by this ClearLink device.
         */
        const val PROPERTY_TOTAL_GALS_SINCE_REGISTERED = "flow_totalizer_all"

        /**
         * The unique identifier for the dealer assigned to this device.
         */
        private const val PROPERTY_GARBELIA_DEALER_ID = "dealer_id_number"

        /**
         * The 1-, 2-, 3-, 4-, 5-, 6-, and 7-day aggregate water used readings. These readings are
         * used to populate the weekly water use histogram.
         */
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_DAYS_AGO_BASE = "filtered_oz_"
        /**
         * Each key equals the base prefix plus the day count, which is how
         * getWaterUsageFromNDaysAgo builds them.
         */
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_1_DAYS_AGO = "filtered_oz_1"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_2_DAYS_AGO = "filtered_oz_2"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_3_DAYS_AGO = "filtered_oz_3"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_4_DAYS_AGO = "filtered_oz_4"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_5_DAYS_AGO = "filtered_oz_5"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_6_DAYS_AGO = "filtered_oz_6"
        const val PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_7_DAYS_AGO = "filtered_oz_7"

        /**
         * Whether TDS monitoring is enabled on this device.
         */
        const val PROPERTY_DIP1_TDS = "dip1_tds"

        /**
         * The checked error property for the ClearLink's membrane
         */
        const val PROPERTY_REPLACE_MEMBRANE_ERROR = "error_ro"

        /**
         * The checked error property for the ClearLink's battery.
         */
        const val PROPERTY_LOW_BATTERY_ERROR = "error_lowbatt"

        /**
         * The checked error property for whether the filter needs to be replaced.
         */
        const val PROPERTY_REPLACE_FILTER_ERROR = "error_filter"

        /**
         * The checked error property for whether there is a leak under the sink that needs
         * service.
         */
        const val PROPERTY_LEAK_ERROR = "error_leak"

        /**
         * The aggregate list of error properties. The device counts as loaded once all of them
         * are present.
         */
        val ERROR_PROPERTIES = arrayOf(
                PROPERTY_LEAK_ERROR,
                PROPERTY_LOW_BATTERY_ERROR,
                PROPERTY_REPLACE_FILTER_ERROR,
                PROPERTY_REPLACE_MEMBRANE_ERROR
        )
    }

    /**
     * These are added on top of the base class errors by getErrors().
     */
    enum class CriticalError {
        Leak,
        LowBattery,
        ReplaceFilter,
        ReplaceMembrane
    }

    /**
     * Gets the type of this device.
     */
    override val deviceType: GarbeliaDataModel.GarbeliaDeviceType
        get() = GarbeliaDataModel.GarbeliaDeviceType.ClearLink

    /**
     * Indicates whether this set of device properties has all of its fields such that the UI
     * can display them accordingly.
     * @return Whether the device is loaded.
     */
    override val isDeviceLoaded get() = ERROR_PROPERTIES.all(this::hasProperty)

    /**
     * Gets the set of errors currently present on the device. This will be the same as the super
     * set, except it will also check a custom set of error flags that are only enabled when
     * specific issues are detected.
     */
    @Suppress("DuplicatedCode")
    override val errors: Set<Enum<*>> get() {
        // A mutable copy of the base errors, so the ClearLink flags below are added alongside
        // them. Being a set, a flag that is already present is not duplicated.
        val errors = super.errors.toMutableSet()

        // Each error flag below is checked on its own, so several can be reported together.
        if (getBooleanProperty(PROPERTY_LEAK_ERROR)) {
            errors.add(CriticalError.Leak)
        }

        if (getBooleanProperty(PROPERTY_LOW_BATTERY_ERROR)) {
            errors.add(CriticalError.LowBattery)
        }

        if (getBooleanProperty(PROPERTY_REPLACE_FILTER_ERROR)) {
            errors.add(CriticalError.ReplaceFilter)
        }

        if (getBooleanProperty(PROPERTY_REPLACE_MEMBRANE_ERROR)) {
            errors.add(CriticalError.ReplaceMembrane)
        }

        return errors
    }

    /**
     * Gets the Garbelia dealer ID assigned to this unit.
     * @return The dealer ID assigned to this unit.
     */
    override val dealerId get() = getIntProperty(PROPERTY_GARBELIA_DEALER_ID).toString()

    /**
     * Returns a string array containing the property name(s) related to getting alert conditions,
     * email/SMS notifications, and push notifications for the filter.
     */
    override val filterAlertProperties get() = arrayOf(
            PROPERTY_REPLACE_FILTER_ERROR
    )

    /**
     * Returns a string array containing the property name(s) related to getting alert conditions,
     * email/SMS notifications, and push notifications for the membrane.
     */
    override val membraneAlertProperties get() = arrayOf(
            PROPERTY_REPLACE_MEMBRANE_ERROR
    )

    /**
     * Returns a string array containing the property name(s) related to getting alert conditions,
     * email/SMS notifications, and push notifications for the battery.
     */
    override val batteryAlertProperties get() = arrayOf(
            PROPERTY_LOW_BATTERY_ERROR
    )

    /**
     * Returns a string array containing the property name(s) related to getting alert conditions,
     * email/SMS notifications, and push notifications for filter leaks.
     */
    override val leakAlertProperties get() = arrayOf(
            PROPERTY_LEAK_ERROR
    )

    /**
     * Gets the percent TDS reduction that is present on the upstream source water.
     */
    override val tdsReduction get() = getIntProperty("rejection")

    /**
     * Gets a mapping of property names to their initialization values.
     */
    override fun getPropertyInitializations() = super.getPropertyInitializations().toMutableMap().apply {
        // put() replaces any base entry with the same key, so these two start at 0 on this device.
        put(PROPERTY_TOTAL_GALS_SINCE_REGISTERED, 0)
        put(PROPERTY_GARBELIA_DEALER_ID, 0)
    }

    /**
     * Returns a list of replacement filter models that are compatible for a customer replacement.
     * @return The filter model members that are compatible
     */
    override val compatibleFilterModels get() = arrayOf(
            FilterModel.AQUA_CLEER_RO,
            FilterModel.AQUA_CLEER_RO_TD,
            FilterModel.AC30,
            FilterModel.AQUASENTIAL_RO,
            FilterModel.AQUASENTIAL_RO_TD
    )

    /**
     * Gets the total volume of water filtered by this device.
     * @return A measurement containing the total volume of water filtered as an integer
     */
    override val totalVolumeFiltered: Measurement<Int> get() {
        // The total is reported in gallons, unlike the daily readings, which are in ounces.
        return Measurement<Int>(getIntProperty(PROPERTY_TOTAL_GALS_SINCE_REGISTERED), UnitOfMeasure.Gallons)
    }

    /**
     * Gets a Boolean value representing whether the TDS sensor is installed and operational.
     * @return Whether TDS monitoring is enabled
     */
    override val hasTdsEnabled: Boolean
        get() = getBooleanProperty(PROPERTY_DIP1_TDS)

    /**
     * Gets the current power mode of the ClearLink by examining a Boolean flag that is set when it
     * is reported by the ClearLink.
     * @return Whether low power mode is enabled
     */
    override var lowPowerMode: Boolean
        get() = getBooleanProperty(PROPERTY_LOW_POWER_MODE)
        set(lowPowerMode) {
            setPropertyValue(PROPERTY_LOW_POWER_MODE, lowPowerMode)
        }

    /**
     * Gets the percent life of this filter.
     * @return The percent life of this filter
     */
    override val percentOfFilterLifeRemaining: Int
        get() {
            val capSetting = getIntProperty(PROPERTY_CAP_DIP_SWITCH_SETTINGS)

            // Any cap value outside 0–3 falls back to the same capacities as setting 0: 60000.0
            // and 180 days.
            val batteryDurationInSeconds = when (capSetting) {
                CAP_DIP_SWITCH_OPEN_60_SEC_OPEN_180_DAYS -> 60000.0
                CAP_DIP_SWITCH_OPEN_60_SEC_CLOSED_365_DAYS -> 60000.0
                CAP_DIP_SWITCH_CLOSED_120_SEC_OPEN_180_DAYS -> 120000.0
                CAP_DIP_SWITCH_CLOSED_120_SEC_CLOSED_365_DAYS -> 120000.0
                else -> 60000.0
            }

            val batteryLifeInDays = when (capSetting) {
                CAP_DIP_SWITCH_OPEN_60_SEC_OPEN_180_DAYS -> 180.0
                CAP_DIP_SWITCH_OPEN_60_SEC_CLOSED_365_DAYS -> 365.0
                CAP_DIP_SWITCH_CLOSED_120_SEC_OPEN_180_DAYS -> 180.0
                CAP_DIP_SWITCH_CLOSED_120_SEC_CLOSED_365_DAYS -> 365.0
                else -> 180.0
            }

            // The remaining life is the lesser of the remaining time and the remaining flow,
            // each relative to the configured capacity.
            val daysLifeRemaining = getIntProperty(PROPERTY_DAYS_FILTER_LIFE_REMAINING) / batteryLifeInDays
            // The days and flow values are each divided by their capacity, giving fractions of
            // life left. Example: cap 1, fdays 73 and fgals 30000 give 73 / 365 = 0.2 and 30000 /
            // 60000 = 0.5.
            val filterFlowTimeRemaining = getIntProperty(PROPERTY_SECS_FILTER_FLOW_REMAINING) / batteryDurationInSeconds
            // The smaller fraction wins, so whichever runs out first drives the result; in the
            // example above that is 0.2.
            val lifeRemainingPercent = Math.min(filterFlowTimeRemaining, daysLifeRemaining)

            // toInt() truncates, so 0.199 becomes 19 rather than 20. Readings above capacity give
            // values over 100.
            return (lifeRemainingPercent * 100.0).toInt()
        }

    /**
     * Returns a Boolean value indicating whether this is a pro model of the ClearLink, read from
     * the 'model' property.
     */
    val isProModel: Boolean
        get() = getBooleanProperty(PROPERTY_MODEL_TYPE)

    /**
     * Gets the FW version installed on MCU.
     * @return The FW version installed on the MCU
     */
    val mcuFwVersion: String?
        get() = getStringProperty(PROPERTY_MCU_FW_VERSION)

    /**
     * Creates an alert record with the specified definition upon request from the UI layer.
     *
     * @param propertyName The property to create an alert for. This will be one of the supported
     *                     ones returned by getAlertablePropertyNames()
     * @param pushActive Whether this alert is active for push notifications
     * @param smsActive Whether this alert is active for SMS
     * @param context The context used to load the alert message
     * @return An alert created with the specified definition
     */
    override fun createAlert(
            propertyName: String,
            pushActive: Boolean?,
            smsActive: Boolean?,
            context: Context
    ): GarbeliaAlert? {
        // The four ClearLink flags share one alert shape: the property compared with "1" using
        // "==". Only the alert name and message differ, and any other property goes to the base
        // class.
        return when (propertyName) {
            PROPERTY_REPLACE_FILTER_ERROR -> {
                GarbeliaAlert(
                        "FilterErrorAlert",
                        propertyName,
                        pushActive,
                        smsActive,
                        "1",
                        "==",
                        context.getString(R.string.clearlink_replace_filter_alert_msg)
                )
            }

            PROPERTY_REPLACE_MEMBRANE_ERROR -> {
                GarbeliaAlert(
                        "MembraneErrorAlert",
                        propertyName,
                        pushActive,
                        smsActive,
                        "1",
                        "==",
                        context.getString(
                                R.string.clearlink_replace_membrane_alert_msg
                        )
                )
            }

            PROPERTY_LEAK_ERROR -> {
                GarbeliaAlert(
                        "LeakDetectedAlert",
                        propertyName,
                        pushActive,
                        smsActive,
                        "1",
                        "==",
                        context.getString(
                                R.string.clearlink_leak_detected_alert_msg
                        )
                )
            }

            PROPERTY_LOW_BATTERY_ERROR -> {
                GarbeliaAlert(
                        "LowBatteryAlert",
                        propertyName,
                        pushActive,
                        smsActive,
                        "1",
                        "==",
                        context.getString(
                                R.string.clearlink_low_battery_alert_msg
                        )
                )
            }

            else -> super.createAlert(propertyName, pushActive, smsActive, context)
        }
    }

    /**
     * Returns the list of alert property names that the user can modify, indexed by the order in
     * which they are displayed in the UI.
     * @return The array of alertable property names
     */
    override val alertablePropertyNames get() = arrayOf(
            PROPERTY_REPLACE_FILTER_ERROR,
            PROPERTY_REPLACE_MEMBRANE_ERROR,
            PROPERTY_LOW_BATTERY_ERROR,
            PROPERTY_LEAK_ERROR
    )

    /**
     * Gets the water used from the Nth day ago. This will extract the appropriate property from the
     * device model for recent days and defer to the base implementation for older days.
     * @param daysAgo nDays ago
     * @return Water filtered nDays ago
     */
    override fun getWaterUsageFromNDaysAgo(daysAgo: Int): Measurement<Int>? {
        // The property key is the prefix plus the day count, e.g. 3 reads "filtered_oz_3" in
        // ounces. Ages beyond maximumAgeOfWaterUsageData go to the base implementation instead.
        return if (daysAgo <= maximumAgeOfWaterUsageData) {
            Measurement<Int>(getIntProperty(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_DAYS_AGO_BASE + daysAgo), UnitOfMeasure.Ounces)
        } else {
            super.getWaterUsageFromNDaysAgo(daysAgo)
        }
    }

    /**
     * Updates the dealer ID for this unit.
     * @param dealerId The new dealer ID
     */
    fun setDealerId(dealerId: Int) {
        setPropertyValue(PROPERTY_GARBELIA_DEALER_ID, dealerId)
    }

    /**
     * This is the param to be used for the default device name when one isn't set
     */
    override val defaultNameResourceKey = R.string.default_clearlink_device_name

}
