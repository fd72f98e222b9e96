/*
 * Drinking-water page of the water insights screens. Its overrides give the page base the
 * drinking-water units, texts, analytics tab, goal page, chart setup and a purifier-only device
 * filter. onViewCreated then relabels the common layout's titles and sets turquoise icons. The
 * subtitle and history header are derived from a DrinkingWaterInsightsModel and the onboarding
 * survey data.
 */
package com.garbelia.connect.fragments.water_insights

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.fragments.goals.SetGoalContainerFragment
import com.garbelia.connect.fragments.water_insights.charts.WaterInsightsChartConfiguration
import com.garbelia.connect.fragments.water_insights.charts.drinkingWaterChartConfiguration
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.water_insights.DrinkingWaterInsightsModel
import com.garbelia.connect.util.UnitOfMeasure
import kotlin.math.max

class DrinkingWaterInsightsFragment : WaterInsightsPageFragmentBase() {
    /**
     * Read from the data model singleton on each access and not cached here.
     */
    override val units: UnitOfMeasure
        get() = GarbeliaDataModel.getInstance().drinkingWaterUnitOfMeasure

    /**
     * Quantity is at least 1, so the plural form is chosen even with no devices: 0 devices gives
     * quantity 1, while 3 gives 3.
     */
    override fun pageSubtitle(): String {
        return resources.getQuantityString(
                R.plurals.drinking_water_insights_subtitle,
                max(1, waterInsightsModel().applicableDevices.size)
        )
    }

    override fun firebaseLogEventTab(): FirebaseConstants.WaterInsightsTab {
        return FirebaseConstants.WaterInsightsTab.drinking
    }

    /**
     * Only GarbeliaPurifierDeviceBase instances, including subclasses, count for this page.
     */
    override fun deviceMatches(device: GarbeliaDevice): Boolean {
        return device is GarbeliaPurifierDeviceBase
    }

    override fun openSetGoalPage() {
        pushFragment(SetGoalContainerFragment(true))
    }

    override fun setGoalButtonPlaceholder(): Int {
        return R.string.drinking_water_insights_goal_set_button_placeholder
    }

    /**
     * Every device shown on this page gets a dashboard button.
     */
    override fun showDeviceDashboardButton(device: GarbeliaDevice): Boolean {
        return true
    }

    /**
     * Picks one of four headers. With neither household size nor goal it is the plain total, with
     * a goal only it is total over goal, with household size only it is average per person, and
     * with both it is average per person over goal. A null survey value counts as no household
     * size.
     */
    override fun historicalUsageHeader(): Int {
        val householdSize = OnboardingSurveyModel.instance.data.value?.householdSize
        val goal = waterInsightsModel().goal()
        return if (householdSize == null && goal == null) {
            R.string.drinking_water_insights_header_total
        } else if (householdSize == null) {
            R.string.water_insights_total_over_goal
        } else if (goal == null) {
            R.string.water_insights_average_per_person
        } else {
            R.string.water_insights_average_per_person_over_goal
        }
    }

    /**
     * apply writes the current units onto the configuration object and returns that same object,
     * so its units match the latest call.
     */
    override fun chartConfiguration(): WaterInsightsChartConfiguration {
        return drinkingWaterChartConfiguration.apply {
            units = this@DrinkingWaterInsightsFragment.units
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.id = R.id.drinking_water_insights_fragment
        view.findViewById<View>(R.id.icon).setBackgroundResource(R.drawable.cullie_round_icon)
        view.findViewById<TextView>(R.id.title).text =
                getString(R.string.drinking_water_insights_page_title)
        view.findViewById<TextView>(R.id.activityTitle).text =
                getString(R.string.drinking_water_insights_activity_title)
        view.findViewById<TextView>(R.id.goalSetLabel).text =
                getString(R.string.drinking_water_insights_goal_title)
        view.findViewById<TextView>(R.id.historyTitle).text =
                getString(R.string.drinking_water_insights_history_title)
        // The relative variant puts each icon on the start side, which follows layout direction;
        // the zeros leave top, end and bottom empty.
        view.findViewById<TextView>(R.id.activityTodayTitle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.calendar_icon_turquoise, 
                        0, 
                        0, 
                        0
                )
        view.findViewById<TextView>(R.id.activityAverageTitle)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.chart_icon_turquoise,
                        0,
                        0,
                        0
                )

        view.findViewById<TextView>(R.id.activityGoalsLabel).apply {
            text = getString(R.string.water_insights_usage_days_goal_reached_label)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.goals_icon_turquoise,0,0,0)
        }

    }

    /**
     * Each call builds a new model, so pageSubtitle and historicalUsageHeader each query a
     * separate instance.
     */
    override fun waterInsightsModel(): DrinkingWaterInsightsModel {
        return DrinkingWaterInsightsModel()
    }
}
