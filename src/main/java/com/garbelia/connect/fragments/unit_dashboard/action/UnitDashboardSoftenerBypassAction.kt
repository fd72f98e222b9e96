/*
 * Builds the bypass action row. Its body text reflects the softener's bypass state at the moment
 * the item is built, and its click switches to the bypass tab when a delegate is present.
 */
package com.garbelia.connect.fragments.unit_dashboard.action

import android.content.res.Resources
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.util.GarbeliaCommons

fun buildUnitDashboardBypassAction(
	softener: GarbeliaSoftenerDeviceBase,
	activityDelegate: MainActivityDelegate?,
	resources: Resources,
) = UnitDashboardActionItem(
	R.drawable.bypass_icon,
	resources.getString(R.string.dashboard_menu_set_bypass),
	when {
		// Timed bypass shows the remaining time formatted into its string, and untimed bypass
		// shows the permanent-mode text. Any other unit status shows the trigger-off text.
		softener.unitStatus == GarbeliaCommons.SystemUnitStatus.Bypass -> when {
			softener.isInTimedBypass -> resources.getString(
				R.string.unit_dashboard_bypass_action_time_remaining,
				softener.timeRemainingInPosition
			)
			else -> resources.getString(R.string.perm_bypass_mode_description)
		}
		else -> resources.getString(R.string.trigger_off_name)
	},
) {
	activityDelegate?.selectGarbeliaTabById(R.id.bypassTab)
}
