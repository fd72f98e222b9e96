/*
 * Sets up the working-water page of the water insights screen by filling in the hooks of
 * WaterInsightsPageFragmentBase: which devices belong here (softeners), the page texts and icons,
 * the unit of measure and the chart configuration. The base class drives the page and calls these
 * overrides. waterInsightsModel() builds a new WorkingWaterInsightsModel on each call.
 */
package com.garbelia.connect.fragments.water_insights

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.goals.SetGoalContainerFragment
import com.garbelia.connect.fragments.water_insights.charts.workingWaterChartConfiguration
import com.garbelia.connect.fragments.water_insights.charts.WaterInsightsChartConfiguration
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.water_insights.WorkingWaterInsightsModel
import com.garbelia.connect.util.UnitOfMeasure

class WorkingWaterInsightsFragment : WaterInsightsPageFragmentBase() {
    override fun deviceMatches(device: GarbeliaDevice): Boolean {
        return device is GarbeliaSoftenerDeviceBase
    }

    /**
     * Shows the filter subtitle only when the current active softener is a GarbeliaGBXDevice with
     * isFilterOnly set. A null active softener, any other device type, or a GBX that is not
     * filter-only all fall through to the softener subtitle.
     */
    override fun pageSubtitle(): String =
        waterInsightsModel().currentActiveSoftener.let {
            (it as? GarbeliaGBXDevice)?.takeIf { filterDevice ->
                filterDevice.isFilterOnly
            }?.let {
                getString(R.string.working_water_insights_subtitle_filter)
            } ?: getString(R.string.working_water_insights_subtitle_softener)
        }

    override fun firebaseLogEventTab(): FirebaseConstants.WaterInsightsTab = FirebaseConstants.WaterInsightsTab.working

    /**
     * Read from the data model on each access, so a changed working-water unit is picked up the
     * next time chartConfiguration() runs.
     */
    override val units: UnitOfMeasure
        get() = GarbeliaDataModel.getInstance().workingWaterUnitOfMeasure

    override fun showDeviceDashboardButton(device: GarbeliaDevice): Boolean {
        // Compares by equality with the current active softener, so the dashboard button appears
        // for that one device only.
        return device == waterInsightsModel().currentActiveSoftener
    }

    override fun openSetGoalPage() {
        pushFragment(SetGoalContainerFragment(drinkingWater = false))
    }

    override fun chartConfiguration(): WaterInsightsChartConfiguration {
        // Writes the current unit into workingWaterChartConfiguration and returns that same
        // object, so every caller sees the last unit set.
        return workingWaterChartConfiguration.also { it.units = units }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Base setup runs first; the lines below then replace the layout's texts and icons with
        // working-water strings and purple icons. Each lookup needs its id to exist in the
        // inflated layout.
        super.onViewCreated(view, savedInstanceState)

        view.id = R.id.working_water_insights_fragment
        view.findViewById<View>(R.id.icon).setBackgroundResource(R.drawable.tubbie_round_icon)
        view.findViewById<TextView>(R.id.title).text = getString(R.string.working_water_insights_page_title)
        view.findViewById<TextView>(R.id.activityTitle).text = getString(R.string.working_water_insights_activity_title)
        view.findViewById<TextView>(R.id.goalSetLabel).text = getString(R.string.working_water_insights_goal_title)
        view.findViewById<TextView>(R.id.historyTitle).text = getString(R.string.working_water_insights_history_title)
        view.findViewById<TextView>(R.id.activityTodayTitle).setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.calendar_icon_purple, 0, 0, 0
        )
        view.findViewById<TextView>(R.id.activityAverageTitle).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.chart_icon_purple, 0, 0, 0)
        view.findViewById<TextView>(R.id.activityGoalsLabel).apply {
            text = getString(R.string.water_insights_usage_days_within_budget_label)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.goals_icon_purple, 0, 0, 0)
        }
    }

    override fun waterInsightsModel(): WorkingWaterInsightsModel {
        return WorkingWaterInsightsModel()
    }

    override fun historicalUsageHeader(): Int {
        return R.string.working_water_insights_historical_usage_header
    }

    override fun setGoalButtonPlaceholder(): Int {
        return R.string.working_water_insights_goal_set_button_placeholder
    }
}
