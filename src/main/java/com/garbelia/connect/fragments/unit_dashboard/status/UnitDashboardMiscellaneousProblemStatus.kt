/*
 * Builds one catch-all status entry for errors and warnings not covered by the low-battery and
 * low-salt entries, or returns null when none remain. For each device type it leaves out exactly
 * the conditions those builders report, so a low battery or low salt is not shown twice. The icon
 * shows whether any error is present or only warnings, and clicking opens the device's
 * notification list.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

import android.content.res.Resources
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.fragments.UnitNotificationListFragment
import com.garbelia.connect.model.GarbeliaDataModel.GarbeliaDeviceType

fun buildUnitDashboardMiscellaneousProblemStatusItem(
    device: GarbeliaDevice,
    activityDelegate: MainActivityDelegate?,
    resources: Resources
): UnitDashboardStatusItem? {
    val hasAnyErrors = when (device.deviceType) {
        GarbeliaDeviceType.ClearLink -> device.errors.any { it != GarbeliaClearlinkDevice.CriticalError.LowBattery }
        else -> device.errors.isNotEmpty()
    }
    val hasAnyWarnings = when (device.deviceType) {
        GarbeliaDeviceType.Aquasential -> device.warnings.any { it != GarbeliaSRODevice.SmartROWarning.LowBattery }
        GarbeliaDeviceType.HEConnect -> device.warnings.any { it != GarbeliaGBEDevice.Warning.LowSaltLevel && it != GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT }
        GarbeliaDeviceType.SmartHE -> device.warnings.any { it != GarbeliaGBXDevice.Warning.LowSaltLevel && it != GarbeliaGBXDevice.Warning.LowSaltLevelWithInstalledSLM }
        // ClearLink warnings are never counted. For ClearLink, only errors other than LowBattery
        // can produce this entry.
        GarbeliaDeviceType.ClearLink -> false
        else -> device.warnings.isNotEmpty()
    }

    if (!hasAnyErrors && !hasAnyWarnings) {
        return null
    }

    // Errors take precedence. A device with one error plus some warnings gets dot_error, and a
    // device with warnings alone gets warning_triangle.
    val icon = if (hasAnyErrors) R.drawable.dot_error else R.drawable.warning_triangle
    val title = resources.getString(R.string.filter_status_has_errors_or_warnings)

    return UnitDashboardStatusItem(
        icon = icon,
        title = title,
        onClick = {
            activityDelegate?.pushFragment(UnitNotificationListFragment.newInstance(device))
        }
    )
}
