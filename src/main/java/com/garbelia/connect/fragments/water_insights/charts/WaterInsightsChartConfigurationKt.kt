/*
 * Defines two top-level chart configurations, drinking water in ounces and working water in
 * gallons, which Java reaches as static members of WaterInsightsChartConfigurationKt.
 */
@file:JvmName("WaterInsightsChartConfigurationKt")

package com.garbelia.connect.fragments.water_insights.charts

import com.garbelia.connect.R
import com.garbelia.connect.util.UnitOfMeasure

/**
 * Each value is one shared instance, and units is a var, so reassigning it here changes what every
 * holder of this object sees.
 */
val drinkingWaterChartConfiguration = WaterInsightsChartConfiguration(
    R.color.icon_turquoise,
    UnitOfMeasure.Ounces,
    R.string.water_insights_chart_main_bars_label_met_goal_drinking,
    R.string.water_insights_chart_main_bars_label_missed_goal_drinking,
    R.string.set_goal_header_total
)

val workingWaterChartConfiguration = WaterInsightsChartConfiguration(
    R.color.water_insights_chart_working_water_color,
    UnitOfMeasure.Gallons,
    R.string.water_insights_chart_main_bars_label_met_goal_working,
    R.string.water_insights_chart_main_bars_label_missed_goal_working,
    R.string.water_insights_chart_household_budget
)
