/*
 * Builds the low-salt status entry for the unit dashboard. It returns null for non-softener
 * devices, and also when no low-salt warning is present. Two helpers look up the plain
 * LowSaltLevel warning and the LowSaltLevelWithInstalled variant for HEConnect and SmartHE
 * devices. The warning that is found picks the description text and is passed, together with the
 * device, to the notification list opened on click.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

import android.content.res.Resources
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.UnitNotificationListFragment
import com.garbelia.connect.model.GarbeliaDataModel.GarbeliaDeviceType

fun buildUnitDashboardLowSaltStatusItem(
    device: GarbeliaDevice,
    activityDelegate: MainActivityDelegate?,
    resources: Resources
): UnitDashboardStatusItem? {
    // Any device that is not a GarbeliaSoftenerDeviceBase returns null here. The cast also exposes
    // percentSaltRemaining and daysSaltRemaining for the descriptions below.
    val device = device as? GarbeliaSoftenerDeviceBase ?: return null

    val percentSaltWarning = percentSaltRemaining(device)
    val daysSaltWarning = daysSaltRemaining(device)

    // If both warnings are present, the plain one wins. For example, an HEConnect device with
    // warnings [LowSaltLevel, LowSaltLevelWithInstalledSBT] uses LowSaltLevel. If neither is
    // present, both warning and description are null.
    val warning = percentSaltWarning ?: daysSaltWarning

    // The percentage description takes precedence over the days description
    val description = percentSaltWarning?.let {
        resources.getString(R.string.low_salt_additional_description_percent, device.percentSaltRemaining)
    } ?: daysSaltWarning?.let {
        resources.getString(R.string.low_salt_additional_description_days, device.daysSaltRemaining)
    }

    return if (warning != null) {
        UnitDashboardStatusItem(
            icon = R.drawable.warning_triangle,
            title = resources.getString(R.string.settings_alerts_low_salt_label),
            details = description,
            onClick = {
                activityDelegate?.pushFragment(UnitNotificationListFragment.newInstance(device, warning))
            }
        )
    } else {
        null
    }
}

/**
 * Returns the plain low-salt warning object if the device has it, otherwise null. The return type
 * is Any? because each device type uses a different Warning enum.
 */
private fun percentSaltRemaining(device: GarbeliaDevice) : Any? {
    return when (device.deviceType) {
        GarbeliaDeviceType.HEConnect -> device.warnings.find { it == GarbeliaGBEDevice.Warning.LowSaltLevel }
        GarbeliaDeviceType.SmartHE -> device.warnings.find { it == GarbeliaGBXDevice.Warning.LowSaltLevel }
        else -> null
    }
}

/**
 * Performs the same lookup as percentSaltRemaining, but for the LowSaltLevelWithInstalled variant
 * of each device type.
 */
private fun daysSaltRemaining(device: GarbeliaDevice) : Any? {
    return when (device.deviceType) {
        GarbeliaDeviceType.HEConnect -> device.warnings.find { it == GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT }
        GarbeliaDeviceType.SmartHE -> device.warnings.find { it == GarbeliaGBXDevice.Warning.LowSaltLevelWithInstalledSLM }
        else -> null
    }
}
