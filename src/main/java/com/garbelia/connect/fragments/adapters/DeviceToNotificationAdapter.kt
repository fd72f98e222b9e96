/*
 * Turns the errors and warnings a device reports into a list of DeviceNotification objects.
 * buildNotificationListFromDeviceProblems picks a pair of lookup tables by the device's type, then
 * maps each reported problem through them, errors first and warnings after. The tables are private
 * read-only maps, built from buildDeviceNotificationPair when the file's top-level properties are
 * initialized, and afterwards only read by that function. Each table entry pairs a problem value
 * with a notification that holds the same value plus three Android string resource ids: title,
 * long description and action.
 */
package com.garbelia.connect.fragments.adapters

import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.model.GarbeliaDataModel

/**
 * Returns an empty list for a null device or for any type without a branch below, so callers never
 * get null. For the listed types the result holds one notification per reported entry, in the
 * order the device's collections yield them, so a repeated entry gives a repeated notification.
 * getValue throws NoSuchElementException for a problem with no table entry. Any value a device of
 * that type can report must therefore have an entry in the matching table.
 */
fun buildNotificationListFromDeviceProblems(device: GarbeliaDevice?): List<DeviceNotification> {
    // The safe call makes the subject null when device is null, and null falls to the else branch,
    // so the other branches can use device directly.
    return when (device?.deviceType) {
        GarbeliaDataModel.GarbeliaDeviceType.HEConnect -> {
            // HEConnect devices use the GBE tables. Example: errors [InternalLeak] and warnings
            // [WifiOffline, LowBattery] give three notifications: the leak first, then Wi-Fi
            // offline, then low battery.
            device.errors.map { gbeErrorMap.getValue(it) }  + device.warnings.map { gbeWarningMap.getValue(it) }
        }

        GarbeliaDataModel.GarbeliaDeviceType.SmartHE -> {
            // SmartHE devices use the GBX tables. Their errors must be among the five GBX critical
            // errors listed in gbxErrorMap, or the lookup throws.
            device.errors.map { gbxErrorMap.getValue(it) } + device.warnings.map { gbxWarningMap.getValue(it) }
        }

        GarbeliaDataModel.GarbeliaDeviceType.ClearLink -> {
            // ClearLink reads only errors, so any warnings such a device holds never become
            // notifications here.
            device.errors.map { clearlinkErrorMap.getValue(it) }
        }

        GarbeliaDataModel.GarbeliaDeviceType.Aquasential -> {
            // Aquasential devices use the SRO tables, which are keyed by SmartROError and
            // SmartROWarning values.
            device.errors.map { sroErrorMap.getValue(it) } + device.warnings.map { sroWarningMap.getValue(it) }
        }

        GarbeliaDataModel.GarbeliaDeviceType.Evolife, GarbeliaDataModel.GarbeliaDeviceType.Avenew -> {
            // Evolife and Avenew share one pair of tables, so both types must report
            // GarbeliaEvolifeDevice values. evolifeWarningMap has only WifiOffline, so any other
            // warning from either type throws.
            device.errors.map { evolifeErrorMap.getValue(it) } + device.warnings.map { evolifeWarningMap.getValue(it) }
        }

        else -> listOf()
    }
}

/**
 * Keyed by GarbeliaClearlinkDevice.CriticalError. Each of the four errors has its own
 * clearlink-specific title, description and action.
 */
private val clearlinkErrorMap = mapOf(
    buildDeviceNotificationPair(GarbeliaClearlinkDevice.CriticalError.Leak, R.string.clearlink_leak_title, R.string.clearlink_leak_description, R.string.clearlink_leak_action),
    buildDeviceNotificationPair(GarbeliaClearlinkDevice.CriticalError.LowBattery, R.string.clearlink_low_battery_title, R.string.clearlink_low_battery_description, R.string.clearlink_low_battery_action),
    buildDeviceNotificationPair(GarbeliaClearlinkDevice.CriticalError.ReplaceFilter, R.string.clearlink_replace_filter_title, R.string.clearlink_replace_filter_description, R.string.clearlink_replace_filter_action),
    buildDeviceNotificationPair(GarbeliaClearlinkDevice.CriticalError.ReplaceMembrane, R.string.clearlink_replace_membrane_title, R.string.clearlink_replace_membrane_description, R.string.clearlink_replace_membrane_action),
)

