/*
 * Shows a dialog where the user types a network name and an optional password by hand. Both values
 * go into the activity-scoped DeviceSetupViewModel, and then the dialog navigates to the next
 * setup step. Text changes in the name field go to a DisableViewWhenEmptyWatcher built around the
 * connect button. Cancel just closes the dialog.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.fragments.GarbeliaDialogFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.service.WifiScanResults
import com.garbelia.connect.util.navigateSafely

/**
 * Dialog that lets the user enter a wifi name and password manually
 */
class DeviceSetupManualWifiFragment : GarbeliaDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-ManualWiFiPassword")
        val rootView = inflater.inflate(R.layout.fragment_device_setup_manual_wifi, container, false)

        val ssidInput = rootView.findViewById<EditText>(R.id.ssidInput)
        val passwordInput = rootView.findViewById<EditText>(R.id.passwordInput)
        val connectButton = rootView.findViewById<TextView>(R.id.connect_button)

        ssidInput.addTextChangedListener(DisableViewWhenEmptyWatcher(connectButton))

        // Scoping the view model to the activity shares it with the other setup fragments, so the
        // destination reached below reads the values written here.
        val viewModel: DeviceSetupViewModel by activityViewModels()

        connectButton.setOnClickListener {
            // A fresh result is built for each click, and only its ssid is filled in.
            val connection = WifiScanResults.Result()
            connection.ssid = ssidInput.text.toString()

            viewModel.selectedWifi = connection
            // An empty password field is stored as null, so "" becomes null and "abc" stays "abc".
            viewModel.selectedWifiPassword = if (passwordInput.text.isEmpty()) null else passwordInput.text.toString()

            // Navigation comes after both view model writes, so the next screen already sees the
            // name and password.
            navigateSafely(this, R.id.action_device_setup_manual_wifi_entered)
        }

        val cancelButton = rootView.findViewById<TextView>(R.id.cancel_button)
        // Dismissing leaves the view model unchanged.
        cancelButton.setOnClickListener { dismiss() }

        return rootView
    }
}
