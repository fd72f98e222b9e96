/*
 * Hosts the device setup flow in full screen and prepares the activity-scoped DeviceSetupViewModel
 * that the setup screens share. onCreate starts the model and hands it the optional device type
 * passed in through newInstance. onDetach disconnects the model from the device and clears the
 * overflow icon.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel

class DeviceSetupContainerFragment : MainActivityDelegateFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        showContentInFullScreen()
        return inflater.inflate(R.layout.fragment_device_setup_container, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activityViewModels scopes the model to the host activity, so this container and the
        // setup screens it hosts get the same instance and share its state.
        val viewModel by activityViewModels<DeviceSetupViewModel>()
        viewModel.onCreate()
        val arguments = arguments
        if (arguments != null) {
            // The device type is optional: newInstance accepts null, and a null value is passed on
            // to reconnectingDevice as null.
            val deviceType = arguments.getSerializable(ARG_DEVICE_TYPE) as GarbeliaDataModel.GarbeliaDeviceType?
            viewModel.reconnectingDevice = deviceType
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This is the same activity-scoped instance set up in onCreate, so the connection closed
        // here belongs to that shared model.
        val viewModel by activityViewModels<DeviceSetupViewModel>()
        viewModel.disconnectFromDevice(requireContext())
        clearOverflowIcon()
    }

    companion object {
        /**
         * newInstance writes the bundle under this key and onCreate reads it back, so both must
         * use this constant.
         */
        const val ARG_DEVICE_TYPE = "wifiOnboardingDeviceType"

        @JvmStatic
        fun newInstance(deviceType: GarbeliaDataModel.GarbeliaDeviceType?): DeviceSetupContainerFragment {
            val fragment = DeviceSetupContainerFragment()
            val args = Bundle()
            args.putSerializable(ARG_DEVICE_TYPE, deviceType)
            fragment.arguments = args
            return fragment
        }
    }
}
