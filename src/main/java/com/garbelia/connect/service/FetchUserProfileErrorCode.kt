package com.garbelia.connect.service

// For now, all this code cares about is when the user profile just failed, because the credentials were invalid
enum class FetchUserProfileErrorCode {
    /**
     * FetchUserProfileErrorUtil maps every result not flagged as invalid credentials here.
     */
    InvalidCredentialsError,
    UnknownError
}
