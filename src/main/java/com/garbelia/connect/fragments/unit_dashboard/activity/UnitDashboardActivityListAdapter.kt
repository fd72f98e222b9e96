/*
 * Displays activity items of mixed kinds in a RecyclerView by using each item's layout resource as
 * its view type. onCreateViewHolder inflates that resource directly. Binding hands all drawing to
 * the item, then sets horizontal margins from the row's position and the list size. Diffing pairs
 * items by class and lets the items decide content equality.
 */
package com.garbelia.connect.fragments.unit_dashboard.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.fragments.unit_dashboard.setHorizontalMarginsForUnitDashboardListItem

class UnitDashboardActivityListAdapter : ListAdapter<UnitDashboardActivityItem, UnitDashboardActivityListAdapter.ViewHolder>(DiffCallback()) {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		// viewType is the layout id returned by getItemViewType, so it can be inflated as is.
		val view = LayoutInflater.from(parent.context).inflate(
			viewType, parent, false
		)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		getItem(position).also {
			it.render(holder.itemView)
			// Margins depend on itemCount as well as position, so they are recomputed on every
			// bind.
			setHorizontalMarginsForUnitDashboardListItem(holder.itemView, position, itemCount)
		}
	}

	override fun getItemViewType(position: Int) = getItem(position).layout()

	class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

	class DiffCallback : DiffUtil.ItemCallback<UnitDashboardActivityItem>() {  // Compares items when the list is updated

		// Items of the same class are treated as the same item
		override fun areItemsTheSame(oldItem: UnitDashboardActivityItem, newItem: UnitDashboardActivityItem) =
			oldItem::class.java.simpleName == newItem::class.java.simpleName

		// Calls the old item's contentsEqual, and a false result rebinds the row through render.
		override fun areContentsTheSame(oldItem: UnitDashboardActivityItem, newItem: UnitDashboardActivityItem) =
			oldItem contentsEqual newItem

	}

}
