/*
 * Working-water version of the water insights card. It inflates its own layout, reads units from
 * GarbeliaDataModel and turns the working water budget, held in gallons, into a daily goal in
 * those units. Today's goal percentage picks one of five tubbie drawables, and the set-goal action
 * opens SetGoalContainerFragment.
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
import com.garbelia.connect.model.goals.showCheckWorkingWaterGoalsNotification
import com.garbelia.connect.model.water_insights.WorkingWaterInsightsModel
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.inTestMode
import kotlin.math.roundToInt

class WorkingWaterInsightsDashboardFragment : WaterInsightsDashboardFragmentBase {
    constructor() : super()
    constructor(softeners: List<GarbeliaDevice>) : super(softeners)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_dashboard_working_water_insights, container, false)

        // In test mode a long press shows the working water goals notification; returning true
        // consumes the long press.
        if (inTestMode()) {
            view.setOnLongClickListener {
                showCheckWorkingWaterGoalsNotification(requireContext())
                true
            }
        }

        return view
    }

    override fun getTodaysUsageGraphic(goalCompletionPercentage: Int?): Int {
        // Ranges are inclusive: 75 gives tubbie_2, 100 gives tubbie_3 and 110 gives tubbie_4. Any
        // value above 115 or below 0 falls to tubbie_5, and null shares tubbie_2 with 71 to 98.
        return when (goalCompletionPercentage) {
            null -> R.drawable.tubbie_2
            in 0..70 -> R.drawable.tubbie_1
            in 71..98 -> R.drawable.tubbie_2
            in 99..101 -> R.drawable.tubbie_3
            in 102..115 -> R.drawable.tubbie_4
            else -> R.drawable.tubbie_5
        }
    }

    override val waterInsightsTabToOpenTo = 1

    /**
     * Creates a new model on every call.
     */
    override fun waterInsightsModel(): WorkingWaterInsightsModel = WorkingWaterInsightsModel()

    override val units: UnitOfMeasure
        get() = GarbeliaDataModel.instance.workingWaterUnitOfMeasure

    /**
     * The budget is wrapped as gallons and converted to the current units. A null result from
     * convert leaves the card with no goal.
     */
    override fun dailyGoal(): Int? =
        Measurement(GoalsModel.instance.data.value?.workingWaterBudget, UnitOfMeasure.Gallons).convert(
            units
        )?.roundToInt()

    override fun setGoal() {
        pushFragment(SetGoalContainerFragment(false))
    }
}
