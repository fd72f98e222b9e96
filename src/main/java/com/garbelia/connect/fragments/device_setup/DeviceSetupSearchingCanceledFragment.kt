/*
 * Shows the screen the user lands on after canceling the device search. It logs a screen event and
 * an error entry for the Canceled page. The close icon and the exit button both abort setup to the
 * dashboard, and retry moves to the rescan action.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.navigateSafely

/**
 * Shown when the device search was canceled; lets the user exit or search again
 */
class DeviceSetupSearchingCanceledFragment : DeviceSetupFragmentBase() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_device_setup_searching_canceled, container, false)

        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-UserCanceled")

        logError(FirebaseConstants.DeviceSetupEventPageNames.Canceled)

        // A single listener serves both exit controls. It passes the Error page name to the abort,
        // not Canceled.
        val cancelListener = { _:View -> abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Error) }
        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener(cancelListener)
        rootView.findViewById<Button>(R.id.exit_button).setOnClickListener(cancelListener)
        // Retry uses the searching-error rescan action, so it always goes back to searching.
        rootView.findViewById<Button>(R.id.retry_button).setOnClickListener{ navigateSafely(this, R.id.action_device_setup_searching_error_rescan) }
        return rootView
    }
}
