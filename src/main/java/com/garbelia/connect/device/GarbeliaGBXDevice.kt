/*
 * Turns a water-treatment device's raw named properties, read through the base-class getters, into
 * app-level state: unit status, regeneration, daily water use, errors, warnings and alert
 * definitions. Errors and warnings start from the base-class sets, then add salt-level thresholds
 * and entries chosen by bit positions of the system error flags integer. Twin-valve units
 * (valve_type 3) combine the tank 1 and tank 2 properties, and other units read only tank 1.
 * Filter-only units (unit_type 2) skip every salt check and the salt alert. Writes go through
 * setPropertyValue, and getPropertyInitializations supplies default values, including a
 * registration timestamp.
 */
package com.garbelia.connect.device

import android.content.Context
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.GarbeliaCommons
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

class GarbeliaGBXDevice(dsn: String) :
    GarbeliaSoftenerDeviceBase(dsn) {

    /**
     * The list has 24 entries and starts with hour_24, so position 0 holds hour 24 and positions 1
     * to 23 hold hour_1 to hour_23.
     */
    override val hourlyPropNames: List<String> = listOf(
        "hourly_usage_hour_24",
        "hourly_usage_hour_1",
        "hourly_usage_hour_2",
        "hourly_usage_hour_3",
        "hourly_usage_hour_4",
        "hourly_usage_hour_5",
        "hourly_usage_hour_6",
        "hourly_usage_hour_7",
        "hourly_usage_hour_8",
        "hourly_usage_hour_9",
        "hourly_usage_hour_10",
        "hourly_usage_hour_11",
        "hourly_usage_hour_12",
        "hourly_usage_hour_13",
        "hourly_usage_hour_14",
        "hourly_usage_hour_15",
        "hourly_usage_hour_16",
        "hourly_usage_hour_17",
        "hourly_usage_hour_18",
        "hourly_usage_hour_19",
        "hourly_usage_hour_20",
        "hourly_usage_hour_21",
        "hourly_usage_hour_22",
        "hourly_usage_hour_23"
    )

    override val deviceType: GarbeliaDataModel.GarbeliaDeviceType
        get() = GarbeliaDataModel.GarbeliaDeviceType.SmartHE

    /**
     * True only when unit_type equals 2. Salt errors, salt warnings, the salt alert and
     * hasSmartBrineSensor all check this first.
     */
    val isFilterOnly: Boolean
        get() = getIntProperty(PROPERTY_UNIT_TYPE) == UNIT_TYPE_FILTER_ONLY

    /**
     * The device counts as loaded once the error-flags property exists, because the errors and
     * warnings getters read it.
     */
    override val isDeviceLoaded: Boolean
        get() = hasProperty(PROPERTY_ERROR_FLAGS)

    override val errors: Set<Enum<*>>
        get() {
            val errors = super.errors.toMutableSet()

            // Salt thresholds are split between this getter and warnings. For example, 14% gives
            // CriticalSaltLevel here, 20% gives LowSaltLevel in warnings, and 25% gives neither.
            if (!isFilterOnly && percentSaltRemaining < 15) {
                errors.add(CriticalError.CriticalSaltLevel)
            }

            val errorFlags = errorFlags
            // Bit positions in the system error flags that signal a critical error
            val mapping: MutableMap<Int, CriticalError> = object : HashMap<Int, CriticalError>() {
                init {
                    put(2, CriticalError.MotorHomeErr)
                    put(3, CriticalError.MotorHomeErr)
                    put(4, CriticalError.PosSensorErr)
                    put(5, CriticalError.PosSensorErr)
                    put(11, CriticalError.AuxiliaryLeak)
                    put(12, CriticalError.WaterUseDuringAwayMode)
                }
            }

            for (key in mapping.keys) {
                if (errorFlags.matchesBit(key)) {
                    // The non-null assertion cannot fail because the key comes from this map's own
                    // key set.
                    val `val` = mapping[key]!!
                    errors.add(`val`)
                }
            }

            return errors
        }

    override val warnings: Set<Enum<*>>
        get() {
            val warnings = super.warnings.toMutableSet()

            if (!isOnline) {
                warnings.add(Warning.WifiOffline)
            }

            // Covers 15 up to 24 inclusive, the band just above the critical threshold in errors.
            if (!isFilterOnly && percentSaltRemaining >= 15 && percentSaltRemaining < 25) {
                warnings.add(Warning.LowSaltLevel)
            }

            val errorFlags = errorFlags
            // Bit positions in the system error flags that signal a warning
            val mapping: MutableMap<Int, Warning> = object : HashMap<Int, Warning>() {
                init {
                    put(14, Warning.SaltBridging)
                    put(15, Warning.AquaSaltErr)
                    put(16, Warning.AquaSaltErr)
                    put(17, Warning.AquaSenseProbeTank)
                    put(18, Warning.AquaSenseProbeTank)
                    put(19, Warning.CheckBrineTankAlarm)
                    put(21, Warning.ReplaceExtFilter)
                    put(22, Warning.ReplaceFilterMedia)
                    put(23, Warning.AuxiliaryAlarm)
                    put(24, Warning.ChemFeedAlarm)
                    put(25, Warning.ReplaceBatteryAlarm)
                    put(26, Warning.OutOfSaltAlarm)
                    put(27, Warning.BrineOverfillAlarm)
                    put(28, Warning.InternalLeakAlarm)
                }
            }

            for (key in mapping.keys) {
                if (errorFlags.matchesBit(key)) {
                    val `val` = mapping[key]!!
                    warnings.add(`val`)
                }
            }

            return warnings
        }

    /**
     * Only these four values count as critical, so a CriticalSaltLevel entry alone leaves this
     * false.
     */
    override val hasCriticalError: Boolean
        get() {
            val errors = errors
            return errors.contains(CriticalError.MotorHomeErr) ||
                    errors.contains(CriticalError.PosSensorErr) ||
                    errors.contains(CriticalError.AuxiliaryLeak) ||
                    errors.contains(CriticalError.WaterUseDuringAwayMode)
        }

    /**
     * Action errors are defined as exactly the critical errors for this device.
     */
    override val hasActionError: Boolean
        get() = hasCriticalError

    override var vacationMode: Boolean
        get() = getBooleanProperty(GarbeliaGBXDevice.PROPERTY_SET_AWAY_MODE)
        set(value) {
            setPropertyValue(GarbeliaGBXDevice.PROPERTY_SET_AWAY_MODE, value)
        }

    override val dealerId: String?
        get() = getStringProperty(GarbeliaGBXDevice.PROPERTY_DEALER_ID)

    /**
     * A twin unit sums both tanks. For example, 40 gallons on tank 1 and 25 on tank 2 report 65
     * gallons. A single unit reports tank 1 only.
     */
    override val totalVolumeToday: Measurement<Int>
        get() {
            return if (isTwin) Measurement<Int>(
                getIntProperty(GarbeliaGBXDevice.PROPERTY_TOTAL_WATER_USAGE_TODAY_1) + getIntProperty(
                    GarbeliaGBXDevice.PROPERTY_TOTAL_WATER_USAGE_TODAY_2
                ), UnitOfMeasure.Gallons
            )
            else Measurement<Int>(
                getIntProperty(GarbeliaGBXDevice.PROPERTY_TOTAL_WATER_USAGE_TODAY_1),
                UnitOfMeasure.Gallons
            )
        }

    /**
     * A single tank counts as regenerating only in status 3. A twin counts status 3 or pre-rinse
     * (2) on either tank.
     */
    override val isRegenerating: Boolean
        get() {
            if (!this.isTwin) {
                return getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1) == GarbeliaGBXDevice.UNIT_STATUS_REGEN
            } else {
                val tank1Status = getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1)
                val tank2Status = getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_2)

                return (tank1Status == GarbeliaGBXDevice.UNIT_STATUS_REGEN || tank2Status == GarbeliaGBXDevice.UNIT_STATUS_REGEN || tank1Status == GarbeliaGBXDevice.UNIT_STATUS_PRERINSE || tank2Status == GarbeliaGBXDevice.UNIT_STATUS_PRERINSE)
            }
        }

    override val lastRegenTrigger: Int
        get() {
            // On a twin whose tank 1 is in standby (4), the trigger is read from tank 2. Every
            // other case reads tank 1.
            if (isTwin && getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1) == GarbeliaGBXDevice.UNIT_STATUS_STANDBY) return getIntProperty(
                GarbeliaGBXDevice.PROPERTY_LAST_REGEN_TRIGGER_2
            )
            return getIntProperty(GarbeliaGBXDevice.PROPERTY_LAST_REGEN_TRIGGER_1)
        }

    /**
     * A manual trigger is the stored code 2. The result follows whichever tank lastRegenTrigger
     * selected.
     */
    override val wasLastRegenTriggerManual: Boolean
        get() = lastRegenTrigger == LAST_REGEN_TRIGGER_MANUAL_TONIGHT

    override val totalExpectedRegenTime: Int
        get() {
            // The sum adds fill_time divided by 60 with integer division. For example, bw_time 10,
            // bd_rinse 60, f_rinse 5 and fill_time 330 give 10 + 60 + 5 + 5 = 80.
            return getIntProperty("bw_time") + getIntProperty(
                GarbeliaGBXDevice.PROPERTY_BD_RINSE
            ) + getIntProperty(GarbeliaGBXDevice.PROPERTY_F_RINSE) + (getIntProperty(
                "fill_time"
            ) / 60)
        }

    /**
     * Requires the SLM bit (value 2) in accessories_installed, and is always false for filter-only
     * units.
     */
    override val hasSmartBrineSensor: Boolean
        get() = hasAccessoryInstalled(GarbeliaGBXDevice.ACCESSORY_SLM) && !isFilterOnly

    override val unitStatus: GarbeliaCommons.SystemUnitStatus
        get() {
            // Bypass on either tank takes precedence over error. For example, tank 1 at 5 and tank
            // 2 at 6 gives Bypass. Every other combination, including regen, reports Service.
            if (this.isTwin) {
                val tank1Status = getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1)
                val tank2Status = getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_2)

                if (tank1Status == GarbeliaGBXDevice.UNIT_STATUS_BYPASS || tank2Status == GarbeliaGBXDevice.UNIT_STATUS_BYPASS) return GarbeliaCommons.SystemUnitStatus.Bypass
                else if (tank1Status == GarbeliaGBXDevice.UNIT_STATUS_ERROR || tank2Status == GarbeliaGBXDevice.UNIT_STATUS_ERROR) return GarbeliaCommons.SystemUnitStatus.Error
                else return GarbeliaCommons.SystemUnitStatus.Service
            } else {
                // Standby (4) is reported as Bypass here. Error code 5 and any unrecognized code
                // fall through to Error.
                when (getIntProperty(GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1)) {
                    GarbeliaGBXDevice.UNIT_STATUS_INITIALIZING -> return GarbeliaCommons.SystemUnitStatus.Initializing
                    GarbeliaGBXDevice.UNIT_STATUS_SERVICE -> return GarbeliaCommons.SystemUnitStatus.Service
                    GarbeliaGBXDevice.UNIT_STATUS_PRERINSE -> return GarbeliaCommons.SystemUnitStatus.PreRinse
                    GarbeliaGBXDevice.UNIT_STATUS_REGEN -> return GarbeliaCommons.SystemUnitStatus.Regen
                    GarbeliaGBXDevice.UNIT_STATUS_BYPASS, GarbeliaGBXDevice.UNIT_STATUS_STANDBY -> return GarbeliaCommons.SystemUnitStatus.Bypass

                    else -> return GarbeliaCommons.SystemUnitStatus.Error
                }
            }
        }

    /**
     * Parses the timestamp string that getPropertyInitializations writes into
     * time_date_registration.
     */
    override val deviceRegisteredAtDate: LocalDate?
        get() = parseRegisteredAtDate(getStringProperty(GarbeliaGBXDevice.PROPERTY_TIME_DATE_REGISTRATION))

    override val serialNumber: String?
        get() = getStringProperty(GarbeliaGBXDevice.PROPERTY_WIFI_MODULE_DSN)

    /**
     * The raw firmware string is passed to the base helper, which extracts the version reported
     * here.
     */
    val wifiModuleFwVersion: String?
        get() = getEspVersionFromFirmwareVersionString(getStringProperty(GarbeliaGBXDevice.PROPERTY_WIFI_MODULE_FW_VERSION))

    val gbxFwVersion: String?
        get() = getStringProperty(GarbeliaGBXDevice.PROPERTY_GBX_FW_VERSION)

    /**
     * Values are written after copying the base map, so they replace any base entries with the
     * same keys. Away mode starts off (0).
     */
    override fun getPropertyInitializations(): Map<String, Any>
        {
            val propertyInitializations: MutableMap<String, Any> =
                super.getPropertyInitializations().toMutableMap()
            propertyInitializations[GarbeliaGBXDevice.PROPERTY_SET_AWAY_FLOW_DURATION] = 30
            propertyInitializations[GarbeliaGBXDevice.PROPERTY_SET_VOLUME_UPDATE] = 50
            propertyInitializations[GarbeliaGBXDevice.PROPERTY_SET_AWAY_FLOW_VOLUME] = 3
            propertyInitializations[GarbeliaGBXDevice.PROPERTY_SET_AWAY_MODE] = 0
            // The current local time is formatted in the default locale with no zone offset. A new
            // formatter is made on each call.
            val regDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
            propertyInitializations[GarbeliaGBXDevice.PROPERTY_TIME_DATE_REGISTRATION] = regDate
            return propertyInitializations
        }

    /**
     * A twin valve is valve_type 3. Volume, regen, trigger and status getters branch on this
     * value.
     */
    private val isTwin: Boolean
        get() = getIntProperty(GarbeliaGBXDevice.PROPERTY_VALVE_TYPE) == GarbeliaGBXDevice.VALVE_TYPE_TWIN

    override val maximumAgeOfWaterUsageData: Long
        get() = 30L

    private val errorFlags: Int
        get() = getIntProperty(GarbeliaGBXDevice.PROPERTY_ERROR_FLAGS)

    /**
     * Each recognized property name gets an alert with a name, the push and SMS flags, a threshold
     * string, a comparison operator and a localized message. Any other name goes to the base
     * implementation.
     */
    override fun createAlert(
        propertyName: String,
        pushActive: Boolean?,
        smsActive: Boolean?,
        context: Context
    ): GarbeliaAlert? {
        when (propertyName) {
            "away_mode_water_use" -> return GarbeliaAlert(
                "AwayModeWaterUseAlert",
                propertyName,
                pushActive,
                smsActive,
                "1",
                "==",
                context.getString(
                    R.string.gbx_water_usage_alert_msg
                )
            )
            GarbeliaGBXDevice.PROPERTY_AUXILIARY_LEAK -> return GarbeliaAlert(
                "AuxiliaryLeakAlert",
                propertyName,
                pushActive,
                smsActive,
                "1",
                "==",
                context.getString(
                    R.string.gbx_error_leak_detected_msg
                )
            )
            "manual_salt_level_rem_calc" -> return GarbeliaAlert(
                "ManualLowSaltAlert",
                propertyName,
                pushActive,
                smsActive,
                "15",
                "<",
                context.getString(
                    R.string.gbx_low_salt_alert_msg
                )
            )
            // Both unit-status alerts compare against "5", the same code unitStatus maps to Error.
            GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1 -> return GarbeliaAlert(
                "UnitStatus1Alert",
                propertyName,
                pushActive,
                smsActive,
                "5",
                "==",
                context.getString(
                    R.string.gbx_error_flags_alert_msg
                )
            )
            GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_2 -> return GarbeliaAlert(
                "UnitStatus2Alert",
                propertyName,
                pushActive,
                smsActive,
                "5",
                "==",
                context.getString(
                    R.string.gbx_error_flags_alert_msg
                )
            )
        }

        return super.createAlert(propertyName, pushActive, smsActive, context)
    }

    /**
     * Each name here has a case in createAlert. Filter-only units drop the salt alert and keep the
     * other four.
     */
    override val alertablePropertyNames: Array<String>
        get() {
            if (isFilterOnly) return arrayOf(
                "away_mode_water_use",
                GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1,
                GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_2,
                GarbeliaGBXDevice.PROPERTY_AUXILIARY_LEAK
            )
            else return arrayOf(
                "manual_salt_level_rem_calc",
                "away_mode_water_use",
                GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_1,
                GarbeliaGBXDevice.PROPERTY_UNIT_STATUS_2,
                GarbeliaGBXDevice.PROPERTY_AUXILIARY_LEAK
            )
        }

    /**
     * Writes code 3 to set_manual_salt_level_fill.
     */
    fun triggerSlmReading() {
        setPropertyValue(
            "set_manual_salt_level_fill",
            GarbeliaGBXDevice.SLM_TRIGGER_VALUE
        )
    }

    /**
     * Tests one bit of the accessories mask. For example, a mask of 6 (binary 110) with
     * ACCESSORY_SLM 2 gives a nonzero result, so the accessory is installed, while
     * ACCESSORY_AQUA_SENSOR 1 gives 0.
     */
    private fun hasAccessoryInstalled(accessory: Int): Boolean {
        val accessoriesInstalled = getIntProperty(GarbeliaGBXDevice.PROPERTY_ACCESSORIES_INSTALLED)

        return (accessoriesInstalled and accessory) != 0
    }

    override val defaultNameResourceKey: Int
        get() = R.string.default_gbx_device_name

    /**
     * Values are added to the errors set by the salt check and by error-flag bit positions.
     * hasCriticalError tests four of them.
     */
    enum class CriticalError {
        WaterUseDuringAwayMode,
        InternalLeak,
        MotorHomeErr,
        PosSensorErr,
        AuxiliaryLeak,
        CriticalSaltLevel,
    }

    /**
     * Values are added to the warnings set by the online check, the salt band and error-flag bit
     * positions.
     */
    enum class Warning {
        SaltBridging,
        AquaSaltErr,
        AquaSenseProbeTank,
        CheckBrineTankAlarm,
        LowSaltLevel,
        LowSaltLevelWithInstalledSLM,
        ReplaceExtFilter,
        ReplaceFilterMedia,
        AuxiliaryAlarm,
        ChemFeedAlarm,
        ReplaceBatteryAlarm,
        OutOfSaltAlarm,
        BrineOverfillAlarm,
        InternalLeakAlarm,
        HighSaltDosageAlarm,
        LowSaltDosageAlarm,
        WifiOffline,
    }

    companion object {
        const val PROPERTY_VALVE_TYPE: String = "valve_type"
        private const val VALVE_TYPE_TWIN: Int = 3
        const val PROPERTY_BD_RINSE: String = "bd_rinse"
        const val PROPERTY_F_RINSE: String = "f_rinse"
        const val PROPERTY_UNIT_TYPE: String = "unit_type"
        const val PROPERTY_SET_AWAY_FLOW_VOLUME: String = "set_away_flow_volume"
        const val PROPERTY_SET_AWAY_FLOW_DURATION: String = "set_away_flow_duration"
        const val PROPERTY_SET_VOLUME_UPDATE: String = "set_volume_update"
        const val PROPERTY_GBX_FW_VERSION: String = "gbx_fw_version"
        const val PROPERTY_WIFI_MODULE_FW_VERSION: String = "wifi_module_fw_version"
        const val PROPERTY_WIFI_MODULE_DSN: String = "wifi_module_dsn"
        const val PROPERTY_TIME_DATE_REGISTRATION: String = "time_date_registration"
        const val PROPERTY_AUXILIARY_LEAK: String = "auxiliary_leak"
        const val PROPERTY_ERROR_FLAGS: String = "system_error_flags"
        const val PROPERTY_SET_AWAY_MODE: String = "set_away_mode"
        const val PROPERTY_TOTAL_WATER_USAGE_TODAY_1: String = "total_water_usage_today_1"
        const val PROPERTY_TOTAL_WATER_USAGE_TODAY_2: String = "total_water_usage_today_2"
        const val PROPERTY_UNIT_STATUS_1: String = "unit_status_1"
        const val PROPERTY_UNIT_STATUS_2: String = "unit_status_2"
        const val PROPERTY_LAST_REGEN_TRIGGER_1: String = "last_regen_trigger_1"
        const val PROPERTY_LAST_REGEN_TRIGGER_2: String = "last_regen_trigger_2"
        const val PROPERTY_LOW_SALT_LEVEL: String = "low_salt_level"
        private const val PROPERTY_DEALER_ID: String = "dealer_id"
        const val PROPERTY_ACCESSORIES_INSTALLED: String = "accessories_installed"

        /**
         * Stored trigger code that wasLastRegenTriggerManual compares against.
         */
        private const val LAST_REGEN_TRIGGER_MANUAL_TONIGHT: Int = 2

        private const val SLM_TRIGGER_VALUE: Int = 3

        /**
         * Accessory values are single bits (1, 2, 4, 8, 16, 32), so a mask can combine them and
         * hasAccessoryInstalled tests them with a bitwise and.
         */
        const val ACCESSORY_AQUA_SENSOR: Int = 1
        const val ACCESSORY_SLM: Int = (1 shl 1)
        const val ACCESSORY_EXTERNAL_FILTER: Int = 4
        const val ACCESSORY_CHEM_FEED_ALARM: Int = 8
        const val ACCESSORY_RELAY_OUTPUT: Int = 16
        const val ACCESSORY_BRINE_RECLAIM: Int = (1 shl 5)

        /**
         * Codes stored in unit_type. Only the filter-only code changes behavior in this class.
         */
        const val UNIT_TYPE_SOFTENER_ONLY: Int = 1
        const val UNIT_TYPE_FILTER_ONLY: Int = 2
        const val UNIT_TYPE_SOFTENER_AND_FILTER: Int = 3

        /**
         * Codes stored in unit_status_1 and unit_status_2. unitStatus and isRegenerating map them,
         * and code 5 is also the unit-status alert threshold.
         */
        private const val UNIT_STATUS_ERROR: Int = 5
        private const val UNIT_STATUS_BYPASS: Int = 6

        private const val UNIT_STATUS_INITIALIZING: Int = 0
        private const val UNIT_STATUS_SERVICE: Int = 1
        private const val UNIT_STATUS_PRERINSE: Int = 2
        private const val UNIT_STATUS_REGEN: Int = 3
        private const val UNIT_STATUS_STANDBY: Int = 4
    }
}
