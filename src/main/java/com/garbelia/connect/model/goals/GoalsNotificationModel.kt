/*
 * Connects the app-wide device, goals and onboarding-survey models to three set-goal notification
 * managers for as long as a MainActivity lives. Each observed change is passed on to the managers,
 * and they decide whether to schedule or cancel their reminders. The check-goals manager receives
 * only goal updates, not device or survey events. onLogout passes the logout to all three
 * managers.
 */
package com.garbelia.connect.model.goals

import androidx.work.WorkManager
import com.garbelia.connect.MainActivity
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel

class GoalsNotificationModel(activity: MainActivity) {

    /**
     * All three managers use the WorkManager for this activity's context.
     */
    private val drinkingWaterNotificationManager = DrinkingWaterGoalNotificationManager(activity, WorkManager.getInstance(activity))
    private val workingWaterNotificationManager = WorkingWaterGoalNotificationManager(activity, WorkManager.getInstance(activity))
    private val checkGoalsNotificationManager = CheckGoalsNotificationManager(WorkManager.getInstance(activity))

    init {
        // These observers are bound to the activity's lifecycle, so updates stop reaching the
        // managers when the activity is destroyed.
        GarbeliaDataModel.instance.addDeviceListObserver(activity) {
            drinkingWaterNotificationManager.onDevicesLoaded(it)
            workingWaterNotificationManager.onDevicesLoaded(it)
        }

        val goalsDataObservable = GoalsModel.instance.data

        // The LiveData starts out null before loading finishes. The areGoalsKnown check drops that
        // early value, so managers never mistake it for "no goals set".
        goalsDataObservable.observe(activity) {
            // goals are only forwarded once they have been loaded
            if (GoalsModel.instance.areGoalsKnown()) {
                drinkingWaterNotificationManager.onGoalsStateKnown(goalsDataObservable.value)
                workingWaterNotificationManager.onGoalsStateKnown(goalsDataObservable.value)
                checkGoalsNotificationManager.onGoalsStateKnown(goalsDataObservable.value)
            }
        }

        // The survey value itself is ignored here; the managers read the survey state themselves
        // when they check their conditions.
        OnboardingSurveyModel.instance.data.observe(activity) {
            drinkingWaterNotificationManager.onSurveyTakenStateKnown()
            workingWaterNotificationManager.onSurveyTakenStateKnown()
        }
    }

    fun onLogout() {
        drinkingWaterNotificationManager.onLogout()
        workingWaterNotificationManager.onLogout()
        checkGoalsNotificationManager.onLogout()
    }
}