/**
 * Keys are GarbeliaGBXDevice.CriticalError values. Several entries reuse shared strings: both
 * motor entries end in call_your_dealer_action. WaterUseDuringAwayMode shows the leak_detected
 * title with away-mode text, the same three strings gbeErrorMap uses for its own
 * WaterUseDuringAwayMode.
 */
private val gbxErrorMap = mapOf(
    buildDeviceNotificationPair(GarbeliaGBXDevice.CriticalError.MotorHomeErr, R.string.motor_home_error_title, R.string.motor_home_err_description, R.string.call_your_dealer_action),
    buildDeviceNotificationPair(GarbeliaGBXDevice.CriticalError.PosSensorErr, R.string.pos_sensor_error_title, R.string.pos_sensor_error_description, R.string.call_your_dealer_action),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.CriticalError.AuxiliaryLeak,
        R.string.auxiliary_leak_title,
        R.string.auxiliary_leak_description,
        R.string.auxiliary_leak_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.CriticalError.WaterUseDuringAwayMode,
        R.string.leak_detected,
        R.string.away_mode_water_use_description,
        R.string.away_mode_water_use_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.CriticalError.CriticalSaltLevel,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    )
)

/**
 * Several keys resolve to identical text. LowSaltLevelWithInstalledSLM, LowSaltLevel and
 * OutOfSaltAlarm all use the three low_salt_level strings. A device reporting LowSaltLevel and
 * OutOfSaltAlarm together therefore shows two notifications that read the same but carry different
 * errorType values. InternalLeakAlarm uses leak_detected as its title, like the away-mode error.
 */
private val gbxWarningMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.SaltBridging,
        R.string.salt_bridging_title,
        R.string.salt_bridging_description,
        R.string.call_your_dealer_for_assistance_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.AquaSaltErr,
        R.string.aqua_salt_err_title,
        R.string.aqua_salt_err_description,
        R.string.aqua_salt_error_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.AquaSenseProbeTank,
        R.string.aqua_sense_probe_tank_title,
        R.string.aqua_sense_probe_tank_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.CheckBrineTankAlarm,
        R.string.brine_tank_err_title,
        R.string.brine_tank_err_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.LowSaltLevelWithInstalledSLM,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.LowSaltLevel,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.ReplaceExtFilter,
        R.string.replace_ext_filter_title,
        R.string.replace_ext_filter_description,
        R.string.replace_ext_filter_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.ReplaceFilterMedia,
        R.string.replace_media_filter_title,
        R.string.replace_media_filter_description,
        R.string.replace_media_filter_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.AuxiliaryAlarm,
        R.string.auxiliary_alarm_title,
        R.string.auxiliary_alarm_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.ChemFeedAlarm,
        R.string.chem_feed_alarm_title,
        R.string.chem_feed_alarm_description,
        R.string.chem_feed_alarm_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.ReplaceBatteryAlarm,
        R.string.low_battery_title,
        R.string.low_battery_description,
        R.string.low_battery_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.OutOfSaltAlarm,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.BrineOverfillAlarm,
        R.string.brine_overfill_title,
        R.string.brine_overfill_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.InternalLeakAlarm,
        R.string.leak_detected,
        R.string.internal_leak_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.WifiOffline,
        R.string.wifi_offline_title,
        R.string.wifi_offline_description,
        R.string.wifi_offline_action,
    ),
)

/**
 * Keys are GarbeliaGBEDevice.CriticalError values. Some GBE errors use the same text as GBX
 * warnings: SaltBridging, AquaSaltErr and BadAquaSensor match the GBX SaltBridging, AquaSaltErr
 * and AquaSenseProbeTank entries. CriticalSaltLevel and CriticalSaltLevelWithInstalledSBT both
 * show the low-salt strings.
 */
