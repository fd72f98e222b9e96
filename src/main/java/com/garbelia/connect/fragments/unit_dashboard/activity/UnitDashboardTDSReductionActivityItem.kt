/*
 * Shows as a dashboard activity row whether a membrane needs replacing. The device's error list is
 * scanned once, at construction. render then shows either an error dot with replace text or a
 * complete dot with excellent text. Two items compare equal when their flags match, so the row
 * redraws only when that state flips.
 */
package com.garbelia.connect.fragments.unit_dashboard.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSRODevice

// Error icons for TDS reduction element
class UnitDashboardTDSReductionActivityItem(device: GarbeliaDevice): UnitDashboardActivityItem {

	private val needsReplacement = device.errors.any {  // True if any error calls for membrane replacement
		// Accepts either the Clearlink ReplaceMembrane error or the SRO MembraneFailure error from
		// the same list; any other error, or an empty list, leaves the flag false.
		it == GarbeliaClearlinkDevice.CriticalError.ReplaceMembrane
			|| it == GarbeliaSRODevice.SmartROError.MembraneFailure
	}

	override fun layout() = R.layout.unit_dashboard_activity_tds_reduction

	override fun render(view: View) {
		view.findViewById<ImageView>(R.id.icon).apply {
			setImageResource(
				if (needsReplacement) R.drawable.dot_error_haloed
				else R.drawable.dot_complete_haloed
			)
			// The description pairs with the icon: the app's error string when replacement is
			// needed, otherwise the platform OK string.
			contentDescription = resources.getString(
				if (needsReplacement) R.string.error_description
				else android.R.string.ok
			)
		}
		view.findViewById<TextView>(R.id.body).apply {
			text = view.resources.getString(
				if (needsReplacement) R.string.filter_status_replace_button
				else R.string.filter_status_excellent_button
			)
		}
	}

	override fun contentsEqual(other: UnitDashboardActivityItem) =
		other is UnitDashboardTDSReductionActivityItem&& other.needsReplacement == needsReplacement

}
