/*
 * Gates device setup on two conditions, the fine location permission and system location services.
 * onCreate skips straight to the reconnect instructions when both are already met and the
 * activity-scoped DeviceSetupViewModel asks for it. onCreateView hides the checklist sections
 * already satisfied and records the initial SSID once both hold. The action button requests
 * whichever condition is missing. Results return through onRequestPermissionsResult for the
 * permission, and through onActivityResult and the promptToEnable callback for location services;
 * each path advances only once the permission is held.
 */
package com.garbelia.connect.fragments.device_setup

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.util.LocationServicesRequestService
import com.garbelia.connect.util.WiFiInfoUtil
import com.garbelia.connect.util.navigateSafely

/**
 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to recognise
 * this fragment's location request.
 */
private const val REQUEST_LOCATION_PERMISSIONS = 2

class DeviceSetupChecklistFragment : DeviceSetupFragmentBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity-scoped, so reconnectingDevice and currentDeviceType are shared with the other
        // setup fragments of the same activity.
        val sharedViewModel: DeviceSetupViewModel by activityViewModels()

        // instance is force-unwrapped, so LocationServicesRequestService must be initialised
        // before this fragment is created.
        val locationServicesEnabled = LocationServicesRequestService.instance!!.isLocationServicesEnabled(context)

        // The shortcut runs only when nothing on the checklist is missing; reconnectingDevice must
        // be non-null whenever shouldShowInstructionsImmediately returns true, or the !! on the
        // next line throws.
        if (haveLocationPermissions() && locationServicesEnabled && sharedViewModel.shouldShowInstructionsImmediately()) {
            advanceToInstructionsScreen(sharedViewModel.reconnectingDevice!!)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        FirebaseFunctions.instance.logScreenEvent("DeviceRegistration-Checklist")

        val view = inflater.inflate(R.layout.fragment_device_setup_checklist, container, false)

        // These values are captured once; the click listener below reads the captured values, so
        // it acts on the state at view creation, not at click time.
        val havePermissions = haveLocationPermissions()
        val locationSection = view.findViewById<View>(R.id.location_permissions)
        locationSection.visibility = if (havePermissions) View.GONE else View.VISIBLE

        val locationServicesEnabled = LocationServicesRequestService.instance!!.isLocationServicesEnabled(context)
        val locationServicesSection = view.findViewById<View>(R.id.location_services)
        locationServicesSection.visibility = if (locationServicesEnabled) View.GONE else View.VISIBLE

        if (havePermissions && locationServicesEnabled) {
            // Save initial SSID, now that we have permission to access this information
            val context = requireContext()
            WiFiInfoUtil.saveInitialSSID(context)
        } else {
            // Permissions or location services still missing: show the reconnect title
            view.findViewById<TextView>(R.id.device_setup_checklist_title).text = getString(R.string.device_setup_checklist_title_reconnect)
        }

        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Checklist)
        }

        val actionButton = view.findViewById<Button>(R.id.button)
        actionButton.setOnClickListener {
            // Four-way choice over the two captured flags, e.g. permission granted but services
            // off (true, false) only prompts to enable services.
            if (havePermissions && locationServicesEnabled) {
                // If everything is in place already, go to the next screen
                advanceToNextScreen()
            } else if (!havePermissions && locationServicesEnabled) {
                // Only the location permission is missing
                requestPermissions(Array(1) { _ -> android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSIONS)
            } else if (havePermissions && !locationServicesEnabled) {
                // Pop up system confirm location services
                LocationServicesRequestService.instance?.promptToEnable(this) {
                    onRequestLocationServicesResult()
                }
            } else {
                // Pop up confirmations requesting location services, permissions, etc
                LocationServicesRequestService.instance?.promptToEnable(this) {
                    onRequestLocationServicesResult()
                }
                requestPermissions(Array(1) { _ -> android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSIONS)
            }
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Hands the request code to the service only when the prompt returned RESULT_OK and the
        // permission is already held.
        if (resultCode == Activity.RESULT_OK && haveLocationPermissions()) {
            LocationServicesRequestService.instance?.checkForEnabled(requestCode)
        }
    }

    /**
     * Callback from promptToEnable; it does not advance without the permission, so when both
     * conditions were missing, advancing is left to onRequestPermissionsResult.
     */
    private fun onRequestLocationServicesResult() {
        // We can go to the next step once we drop out of the "Turn On Location Services" dialog.
        if (haveLocationPermissions()) {
            advanceToNextScreen()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val deviceSetupViewModel: DeviceSetupViewModel by activityViewModels()

        // Only the first grant result is checked, matching the single permission requested. If
        // services are still off after the grant, nothing happens and the user stays on the
        // checklist.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
            // If we successfully got location permission
            if (LocationServicesRequestService.instance!!.isLocationServicesEnabled(context))
            {
                if (deviceSetupViewModel.shouldShowInstructionsImmediately()) {
                    advanceToInstructionsScreen(deviceSetupViewModel.reconnectingDevice!!)
                } else {
                    advanceToNextScreen()
                }
            }
        }
        else if (requestCode == REQUEST_LOCATION_PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            // Only on API 30 (R) and newer does a denial show the dialog; on older versions the
            // screen is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Permission denied: offer to open the system location settings
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(getString(R.string.location_permissions_denied))
                builder.setMessage(getString(R.string.location_permissions_denied_message))
                builder.setPositiveButton(getString(R.string.open_settings))
                { dialog, which ->
                    val intentSettings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intentSettings)
                }
                builder.setNegativeButton(getString(R.string.not_now), null)
                builder.show()
            }
        }

    }

    private fun haveLocationPermissions() : Boolean {
        // 0 is the value of PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == 0
    }

    private fun advanceToNextScreen() {
        navigateSafely(this, R.id.action_device_setup_checklist_accepted)
    }

    private fun advanceToInstructionsScreen(deviceType: GarbeliaDataModel.GarbeliaDeviceType) {
        val deviceSetupViewModel: DeviceSetupViewModel by activityViewModels()
        // Stores the device type in the shared view model before navigating, so later screens can
        // read it there as well as from the "deviceType" argument.
        deviceSetupViewModel.currentDeviceType = deviceSetupViewModel.reconnectingDevice

        // The destination receives the device type under the "deviceType" key.
        navigateSafely(this, R.id.action_device_setup_reconnect_device, bundleOf("deviceType" to deviceType))
    }
}
