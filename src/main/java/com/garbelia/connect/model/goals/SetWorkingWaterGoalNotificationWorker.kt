/*
 * WorkManager job that shows the working-water goal reminder, then records its status as SHOWN
 * under the same key.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garbelia.connect.model.EngagementNotificationManagerBase

class SetWorkingWaterGoalNotificationWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        showSetWorkingWaterGoalNotification(applicationContext)
        EngagementNotificationManagerBase.setNotificationStatus(applicationContext, "WorkingWaterGoalNotification",
            EngagementNotificationManagerBase.NotificationStatus.SHOWN)
        // Always reports success, so WorkManager never retries this work.
        return Result.success()
    }
}
