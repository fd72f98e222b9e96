package com.garbelia.connect.service

/**
 * Wifi onboarding callback interface.
 */
interface WifiOnboardingCallback <T> {
    /**
     * Failures carry only an error type, with no message or cause.
     */
    fun onSuccess(result: T)
    fun onError(error: WifiOnboardingErrorType)
}
