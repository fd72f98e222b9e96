/*
 * Lists the Wi-Fi networks found during device setup and sends the user onward from the one they
 * pick. onCreateView watches the activity-scoped DeviceSetupViewModel's discovered networks, sorts
 * each update, and feeds the result to the list adapter. It also wires the cancel, rescan and
 * not-found controls. The adapter calls back into onWifiSelected, which stores the choice on that
 * shared view model before navigating, so later setup screens read it from there.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.fragments.adapters.DeviceSetupWifiListAdapter
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.service.WifiScanResults
import com.garbelia.connect.service.WifiSecurity
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.navigateSafely

class DeviceSetupWifiListFragment : DeviceSetupFragmentBase(), DeviceSetupWifiListAdapter.ClickListener{
	/**
	 * This is kept as a field so the rescan callbacks, which run later, can reach the bar; they
	 * use ?. because it stays null until onCreateView has run.
	 */
	var wifiScanProgressBar: ProgressBar? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-ConnectWiFi")

		val viewModel : DeviceSetupViewModel by activityViewModels()

		val adapter = DeviceSetupWifiListAdapter(resources, this)
		// Strongest signal first
		viewModel.discoveredWifis.observe(viewLifecycleOwner,
			{
				// The list is sorted in descending order, so signals 3, 9 and 5 become 9, 5 and 3;
				// the sort runs again on every update while the view lifecycle lasts.
				adapter.submitList(it.results.
				sortedWith { a, b -> b.signal.compareTo(a.signal) })
			})

		val view = inflater.inflate(R.layout.fragment_device_setup_wifi_list, container, false)

		this.wifiScanProgressBar = view.findViewById(R.id.WifiScanProgressBar)

		view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
			abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.NetworkList)
		}

		view.findViewById<TextView>(R.id.rescan_button).setOnClickListener {
			wifiScanProgressBar?.visibility = View.VISIBLE
			viewModel.updateAccessPoints(
				{
					// The first callback only hides the spinner, and the hide is posted through
					// ThreadWrapper's main-thread task because this code does not fix the
					// callback's thread.
					ThreadWrapper().startTaskOnMainThread{
						wifiScanProgressBar?.visibility = View.GONE
					}
				},
				{
					// The second callback also shows the failure toast; context is null once the
					// fragment has detached, and then the toast is skipped.
					ThreadWrapper().startTaskOnMainThread {
						context?.let { GarbeliaToast.show(it, it.getString(R.string.device_setup_failed_to_get_wifi_networks)) }
						wifiScanProgressBar?.visibility = View.GONE
					}
				}
			)
		}

		view.findViewById<TextView>(R.id.title).text = getString(R.string.device_setup_wifi_title)

		view.findViewById<TextView>(R.id.device_not_found).setOnClickListener {
			navigateSafely(this, R.id.action_device_setup_manual_wifi_requested)
		}

		val wifiList = view.findViewById<RecyclerView>(R.id.wifi_list)
		wifiList.layoutManager = LinearLayoutManager(wifiList.context)
		wifiList.adapter = adapter
		wifiList.isNestedScrollingEnabled = false
		wifiList.setHasFixedSize(false)

		return view
	}

	override fun onWifiSelected(wifi: WifiScanResults.Result) {
		val viewModel : DeviceSetupViewModel by activityViewModels()
		viewModel.selectedWifi = wifi
		// An open network gets an empty password and its own route, so no password from an earlier
		// pick stays behind; every other security type takes the secured route.
		if (wifi.security == WifiSecurity.none) {
			viewModel.selectedWifiPassword = ""
			navigateSafely(this, R.id.action_device_setup_unsecured_wifi_selected)
		}
		else {
			navigateSafely(this, R.id.action_device_setup_secured_wifi_selected)
		}
	}
}
