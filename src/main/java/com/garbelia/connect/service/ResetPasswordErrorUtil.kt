/*
 * Maps an Ayla reset-password error to a ResetPasswordErrorCode by searching its message for JSON
 * field-error fragments.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AylaError

fun getResetPasswordErrorCodeFromAylaError(error: AylaError): ResetPasswordErrorCode {
    val errorMessage = error.message ?: return ResetPasswordErrorCode.UnknownError
    // BadPassword is checked first, so a message holding both fragments gives BadPassword; a null
    // message gives UnknownError.
    return when {
        errorMessage.contains(BadPassword) -> ResetPasswordErrorCode.BadPassword
        errorMessage.contains(InvalidResetPasswordToken) -> ResetPasswordErrorCode.InvalidResetPasswordToken
        else -> ResetPasswordErrorCode.UnknownError
    }
}

private const val BadPassword = "\"password\":[\"must be between"
private const val InvalidResetPasswordToken = "\"reset_password_token\":[\"is invalid\"]"