private val gbeErrorMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.WaterUseDuringAwayMode,
        R.string.leak_detected,
        R.string.away_mode_water_use_description,
        R.string.away_mode_water_use_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.InternalLeak,
        R.string.leak_detected,
        R.string.internal_leak_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.SaltBridging,
        R.string.salt_bridging_title,
        R.string.salt_bridging_description,
        R.string.call_your_dealer_for_assistance_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.BrineOverfill,
        R.string.brine_overfill_title,
        R.string.brine_overfill_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.AquaSaltErr,
        R.string.aqua_salt_err_title,
        R.string.aqua_salt_err_description,
        R.string.aqua_salt_error_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.MotorHomeErr,
        R.string.motor_home_error_title,
        R.string.motor_home_err_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.PosSensorErr,
        R.string.pos_sensor_error_title,
        R.string.pos_sensor_error_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.BadAquaSensor,
        R.string.aqua_sense_probe_tank_title,
        R.string.aqua_sense_probe_tank_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.WeakBrine,
        R.string.weak_brine_title,
        R.string.weak_brine_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.NoBrineInTank,
        R.string.no_brine_in_tank_title,
        R.string.no_brine_in_tank_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.CheckBrineTank,
        R.string.check_brine_tank_title,
        R.string.check_brine_tank_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.CleanBrineTank,
        R.string.clean_brine_tank_title,
        R.string.clean_brine_tank_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.CriticalSaltLevel,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.CriticalError.CriticalSaltLevelWithInstalledSBT,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    )
)

/**
 * Keys are typed Any, so this map holds GarbeliaGBXDevice.Warning values next to
 * GarbeliaGBEDevice.Warning values. A lookup only hits one of the GBX entries when the device's
 * warnings hold that exact GBX value, since matching is by equality.
 */
private val gbeWarningMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.BrineLineBlocked,
        R.string.brine_line_blocked_title,
        R.string.brine_line_blocked_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.ReplaceMediaFilter,
        R.string.replace_media_filter_title,
        R.string.replace_media_filter_description,
        R.string.replace_media_filter_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.ReplaceExtFilter,
        R.string.replace_ext_filter_title,
        R.string.replace_ext_filter_description,
        R.string.replace_ext_filter_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.LowSaltLevel,
        R.string.low_salt_level_title,
        R.string.low_salt_level_description,
        R.string.low_salt_level_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.AuxiliaryAlarm,
        R.string.auxiliary_alarm_title,
        R.string.auxiliary_alarm_description,
        R.string.call_your_dealer_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.LowBattery,
        R.string.low_battery_title,
        R.string.low_battery_description,
        R.string.low_battery_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.ChemFeedAlarm,
        R.string.chem_feed_alarm_title,
        R.string.chem_feed_alarm_description,
        R.string.chem_feed_alarm_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.ErrorInInstalledSBT,
        R.string.check_sbt_sensor_title,
        R.string.check_sbt_sensor_description,
        R.string.call_your_dealer_for_assistance_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBEDevice.Warning.WifiOffline,
        R.string.wifi_offline_title,
        R.string.wifi_offline_description,
        R.string.wifi_offline_action
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.SaltBridging,
        R.string.salt_bridging_title,
        R.string.salt_bridging_description,
        R.string.call_your_dealer_for_assistance_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.AquaSaltErr,
        R.string.aqua_salt_err_title,
        R.string.aqua_salt_err_description,
        R.string.aqua_salt_error_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaGBXDevice.Warning.CheckBrineTankAlarm,
        R.string.brine_tank_err_title,
        R.string.brine_tank_err_description,
        R.string.call_your_dealer_for_assistance_action,
    ),
)

