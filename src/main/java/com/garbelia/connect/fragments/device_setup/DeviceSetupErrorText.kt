/*
 * Maps a Wi-Fi onboarding error type to the remedy message shown on the setup error screen.
 * Several types share one message, and any type not listed returns empty text.
 */
package com.garbelia.connect.fragments.device_setup

import android.content.res.Resources
import com.garbelia.connect.R
import com.garbelia.connect.service.WifiOnboardingErrorType

/**
 * For example, both DeviceDifferentLan and ConnectToOriginalNetworkFailure give the
 * check-Wi-Fi-and-try-again string. DeviceRegistrationTypeInvalid and
 * FailedToGetRegistrationCandidates both give the registration-type remedy.
 */
fun getErrorText(resources: Resources, error: WifiOnboardingErrorType) : String
{
    return when (error)
    {
        WifiOnboardingErrorType.ConnectToOriginalNetworkFailure -> {
            resources.getString(R.string.device_setup_error_check_wifi_try_again)
        }
        WifiOnboardingErrorType.ConnectToServiceFailure -> {
            resources.getString(R.string.device_setup_error_reboot_try_again)
        }
        WifiOnboardingErrorType.ConnectToServiceFailureBadPassword -> {
            resources.getString(R.string.device_setup_error_bad_password)
        }
        WifiOnboardingErrorType.DeviceDifferentLan -> {
            resources.getString(R.string.device_setup_error_check_wifi_try_again)
        }
        WifiOnboardingErrorType.DeviceRegistrationTypeInvalid -> {
            resources.getString(R.string.sys_setup_error_registration_type_invalid_remedy)
        }
        WifiOnboardingErrorType.FailedToGetRegistrationCandidates -> {
            resources.getString(R.string.sys_setup_error_registration_type_invalid_remedy)
        }
        WifiOnboardingErrorType.DeviceRegistrationFailure -> {
            resources.getString(R.string.sys_setup_error_registration_failed_to_register)
        }
        else -> {
            ""
        }
    }
}
