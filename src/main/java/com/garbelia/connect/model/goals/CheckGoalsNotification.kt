/*
 * Builds and posts the two goal check reminders. Both public functions pass their own large icon,
 * body text and key into one shared builder on the "Reminders" channel. That builder hands the
 * finished notification to showEngagmentNotification, with the key as the navigation extra.
 */
package com.garbelia.connect.model.goals

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.garbelia.connect.R
import com.garbelia.connect.model.showEngagmentNotification

/**
 * These keys also serve as WorkManager unique work names in CheckGoalsNotificationManager, so
 * renaming one leaves already scheduled work under the old name untouched.
 */
const val CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY: String = "CheckDrinkingWaterGoalsNotification"
const val CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY: String = "CheckWorkingWaterGoalsNotification"

/**
 * The body string is set both as the collapsed content text and as the expanded big text, so a
 * long message can still be read in full when expanded.
 */
private fun showCheckGoalsNotification(
    context: Context,
    iconResource: Int,
    bodyResource: Int,
    navigationIntentExtra: String
) {
    val builder =
        NotificationCompat.Builder(context, "Reminders")
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, iconResource))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentText(context.getString(bodyResource))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(
                        context.getString(
                            bodyResource
                        )
                    )
            )
            .setColor(context.resources.getColor(R.color.heavy_blue, null))
    showEngagmentNotification(context, navigationIntentExtra, builder, false)
}

fun showCheckDrinkingWaterGoalsNotification(context: Context) {
    showCheckGoalsNotification(
        context,
        R.drawable.cullie_4_wink_notification_icon,
        R.string.check_drinking_water_goal_notification_body,
        CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY
    )
}

fun showCheckWorkingWaterGoalsNotification(context: Context) {
    showCheckGoalsNotification(
        context,
        R.drawable.tubbie_2_wink_notification_icon,
        R.string.check_working_water_goal_notification_body,
        CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY
    )
}
