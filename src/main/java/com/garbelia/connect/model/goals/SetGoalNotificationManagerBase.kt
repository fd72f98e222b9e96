/*
 * Shared logic for a reminder that asks the user to set one kind of goal. Subclasses supply the
 * work request, the status key, which devices count and which goal field to check. The base class
 * keeps two three-state flags, updated by device and goal events. Each device, goal or survey
 * event asks the parent class to schedule a one-off reminder seven days later, gated by
 * conditionsMet. Setting the goal or logging out cancels the reminder.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.EngagementNotificationManagerBase
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import java.util.concurrent.TimeUnit

abstract class SetGoalNotificationManagerBase(
    appContext: Context,
    workManager: WorkManager
): EngagementNotificationManagerBase(appContext, workManager) {
    /**
     * null means the value has not been reported yet. conditionsMet needs both flags set
     * explicitly, so nothing is scheduled before devices and goals have both arrived.
     */
    private var userHasSetRelevantGoal: Boolean? = null
    private var userHasRelevantDevicesPaired: Boolean? = null

    protected abstract fun workRequestBuilder(): OneTimeWorkRequest.Builder
    protected abstract fun notificationStatusKey(): String
    protected abstract fun deviceIsRelevant(device: GarbeliaDevice): Boolean
    protected abstract fun relevantGoal(goals: Goals?): Float?

    fun onGoalsStateKnown(goals: Goals?) {
        // null goals (loaded, but none saved) count as the goal not being set.
        userHasSetRelevantGoal = relevantGoal(goals) != null

        if(userHasSetRelevantGoal == true) {
            // goal already set, so the reminder is cancelled
            cancelNotification(notificationStatusKey())
        } else {
            scheduleSetGoalNotificationIfNecessary()
        }
    }

    fun onSurveyTakenStateKnown() {
        scheduleSetGoalNotificationIfNecessary()
    }

    fun onDevicesLoaded(devices: List<GarbeliaDevice>) {
        userHasRelevantDevicesPaired = devices.any { deviceIsRelevant(it) }

        scheduleSetGoalNotificationIfNecessary()
    }

    /**
     * Returns both flags to "unknown", so a later account has to report devices and goals again
     * before anything is scheduled.
     */
    fun onLogout() {
        userHasRelevantDevicesPaired = null
        userHasSetRelevantGoal = null
        cancelNotification(notificationStatusKey())
    }

    private fun scheduleSetGoalNotificationIfNecessary() {
        val notificationID = notificationStatusKey()
        // Each call builds a new request with a seven-day initial delay and passes it to
        // scheduleNotificationIfNecessary together with the key.
        val workRequest = workRequestBuilder()
            .setInitialDelay(7, TimeUnit.DAYS)
            .build()

        scheduleNotificationIfNecessary(
            notificationID,
            workRequest,
        )
    }

    override fun conditionsMet(): Boolean {
        val onboardingSurveyModel = OnboardingSurveyModel.instance
        // This is true only when the survey state is known and the survey has not been taken.
        // While the state is unknown it is false. For example, with a device paired and no goal
        // set but the survey state unknown, nothing is scheduled.
        val userHasNotCompletedOnboardingSurvey = onboardingSurveyModel.isSurveyTakenKnown() && !onboardingSurveyModel.surveyHasBeenTaken()

        return userHasRelevantDevicesPaired == true && userHasSetRelevantGoal == false && userHasNotCompletedOnboardingSurvey
    }
}
