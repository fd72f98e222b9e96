/*
 * Adapts an Evolife device's reported properties to the shared softener model. Each getter reads a
 * named integer or string property and converts it into enums, Measurements or status values,
 * falling back to a default when the number is not recognised. Salt level, regeneration control
 * and telemetry requests are built by GoogleDeviceCommandFactory and sent through DeviceService.
 * After a salt command is sent, a DeviceChangeListener uses hasSaltLevelChanged to confirm the new
 * reading. The tank configuration decides whether the device reports as Avenew or Evolife, and the
 * system type decides which phases count toward regeneration time.
 */
package com.garbelia.connect.device

import android.content.Context
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.EvolifeTankConfig
import com.garbelia.connect.service.GoogleDeviceCommandFactory
import com.garbelia.connect.util.GarbeliaCommons
import com.garbelia.connect.util.Mappable
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.UnitOfMeasure

/**
 * A Garbelia softener device implementation for Evolife devices.
 *
 * @param dsn A Garbelia device serial number
 */
class GarbeliaEvolifeDevice constructor(
    dsn: String
) : GarbeliaSoftenerDeviceBase(dsn) {

    companion object {
        /**
         * Accepted deviation, in percentage points either side of a requested salt level; for
         * example, a request of 50 is confirmed by any reading from 47 to 53 inclusive.
         */
        private const val SALT_SET_PERCENTAGE_TOLERANCE = 3

        private const val PROPERTY_UNIT_TYPE = "units_measure"
        private const val PROPERTY_FIRMWARE_VERSION = "mcu_fw_version"
        private const val PROPERTY_TANK_CONFIG = "tank_config"
        private const val PROPERTY_TOTAL_WATER_TODAY = "total_water_today"
        private const val PROPERTY_PERCENT_SALT_LEVEL = "percent_salt_level_remain"
        private const val PROPERTY_ERROR_FLAG = "error_flag"
        private const val PROPERTY_BD_TIME = "BD_time"
        private const val PROPERTY_DEALER_ID = "dealer_id_number"
        private const val PROPERTY_SYSTEM_TYPE = "system_type"
    }

    override val defaultNameResourceKey: Int
        get() = 1

    /**
     * Only a Cabinet tank configuration reports as Avenew; TwoTank and every other configuration
     * report as Evolife.
     */
    override val deviceType: GarbeliaDataModel.GarbeliaDeviceType
        get() =
            if (isAvenew) GarbeliaDataModel.GarbeliaDeviceType.Avenew
            else GarbeliaDataModel.GarbeliaDeviceType.Evolife

    override val totalExpectedRegenTime: Int
        get() = when (systemType) {
            // Fill time is divided by 60 with integer division before being added, so the
            // remainder is dropped; for example, backwash 10, brine draw 60 and fill 150 give 10 +
            // 60 + 2 = 72.
            EvolifeSystemType.Softener -> backwashTime + brineDrawTime + (fillTime / 60)
            // A filter has no brine or fill phase, so only backwash time is counted.
            EvolifeSystemType.Filter -> backwashTime
        }

    /**
     * The brine draw time setting, in minutes.
     */
    private val brineDrawTime get() = getIntProperty(PROPERTY_BD_TIME)

    /**
     * The total water today, in the device's volume unit.
     */
    override val totalVolumeToday: Measurement<Int>
        get() = Measurement(getIntProperty(PROPERTY_TOTAL_WATER_TODAY), unitVolume)

    override val actualDealerBypassState: Int
        get() = 0

    override val hourlyWaterUsage: List<Measurement<Int>>
        get() =
            (1..24).map {
                // Hours 1 to 24 are padded to two digits, giving keys hourly_usage_hour_01 through
                // hourly_usage_hour_24; list index 0 holds hour 01.
                val hoursAgo = it.toString().padStart(2, '0')
                Measurement(getIntProperty("hourly_usage_hour_$hoursAgo"), unitVolume)
            }

    override val maximumAgeOfWaterUsageData: Long
        get() = 30

    /**
     * The current salt level, as a percentage.
     */
    override val percentSaltRemaining: Int
        get() = getIntProperty(PROPERTY_PERCENT_SALT_LEVEL)

    override val dealerId: String?
        get() = getStringProperty(PROPERTY_DEALER_ID)

    override var vacationMode: Boolean
        get() = false
        set(value) {}

    override val serialNumber: String get() = dsn

    override fun setSaltLevel(
        saltLevel: SaltLevel,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // The same percentage is both sent to the device and used as the expected value for the
        // change check.
        val percent = getSaltLevelPercentageFromEnum(saltLevel)
        val command = GoogleDeviceCommandFactory().setSalt(dsn, percent)
        // If the send succeeds, the listener decides whether onSuccess or onFailure runs, based on
        // later readings. If the send fails, onFailure is posted to the main thread.
        DeviceService.instance.sendDeviceCommand(command, {
            DeviceChangeListener(dsn, { hasSaltLevelChanged(percent) }, onSuccess, onFailure)
        }, {
            ThreadWrapper().startTaskOnMainThread {
                onFailure()
            }
        })
    }

    /**
     * Sends a regeneration control command to the device.
     */
    override fun setRegenControl(command: Int) {
        val deviceCommand = GoogleDeviceCommandFactory().setRegenControl(dsn, command)
        // Both callbacks are empty, so the caller is never told whether the command was delivered.
        DeviceService.instance.sendDeviceCommand(deviceCommand, {}, {})
    }

    override fun patchAlerts(context: Context?) {
        // No-op.
    }

    /**
     * Inclusive band of plus or minus SALT_SET_PERCENTAGE_TOLERANCE around the expected
     * percentage; percentSaltRemaining is read again for each bound.
     */
    override fun hasSaltLevelChanged(expectedSaltLevel: Int) =
        percentSaltRemaining >= (expectedSaltLevel - SALT_SET_PERCENTAGE_TOLERANCE) &&
        percentSaltRemaining <= (expectedSaltLevel + SALT_SET_PERCENTAGE_TOLERANCE)

    override fun setWifiReport() {
        // Prevents overlapping telemetry requests. The flag is cleared in both the success and the
        // failure callback, so a failed send does not block later requests.
        if (!requestingWifiReport) {
            requestingWifiReport = true
            val cmd = GoogleDeviceCommandFactory().getTelemetry(dsn)
            deviceService.sendDeviceCommand(cmd, {
                requestingWifiReport = false
            }, {
                requestingWifiReport = false
            })
        }
    }

    override fun getWaterUsageFromNDaysAgo(daysAgo: Int): Measurement<Int> {
        // For example, daysAgo 3 gives "daily_usage_day_03"; padStart does not shorten longer
        // numbers, so 123 gives "daily_usage_day_123".
        val key = "daily_usage_day_${daysAgo.toString().padStart(2, '0')}"
        val gallons = getIntProperty(key)
        return Measurement(gallons, unitVolume)
    }

    val firmwareVersion: String?
        get() = getStringProperty(PROPERTY_FIRMWARE_VERSION)

    val tankConfig: EvolifeTankConfig get() {
        val value = getIntProperty(PROPERTY_TANK_CONFIG)
        // A raw value of 0 is mapped directly to TwoTank; every other value is resolved by
        // EvolifeTankConfig.fromInt.
        return if (value == 0) EvolifeTankConfig.TwoTank else EvolifeTankConfig.fromInt(value)
    }

    /**
     * Identity comparison against the enum constant, which is equivalent to equality for enum
     * values.
     */
    val isAvenew: Boolean get() = tankConfig === EvolifeTankConfig.Cabinet

    val isEvolife: Boolean get() = tankConfig === EvolifeTankConfig.TwoTank

    /**
     * The available error codes for an Evolife device.
     *
     * @param value The integer token for the error code.
     */
    enum class Error(override val value: Int) : Mappable {
        InitError(0),
        MotorPositionError(3)
    }

    /**
     * The available warning codes for an Evolife device.
     *
     * @param value The integer token for the warning code.
     */
    enum class Warning(override val value: Int) : Mappable {
        WifiOffline(0)
    }

    /**
     * The available measurement systems for an Evolife device.
     *
     * @property English Volume displayed in gallons
     * @property Metric Volume displayed in liters
     *
     * @param value The integer value reported by the device.
     */
    enum class MeasurementSystem(override val value: Int) : Mappable {
        English(0),
        Metric(1)
    }

    private val unitsOfMeasure: MeasurementSystem get() {
        val value = getIntProperty(PROPERTY_UNIT_TYPE)
        // An unrecognised value falls back to English, so volumes default to gallons.
        return MeasurementSystem.values().firstOrNull { it.value == value } ?: MeasurementSystem.English
    }

    override val unitStatus: GarbeliaCommons.SystemUnitStatus get() {
        val value = getIntProperty("unit_status")
        val unitStatus = EvolifeUnitStatus.values().firstOrNull { it.value == value }
        return when (unitStatus) {
            // A missing or unrecognised status value is reported as Initializing rather than
            // causing an error.
            null, EvolifeUnitStatus.Initializing -> GarbeliaCommons.SystemUnitStatus.Initializing
            EvolifeUnitStatus.Service -> GarbeliaCommons.SystemUnitStatus.Service
            EvolifeUnitStatus.Regen -> GarbeliaCommons.SystemUnitStatus.Regen
            EvolifeUnitStatus.Error -> GarbeliaCommons.SystemUnitStatus.Error
        }
    }

    override val lastRegenTrigger: Int
        get() {
            return getIntProperty("last_regen_trigger")
        }

    override val wasLastRegenTriggerManual: Boolean
        get() {
            val lastRegenTrigger = lastRegenTrigger
            // An unrecognised trigger value gives null, which counts as not manual.
            val regenTrigger = EvolifeRegenTrigger.values().firstOrNull() { it.value == lastRegenTrigger }
            return (regenTrigger == EvolifeRegenTrigger.ManualNow || regenTrigger == EvolifeRegenTrigger.ManualTonight)
        }

    private val unitVolume: UnitOfMeasure
        get() =
            when (unitsOfMeasure) {
                MeasurementSystem.English -> UnitOfMeasure.Gallons
                MeasurementSystem.Metric -> UnitOfMeasure.Liters
            }

    private val fillTime get() = getIntProperty("fill_time")

    private val backwashTime get() = getIntProperty("bw_time")

    override val isRegenerating: Boolean
        get() = unitStatus == GarbeliaCommons.SystemUnitStatus.Regen

    private val systemType get(): EvolifeSystemType {
        val value = getIntProperty(PROPERTY_SYSTEM_TYPE)
        // An unrecognised system type falls back to Softener, so regeneration time then includes
        // brine draw and fill.
        return EvolifeSystemType.values().firstOrNull { it.value == value } ?: EvolifeSystemType.Softener
    }

    override val isDeviceLoaded: Boolean
        get() = DeviceService.instance.getIsDeviceLoaded(dsn)

    override val errors get(): Set<Enum<*>> {
        val set = mutableSetOf<Enum<*>>()
        // Errors from the base class are kept, and Evolife-specific codes are added on top.
        set.addAll(super.errors)
        // Only raw flags 1 and 3 add an error; any other flag value adds nothing.
        when (getIntProperty(PROPERTY_ERROR_FLAG)) {
            1 -> set.add(Error.InitError)
            3 -> set.add(Error.MotorPositionError)
        }
        return set
    }

    override val warnings get(): Set<Enum<*>> {
        val set = mutableSetOf<Enum<*>>()
        set.addAll(super.warnings)
        // WifiOffline is added whenever the device is not online, alongside any warnings from the
        // base class.
        if (!isOnline) set.add(Warning.WifiOffline)
        return set
    }

    /**
     * The error set is rebuilt on each access, and the result is true if either Evolife error is
     * present.
     */
    override val hasCriticalError: Boolean get() = errors.any {
        it == GarbeliaEvolifeDevice.Error.InitError || it == GarbeliaEvolifeDevice.Error.MotorPositionError
    }

    override val hasActionError: Boolean
        get() = hasCriticalError

    /**
     * Changed only in setWifiReport; it is true while a telemetry command is awaiting its
     * callback.
     */
    private var requestingWifiReport: Boolean = false
}
