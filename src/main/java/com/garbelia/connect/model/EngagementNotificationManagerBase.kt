package com.garbelia.connect.model

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garbelia.connect.R

const val ENGAGEMENT_NOTIFICATION_CHANNEL_ID = "Reminders"

/**
 * The base of all customer engagement notification types. It defines what a notifications is, as well as manages globals
 * like the channel.

 * Each notification is uniquely identified by its *notification shortcut*. If a notification has been shown it is
 * not shown again.
 */
abstract class EngagementNotificationManagerBase(private val appContext: Context, private val workManager: WorkManager) {

    /**
     * Stored by name in SharedPreferences, so renaming a constant makes already stored values fail
     * in valueOf.
     */
    enum class NotificationStatus { NOT_SHOWN, SHOWN, ACKNOWLEDGED }

    /**
     * Determines if a notification should be immediately scheduled. Override per notification type to enforce the proper
     * business logic.
     *
     * @return Whether to show this notification.
     */
    protected abstract fun conditionsMet(): Boolean

    /**
     * The notification channel is registered on creation (regardless of the OS status)
     */
    init {
        // This runs before subclass properties are initialised, so it uses only the constructor
        // parameters.
        registerNotificationChannel()
    }

    /**
     * Schedules the notification work if conditionsMet and it hasn't been shown before.
     */
    protected fun scheduleNotificationIfNecessary(uniqueId: String, workRequest: OneTimeWorkRequest) {
        // A notification that is shown or acknowledged is never scheduled again.
        if (conditionsMet() && getNotificationStatus(appContext, uniqueId) == NotificationStatus.NOT_SHOWN) {
            // KEEP leaves pending work with the same id in place, so a repeated call neither
            // replaces nor restarts it.
            workManager.enqueueUniqueWork(uniqueId, ExistingWorkPolicy.KEEP, workRequest)
        }
    }

    /**
     * Cancels the scheduled work for the notification
     */
    protected fun cancelNotification(uniqueId: String) {
        workManager.cancelUniqueWork(uniqueId)
    }

    /**
     * Should be called somewhere in the flow of scheduling the engagement's WorkRequest to *always* have the channel
     * registered
     */
    private fun registerNotificationChannel() {
        // Notification channels exist only from Android O; older versions need no registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(
                ENGAGEMENT_NOTIFICATION_CHANNEL_ID,
                appContext.resources.getString(R.string.notification_reminders_channel_title),
                importance
            ).apply {
                description = appContext.resources.getString(R.string.notification_reminders_channel_description)
            }

            // Register the channel with the system
            val notificationManager =
                appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists is allowed, so every instance may
            // register it.
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {

        /**
         * One preferences file named after this class holds the status of every notification,
         * keyed by its unique id.
         */
        private fun sharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences(
            EngagementNotificationManagerBase::class.simpleName, Context.MODE_PRIVATE
        )

        fun getNotificationStatus(context: Context, key: String): NotificationStatus {
            // A key that was never written reads as NOT_SHOWN.
            val statusRawValue = sharedPreferences(context).getString(key, null) ?: NotificationStatus.NOT_SHOWN.toString()
            return NotificationStatus.valueOf(statusRawValue)
        }

        fun setNotificationStatus(context: Context, key: String, status: NotificationStatus) {
            sharedPreferences(context).edit().putString(key, status.toString()).apply()
        }

    }

}
