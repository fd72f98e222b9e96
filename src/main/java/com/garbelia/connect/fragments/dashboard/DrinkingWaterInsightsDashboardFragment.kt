/*
 * Drives the drinking water insights dashboard: it inflates its layout and, only in test mode,
 * shows the drinking water goals check notification on a long press of the root view. It supplies
 * the base class with the pieces that differ for drinking water: the insights tab index, the
 * user's drinking water units, a fresh insights model, a daily goal and a picture chosen from goal
 * progress. The goal is read in ounces and converted to those units. Setting a goal opens the
 * goal-setting screen.
 */
package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.goals.SetGoalContainerFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.goals.showCheckDrinkingWaterGoalsNotification
import com.garbelia.connect.model.water_insights.DrinkingWaterInsightsModel
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.inTestMode
import kotlin.math.roundToInt

class DrinkingWaterInsightsDashboardFragment : WaterInsightsDashboardFragmentBase {
    @Suppress("unused")
    constructor() : super()
    constructor(purifiers: List<GarbeliaDevice>) : super(purifiers)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_dashboard_drinking_water_insights, container, false)
        if (inTestMode()) {
            // Returning true marks the long press as consumed.
            view.setOnLongClickListener {
                showCheckDrinkingWaterGoalsNotification(requireContext())
                true
            }
        }

        return view
    }

    override val waterInsightsTabToOpenTo = 0

    override val units get() = GarbeliaDataModel.getInstance().drinkingWaterUnitOfMeasure

    /**
     * A null percentage gives cullie_5, the same picture as 80..89. For example, 65 gives
     * cullie_3, and 100 or any other value outside 0..99 falls to cullie_7.
     */
    override fun getTodaysUsageGraphic(goalCompletionPercentage: Int?): Int {
        return when {
            goalCompletionPercentage == null -> R.drawable.cullie_5
            goalCompletionPercentage in 0..19 -> R.drawable.cullie_0
            goalCompletionPercentage in 20..39 -> R.drawable.cullie_1
            goalCompletionPercentage in 40..59 -> R.drawable.cullie_2
            goalCompletionPercentage in 60..69 -> R.drawable.cullie_3
            goalCompletionPercentage in 70..79 -> R.drawable.cullie_4
            goalCompletionPercentage in 80..89 -> R.drawable.cullie_5
            goalCompletionPercentage in 90..99 -> R.drawable.cullie_6
            else -> R.drawable.cullie_7
        }
    }

    override fun waterInsightsModel() = DrinkingWaterInsightsModel()

    /**
     * The goal is built as an ounce measurement and converted into the drinking water units. The
     * safe call on roundToInt returns null whenever convert gives no value.
     */
    override fun dailyGoal(): Int? =
        Measurement(GoalsModel.getInstance().data.value?.dailyConsumptionGoal, UnitOfMeasure.Ounces)
            .convert(units)
            ?.roundToInt()

    override fun setGoal() {
        pushFragment(SetGoalContainerFragment(true))
    }
}
