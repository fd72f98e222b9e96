package com.garbelia.connect.fragments.adapters

/**
 * Information to show for our notifications.
 */
data class UnitNotificationListEntries(
        val errorType: Any,
        val isError: Boolean,
        val title: String,
        val subtitle: String?,
        val description: String,
        val action: String)
