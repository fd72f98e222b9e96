/*
 * A dialog asks for the password of the Wi-Fi network chosen earlier in setup. It reads
 * selectedWifi from the activity-scoped DeviceSetupViewModel to build its title. On connect, it
 * writes the typed text to selectedWifiPassword before navigating, so the next step finds both
 * values on the shared view model.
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
import com.garbelia.connect.util.navigateSafely

class DeviceSetupWifiPasswordFragment : GarbeliaDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val viewModel : DeviceSetupViewModel by activityViewModels()

        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-WiFiPassword")

        val view = inflater.inflate(R.layout.fragment_device_setup_wifi_password, container, false)

        val wifiNameView = view.findViewById<TextView>(R.id.wifiName)
        val currentWifi = viewModel.selectedWifi
        // selectedWifi may be null, and then a null ssid is passed into the formatted string.
        wifiNameView.text = getString(R.string.device_setup_connect_to_wifi, currentWifi?.ssid)

        val passwordInput = view.findViewById<EditText>(R.id.passwordInput)

        val connectButton = view.findViewById<TextView>(R.id.connect_button)
        // The watcher reacts only to edits, so until the first change the button's enabled state
        // is whatever the layout sets.
        passwordInput.addTextChangedListener(DisableViewWhenEmptyWatcher(connectButton))
        connectButton.setOnClickListener{
            viewModel.selectedWifiPassword = passwordInput.text.toString()
            navigateSafely(this, R.id.action_device_setup_wifi_password_entered)
        }

        view.findViewById<View>(R.id.cancel_button).setOnClickListener{
            // Cancel closes the dialog without storing any password.
            dismiss()
        }
        return view
    }
}
