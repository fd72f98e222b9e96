/*
 * Shows the screen used when device setup fails. It reads the WifiOnboardingErrorType from the
 * "error" argument, logs the screen and the error, and fills the body with the text from
 * getErrorText. The cancel and exit buttons both abort to the dashboard under the Error page name.
 * The retry button's label and target depend on the error. A bad password retries the connection.
 * A registration failure retries registration with isRetry set to true, and it logs more when the
 * user chose a different network. Any other error starts setup over.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.WifiOnboardingLogModel
import com.garbelia.connect.service.WifiOnboardingErrorType
import com.garbelia.connect.util.WiFiInfoUtil
import com.garbelia.connect.util.navigateSafely

class DeviceSetupEstablishingErrorFragment : DeviceSetupFragmentBase()
{
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        super.onCreateView(inflater, container, savedInstanceState)

        // The cast is to a non-null type, so the fragment throws if it is opened without an
        // "error" argument of this type; every navigation here must supply one.
        val error : WifiOnboardingErrorType = arguments?.get("error") as WifiOnboardingErrorType

        val rootView = inflater.inflate(R.layout.fragment_device_setup_establishing_error, container, false)

        FirebaseFunctions.getInstance().logScreenEvent("DeviceRegistration-Error")
        // This is logged under the Establishing page name, while leaving the screen reports the
        // Error page name.
        logError(FirebaseConstants.DeviceSetupEventPageNames.Establishing)

        // Set the error body text message
        val bodyText = rootView.findViewById<TextView>(R.id.body)
        bodyText.text = getErrorText(resources, error)

        // One lambda is shared by both buttons so cancel and exit always behave the same.
        val doButton : (View) -> Unit = {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.Error)
        }

        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener(doButton)
        rootView.findViewById<Button>(R.id.exit_button).setOnClickListener(doButton)

        val retryButton = rootView.findViewById<Button>(R.id.retry_button)

        // For example, ConnectToServiceFailureBadPassword shows the retry-connection label and
        // goes back to the connection step, skipping a full restart.
        if (error == WifiOnboardingErrorType.ConnectToServiceFailureBadPassword)
        {
            retryButton.text = resources.getString(R.string.device_setup_retry_connection_button)

            retryButton.setOnClickListener {
                navigateSafely(this, R.id.action_device_setup_retry_connection )
            }
        }
        else if (error == WifiOnboardingErrorType.DeviceRegistrationFailure)
        {
            FirebaseFunctions.getInstance().logEvent("DeviceRegistration_Error_Registration")

            // This shared flag only adds an analytics event and a log line; the retry target is
            // the same either way.
            if (WiFiInfoUtil.didSelectDifferentNetworks)
            {
                FirebaseFunctions.getInstance().logEvent("DeviceRegistration_Error_DiffWifi")
                WifiOnboardingLogModel.getInstance().appendToLog("Condition detected: user selected different wifi network for device than initially connected to while connecting a same LAN system")
            }

            retryButton.text = resources.getString(R.string.device_setup_retry_registration_button)

            retryButton.setOnClickListener {
                // isRetry true tells the registration destination that this is a repeat attempt
                // and not the first one.
                navigateSafely(this, R.id.action_device_setup_retry_registration, bundleOf("isRetry" to true) )
            }
        }
        else
        {
            // Reached for every remaining error type, including the ones for which getErrorText
            // returns empty text.
            retryButton.text = resources.getString(R.string.try_again_button)

            retryButton.setOnClickListener {
                navigateSafely(this, R.id.action_device_setup_establishing_error_start_over )
            }
        }

        return rootView
    }
}
