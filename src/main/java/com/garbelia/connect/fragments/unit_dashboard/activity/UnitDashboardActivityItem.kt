/*
 * Each dashboard activity row supplies its layout, draws itself into an inflated view, and
 * compares its contents for list diffing.
 */
package com.garbelia.connect.fragments.unit_dashboard.activity

import android.view.View
import androidx.annotation.LayoutRes

interface UnitDashboardActivityItem {

	@LayoutRes fun layout(): Int

	fun render(view: View)
	infix fun contentsEqual(other: UnitDashboardActivityItem): Boolean

}
