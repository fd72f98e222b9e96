/*
 * Shows the data model's devices as rows of name and type icon, and a tap on a row asks the
 * activity delegate to open that unit's dashboard. The adapter registers with the
 * GarbeliaDataModel singleton when it is built, so the base class's change callbacks can redraw
 * rows.
 */
package com.garbelia.connect.fragments.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.dashboard.getDeviceTypeIconResource
import com.garbelia.connect.model.GarbeliaDataModel

class DeviceListAdapter(private val activityDelegate: MainActivityDelegate) :
    DevicePropertyWatcherListAdapter<DeviceListAdapter.ViewHolder>() {
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.title)
        val icon: ImageView = view.findViewById(R.id.icon)
    }

    init {
        GarbeliaDataModel.getInstance().addGarbeliaListener(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.garbelia_unit_menu_item, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val unit = getItem(position)
        holder.name.text = unit.name
        holder.icon.apply {
            setImageResource(getDeviceTypeIconResource(unit))
        }
        // The listener captures the unit bound at this position, and each rebind replaces it, so a
        // recycled view opens its current device.
        holder.view.setOnClickListener {
            activityDelegate.showUnitDashboard(unit)
        }
        // Tags the row with the device's dsn, the same key the base diff callback uses to match
        // items.
        holder.view.tag = unit.dsn
    }
}
