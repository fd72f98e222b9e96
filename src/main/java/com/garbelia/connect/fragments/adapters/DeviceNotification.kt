/*
 * Pairs an untyped error type with three Int fields for title, long description and action.
 */
package com.garbelia.connect.fragments.adapters

data class DeviceNotification(
    val errorType: Any,
    val title: Int,
    val longDescription: Int,
    val action: Int
)
