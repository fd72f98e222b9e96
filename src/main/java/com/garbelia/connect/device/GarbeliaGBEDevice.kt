/*
 * Models one water softener device on top of GarbeliaSoftenerDeviceBase, reading each value from
 * named device properties through the base getters. Most diagnostics come from the single integer
 * error_flags property: errors and warnings each start from the base class sets, add salt-level
 * and connectivity conditions, then test bits through a lookup map and add the matching enum
 * values. hasCriticalError and hasActionError are derived from those sets, so each read recomputes
 * them from the current property values. For the alertable properties, createAlert turns a
 * property name into an alert rule with an operator and threshold, and passes other names to the
 * base class. The companion object holds the property names, unit_status codes and error_flags bit
 * masks that these getters decode.
 */
package com.garbelia.connect.device

import android.content.Context

import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.GarbeliaCommons
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure

/**
 * The Garbelia gBE Device class and wrapper to the client-side device model.
 *
 * It includes the device's properties as well as any error conditions.
 *
 * @param dsn Pass in the Device Serial Number (DSN) to the constructor to create the class
 */
class GarbeliaGBEDevice(dsn: String) : GarbeliaSoftenerDeviceBase(dsn) {
    override val serialNumber: String?
        get() = getStringProperty(PROPERTY_GBE_SERIAL_NUMBER)
    /**
     * A device counts as loaded once its error_flags property exists, since errors, warnings and
     * saltLevelLow all decode that one value.
     */
    override val isDeviceLoaded: Boolean
        get() = hasProperty(PROPERTY_ERROR_FLAGS)
    override val deviceType: GarbeliaDataModel.GarbeliaDeviceType
        get() = GarbeliaDataModel.GarbeliaDeviceType.HEConnect
    override val defaultNameResourceKey: Int
        get() = R.string.default_gbe_device_name

    /**
     * Critical errors reported by the device
     */
    enum class CriticalError {
        /**
         * Set from the away_mode_water_use boolean rather than from an error_flags bit.
         */
        WaterUseDuringAwayMode,
        InternalLeak,
        SaltBridging,
        BrineOverfill,
        AquaSaltErr,
        MotorHomeErr,
        PosSensorErr,
        BadAquaSensor,
        WeakBrine,
        NoBrineInTank,
        CheckBrineTank,
        CleanBrineTank,
        /**
         * Both salt-level errors come from salt checks in errors, not from the bit map, and one
         * call can add at most one of them, because the branch depends on whether a smart brine
         * sensor is installed.
         */
        CriticalSaltLevel,
        CriticalSaltLevelWithInstalledSBT
    }

    fun getWifiMcuVersion(): String? {
        return getStringProperty(PROPERTY_WIFI_MCU_VERSION)
    }

    fun getGbeFwVersion(): String? {
        return getStringProperty(PROPERTY_GBE_FW_VERSION)
    }

    override val dealerId: String?
        get() = getStringProperty(PROPERTY_DEALER_ID_NUMBER)

    override val maximumAgeOfWaterUsageData: Long
        get() = 7 // The number of days prior we should look for water usage

    /**
     * The integer is only tagged as gallons here; no unit conversion happens.
     */
    override val totalVolumeToday: Measurement<Int>
        get() = Measurement(getIntProperty(PROPERTY_TOTAL_GALLONS_TODAY), UnitOfMeasure.Gallons)

