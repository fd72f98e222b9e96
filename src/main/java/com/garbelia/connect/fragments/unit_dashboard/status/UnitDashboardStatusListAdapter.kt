/*
 * Shows unit dashboard status entries in a RecyclerView. Submitted UnitDashboardStatusItem lists
 * are diffed by DiffCallback, and each row is rebound per position. Binding fills the title and
 * hides body and details when they are null. It also maps the icon to a spoken description, and
 * makes the row tappable with a visible arrow only when the item carries an onClick.
 */
package com.garbelia.connect.fragments.unit_dashboard.status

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
import com.garbelia.connect.fragments.unit_dashboard.setHorizontalMarginsForUnitDashboardListItem

class UnitDashboardStatusListAdapter :
        ListAdapter<UnitDashboardStatusItem, UnitDashboardStatusListAdapter.ViewHolder>(
                DiffCallback()) {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val progress: ProgressBar = itemView.findViewById(R.id.progress)
        val title: TextView = view.findViewById(R.id.title)
        val body: TextView = view.findViewById(R.id.body)
        val details: TextView = view.findViewById(R.id.details)
        val arrow: View = view.findViewById(R.id.arrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.fragment_unit_dashboard_status_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.title.text = item.title
        holder.body.bindText(item.body)
        holder.details.bindText(item.details)
        holder.icon.bindIcon(item)
        holder.arrow.visibility = if (item.onClick == null) View.GONE else View.VISIBLE

        // A recycled holder may still hold the previous row's listener, so the null case clears it
        // and the clickable flag; the else branch relies on setOnClickListener turning clickable
        // back on.
        if (item.onClick == null) {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            holder.itemView.setOnClickListener { item.onClick.invoke() }
        }

        // Called on every bind because the helper takes the position and item count, which change
        // as holders are reused.
        setHorizontalMarginsForUnitDashboardListItem(holder.itemView, position, itemCount)
    }

    /**
     * Maps known icon resources to description strings, e.g. warning_triangle gives
     * warning_description; any other icon gets empty_placeholder.
     */
    private fun ImageView.bindIcon(item: UnitDashboardStatusItem) {
        setImageResource(item.icon)
        contentDescription = resources.getString(
                when (item.icon) {
                    R.drawable.warning_triangle -> R.string.warning_description
                    R.drawable.dot_error -> R.string.error_description
                    R.drawable.dot_complete_white -> R.string.info_description
                    else -> R.string.empty_placeholder
                })
    }

    /**
     * Null hides the view so it takes no space; any non-null text shows it again, undoing an
     * earlier hide on a reused view.
     */
    private fun TextView.bindText(text: String?) {
        setText(text)
        visibility = if (text == null) View.GONE else View.VISIBLE
    }

    class DiffCallback : DiffUtil.ItemCallback<UnitDashboardStatusItem>() {
        /**
         * Rows are matched by title alone, so two items with equal titles count as the same row;
         * contents compare icon, body and details only.
         */
        override fun areItemsTheSame(
                oldItem: UnitDashboardStatusItem, newItem: UnitDashboardStatusItem
        ): Boolean = oldItem.title == newItem.title

        override fun areContentsTheSame(
                oldItem: UnitDashboardStatusItem, newItem: UnitDashboardStatusItem
        ): Boolean =
                (oldItem.icon == newItem.icon) &&
                        (oldItem.body == newItem.body) &&
                        (oldItem.details == newItem.details)
    }
}
