/*
 * Runs when the manager's delayed work request fires. It posts the survey reminder, then records
 * its status as SHOWN under the shared key.
 */
package com.garbelia.connect.model.onboarding_survey

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garbelia.connect.model.EngagementNotificationManagerBase

class OnboardingSurveyNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
  override fun doWork(): Result {
    showOnboardingSurveyNotification(applicationContext)
    EngagementNotificationManagerBase.setNotificationStatus(
        applicationContext,
        OnboardingSurveyNotificationManager.NOTIFICATION_STATUS_KEY,
        EngagementNotificationManagerBase.NotificationStatus.SHOWN)
    // Returns success once both steps finish, so WorkManager does not retry this work.
    return Result.success()
  }
}
