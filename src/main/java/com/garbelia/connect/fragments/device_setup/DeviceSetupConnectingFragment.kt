/*
 * Shows the connecting screen, starts the device connection through the activity-shared
 * DeviceSetupViewModel, and waits for one of two signals to move on. If the view model reports
 * discovered Wi-Fi networks, the screen goes to connection complete. If the connection callback
 * reports an error, the screen picks a route by error type. A device that connected but listed no
 * networks still goes to completion, with a toast. Any other error goes to the error screen.
 */
package com.garbelia.connect.fragments.device_setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.service.WifiOnboardingErrorType
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.navigateSafely

class DeviceSetupConnectingFragment : DeviceSetupFragmentBase() {

    private val viewModel by activityViewModels<DeviceSetupViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-ConnectGarbelia")
        val layoutId = R.layout.fragment_device_setup_connecting
        val view = inflater.inflate(layoutId, container, false)

        view.findViewById<TextView>(R.id.title).text = getString(R.string.device_setup_connecting_title)

        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Connecting)
        }

        // This observer is registered before the connection starts. As soon as the view model
        // reports discovered networks, the screen moves on to completion.
        viewModel.hasDiscoveredWifis.observe(viewLifecycleOwner) { hasData ->
            if (hasData) {
                navigateSafely(this, R.id.action_device_setup_connection_complete)
            }
        }

        // This runs on every view creation, so coming back to this screen starts a new connection
        // attempt. The callback's work goes through ThreadWrapper's main-thread task before it
        // navigates or shows a toast.
        viewModel.connectToDevice(requireContext()) { error ->
            ThreadWrapper().startTaskOnMainThread {
                when (error) {
                    // The device is connected but returned no networks: continue and let the user know
                    WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks -> {
                        navigateSafely(this, R.id.action_device_setup_connection_complete)
                        GarbeliaToast.show(this.context, getString(R.string.device_setup_failed_to_get_wifi_networks))
                    }
                    else -> {
                        // Every other error type goes to the error screen, carried in the
                        // arguments bundle under the key "error".
                        navigateSafely(
                            this,
                            R.id.action_device_setup_connecting_error,
                            bundleOf("error" to error)
                        )
                    }
                }
            }
        }

        return view
    }

}
