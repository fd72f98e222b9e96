/*
 * Holds one media row: drawable and string resource IDs plus a remaining amount.
 */
package com.garbelia.connect.fragments.unit_dashboard.media

data class UnitDashboardMediaItem(
    val icon: Int,
    val title: Int,
    val remaining: Int
)
