/*
 * Decides which "set your goal" emails a user should get based on their paired devices, and sends
 * them to EmailSchedulerService in a single call. Nothing is scheduled until the survey has been
 * taken and the goals are loaded. When those are missing, or when no email is due, onSuccess is
 * still called, so callers always get a completion callback.
 */
package com.garbelia.connect.model.goals

import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.service.EmailSchedulerService

/**
 * Overload with empty callbacks for callers that ignore the outcome.
 */
fun scheduleSetGoalEmailsForDevicesIfNecessary(devices: List<GarbeliaDevice>) {
    scheduleSetGoalEmailsForDevicesIfNecessary(devices, {}, {})
}

fun scheduleSetGoalEmailsForDevicesIfNecessary(devices: List<GarbeliaDevice>, onSuccess: () -> Unit, onError: () -> Unit) {
    val userSetGoals = GoalsModel.instance.data.value
    val userHasFilledOutSurvey = OnboardingSurveyModel.instance.surveyHasBeenTaken()
    val areGoalsKnown = GoalsModel.instance.areGoalsKnown()

    // If goals were not yet known, a null value would look like "no goal set" and send emails the
    // user might not need.
    if(!userHasFilledOutSurvey || !areGoalsKnown) {
        onSuccess()
    } else {
        val userHasSoftener = devices.any { it is GarbeliaSoftenerDeviceBase }
        val userHasPurifier = devices.any { it is GarbeliaPurifierDeviceBase }

        // Goals that are known but null count as missing for both emails. Example: a user with
        // only a purifier and no dailyConsumptionGoal gets [SetGoalDrinkingWater]; adding a
        // softener whose workingWaterBudget is set adds nothing.
        val setGoalDrinkingWaterEmail = if(userHasPurifier && userSetGoals?.dailyConsumptionGoal == null) EmailSchedulerService.SchedulableEmail.SetGoalDrinkingWater else null
        val setGoalWorkingWaterEmail = if(userHasSoftener && userSetGoals?.workingWaterBudget == null) EmailSchedulerService.SchedulableEmail.SetGoalWorkingWater else null

        val emailsToSchedule = listOfNotNull(setGoalDrinkingWaterEmail, setGoalWorkingWaterEmail)

        // An empty list skips the service call completely and reports success directly.
        if(emailsToSchedule.isNotEmpty()) {
            EmailSchedulerService.instance.scheduleEmailListForUser(
                emailsToSchedule,
                onSuccess, onError
            )
        } else {
            onSuccess()
        }
    }
}
