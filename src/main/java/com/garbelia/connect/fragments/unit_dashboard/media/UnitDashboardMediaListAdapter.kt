/*
 * Shows a list of UnitDashboardMediaItem values as rows, each with an icon, a title, a
 * remaining-amount label and a progress bar. A new list is handed to ListAdapter, which uses
 * DiffCallback to decide which rows changed. onCreateViewHolder inflates a row layout and caches
 * its views in a ViewHolder. onBindViewHolder then fills those views from the item at that
 * position, resolving strings through the Resources passed to the constructor.
 */
package com.garbelia.connect.fragments.unit_dashboard.media

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R

class UnitDashboardMediaListAdapter(private val resources: Resources) : ListAdapter<UnitDashboardMediaItem, UnitDashboardMediaListAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val remainingLabel: TextView = itemView.findViewById(R.id.progress_label)
        val remainingBar: ProgressBar = itemView.findViewById(R.id.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_unit_dashboard_media_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.title.text = resources.getString(item.title)
        holder.icon.setImageResource(item.icon)

        // The same remaining value is used twice: once as the format argument of the label string
        // and once directly as the bar's progress, so the text and the bar always show one number.
        holder.remainingLabel.text = resources.getString(R.string.unit_dashboard_media_remaining_label, item.remaining)
        holder.remainingBar.progress = item.remaining
    }

    class DiffCallback : DiffUtil.ItemCallback<UnitDashboardMediaItem>() {
        override fun areItemsTheSame(oldItem: UnitDashboardMediaItem, newItem: UnitDashboardMediaItem): Boolean {
            // Row identity is the title resource ID alone, so two items with the same title ID
            // count as the same row.
            return oldItem.title == newItem.title
        }

        override fun areContentsTheSame(oldItem: UnitDashboardMediaItem, newItem: UnitDashboardMediaItem): Boolean {
            // Title is not compared here because areItemsTheSame has already matched it; a change
            // in icon or remaining makes the adapter rebind that row in place.
            return oldItem.icon == newItem.icon && oldItem.remaining == newItem.remaining
        }
    }
}
