/*
 * Holds one dashboard action row: icon, title, body text and click handler.
 */
package com.garbelia.connect.fragments.unit_dashboard.action

import androidx.annotation.DrawableRes

data class UnitDashboardActionItem(
	@DrawableRes val icon: Int,
	val title: String,
	val body: String,
	val onClick: () -> Unit
)
