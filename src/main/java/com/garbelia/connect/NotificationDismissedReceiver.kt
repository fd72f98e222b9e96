/*
 * Marks the notification named by the intent's "Shortcut" extra as ACKNOWLEDGED whenever this
 * receiver gets a broadcast.
 */
package com.garbelia.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garbelia.connect.model.EngagementNotificationManagerBase

class NotificationDismissedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent makes the broadcast a no-op.
        if (context != null && intent != null) {
            val shortCutId = intent.getStringExtra("Shortcut")
            EngagementNotificationManagerBase.setNotificationStatus(context, shortCutId!!, EngagementNotificationManagerBase.NotificationStatus.ACKNOWLEDGED)
        }
    }
}
