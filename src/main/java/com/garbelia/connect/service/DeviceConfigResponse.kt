/*
 * Holds a device configuration decoded by kotlinx.serialization: the config body stays a raw
 * JsonObject, and both optional timestamps are parsed through ISO8601Date.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DeviceConfigResponse(
    val version: String,
    val schemaVersion: Int?,
    val config: JsonObject,
    @Serializable(with = ISO8601Date::class)
    val createdAt: LocalDateTime?,
    @Serializable(with = ISO8601Date::class)
    val appliedAt: LocalDateTime?,
)
