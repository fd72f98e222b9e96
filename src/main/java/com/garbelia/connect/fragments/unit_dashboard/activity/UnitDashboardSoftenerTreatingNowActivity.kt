/*
 * Renders the softener's flow rate as a dashboard activity row. The rate is read and converted to
 * the working water unit once, when the item is built, so a new item is needed to show a new
 * reading. render fills in the unit label, the rate to one decimal place, and a status indicator
 * that pulses while the rate is above zero.
 */
package com.garbelia.connect.fragments.unit_dashboard.activity

import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.UnitOfMeasure

class UnitDashboardSoftenerTreatingNowActivity(softener: GarbeliaSoftenerDeviceBase): UnitDashboardActivityItem {

	private val dataModel = GarbeliaDataModel.getInstance()
	/**
	 * Captured as a Float in the working unit. For example, a reading that converts to 2.46
	 * becomes 2.46f and is shown as 2.5.
	 */
	private val flowRate = softener.currentFlowRate
		.convert(dataModel.workingWaterUnitOfMeasure).toFloat()

	override fun layout() = R.layout.fragment_unit_dashboard_activity_softener_treating_now

	override fun render(view: View) {
		val treating = flowRate > 0  // Indication of treatment based on flow rate
		view.findViewById<TextView>(R.id.units).apply {
			text = resources.getString(
				when (dataModel.workingWaterUnitOfMeasure) {
					UnitOfMeasure.Gallons -> R.string.water_usage_gallons_per_minute
					else -> R.string.water_usage_liters_per_minute
				}
			)
		}
		view.findViewById<TextView>(R.id.usage).apply {
			// Formats with the default locale, so the decimal separator follows the device
			// settings.
			text = OneDecimalPlace.format(flowRate)
		}
		view.findViewById<ImageView>(R.id.indicator).apply {
			contentDescription = resources.getString(
				when {
					treating -> R.string.unit_dashboard_treating_now_on_description
					else -> R.string.unit_dashboard_treating_now_off_description
				}
			)
			// The cast in the treating branch works only because the pulsing drawable set here is
			// Animatable; a resource that is not Animatable would throw ClassCastException.
			setImageResource(
				when {
					treating -> R.drawable.pulsing_green_circle_animatable
					else -> R.drawable.empty_grey_circle
				}
			)
			if (treating) {  // Start icon animation if water is flowing
				(drawable as Animatable).start()
			}
		}
	}

	/**
	 * Equal only to another treating-now item with the same converted rate, compared with exact
	 * Float equality.
	 */
	override fun contentsEqual(other: UnitDashboardActivityItem) =
		other is UnitDashboardSoftenerTreatingNowActivity && other.flowRate == flowRate

	private companion object {
		const val OneDecimalPlace = "%.1f"
	}

}
