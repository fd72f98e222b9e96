/*
 * Builds the all-clear status row: an item with the complete-dot icon and the system-good title
 * when the device has no warnings and no errors, otherwise null.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

import android.content.res.Resources
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice

fun buildUnitDashboardSystemGoodItem(
        device: GarbeliaDevice,
        resources: Resources
): UnitDashboardStatusItem? {
    return if (device.warnings.isEmpty() && device.errors.isEmpty()) {
        UnitDashboardStatusItem(
                R.drawable.dot_complete_white,
                resources.getString(R.string.unit_dashboard_status_system_good))
    } else {
        null
    }
}
