/*
 * Backs the goal-setting screen for either drinking water or working water, with drinkingWater
 * choosing which Goals field is read and written. saveToCloud converts the entered value from the
 * user's unit and saves it through GoalsModel. Only after that save succeeds does it cancel the
 * matching reminder email and log an analytics event. finish resets the screen's three live values
 * to their starting state.
 */
package com.garbelia.connect.model.goals

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.service.EmailSchedulerService
import com.garbelia.connect.util.LazyLiveData
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure

class SetGoalViewModel(application: Application) : AndroidViewModel(application) {
    val selectedTabId = LazyLiveData(R.id.goalInput15)
    val newlySetGoal = LazyLiveData(0)
    val currentAverage = LazyLiveData(0)
    var drinkingWater = false

    /**
     * When no goals have loaded yet it reads from a default Goals, so the result is that default's
     * field rather than a failure.
     */
    fun currentlySetGoal(): Float? {
        val goals = GoalsModel.instance.data.value ?: Goals()
        return if(drinkingWater) goals.dailyConsumptionGoal else goals.workingWaterBudget
    }
    fun saveToCloud(onSuccess: () -> Unit, onError: () -> Unit) {
        val goals = GoalsModel.instance.data.value ?: Goals()
        // Zero means no goal: it becomes null, which also chooses the NoGoal or NoBudget event
        // below.
        val goalGals = if (newlySetGoal.value!! == 0) null else newlySetGoal.value!!

        val convertFromGallons = GarbeliaDataModel.instance.run {
            if (drinkingWater) drinkingWaterUnitOfMeasure else workingWaterUnitOfMeasure
        }
        // Drinking water is stored in ounces and working water in gallons, whatever unit the user
        // chose for entry.
        val goalInGallons = Measurement(goalGals?.toFloat(), convertFromGallons).convert(
            if (drinkingWater) UnitOfMeasure.Ounces else UnitOfMeasure.Gallons
        )

        val newGoals = if (drinkingWater) goals.copy(dailyConsumptionGoal = goalInGallons)
            else goals.copy(workingWaterBudget = goalInGallons)
        GoalsModel.instance.saveNewGoals(newGoals, onError, {
            EmailSchedulerService.instance.cancelEmailForUser(
                if (drinkingWater) EmailSchedulerService.SchedulableEmail.SetGoalDrinkingWater
                    else EmailSchedulerService.SchedulableEmail.SetGoalWorkingWater,
                onSuccess, onError
            )
            val event = if (drinkingWater) {
                if (goalGals == null) "WaterInsights_NoGoal" else "WaterInsights_GoalSet"
            } else {
                if (goalGals == null) "WaterInsights_NoBudget" else "WaterInsights_BudgetSet"
            }
            FirebaseFunctions.instance.logEvent(event)
        })
    }

    fun finish() {
        selectedTabId.postValue(R.id.goalInput15)
        newlySetGoal.postValue(0)
        currentAverage.postValue(0)
    }
}
