/*
 * Lists the error values that WifiOnboardingCallback.onError receives when a wifi onboarding step
 * fails; the constants carry no data or message.
 */
package com.garbelia.connect.service

/**
 * Types of errors encountered during wifi onboarding.
 */
enum class WifiOnboardingErrorType {
    DevicesScanError, ConnectToDeviceFailure, DeviceFailedToGetWiFiNetworks, ConnectToOriginalNetworkFailure,
    ConnectToServiceFailure, ConnectToServiceFailureBadPassword,
    DeviceRegistrationTypeInvalid, DeviceDifferentLan, FailedToGetRegistrationCandidates,
    DeviceRegistrationFailure, UserDeclinedToConnect
}
