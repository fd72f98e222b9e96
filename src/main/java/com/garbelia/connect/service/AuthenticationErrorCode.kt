/*
 * Sign-in failure categories that the error-mapping utility returns to callers.
 */
package com.garbelia.connect.service

enum class AuthenticationErrorCode {
    AuthenticationError,
    InvalidUsernameOrPassword,
    AccountNotConfirmed,
    NetworkError,
    UnknownError
}
