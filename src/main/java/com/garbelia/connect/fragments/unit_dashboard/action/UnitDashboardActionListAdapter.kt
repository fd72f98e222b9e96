/*
 * Shows a list of action items in a RecyclerView, inflating one fixed row layout for every item.
 * Each bind copies the item's icon as a background, sets its title and body, and wires the row's
 * click to the item's handler. DiffCallback lets a newly submitted list be compared with the old
 * one, so that only rows it reports as changed are rebound.
 */
package com.garbelia.connect.fragments.unit_dashboard.action

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R

class UnitDashboardActionListAdapter : ListAdapter<UnitDashboardActionItem, UnitDashboardActionListAdapter.ViewHolder>(DiffCallback()) {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(
			R.layout.fragment_unit_dashboard_action_item, parent, false
		)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		getItem(position).also {
			holder.icon.setBackgroundResource(it.icon)
			holder.title.text = it.title
			holder.body.text = it.body
			// The listener is replaced on every bind, so a recycled row calls the handler of the
			// item it now shows.
			holder.itemView.setOnClickListener { _ -> it.onClick() }
		}
	}

	class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {  // Holds any views that we need to reference later
		val icon: View = itemView.findViewById(R.id.icon)
		val title: TextView = itemView.findViewById(R.id.title)
		val body: TextView = itemView.findViewById(R.id.body)
	}

	class DiffCallback : DiffUtil.ItemCallback<UnitDashboardActionItem>() {

		/**
		 * Rows are matched by title alone, so two items with the same title count as the same row
		 * to the diff.
		 */
		override fun areItemsTheSame(oldItem: UnitDashboardActionItem, newItem: UnitDashboardActionItem) =
			oldItem.title == newItem.title

		/**
		 * Only icon and body are compared, so a new onClick with the same icon and body causes no
		 * rebind, and the row keeps its earlier listener.
		 */
		override fun areContentsTheSame(oldItem: UnitDashboardActionItem, newItem: UnitDashboardActionItem) =
			oldItem.icon == newItem.icon && oldItem.body == newItem.body

	}

}
