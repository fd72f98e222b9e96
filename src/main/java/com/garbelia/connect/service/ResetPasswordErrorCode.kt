/*
 * Reasons a password reset can report to its caller on failure.
 */
package com.garbelia.connect.service

enum class ResetPasswordErrorCode {
    BadPassword,
    InvalidResetPasswordToken,
    UnknownError
}