    /**
     * Builds a fresh set on each read: the base errors, then the away-mode and salt-level checks,
     * then one entry for each set bit found in errorMap.
     */
    override val errors: Set<Enum<*>>
        get() {
            val errors = super.errors.toMutableSet()
            if (getBooleanProperty("away_mode_water_use")) {
                errors.add(CriticalError.WaterUseDuringAwayMode)
            }
            if (getBooleanProperty(PROPERTY_SBT_SENSOR_INSTALLED)) {
                // With a smart brine sensor installed, the LOW_SALT_LEVEL bit gives this critical
                // error and the LowSaltLevelWithInstalledSBT warning, which shows the days left.
                // Both require daysSaltRemaining from the base class to be above zero.
                if (saltLevelLow && super.daysSaltRemaining > 0) {
                    errors.add(CriticalError.CriticalSaltLevelWithInstalledSBT)
                }
            } else {
                // Without a sensor the percentage decides: 14 gives CriticalSaltLevel, 15 to 24 is
                // left to warnings as LowSaltLevel, and 25 or more gives neither.
                if (getIntProperty("manual_salt_level_rem_calc") < 15) {
                    errors.add(CriticalError.CriticalSaltLevel)
                }
            }
            // Maps each error_flags bit mask to its error, and is rebuilt on every read of errors.
            // Bits absent from it, such as LOW_SALT_LEVEL, add nothing in this loop.
            val errorMap: MutableMap<Int, CriticalError> = object : HashMap<Int, CriticalError>() {
                init {
                    put(INTERNAL_LEAK, CriticalError.InternalLeak)
                    put(SALT_BRIDGING, CriticalError.SaltBridging)
                    put(BRINE_OVERFILL, CriticalError.BrineOverfill)
                    put(AQUA_SALT_ERR, CriticalError.AquaSaltErr)
                    put(MOTOR_HOME_ERR, CriticalError.MotorHomeErr)
                    put(POS_SENSOR_ERR, CriticalError.PosSensorErr)
                    put(BAD_AQUA_SENSOR, CriticalError.BadAquaSensor)
                    put(WEAK_BRINE, CriticalError.WeakBrine)
                    put(NO_BRINE_IN_TANK, CriticalError.NoBrineInTank)
                    put(CHECK_BRINE_TANK, CriticalError.CheckBrineTank)
                    put(CLEAN_BRINE_TANK, CriticalError.CleanBrineTank)
                }
            }

            val errorFlags = getIntProperty(PROPERTY_ERROR_FLAGS)
            for ((key, value) in errorMap) {
                val flag = key
                val error = value
                // The infix and binds tighter than >, so this tests (errorFlags and flag) > 0.
                // Example: errorFlags 0x101 matches INTERNAL_LEAK and MOTOR_HOME_ERR, adding
                // InternalLeak and MotorHomeErr.
                if (errorFlags and flag > 0) {
                    errors.add(error)
                }
            }

            return errors
        }

    /**
     * Compares the raw code with 3, so it agrees with unitStatus returning Regen.
     */
    override val isRegenerating: Boolean
        get() = getIntProperty(PROPERTY_UNIT_STATUS) == UNIT_STATUS_REGEN

    /**
     * hasActionError counts only some of these warnings as needing action.
     */
    enum class Warning {
        BrineLineBlocked,
        ReplaceMediaFilter,
        ReplaceExtFilter,
        LowSaltLevel,
        LowSaltLevelWithInstalledSBT,
        AuxiliaryAlarm,
        LowBattery,
        ChemFeedAlarm,
        ErrorInInstalledSBT,
        WifiOffline
    }

    /**
     * Like errors, this rebuilds its set on each read: base warnings, the salt and Wi-Fi checks,
     * then the bits in warningMap and the sensor-fault bit.
     */
    override val warnings: Set<Enum<*>>
        get() {
            val warnings = super.warnings.toMutableSet()
            // Read once into a local because both the salt branch and the CHECK_SBT_SENSOR test
            // below use it.
            val hasSmartBrineSensor = this.hasSmartBrineSensor
            if (hasSmartBrineSensor) {
                if (saltLevelLow && super.daysSaltRemaining > 0) {
                    warnings.add(Warning.LowSaltLevelWithInstalledSBT)
                }
            } else {
                val percentage = getIntProperty("manual_salt_level_rem_calc")
                // The inclusive range starts at the threshold of 15 used in errors, so one
                // percentage never gives both LowSaltLevel and CriticalSaltLevel.
                if (percentage in 15..24) {
                    warnings.add(Warning.LowSaltLevel)
                }
            }

            // This check does not depend on error_flags, so WifiOffline is added whenever isOnline
            // is false.
            if (!isOnline) {
                warnings.add(Warning.WifiOffline)
            }

            // Six bits map to warnings; like errorMap, this map is rebuilt on each read.
            val warningMap: MutableMap<Int, Warning> = object : HashMap<Int, Warning>() {
                init {
                    put(BRINE_LINE_BLOCKED, Warning.BrineLineBlocked)
                    put(REPLACE_MEDIA_FILTER, Warning.ReplaceMediaFilter)
                    put(REPLACE_EXT_FILTER, Warning.ReplaceExtFilter)
                    put(AUXILIARY_ALARM, Warning.AuxiliaryAlarm)
                    put(LOW_BATTERY, Warning.LowBattery)
                    put(CHEM_FEED_ALARM, Warning.ChemFeedAlarm)
                }
            }

            val errorFlags = getIntProperty(PROPERTY_ERROR_FLAGS)

            for ((flag, warning) in warningMap) {
                if (errorFlags and flag > 0) {
                    warnings.add(warning)
                }
            }

            // The sensor fault bit becomes a warning only when the device reports a sensor as
            // installed; otherwise the bit adds nothing.
            if (errorFlags and CHECK_SBT_SENSOR > 0) {
                if (hasSmartBrineSensor) {
                    warnings.add(Warning.ErrorInInstalledSBT)
                }
            }

            return warnings
        }
    /**
     * The getter reads the flag as a boolean and the setter writes the Boolean through
     * setPropertyValue; getPropertyInitializations seeds the same property with 0.
     */
    override var vacationMode: Boolean
        get() = getBooleanProperty(PROPERTY_SET_VACATION_MODE)
        set(value) {
            setPropertyValue(PROPERTY_SET_VACATION_MODE, value)
        }

