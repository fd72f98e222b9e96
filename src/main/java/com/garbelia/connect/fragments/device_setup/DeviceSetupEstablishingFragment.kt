/*
 * Shows the waiting screen while a device joins Wi-Fi and is registered. The screen shares an
 * activity-scoped DeviceSetupViewModel with the other setup screens. It updates its body text as
 * that model's connection and registration LiveData flags turn true. It starts one of two
 * operations, depending on the "isRetry" argument. Success navigates to the completion
 * destination, and failure navigates to the error destination with the error attached. The cancel
 * button leaves setup through the base class's abort path.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.navigateSafely

class DeviceSetupEstablishingFragment : DeviceSetupFragmentBase()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.instance.logScreenEvent("DeviceRegistration-PairUnit")

        val view = inflater.inflate(R.layout.fragment_device_setup_establishing, container, false)

        // activityViewModels scopes the model to the host activity, so state set by earlier setup
        // screens is visible here and later ones see these results.
        val deviceSetupViewModel: DeviceSetupViewModel by activityViewModels()

        view.findViewById<TextView>(R.id.title).text = getString(R.string.device_setup_establishing_title)

        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Establishing)
        }

        // The text starts as the wait message and only moves forward: to registering once
        // deviceConnected is true, then to initializing once deviceRegistered is true.
        view.findViewById<TextView>(R.id.body).text = getString(R.string.device_setup_few_minutes_wait)

        // Observers are bound to viewLifecycleOwner, so they stop when this view is destroyed. A
        // false value leaves the current text unchanged.
        deviceSetupViewModel.deviceConnected.observe(viewLifecycleOwner, {
            if (it) view.findViewById<TextView>(R.id.body).text = getString(R.string.device_setup_registering_system)
        })

        deviceSetupViewModel.deviceRegistered.observe(viewLifecycleOwner, {
            if (it) view.findViewById<TextView>(R.id.body).text = getString(R.string.device_setup_initializing_system)
        })

        // A missing argument or a null value counts as not a retry, so the Wi-Fi connection path
        // runs.
        if ((arguments?.get("isRetry") as Boolean?) == true)
        {
            // Both callbacks navigate through navigateSafely with this fragment; the second
            // receives the failure value.
            deviceSetupViewModel.retryDeviceRegistration(
                requireContext(),
                {
                    navigateSafely(
                        this,
                        R.id.action_device_setup_establishing_complete
                    )
                },
                {
                    navigateSafely(
                        this,
                        R.id.action_device_setup_establishing_error,
                        bundleOf("error" to it)
                    )
                })
        }
        else
        {
            deviceSetupViewModel.connectDeviceToWifi(
                requireContext(),
                {
                    // clearOverflowIcon is called only on this first-connection success path, not
                    // after a retry.
                    clearOverflowIcon()
                    navigateSafely(this, R.id.action_device_setup_establishing_complete)
                },
                {
                    navigateSafely(this, R.id.action_device_setup_establishing_error, bundleOf("error" to it))
                })
        }

        return view
    }
}
