/*
 * Schedules and cancels the survey reminder on two channels: a local notification run by
 * WorkManager a day later, and a TakeSurvey email. Both scheduling and cancelling always act on
 * the two channels together. The status key names this notification's record in the shared base
 * class, and the worker writes to the same record.
 */
package com.garbelia.connect.model.onboarding_survey

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.garbelia.connect.model.EngagementNotificationManagerBase
import com.garbelia.connect.service.EmailSchedulerService
import java.util.concurrent.TimeUnit

class OnboardingSurveyNotificationManager(
    appContext: Context,
    workManager: WorkManager,
) :
    EngagementNotificationManagerBase(appContext, workManager) {
  companion object {
    const val NOTIFICATION_STATUS_KEY = "OnboardingSurveyNotification"
  }

  /** True when the survey state is known and the welcome slideshow hasn't been seen yet. */
  override fun conditionsMet() =
      OnboardingSurveyModel.instance.isSurveyTakenKnown() &&
          !OnboardingSurveyModel.instance.data.value!!.slideshowsSeen.contains(Slideshow.Welcome)

  fun cancelNotification() {
    cancelNotification(NOTIFICATION_STATUS_KEY)
    // Both callbacks are empty, so the outcome of the email request is not acted on.
    EmailSchedulerService.instance.cancelEmailForUser(
        EmailSchedulerService.SchedulableEmail.TakeSurvey, {}, {})
  }

  fun scheduleNotification() {
    // The delay counts from enqueueing, so the reminder fires about a day after scheduling.
    val notificationWork =
        OneTimeWorkRequestBuilder<OnboardingSurveyNotificationWorker>()
            .setInitialDelay(1, TimeUnit.DAYS)
            .build()
    scheduleNotificationIfNecessary(NOTIFICATION_STATUS_KEY, notificationWork)
    EmailSchedulerService.instance.scheduleEmailForUser(
        EmailSchedulerService.SchedulableEmail.TakeSurvey, {}, {})
  }
}
