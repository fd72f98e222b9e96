/*
 * Serializable response envelope holding a success flag and a raw JsonElement payload.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BaseSuccess(val success: Boolean, val data: JsonElement)
