/*
 * Translates account-creation failures from Google-style and Ayla errors into
 * AccountCreationErrorCode, and anything unrecognized becomes UnknownError.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AylaError
import com.garbelia.connect.service.AccountCreationErrorCode.BadPassword
import com.garbelia.connect.service.AccountCreationErrorCode.EmailTaken
import com.garbelia.connect.service.AccountCreationErrorCode.UnknownError

/**
 * Matched as a substring with no spaces around the colon, so a differently spaced message falls
 * through.
 */
private const val SufficientMessageContentsToClaimEmailTaken = "\"email\":[\"has already been taken\"]"

private const val EmailTakenGoogleErrorMessage = "EMAIL_EXISTS"
private const val PasswordRequirementsNotMetGoogleErrorMessage = "INVALID_REQUEST"

class AccountCreationErrorUtil {
    companion object {
        const val PasswordRequirementsNotMet = "\"password\":[\"must be between"

        fun getErrorCodeForGoogleError(error: Result<BaseError>): AccountCreationErrorCode {
            // Exact match on the nested message; a missing response, error or message gives
            // UnknownError.
            return when (error.response?.error?.message) {
                EmailTakenGoogleErrorMessage -> EmailTaken
                PasswordRequirementsNotMetGoogleErrorMessage -> BadPassword
                else -> UnknownError
            }
        }

        fun getAccountCreationErrorCodeForAylaError(error: AylaError) =
            (error.message?.let {
                // Email is checked first, so a message holding both fragments yields EmailTaken; a
                // null message yields UnknownError through the elvis.
                if (it.contains(SufficientMessageContentsToClaimEmailTaken)) {
                    EmailTaken
                } else if (it.contains(PasswordRequirementsNotMet)) {
                    BadPassword
                } else {
                    UnknownError

                }
            }) ?: UnknownError
    }
}
