/*
 * Builds the low-battery status entry for the unit dashboard, or returns null when the device
 * reports no low battery. ClearLink devices report it among their errors and Aquasential devices
 * among their warnings; every other device type yields null. Clicking the entry pushes the
 * device's notification list through the activity delegate, and does nothing when the delegate is
 * null.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

import android.content.res.Resources
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.fragments.UnitNotificationListFragment
import com.garbelia.connect.model.GarbeliaDataModel.GarbeliaDeviceType

fun buildUnitDashboardLowBatteryStatusItem(
    device: GarbeliaDevice,
    activityDelegate: MainActivityDelegate?,
    resources: Resources
): UnitDashboardStatusItem? {
    // Each type is checked against its own enum because the two device types report low battery in
    // different lists.
    val hasBatteryWarning = when (device.deviceType) {
        GarbeliaDeviceType.ClearLink -> device.errors.contains(GarbeliaClearlinkDevice.CriticalError.LowBattery)
        GarbeliaDeviceType.Aquasential -> device.warnings.contains(GarbeliaSRODevice.SmartROWarning.LowBattery)
        else -> false
    }
    
    return if (hasBatteryWarning) {
        UnitDashboardStatusItem(
            icon = R.drawable.warning_triangle,
            title = resources.getString(R.string.sro_low_battery_title),
            onClick = {
                activityDelegate?.pushFragment(UnitNotificationListFragment.newInstance(device))
            }
        )
    } else {
        null
    }
}
