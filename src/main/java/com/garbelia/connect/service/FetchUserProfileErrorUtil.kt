/*
 * Reduces a failed result to a code: InvalidCredentialsError when isInvalidCredentials holds, and
 * UnknownError for any other failure.
 */
package com.garbelia.connect.service

class FetchUserProfileErrorUtil {
    companion object {
        fun getErrorCodeForGoogleError(error: Result<BaseError>): FetchUserProfileErrorCode {
            if (error.isInvalidCredentials) {
                return FetchUserProfileErrorCode.InvalidCredentialsError
            }
            return FetchUserProfileErrorCode.UnknownError
        }
    }
}
