/*
 * Screen shown while device setup searches for a Garbelia device: it logs a screen event, wires a
 * cancel button and starts the search on the activity-scoped view model. Before the search starts,
 * exactly one observer is registered, chosen by whether the system picker must be used. That
 * observer moves to the wifi list or device list once results arrive. Errors come back through the
 * search callback and are routed on the main thread to the wifi list, canceled or error
 * destinations.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.service.WifiOnboardingErrorType
import com.garbelia.connect.service.WifiScanResults
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.navigateSafely

class DeviceSetupSearchingFragment : DeviceSetupFragmentBase() {

    /**
     * Scoped to the activity, so discovered devices and wifis are shared with the other setup
     * screens.
     */
    private val viewModel: DeviceSetupViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance()
            .logScreenEvent("DeviceRegistration-ConnectGarbelia")
        val view = inflater.inflate(R.layout.fragment_device_setup_searching, container, false)

        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Searching)
        }


        if (viewModel.androidRequiresGarbeliaDeviceToBeChosenFromSystemPicker()) {
            listenForDeviceChosenFromSystemDialog(viewModel)
        } else {
            listenForDevicesToChooseFromPage(viewModel)
        }

        // The callback only receives an error type, and navigation and the toast are posted to the
        // main thread.
        viewModel.searchForDevices(requireContext()) { errorType ->
            val threadWrapper = ThreadWrapper()
            threadWrapper.startTaskOnMainThread {
                when (errorType) {
                    // This failure still moves on to the wifi list, adding only a toast.
                    WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks -> {
                        navigateSafely(
                            this,
                            R.id.action_device_setup_searching_complete_to_wifi_list
                        )
                        context?.let {
                            GarbeliaToast.show(
                                it,
                                it.getString(R.string.device_setup_failed_to_get_wifi_networks)
                            )
                        }
                    }
                    WifiOnboardingErrorType.UserDeclinedToConnect -> {
                        navigateSafely(this, R.id.action_device_setup_searching_canceled)
                    }
                    else -> {
                        // Any other error type is passed under the "error" key for the error
                        // destination.
                        val bundle = bundleOf("error" to errorType)
                        navigateSafely(
                            this,
                            R.id.action_device_setup_searching_error,
                            bundle
                        )
                    }
                }
            }
        }

        return view
    }


    private fun listenForDeviceChosenFromSystemDialog(viewModel: DeviceSetupViewModel) {
        // Cleared first because LiveData replays its current value to a new observer, so a result
        // left from an earlier search would otherwise navigate at once.
        viewModel.clearDiscoveredWifis()
        viewModel.discoveredWifis.observe(viewLifecycleOwner) { data: WifiScanResults ->
            if (data.results.isNotEmpty()) {
                navigateSafely(
                    this,
                    R.id.action_device_setup_searching_complete_to_wifi_list
                )
            }
        }
    }

    private fun listenForDevicesToChooseFromPage(viewModel: DeviceSetupViewModel) {
        // Same clearing for devices, and here any non-null value triggers navigation.
        viewModel.clearDiscoveredDevices()
        viewModel.discoveredDevices.observe(viewLifecycleOwner) { data ->
            if (data != null) {
                navigateSafely(
                    this,
                    R.id.action_device_setup_searching_complete_to_device_list
                )
            }
        }
    }
}
