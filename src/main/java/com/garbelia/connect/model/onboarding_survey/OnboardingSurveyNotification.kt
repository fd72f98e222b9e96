/*
 * Builds and posts the reminder asking the user to take the onboarding survey. The worker calls it
 * once its delay has passed. Posting goes through the shared engagement helper under the manager's
 * status key.
 */
package com.garbelia.connect.model.onboarding_survey

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.garbelia.connect.R
import com.garbelia.connect.model.showEngagmentNotification

fun showOnboardingSurveyNotification(context: Context) {
  // The same body string feeds both the collapsed text and the expanded BigTextStyle view.
  val builder =
      NotificationCompat.Builder(context, "Reminders")
          .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_icon_big))
          .setSmallIcon(R.drawable.notification_icon)
          .setContentTitle(context.getString(R.string.survey_notification_title))
          .setContentText(context.getString(R.string.survey_notification_body))
          .setStyle(
              NotificationCompat.BigTextStyle()
                  .bigText(context.getString(R.string.survey_notification_body)))
          .setColor(context.resources.getColor(R.color.heavy_blue, null))

  showEngagmentNotification(
      context, OnboardingSurveyNotificationManager.NOTIFICATION_STATUS_KEY, builder, true)
}
