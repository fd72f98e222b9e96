package com.garbelia.connect.model

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garbelia.connect.MainActivity
import com.garbelia.connect.NotificationDismissedReceiver

const val NOTIFICATION_SHORTCUT = "Shortcut"


/**
 * Builds an Intent to open the app with the given notification shortcut, as you would want to do for onClick behavior
 */
fun openAppWithFlag(context: Context, flag: String): Intent {
    val intent = Intent(context, MainActivity::class.java).apply {
        putExtra(NOTIFICATION_SHORTCUT, flag)
        // Together with NEW_TASK this clears any existing task, so MainActivity starts fresh with
        // the shortcut extra.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    return intent
}

/**
 * Fires a notification.
 *
 * @param markWhenDismissed Use true to mark the notification as acknowledged once the user has taken an action to dismiss it.
 */
fun showEngagmentNotification(
    context: Context, shortcutFlag: String, notificationBuilder: NotificationCompat.Builder,
    markWhenDismissed: Boolean,
) {
    // The shortcut's hash serves as request code and notification id. Showing the same shortcut
    // again replaces its earlier notification and intents.
    val requestCode = shortcutFlag.hashCode()

    // Create an explicit intent for an activity in your app
    val intent = openAppWithFlag(context, shortcutFlag)
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so the current extra is
    // delivered.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(context,requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)


    // Intent to emit when the user dismisses the notification. It saves the engagement id so that it can be marked
    // as acknowledged.
    val deletionIntent = Intent(context, NotificationDismissedReceiver::class.java)
    deletionIntent.putExtra(NOTIFICATION_SHORTCUT, shortcutFlag)
    val deletePendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            deletionIntent,
            0
        )

    // Compiles the actual Notification
    var builder = notificationBuilder
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .apply {
            if (markWhenDismissed) {
                // Without a delete intent, dismissing the notification leaves its stored status
                // unchanged.
                setDeleteIntent(deletePendingIntent)
            }
        }
    val notification = builder.build()



    val notificationManager = NotificationManagerCompat.from(context)
    notificationManager.notify(shortcutFlag.hashCode(), notification)
}
