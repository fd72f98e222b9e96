/*
 * Renders Wi-Fi scan results as rows showing the SSID, a secure or not-secure label and a padlock,
 * and reports the tapped result to a ClickListener. The caller supplies Resources for the label
 * strings and submits lists of WifiScanResults.Result, which DiffUtil matches by SSID.
 */
package com.garbelia.connect.fragments.adapters

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garbelia.connect.R
import com.garbelia.connect.service.WifiScanResults
import com.garbelia.connect.service.WifiSecurity

class DeviceSetupWifiListAdapter(private val resources: Resources, private val clickListener: ClickListener) :
    ListAdapter<WifiScanResults.Result, DeviceSetupWifiListAdapter.ViewHolder>(DiffCallback()) {
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val security: TextView = view.findViewById(R.id.security)
        val padlock: ImageView = view.findViewById(R.id.padlockIcon)
    }

    interface ClickListener {
        fun onWifiSelected(wifi: WifiScanResults.Result)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.device_setup_wifi_list_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // Only WifiSecurity.none counts as open; any other security value gets the secure label
        // and a visible padlock.
        val isOpen = item.security == WifiSecurity.none
        holder.name.text = item.ssid
        holder.security.text = resources.getString(if (isOpen) R.string.not_secure else R.string.secure)
        // Both branches set visibility on every bind, so a recycled row never keeps a padlock from
        // an earlier secured network. GONE also frees the icon's space.
        holder.padlock.visibility = if (isOpen) View.GONE else View.VISIBLE
        holder.view.setOnClickListener {
            // Passes the whole Result, so the listener also gets its security value.
            clickListener.onWifiSelected(item)
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<WifiScanResults.Result>() {
        override fun areItemsTheSame(oldItem: WifiScanResults.Result, newItem: WifiScanResults.Result) =
            oldItem.ssid == newItem.ssid

        /**
         * Only ssid is compared, so a result whose security changes under the same SSID keeps its
         * old label and padlock until that row is rebound for another reason.
         */
        override fun areContentsTheSame(oldItem: WifiScanResults.Result, newItem: WifiScanResults.Result) =
            oldItem.ssid == newItem.ssid
    }
}
