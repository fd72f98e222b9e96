/*
 * Describes one dashboard status entry; the body, details and click action all default to null.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

import androidx.annotation.DrawableRes

data class UnitDashboardStatusItem(
    @DrawableRes val icon: Int,
    val title: String,
    val body: String? = null,
    val details: String? = null,
    val onClick: (() -> Unit)? = null
)
