/*
 * Specialises SetGoalNotificationManagerBase for working water: the goal checked is the
 * working-water budget and only softener devices count. The reminder runs as a one-time
 * SetWorkingWaterGoalNotificationWorker. Status is stored under the same key the worker and
 * notification use.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase

class WorkingWaterGoalNotificationManager(
    appContext: Context,
    workManager: WorkManager): SetGoalNotificationManagerBase(appContext, workManager) {

    override fun relevantGoal(goals: Goals?) = goals?.workingWaterBudget

    override fun deviceIsRelevant(device: GarbeliaDevice)= device is GarbeliaSoftenerDeviceBase

    override fun workRequestBuilder(): OneTimeWorkRequest.Builder {
        return OneTimeWorkRequest.Builder(SetWorkingWaterGoalNotificationWorker::class.java)
    }

    override fun notificationStatusKey() = NOTIFICATION_STATUS_KEY

    companion object {
        const val NOTIFICATION_STATUS_KEY = "WorkingWaterGoalNotification"
    }
}
