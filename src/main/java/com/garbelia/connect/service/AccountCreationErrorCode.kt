/*
 * Failure categories that account-creation errors are mapped to for callers.
 */
package com.garbelia.connect.service

enum class AccountCreationErrorCode {
    EmailTaken,
    BadPassword,
    UnknownError,
    InvalidInput
}
