/*
 * Holds the color, goal-label and goal-name resource IDs plus the unit for one water-insights
 * chart; only units can be reassigned.
 */
package com.garbelia.connect.fragments.water_insights.charts

import com.garbelia.connect.util.UnitOfMeasure

data class WaterInsightsChartConfiguration(
    val colorResource: Int,
    var units: UnitOfMeasure,
    val usageWhenGoalMetResource: Int,
    val usageWhenGoalNotMetResource: Int,
    val goalNameResource: Int,
)
