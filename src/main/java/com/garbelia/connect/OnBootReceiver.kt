/*
 * On each broadcast it receives, re-shows each of three engagement notifications whose stored
 * status is still SHOWN, checking every one on its own.
 */
package com.garbelia.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garbelia.connect.model.EngagementNotificationManagerBase
import com.garbelia.connect.model.goals.showSetDrinkingWaterGoalNotification
import com.garbelia.connect.model.goals.showSetWorkingWaterGoalNotification
import com.garbelia.connect.model.onboarding_survey.showOnboardingSurveyNotification

class OnBootReceiver(): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context skips everything, since the status lookups need it.
        if (context != null) {

            // The three checks are independent, so any mix of the notifications can reappear.
            if (notificationShown(context, "OnboardingSurveyNotification")) {
                showOnboardingSurveyNotification(context)
            }

            if (notificationShown(context, "DrinkingWaterGoalNotification")) {
                showSetDrinkingWaterGoalNotification(context)
            }

            if (notificationShown(context, "WorkingWaterGoalNotification")) {
                showSetWorkingWaterGoalNotification(context)
            }
        }

    }

    /**
     * True only for SHOWN, so ACKNOWLEDGED or any other status keeps that notification from being
     * shown again.
     */
    private fun notificationShown(context: Context, notificationName: String): Boolean {
        val notificationStatus = EngagementNotificationManagerBase.getNotificationStatus(context, notificationName)
        return notificationStatus == EngagementNotificationManagerBase.NotificationStatus.SHOWN
    }
}
