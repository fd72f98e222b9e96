/*
 * Reasons a password update can report to its caller on failure.
 */
package com.garbelia.connect.service

enum class UpdatePasswordErrorCode {
    BadNewPassword,
    InvalidCurrentPassword,
    UnknownError,
    FailedToReAuthenticate
}
