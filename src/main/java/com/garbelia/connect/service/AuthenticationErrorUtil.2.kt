package com.garbelia.connect.service

/**
 * These messages are private to this file, so only code here can use them.
 */
private const val ERROR_INVALID_LOGIN = "Invalid email or password"

private const val ERROR_NOT_APPROVED = "Your account has not been approved by an administrator yet"

private const val ERROR_NOT_CONFIRMED = "You have to confirm your account before continuing"