    /**
     * Only these four errors count as critical; others such as SaltBridging or the salt-level
     * errors do not. Each read rebuilds the whole errors set.
     */
    override val hasCriticalError: Boolean
        get() {
            val errors = this.errors
            return (errors.contains(CriticalError.MotorHomeErr) ||
                    errors.contains(CriticalError.PosSensorErr) ||
                    errors.contains(CriticalError.InternalLeak) ||
                    errors.contains(CriticalError.WaterUseDuringAwayMode)
                    )
        }

    /**
     * True when hasCriticalError holds or any listed error or warning is present. WifiOffline, the
     * salt-level entries, WeakBrine and the brine-tank errors are not listed and do not make it
     * true. Example: a device whose flags set only REPLACE_MEDIA_FILTER returns true.
     */
    override val hasActionError: Boolean
        get() {
            // Build a complete list of errors
            val allErrors = errors.toMutableSet()
            // Both sets hold Enum<*> values, so merging them lets one set answer checks for both
            // enum types.
            allErrors.addAll(warnings)

            // Determine if one of the errors listed below is present
            return (hasCriticalError ||
                    allErrors.contains(CriticalError.SaltBridging) ||
                    allErrors.contains(Warning.BrineLineBlocked) ||
                    allErrors.contains(CriticalError.BrineOverfill) ||
                    allErrors.contains(Warning.ReplaceMediaFilter) ||
                    allErrors.contains(Warning.ReplaceExtFilter) ||
                    allErrors.contains(CriticalError.AquaSaltErr) ||
                    allErrors.contains(Warning.AuxiliaryAlarm) ||
                    allErrors.contains(CriticalError.BadAquaSensor) ||
                    allErrors.contains(Warning.ErrorInInstalledSBT) ||
                    allErrors.contains(Warning.LowBattery) ||
                    allErrors.contains(Warning.ChemFeedAlarm)
                    )
        }

    /**
     * createAlert has its own branch for each of these four names.
     */
    override val alertablePropertyNames: Array<String>
        get() =
            arrayOf(
                PROPERTY_ERROR_FLAGS,
                "manual_salt_level_rem_calc",
                PROPERTY_SBT_SALT_LEVEL_LOW,
                "away_mode_water_use"
            )

