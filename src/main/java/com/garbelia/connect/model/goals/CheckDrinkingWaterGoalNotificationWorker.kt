/*
 * WorkManager worker that posts the drinking-water goal check notification on each run and always
 * reports success.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CheckDrinkingWaterGoalNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        showCheckDrinkingWaterGoalsNotification(this.applicationContext)
        return Result.success()
    }
}
