/*
 * Shows the screen reached when connecting to the device fails, and logs the screen and the error
 * each time its view is created. Cancel and exit both abandon setup and return to the dashboard.
 * Retry clears the Wi-Fi results held in the activity-scoped DeviceSetupViewModel and goes back to
 * the start of the connection flow.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.navigateSafely

class DeviceSetupConnectingErrorFragment : DeviceSetupFragmentBase() {

    /**
     * Scoped to the activity, so this is the same view model instance that the connecting screen
     * fills and observes.
     */
    private val viewModel by activityViewModels<DeviceSetupViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-Error")
        logError(FirebaseConstants.DeviceSetupEventPageNames.Connecting)
        val layoutId = R.layout.fragment_device_setup_connecting_error
        val view = inflater.inflate(layoutId, container, false)

        // One listener is shared by both buttons, so either exit reports the Error page name.
        val abortSetupListener: (View) -> Unit = { abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Error) }
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener(abortSetupListener)
        view.findViewById<Button>(R.id.exit_button).setOnClickListener(abortSetupListener)

        view.findViewById<Button>(R.id.retry_button).setOnClickListener {
            viewModel.clearDiscoveredWifis()
            navigateSafely(this, R.id.action_device_setup_connecting_error_start_over)
        }
        return view
    }

}
