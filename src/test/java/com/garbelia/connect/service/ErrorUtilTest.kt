/*
 * Checks the mappers that turn SDK errors (AuthError, NetworkError, ServerError) and
 * Result<BaseError> answers into the app's error codes for sign-in, account creation, password
 * reset and update, and profile fetch. Each assertion feeds one error and expects one code,
 * pinning down which part decides the code: the type, the status, the message, or the field names
 * in a JSON errors body. Cases with two bad fields fix which field wins.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AuthError
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.NetworkError
import com.garbelia.aylasdk.error.ServerError
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorUtilTest {
    /**
     * Builds a Result with the given status and, for a non-null message, a BaseError whose
     * ErrorDetails hold it; a null message gives no error body.
     */
    private fun google(status: Int?, message: String?) =
        Result(status, message?.let { BaseError(false, ErrorDetails(it)) })

    @Test
    fun signInErrorsMapByTypeAndMessage() {
        val util = AuthenticationErrorUtil
        // An AuthError maps by its message: this one gives InvalidUsernameOrPassword, the next two
        // give AccountNotConfirmed, and an unmatched one such as the session message gives
        // AuthenticationError.
        assertEquals(AuthenticationErrorCode.InvalidUsernameOrPassword,
            util.getErrorCodeForAylaError(AuthError("Invalid email or password")))
        assertEquals(AuthenticationErrorCode.AccountNotConfirmed,
            util.getErrorCodeForAylaError(AuthError("You have to confirm your account before continuing")))
        assertEquals(AuthenticationErrorCode.AccountNotConfirmed,
            util.getErrorCodeForAylaError(AuthError("Your account has not been approved by an administrator yet")))
        assertEquals(AuthenticationErrorCode.AuthenticationError,
            util.getErrorCodeForAylaError(AuthError("Your session has expired; please sign in again")))
        assertEquals(AuthenticationErrorCode.NetworkError, util.getErrorCodeForAylaError(NetworkError("timeout")))
        // The same text inside a 401 ServerError gives UnknownError, so the text counts only on an
        // AuthError; null also gives UnknownError.
        assertEquals(AuthenticationErrorCode.UnknownError,
            util.getErrorCodeForAylaError(ServerError(401, "Invalid email or password")))
        assertEquals(AuthenticationErrorCode.UnknownError, util.getErrorCodeForAylaError(null))

        // An EmptyResult, with no status, counts as a network failure.
        assertEquals(AuthenticationErrorCode.NetworkError, util.getErrorCodeForGoogleError(Result.EmptyResult))
        // With a status, the code follows the status and not the message: 401, 422 and 500 give
        // three codes for the same "x".
        assertEquals(AuthenticationErrorCode.InvalidUsernameOrPassword, util.getErrorCodeForGoogleError(google(401, "x")))
        assertEquals(AuthenticationErrorCode.AuthenticationError, util.getErrorCodeForGoogleError(google(422, "x")))
        assertEquals(AuthenticationErrorCode.UnknownError, util.getErrorCodeForGoogleError(google(500, "x")))
    }

    @Test
    fun accountCreationErrorsMapByMessage() {
        val emailTaken = "{\"errors\":{\"email\":[\"has already been taken\"]}}"
        val badPassword = "{\"errors\":{\"password\":[\"must be between 8 and 128 characters\"]}}"
        val both = "{\"errors\":{\"email\":[\"has already been taken\"],\"password\":[\"must be between 8 and 128 characters\"]}}"
        fun ayla(message: String?) =
            AccountCreationErrorUtil.getAccountCreationErrorCodeForAylaError(ServerError(422, message))
        assertEquals(AccountCreationErrorCode.EmailTaken, ayla(emailTaken))
        assertEquals(AccountCreationErrorCode.BadPassword, ayla(badPassword))
        // With both fields wrong, EmailTaken wins, so the email error is checked before the
        // password one.
        assertEquals(AccountCreationErrorCode.EmailTaken, ayla(both))
        // The email field with another message gives UnknownError, so the message has to match as
        // well as the field.
        assertEquals(AccountCreationErrorCode.UnknownError, ayla("{\"errors\":{\"email\":[\"is invalid\"]}}"))
        assertEquals(AccountCreationErrorCode.UnknownError, ayla(null))

        // Shadows the outer google helper and calls its two-argument form with status 400, so
        // these cases differ only by message.
        fun google(message: String?) = AccountCreationErrorUtil.getErrorCodeForGoogleError(google(400, message))
        // EMAIL_EXISTS maps to EmailTaken and INVALID_REQUEST to BadPassword; QUOTA_EXCEEDED or no
        // message gives UnknownError.
        assertEquals(AccountCreationErrorCode.EmailTaken, google("EMAIL_EXISTS"))
        assertEquals(AccountCreationErrorCode.BadPassword, google("INVALID_REQUEST"))
        assertEquals(AccountCreationErrorCode.UnknownError, google("QUOTA_EXCEEDED"))
        assertEquals(AccountCreationErrorCode.UnknownError, google(null))
    }

    @Test
    fun resetPasswordErrorsMapByMessage() {
        fun code(message: String?) = getResetPasswordErrorCodeFromAylaError(ServerError(422, message))
        assertEquals(ResetPasswordErrorCode.BadPassword,
            code("{\"errors\":{\"password\":[\"must be between 8 and 128 characters\"]}}"))
        assertEquals(ResetPasswordErrorCode.InvalidResetPasswordToken,
            code("{\"errors\":{\"reset_password_token\":[\"is invalid\"]}}"))
        // The token field with "has expired" instead of "is invalid" gives UnknownError.
        assertEquals(ResetPasswordErrorCode.UnknownError, code("{\"errors\":{\"reset_password_token\":[\"has expired\"]}}"))
        assertEquals(ResetPasswordErrorCode.UnknownError, code(null))
    }

    @Test
    fun updatePasswordErrorsMapOnlyServerErrorMessages() {
        val current = "\"current_password\":[\"is invalid\"]"
        val bad = "\"password\":[\"must be between 8 and 128 characters\"]"
        fun code(error: AylaError) = getUpdatePasswordErrorCodeFromAylaError(error)
        assertEquals(UpdatePasswordErrorCode.InvalidCurrentPassword, code(ServerError(422, "{\"errors\":{$current}}")))
        assertEquals(UpdatePasswordErrorCode.BadNewPassword, code(ServerError(422, "{\"errors\":{$bad}}")))
        // With both fields wrong, InvalidCurrentPassword wins.
        assertEquals(UpdatePasswordErrorCode.InvalidCurrentPassword, code(ServerError(422, "{\"errors\":{$current,$bad}}")))
        assertEquals(UpdatePasswordErrorCode.UnknownError, code(ServerError(500, "{\"error\":\"Internal\"}")))
        // An AuthError with the same body as the first case gives UnknownError, so only
        // ServerError messages are read.
        assertEquals(UpdatePasswordErrorCode.UnknownError, code(AuthError("{\"errors\":{$current}}")))
    }

    @Test
    fun fetchProfileErrorIsInvalidCredentialsOnlyFor401WithThatMessage() {
        fun code(result: Result<BaseError>) = FetchUserProfileErrorUtil.getErrorCodeForGoogleError(result)
        assertEquals(FetchUserProfileErrorCode.InvalidCredentialsError, code(google(401, "INVALID_CREDENTIALS")))
        // Status and message must both match: 401 with another message, or INVALID_CREDENTIALS
        // with 403, gives UnknownError.
        assertEquals(FetchUserProfileErrorCode.UnknownError, code(google(401, "TOKEN_EXPIRED")))
        assertEquals(FetchUserProfileErrorCode.UnknownError, code(google(403, "INVALID_CREDENTIALS")))
        assertEquals(FetchUserProfileErrorCode.UnknownError, code(Result.EmptyResult))
    }
}
