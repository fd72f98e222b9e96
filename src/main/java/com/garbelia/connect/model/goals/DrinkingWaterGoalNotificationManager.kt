/*
 * Drinking-water specialisation of SetGoalNotificationManagerBase. It reads the daily consumption
 * goal, treats only purifier devices as relevant, and supplies a one-time request builder for
 * SetDrinkingWaterGoalNotificationWorker.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase

class DrinkingWaterGoalNotificationManager(appContext: Context, workManager: WorkManager) :
    SetGoalNotificationManagerBase(appContext, workManager) {

    companion object {
        /**
         * Returned by notificationStatusKey; it sits in the companion so other code can reference
         * it without an instance.
         */
        const val NOTIFICATION_STATUS_KEY = "DrinkingWaterGoalNotification"
    }

    override fun relevantGoal(goals: Goals?): Float? {
        return goals?.dailyConsumptionGoal
    }

    override fun deviceIsRelevant(device: GarbeliaDevice): Boolean {
        return device is GarbeliaPurifierDeviceBase
    }

    override fun workRequestBuilder(): OneTimeWorkRequest.Builder {
        return OneTimeWorkRequest.Builder(SetDrinkingWaterGoalNotificationWorker::class.java)
    }

    override fun notificationStatusKey(): String {
        return NOTIFICATION_STATUS_KEY
    }
}
