/*
 * Serializable response envelope pairing a success flag with error details.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class BaseError(
	val success: Boolean,
	val error: ErrorDetails
)
