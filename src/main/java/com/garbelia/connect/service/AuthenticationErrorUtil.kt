/*
 * Maps sign-in failures to AuthenticationErrorCode: Google-style errors by HTTP status, and Ayla
 * errors by type and, for authentication errors, by phrases in the detail message.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AuthError
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.NetworkError
import com.garbelia.connect.service.AuthenticationErrorCode.AccountNotConfirmed
import com.garbelia.connect.service.AuthenticationErrorCode.AuthenticationError
import com.garbelia.connect.service.AuthenticationErrorCode.InvalidUsernameOrPassword
import com.garbelia.connect.service.AuthenticationErrorCode.UnknownError

private const val ERROR_INVALID_LOGIN = "Invalid email or password"

private const val ERROR_NOT_APPROVED = "Your account has not been approved by an administrator yet"

private const val ERROR_NOT_CONFIRMED = "You have to confirm your account before continuing"

object AuthenticationErrorUtil {
    fun getErrorCodeForGoogleError(error: Result<BaseError>): AuthenticationErrorCode {
        // A missing status counts as a network failure; for example 401 gives
        // InvalidUsernameOrPassword, 422 gives AuthenticationError and 500 gives UnknownError.
        return when(error.httpStatusCode) {
            // Qualified because the imported Ayla NetworkError class shares the simple name.
            null -> AuthenticationErrorCode.NetworkError
            401 -> InvalidUsernameOrPassword
            422 -> AuthenticationError
            else -> UnknownError
        }
    }

    fun getErrorCodeForAylaError(error: AylaError?): AuthenticationErrorCode {
        // A null error matches neither type check and yields UnknownError.
        return when (error) {
            is AuthError -> getAuthErrorCode(error)
            is NetworkError -> AuthenticationErrorCode.NetworkError
            else -> UnknownError
        }
    }

    private fun getAuthErrorCode(error: AuthError): AuthenticationErrorCode {
        val errorMessage = error.detailMessage
        // Invalid-login text wins when several phrases appear; an unmatched AuthError still maps
        // to AuthenticationError, not UnknownError.
        return when {
            errorMessage.contains(ERROR_INVALID_LOGIN) -> InvalidUsernameOrPassword
            errorMessage.contains(ERROR_NOT_APPROVED) || errorMessage.contains(ERROR_NOT_CONFIRMED) -> AccountNotConfirmed
            else -> AuthenticationError
        }
    }
}