    /**
     * Pairs the property with an operator and threshold, passed as strings, e.g.
     * manual_salt_level_rem_calc with < and 15. Any other name goes to the base class, whose
     * result can be null.
     */
    override fun createAlert(
        propertyName: String,
        pushActive: Boolean?,
        smsActive: Boolean?,
        context: Context
    ): GarbeliaAlert? {

        return when (propertyName) {

            "away_mode_water_use" -> {
                GarbeliaAlert(
                    type = "AwayModeWaterUseAlert",
                    propertyName = propertyName,
                    pushActive = pushActive,
                    smsActive = smsActive,
                    value = "1",
                    operator = "==",
                    alertTextMessage = context.getString(R.string.gbe_water_usage_alert_msg)
                )

            }

            // The > 0 rule matches any nonzero error_flags value, including bits that map only to
            // warnings.
            PROPERTY_ERROR_FLAGS -> {
                GarbeliaAlert(
                    type = "ErrorFlagsAlert",
                    propertyName = propertyName,
                    pushActive = pushActive,
                    smsActive = smsActive,
                    value = "0",
                    operator = ">",
                    alertTextMessage = context.getString(R.string.gbe_error_flags_alert_msg)
                )

            }

            "manual_salt_level_rem_calc" -> {
                // The < 15 rule matches the same percentages that give CriticalSaltLevel in
                // errors.
                GarbeliaAlert(
                    type = "LowSaltAlert",
                    propertyName = propertyName,
                    pushActive = pushActive,
                    smsActive = smsActive,
                    value = "15",
                    operator = "<",
                    alertTextMessage = context.getString(R.string.gbe_low_salt_alert_msg)
                )

            }

            // Uses the same message text as the manual salt alert, but a different type for the
            // sensor case.
            PROPERTY_SBT_SALT_LEVEL_LOW -> {
                GarbeliaAlert(
                    type = "SBTLowSaltAlert",
                    propertyName = propertyName,
                    pushActive = pushActive,
                    smsActive = smsActive,
                    value = "1",
                    operator = "==",
                    alertTextMessage = context.getString(R.string.gbe_low_salt_alert_msg)
                )
            }

            else -> {
                super.createAlert(
                    propertyName = propertyName,
                    pushActive = pushActive,
                    smsActive = smsActive,
                    context = context
                )
            }
        }
    }

    /**
     * True when the LOW_SALT_LEVEL bit (0x400) is set; errors and warnings consult it only when a
     * smart brine sensor is installed.
     */
    private val saltLevelLow: Boolean
        get() = getIntProperty(PROPERTY_ERROR_FLAGS) and LOW_SALT_LEVEL > 0

    /**
     * Any unit_status outside 0 to 4, for example 7, maps to Error.
     */
    override val unitStatus: GarbeliaCommons.SystemUnitStatus
        get() {
            return when (getIntProperty(PROPERTY_UNIT_STATUS)) {
                UNIT_STATUS_INITIALIZING -> GarbeliaCommons.SystemUnitStatus.Initializing
                UNIT_STATUS_SERVICE -> GarbeliaCommons.SystemUnitStatus.Service
                UNIT_STATUS_PRERINSE -> GarbeliaCommons.SystemUnitStatus.PreRinse
                UNIT_STATUS_REGEN -> GarbeliaCommons.SystemUnitStatus.Regen
                UNIT_STATUS_BYPASS -> GarbeliaCommons.SystemUnitStatus.Bypass
                else -> {
                    GarbeliaCommons.SystemUnitStatus.Error
                }
            }
        }

    override val lastRegenTrigger: Int
        get() = getIntProperty(PROPERTY_LAST_REGEN_TRIGGER)

    /**
     * Only trigger code 1 counts as manual; every other code returns false.
     */
    override val wasLastRegenTriggerManual: Boolean
        get() = lastRegenTrigger == LAST_REGEN_TRIGGER_MANUAL

    /**
     * Example: bw_time 10, BD_rinse 6, F_rinse 4 and fill_time 150 give 10 + 6 + 4 + 150 / 60 =
     * 22, because integer division drops the remainder of fill_time.
     */
    override val totalExpectedRegenTime: Int get() {
        // Use the property values to compute the total expected regen time
        // Backwash + Downflow rinse + Final rinse + Fill
        return getIntProperty("bw_time") + getIntProperty(PROPERTY_BD_RINSE_MINUTES) + getIntProperty(
            PROPERTY_F_RINSE_MINUTES
        ) + (getIntProperty("fill_time") / 60)
    }

    /**
     * Reads the same property that errors checks directly, so both take the same sensor branch.
     */
    override val hasSmartBrineSensor: Boolean
        get() = getBooleanProperty(PROPERTY_SBT_SENSOR_INSTALLED)

    /**
     * Copies the base defaults into a new mutable map, then adds or overrides five entries;
     * vacation mode starts at 0.
     */
    override fun getPropertyInitializations(): MutableMap<String, Any> {
        val map: MutableMap<String, Any> = super.getPropertyInitializations().toMutableMap()

        map[PROPERTY_SET_CALL_IN_FREQUENCY] = 0
        map[PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION] = 30
        map[PROPERTY_SET_GALLONS_UPDATE] = 50
        map[PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS] = 3
        map[PROPERTY_SET_VACATION_MODE] = 0

        return map
    }

