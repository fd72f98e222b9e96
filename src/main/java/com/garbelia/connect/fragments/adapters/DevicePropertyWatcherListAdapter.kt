/*
 * Base list adapter for GarbeliaDevice rows that also receives GarbeliaDataModel device events. A
 * change to one device redraws only that row, found by equality in currentList. List changes are
 * ignored here, so new lists must arrive through submitList.
 */
package com.garbelia.connect.fragments.adapters

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel

abstract class DevicePropertyWatcherListAdapter<T : RecyclerView.ViewHolder>() :
    ListAdapter<GarbeliaDevice, T>(DiffCallback()),
    GarbeliaDataModel.GarbeliaDeviceListener {
    override fun onDeviceChanged(device: GarbeliaDevice) {
        notifyItemChanged(currentList.indexOf(device))
    }

    override fun onDeviceListChanged() {
    }


    private class DiffCallback : DiffUtil.ItemCallback<GarbeliaDevice>() {
        override fun areItemsTheSame(oldItem: GarbeliaDevice, newItem: GarbeliaDevice) =
            oldItem.dsn == newItem.dsn

        /**
         * Contents compare only dsn, so submitList never rebinds a row whose other fields changed;
         * onDeviceChanged handles those updates.
         */
        override fun areContentsTheSame(oldItem: GarbeliaDevice, newItem: GarbeliaDevice) =
            oldItem.dsn == newItem.dsn
    }
}
