/*
 * Lists devices as buttons that jump to each device's unit dashboard. Each bind sets the name and
 * a fresh click listener that captures the current device, so a recycled row opens the device it
 * now shows. A tap goes to the delegate and logs WaterInsights_GoToDashboard with the adapter's
 * tab. Diffing treats dsn as identity and treats only a name change as changed content.
 */
package com.garbelia.connect.fragments.water_insights

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.FirebaseFunctions

/**
 * If delegate is null, a tap opens nothing but still logs the event.
 */
class DashboardButtonListAdapter(private val tab: FirebaseConstants.WaterInsightsTab,
                                 private val delegate: MainActivityDelegate?
) : ListAdapter<GarbeliaDevice, DashboardButtonListAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.device_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.fragment_water_insights_dashboard_button, parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.name.text = item.name
        holder.view.setOnClickListener {
            delegate?.showUnitDashboard(item)
            // bundleOf stores the tab enum as a Serializable value under the key tab.
            FirebaseFunctions.getInstance()
                    .logEvent("WaterInsights_GoToDashboard",
                            bundleOf("tab" to tab))
        }
    }

    /**
     * Since contents compare only name, a device whose other fields change keeps its bound row
     * unless its name changes too.
     */
    private class DiffCallback : DiffUtil.ItemCallback<GarbeliaDevice>() {
        override fun areItemsTheSame(oldItem: GarbeliaDevice, newItem: GarbeliaDevice): Boolean =
                oldItem.dsn == newItem.dsn

        override fun areContentsTheSame(oldItem: GarbeliaDevice, newItem: GarbeliaDevice): Boolean =
                oldItem.name == newItem.name
    }
}
