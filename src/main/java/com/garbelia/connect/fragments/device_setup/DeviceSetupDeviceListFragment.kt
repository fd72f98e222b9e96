/*
 * Lists the devices reported by the shared DeviceSetupViewModel's discoveredDevices and lets the
 * user pick one. The fragment observes that list, updates the title count and the empty-state
 * message, and passes the list to the adapter. The adapter calls back onDeviceSelected, which
 * stores the chosen SSID in the model and then navigates on. Cancel aborts the flow and returns to
 * the dashboard, and rescan follows the rescan navigation action.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.fragments.adapters.DeviceSetupDeviceListAdapter
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.navigateSafely

class DeviceSetupDeviceListFragment : DeviceSetupFragmentBase(), DeviceSetupDeviceListAdapter.ClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base call's returned view is ignored, because this fragment inflates and returns its
        // own layout.
        super.onCreateView(inflater, container, savedInstanceState)

        val viewModel by activityViewModels<DeviceSetupViewModel>()
        val adapter = DeviceSetupDeviceListAdapter(this)
        val view = inflater.inflate(R.layout.fragment_device_setup_device_list, container, false)

        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.DeviceList)
        }

        val rescanTextView = view.findViewById<TextView>(R.id.rescan)
        rescanTextView.setOnClickListener {
            navigateSafely(this, R.id.action_device_setup_device_list_rescan)
        }

        // Observing with viewLifecycleOwner ties updates to this view's lifecycle, so the captured
        // view is not updated after it is destroyed.
        viewModel.discoveredDevices.observe(viewLifecycleOwner) { devices ->
            val deviceCount = devices?.size ?: 0
            view.findViewById<TextView>(R.id.title).text = resources.getQuantityString(R.plurals.device_setup_device_list_titles, deviceCount, deviceCount)
            val shouldShowWaitingMessage = deviceCount == 0
            val waitingMessage = view.findViewById<TextView>(R.id.no_devices)
            waitingMessage.visibility = if (shouldShowWaitingMessage) View.VISIBLE else View.GONE

            adapter.submitList(devices)
        }

        val deviceListRecyclerView = view.findViewById<RecyclerView>(R.id.device_list)
        deviceListRecyclerView.layoutManager = LinearLayoutManager(deviceListRecyclerView.context)
        deviceListRecyclerView.adapter = adapter
        deviceListRecyclerView.isNestedScrollingEnabled = false
        deviceListRecyclerView.setHasFixedSize(false)

        return view
    }

    override fun onDeviceSelected(deviceSSID: String) {
        val viewModel by activityViewModels<DeviceSetupViewModel>()
        // The SSID is set on the shared activity-scoped model before navigating, so it is already
        // stored when the next destination opens.
        viewModel.garbeliaDeviceSsid = deviceSSID
        navigateSafely(this, R.id.action_device_setup_device_chosen)
    }
}
