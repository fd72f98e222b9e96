/*
 * Shows the registration success screen and logs a screen event each time the view is created. The
 * cancel and action buttons both call acknowledgeCompleteAndReturnToDashboard, so either one ends
 * the setup flow in the same way.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions

class DeviceSetupCompleteFragment : DeviceSetupFragmentBase() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logged inside onCreateView, so a recreated view logs the event again.
        FirebaseFunctions.instance.logScreenEvent("DeviceRegistration-Success")

        val view = inflater.inflate(R.layout.fragment_device_setup_complete, container, false)

        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            acknowledgeCompleteAndReturnToDashboard()
        }

        val actionButton = view.findViewById<Button>(R.id.button)
        actionButton.setOnClickListener {
           acknowledgeCompleteAndReturnToDashboard()
        }

        return view
    }
}
