/*
 * Successful sign-in payload decoded with kotlinx.serialization: user ID, both tokens and expiry.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class AuthSuccessResponse(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int)
