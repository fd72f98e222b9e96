/*
 * Builds and shows the reminder that asks the user to set a drinking-water goal, on the
 * "Reminders" channel and tinted heavy blue. The body text is also set as BigTextStyle so the
 * notification can expand to show all of it. Displaying it is left to showEngagmentNotification.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.garbelia.connect.R
import com.garbelia.connect.model.showEngagmentNotification

fun showSetDrinkingWaterGoalNotification(context: Context) {
    // This string matches the status key that SetDrinkingWaterGoalNotificationWorker records, so
    // the shown notification and its stored status share one identifier.
    val notificationID = "DrinkingWaterGoalNotification"
    val notification = NotificationCompat.Builder(context, "Reminders")
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.cullie_round_icon))
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(context.getString(R.string.set_drinking_water_goal_notification_title))
        .setContentText(context.getString(R.string.set_drinking_water_goal_notification_body))
        .setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.set_drinking_water_goal_notification_body))
        )
        .setColor(context.getResources().getColor(R.color.heavy_blue, null))

    showEngagmentNotification(context, notificationID, notification, true)
}
