/*
 * Builds the reminder asking the user to set a working-water goal on the Reminders channel. The
 * body is repeated in BigTextStyle so the full text shows when expanded. The builder goes to
 * showEngagmentNotification under the key WorkingWaterGoalNotification.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.garbelia.connect.R
import com.garbelia.connect.model.showEngagmentNotification

fun showSetWorkingWaterGoalNotification(context: Context) {
    // Resources.getColor with a null theme needs API 23 or newer.
    val builder = NotificationCompat
        .Builder(context, "Reminders")
        .setLargeIcon(BitmapFactory.decodeResource(context.resources,
            R.drawable.tubbie_round_icon))
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(context.getString(R.string.set_working_water_goal_notification_title))
        .setContentText(context.getString(R.string.set_working_water_goal_notification_body))
        .setStyle(NotificationCompat.BigTextStyle()
            .bigText(context.getString(R.string.set_working_water_goal_notification_body)))
        .setColor(context.resources.getColor(R.color.heavy_blue, null))

    showEngagmentNotification(context, "WorkingWaterGoalNotification", builder, true)
}
