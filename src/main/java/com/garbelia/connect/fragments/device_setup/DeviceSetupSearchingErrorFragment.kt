/*
 * Shows the screen after searching for the device fails. It logs a screen event and an error entry
 * for the Searching page. The close icon and exit button abort to the dashboard. Retry picks one
 * of two navigation actions, depending on whether the shared view model reports that the device
 * has instructions.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.navigateSafely

/**
 * Shown when searching for the device failed; lets the user exit or retry
 */
class DeviceSetupSearchingErrorFragment : DeviceSetupFragmentBase() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The delegate resolves lazily, the first time the retry click reads it, while the
        // fragment is attached to its activity.
        val viewModel: DeviceSetupViewModel by activityViewModels()

        val rootView = inflater.inflate(R.layout.fragment_device_setup_searching_error, container, false)

        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration_Searching_Error")

        logError(FirebaseConstants.DeviceSetupEventPageNames.Searching)

        // Both exit controls report the Error page name when aborting.
        val cancelListener = { _:View -> abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Error) }
        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener(cancelListener)
        rootView.findViewById<Button>(R.id.exit_button).setOnClickListener(cancelListener)
        rootView.findViewById<Button>(R.id.retry_button).setOnClickListener{
            // If deviceHasInstructions() returns true, the plain retry action is taken. If it
            // returns false, the retry_no_instructions action is used.
            if (viewModel.deviceHasInstructions()) {
                navigateSafely(this, R.id.action_device_setup_searching_error_retry)
            } else {
                navigateSafely(this, R.id.action_device_setup_searching_error_retry_no_instructions)
            }
        }

        rootView.findViewById<TextView>(R.id.supportInfo).movementMethod = LinkMovementMethod.getInstance() // make links in the support text clickable

        return rootView
    }
}