    /**
     * The getters above decode the property names, unit_status codes and error_flags masks defined
     * here.
     */
    companion object {
        // Property Names
        private const val PROPERTY_DEALER_ID_NUMBER = "dealer_id_number"
        const val PROPERTY_LAST_REGEN_TRIGGER = "last_regen_trigger"

        const val PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION =
            "set_exc_water_flow_alert" //Excessive water flow alert
        const val PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS =
            "set_vac_water_flow_alert" //Vacation mode water flow alert

        const val PROPERTY_SET_GALLONS_UPDATE = "set_gallons_update" //Regular update every 'x' gallons

        const val PROPERTY_BD_RINSE_MINUTES = "BD_rinse" //Time for downflow rinse

        const val PROPERTY_F_RINSE_MINUTES = "F_rinse" //Time for final rinse

        const val PROPERTY_SET_CALL_IN_FREQUENCY = "set_call_in_frequency" //Call-in frequency

        const val PROPERTY_SET_VACATION_MODE = "set_vacation_mode" //Vacation mode enable/disable (1/0)

        const val PROPERTY_SBT_SENSOR_INSTALLED = "sbt_installed"

        const val PROPERTY_UNIT_STATUS = "unit_status"

        const val PROPERTY_SYSTEM_TYPE = "system_type"

        const val PROPERTY_TOTAL_GALLONS_TODAY = "total_gallons_today"

        const val PROPERTY_CONFIG_REGISTER = "config_register_1"
        const val PROPERTY_ERROR_FLAGS = "error_flags"

        const val PROPERTY_GBE_SERIAL_NUMBER = "gbe_serial_number"
        const val PROPERTY_GBE_FW_VERSION = "gbe_fw_version"
        const val PROPERTY_WIFI_MCU_VERSION = "wifi_mcu_version"
        const val PROPERTY_SBT_SALT_LEVEL_LOW = "sbt_salt_level_low"

        // Values of the unit_status property
        private const val UNIT_STATUS_INITIALIZING = 0
        /**
         * These codes match the branches in unitStatus; isRegenerating checks only code 3.
         */
        private const val UNIT_STATUS_SERVICE = 1
        private const val UNIT_STATUS_PRERINSE = 2
        private const val UNIT_STATUS_REGEN = 3
        private const val UNIT_STATUS_BYPASS = 4

        // Notification Bits of the error_flags property
        private const val INTERNAL_LEAK = 0x1
        /**
         * Each mask is one bit of error_flags, so several conditions can be set at once, and
         * errors and warnings test each one with a bitwise and.
         */
        private const val SALT_BRIDGING = 0x2
        private const val BRINE_LINE_BLOCKED = 0x4
        private const val BRINE_OVERFILL = 0x8
        private const val REPLACE_MEDIA_FILTER = 0x10
        private const val REPLACE_EXT_FILTER = 0x20
        private const val NO_REMOTE_SIGNAL = 0x40
        private const val AQUA_SALT_ERR = 0x80
        private const val MOTOR_HOME_ERR = 0x100
        private const val POS_SENSOR_ERR = 0x200
        private const val LOW_SALT_LEVEL = 0x400
        private const val NO_DIAL_TONE = 0x1000
        private const val AUXILIARY_ALARM = 0x800
        private const val BAD_AQUA_SENSOR = 0x2000
        private const val FEW_DAYS_SALT = 0x4000
        private const val WEAK_BRINE = 0x8000
        private const val NO_BRINE_IN_TANK = 0x10000
        private const val CHECK_BRINE_TANK = 0x20000
        private const val CLEAN_BRINE_TANK = 0x40000
        private const val CHECK_SBT_SENSOR = 0x80000
        private const val LOW_BATTERY = 0x100000
        private const val CHEM_FEED_ALARM = 0x200000
        private const val SBT_SENSOR_INSTALLED_BIT = 0x80

        // Values for Last Regen Trigger
        private const val LAST_REGEN_TRIGGER_MANUAL = 1
    }
}
