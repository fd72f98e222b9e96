/*
 * Lists setup candidates as plain strings, each shown as is in a name row, and a tap passes that
 * string to the ClickListener as deviceSSID. Rows are diffed by string equality, so submitting the
 * same strings in the same order causes no rebinds.
 */
package com.garbelia.connect.fragments.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garbelia.connect.R

class DeviceSetupDeviceListAdapter(private val clickListener: ClickListener) :
    ListAdapter<String, DeviceSetupDeviceListAdapter.ViewHolder>(
        DiffCallback()
    ) {
    class ViewHolder(val deviceView: View) : RecyclerView.ViewHolder(deviceView) {
        val nameView: TextView = deviceView.findViewById(R.id.name)
    }

    interface ClickListener {
        fun onDeviceSelected(deviceSSID: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.device_setup_device_list_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.nameView.text = item
        holder.deviceView.setOnClickListener {
            // Captures the string bound at this position, so a recycled row reports its current
            // entry.
            clickListener.onDeviceSelected(item)
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<String>() {
        /**
         * The string is both identity and content, so a renamed entry counts as one removal plus
         * one insertion, not a change.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }
}
