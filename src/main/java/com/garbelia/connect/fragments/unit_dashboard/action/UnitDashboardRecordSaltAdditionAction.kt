/*
 * Builds the action that opens the salt-addition screen. It has a fixed teal salt icon and title,
 * and its click pushes a new GarbeliaAddSaltFragment, or does nothing when there is no delegate.
 */
package com.garbelia.connect.fragments.unit_dashboard.action

import android.content.res.Resources
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.fragments.GarbeliaAddSaltFragment

fun buildUnitDashboardRecordSaltAdditionAction(
	activityDelegate: MainActivityDelegate?,
	resources: Resources,
) = UnitDashboardActionItem(
	R.drawable.salt_icon_teal,
	resources.getString(R.string.unit_dashboard_record_salt_addition),
	"",
) {
	activityDelegate?.pushFragment(GarbeliaAddSaltFragment())
}
