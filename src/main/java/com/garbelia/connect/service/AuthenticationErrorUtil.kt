package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AuthError
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.NetworkError
import com.garbelia.connect.service.AuthenticationErrorCode.AccountNotConfirmed
import com.garbelia.connect.service.AuthenticationErrorCode.AuthenticationError
import com.garbelia.connect.service.AuthenticationErrorCode.InvalidUsernameOrPassword
import com.garbelia.connect.service.AuthenticationErrorCode.UnknownError

object AuthenticationErrorUtil {
    fun getErrorCodeForGoogleError(error: Result<BaseError>): AuthenticationErrorCode {
        // No status code means no HTTP response arrived, which counts as a network error.
        return when(error.httpStatusCode) {
            null -> AuthenticationErrorCode.NetworkError
            401 -> InvalidUsernameOrPassword
            422 -> AuthenticationError
            else -> UnknownError
        }
    }

    /**
     * A null error, or any error that is neither AuthError nor NetworkError, gives UnknownError.
     */
    fun getErrorCodeForAylaError(error: AylaError?): AuthenticationErrorCode {
        return when (error) {
            is AuthError -> getAuthErrorCode(error)
            is NetworkError -> AuthenticationErrorCode.NetworkError
            else -> UnknownError
        }
    }

    /**
     * Matches server message text, so any wording not listed here falls back to
     * AuthenticationError.
     */
    private fun getAuthErrorCode(error: AuthError): AuthenticationErrorCode {
        val errorMessage = error.detailMessage
        return when {
            errorMessage.contains("Invalid email or password") -> InvalidUsernameOrPassword
            // Either of the two messages means the account is not confirmed.
            errorMessage.contains("Your account has not been approved by an administrator yet") || errorMessage.contains("You have to confirm your account before continuing") -> AccountNotConfirmed
            else -> AuthenticationError
        }
    }
}
