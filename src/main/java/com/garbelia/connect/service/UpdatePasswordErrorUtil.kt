/*
 * Maps an Ayla password-update error to an UpdatePasswordErrorCode by matching fragments of a
 * server error's message.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.ServerError

/**
 * returns UpdatePasswordErrorCode
 */
fun getUpdatePasswordErrorCodeFromAylaError(error: AylaError): UpdatePasswordErrorCode {
    // Only ServerError messages are inspected; any other error, or a message matching neither
    // fragment, gives UnknownError, and a ServerError whose message is null throws at the !!.
    if (error is ServerError) {
        val errorMessage = error.message!!

        // The current-password fragment is checked first, so a message holding both gives
        // InvalidCurrentPassword.
        if (errorMessage.contains(InvalidCurrentPasswordMessage)) {
            return UpdatePasswordErrorCode.InvalidCurrentPassword
        }

        if (errorMessage.contains(BadNewPasswordMessage)) {
            return UpdatePasswordErrorCode.BadNewPassword
        }
    }

    return UpdatePasswordErrorCode.UnknownError
}

private const val InvalidCurrentPasswordMessage = "\"current_password\":[\"is invalid\"]"
private const val BadNewPasswordMessage = "\"password\":[\"must be between"
