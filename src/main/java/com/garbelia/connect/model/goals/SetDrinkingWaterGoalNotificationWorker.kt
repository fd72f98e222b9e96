/*
 * A WorkManager job that runs once its scheduled delay has passed. It shows the drinking-water
 * goal reminder and then records that notification's status as SHOWN. It always returns success,
 * so the work is never retried.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garbelia.connect.model.EngagementNotificationManagerBase

class SetDrinkingWaterGoalNotificationWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        showSetDrinkingWaterGoalNotification(applicationContext)
        // The status is stored under the same key that the notification uses as its ID.
        EngagementNotificationManagerBase.setNotificationStatus(applicationContext, "DrinkingWaterGoalNotification", EngagementNotificationManagerBase.NotificationStatus.SHOWN)
        return Result.success()
    }
}