/**
 * Keys are GarbeliaSRODevice.SmartROError values. Four errors (NoFeedFlow, EmptyTank,
 * P1NoPressure, NotRunningOptimallyError) share sro_system_run_err_title. They differ only by
 * description and, for EmptyTank, by action. MembraneFailure and Filter share the filter-life
 * title, and the two leak errors share sro_leak_detected, so the description is what tells these
 * cases apart.
 */
private val sroErrorMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.NoFeedFlow,
        R.string.sro_system_run_err_title,
        R.string.sro_no_feed_flow_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.EmptyTank,
        R.string.sro_system_run_err_title,
        R.string.sro_empty_tank_description,
        R.string.sro_empty_tank_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.BatteryCritical,
        R.string.sro_critical_battery_title,
        R.string.sro_critical_battery_description,
        R.string.sro_critical_battery_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.P1NoPressure,
        R.string.sro_system_run_err_title,
        R.string.sro_no_pressure_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.FaultySensorError,
        R.string.sro_sensor_err_title,
        R.string.sro_sensor_err_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.NotRunningOptimallyError,
        R.string.sro_system_run_err_title,
        R.string.sro_system_run_error_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.MembraneFailure,
        R.string.sro_filter_life_title,
        R.string.sro_membrane_life_description,
        R.string.sro_membrane_life_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.Filter,
        R.string.sro_filter_life_title,
        R.string.sro_filter_expired_description,
        R.string.sro_filter_life_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.LeakInternal,
        R.string.sro_leak_detected,
        R.string.sro_internal_leak_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROError.LeakExternal,
        R.string.sro_leak_detected,
        R.string.sro_external_leak_description,
        R.string.sro_external_leak_action,
    ),
)

/**
 * SRO warnings use sro-prefixed strings throughout. FilterLifeLow shares its title and action with
 * the Filter error and differs only in its warning description.
 */
private val sroWarningMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROWarning.WifiOffline,
        R.string.sro_wifi_offline_title,
        R.string.sro_wifi_offline_description,
        R.string.sro_wifi_offline_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROWarning.LowBattery,
        R.string.sro_low_battery_title,
        R.string.sro_low_battery_warn_description,
        R.string.sro_low_battery_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaSRODevice.SmartROWarning.FilterLifeLow,
        R.string.sro_filter_life_title,
        R.string.sro_filter_life_warn_description,
        R.string.sro_filter_life_action,
    ),
)

/**
 * Both Evolife errors map to the same three motor-home strings, the ones GBX and GBE use for
 * MotorHomeErr. Users therefore see identical text for InitError and MotorPositionError, and only
 * the errorType stored in each DeviceNotification tells them apart.
 */
private val evolifeErrorMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaEvolifeDevice.Error.InitError,
        R.string.motor_home_error_title,
        R.string.motor_home_err_description,
        R.string.call_your_dealer_action,
    ),
    buildDeviceNotificationPair(
        GarbeliaEvolifeDevice.Error.MotorPositionError,
        R.string.motor_home_error_title,
        R.string.motor_home_err_description,
        R.string.call_your_dealer_action,
    ),
)

/**
 * Holds a single entry, so WifiOffline is the only Evolife or Avenew warning the list builder can
 * map without throwing.
 */
private val evolifeWarningMap = mapOf(
    buildDeviceNotificationPair(
        GarbeliaEvolifeDevice.Warning.WifiOffline,
        R.string.wifi_offline_title,
        R.string.wifi_offline_description,
        R.string.wifi_offline_action,
    ),
)

/**
 * Uses errorType twice, as the map key and inside the notification, so each notification keeps the
 * problem value it was looked up by. errorType is Any, so each mapOf call infers Any keys, accepts
 * values of any class and matches lookups by equality. The three Ints go to DeviceNotification in
 * title, description, action order. Since all three are Int, swapped arguments at a call site
 * still compile, so their order must be checked by eye.
 */
private fun buildDeviceNotificationPair(
    errorType: Any,
    title: Int,
    longDescription: Int,
    action: Int,
) = Pair(errorType, DeviceNotification(errorType, title, longDescription, action))
