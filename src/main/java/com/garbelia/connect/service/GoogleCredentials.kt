/*
 * Serializable token pair with an optional expiry that can be built from an auth response, plus
 * one shared, mutable slot for the current credentials.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
class GoogleCredentials(
    val accessToken: String,
    val refreshToken: String,
    @Serializable(with = ISO8601Date::class)
    val accessTokenExpiresAt: LocalDateTime? = null
) {
    constructor(authSuccessResponse: AuthSuccessResponse) : this(
        authSuccessResponse.accessToken,
        authSuccessResponse.refreshToken,
        LocalDateTime.now().plusSeconds(authSuccessResponse.expiresIn.toLong())
    )

    fun hasAccessTokenExpired(): Boolean {
        // A null expiry counts as expired, so credentials without a recorded expiry always report
        // as stale.
        return accessTokenExpiresAt?.isBefore(LocalDateTime.now()) ?: true
    }

    companion object {
        var currentCredentials: GoogleCredentials? = null
    }
}
