package com.garbelia.connect.fragments.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R

/**
 * Shows in the dashboard the warnings and errors that the monitored units are having.
 */
class UnitNotificationListAdapter : ListAdapter<UnitNotificationListEntries,
        UnitNotificationListAdapter.ViewHolder>(DiffCallback()) {
    /**
     * List adapter view holder.
     *
     * @param view View to use
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Used to compare two items and determine the difference between them.
     */
    private class DiffCallback : DiffUtil.ItemCallback<UnitNotificationListEntries>() {
        /**
         * Compares two items passed to the method to determine whether the items are the same item.
         *
         * @param oldItem First notification to compare
         * @param newItem Second notification to compare
         * @return True if it thinks the items are the same, false otherwise
         */
        override fun areItemsTheSame(oldItem: UnitNotificationListEntries,
                                     newItem: UnitNotificationListEntries): Boolean {
            // Identity is full data-class equality, errorType included, so any field change counts
            // as a different item and is animated as remove plus insert.
            return oldItem == newItem
        }

        /**
         * Compares two items passed to the method to determine whether the contents
         * of them are the same.
         *
         * @param oldItem First notification to compare
         * @param newItem Second notification to compare
         */
        override fun areContentsTheSame(oldItem: UnitNotificationListEntries,
                                        newItem: UnitNotificationListEntries): Boolean {
            // Only reached after areItemsTheSame returned true, so with the same equality check
            // this always yields true.
            return oldItem == newItem
        }
    }

    /**
     * Creates the UI framework.
     *
     * @param parent Parent view group of the new item view
     * @param viewType View type of the new item view
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_unit_notification_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Displays the warnings and errors received of the monitored units.
     *
     * @param holder Holder of the item view to fill
     * @param position Position of the item in the list
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // Holders are recycled, so each isError-dependent view must be set in both branches or an
        // old error style would leak onto a warning.
        holder.itemView.setBackgroundResource(if (item.isError)
            R.drawable.dashboard_error_background_empty
        else
            R.drawable.dashboard_warning_background_empty)
        holder.itemView.findViewById<View>(R.id.header).setBackgroundResource(
                if (item.isError)
                    R.drawable.dashboard_error_background_filled
                else
                    R.drawable.dashboard_warning_background_filled)
        holder.itemView.findViewById<ImageView>(R.id.icon)
                .setImageResource(if (item.isError) R.drawable.dot_error
                else R.drawable.warning_triangle)
        // The error or warning title string takes item.title as its format argument.
        holder.itemView.findViewById<TextView>(R.id.title).text = holder.itemView.resources.getString(
                if (item.isError) R.string.unit_error_title else R.string.unit_warning_title,
                item.title)
        holder.itemView.findViewById<TextView>(R.id.body).text = item.description
        holder.itemView.findViewById<TextView>(R.id.action).text = item.action
        val subtitleTextView = holder.itemView.findViewById<TextView>(R.id.subtitle)
        // A null subtitle hides the row. Its text is still reset so a recycled holder never keeps
        // an earlier subtitle.
        subtitleTextView.visibility = if (item.subtitle != null) View.VISIBLE else View.GONE
        subtitleTextView.text = item.subtitle

        /*
        Set the layout with margins
         */
        val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // Only the last position gets the page padding below it. Every other row is reset to 0
        // because recycled holders may carry the old margin.
        layoutParams.bottomMargin = if (position == itemCount - 1)
            holder.itemView.resources.getDimension(R.dimen.standard_page_padding).toInt() else 0
        // Reassigning the params requests a new layout. Changing the margin field alone does not.
        holder.itemView.layoutParams = layoutParams
    }
}
