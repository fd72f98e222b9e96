/*
 * Serializable device state: a nullable last-update timestamp converted by ISO8601Date, and
 * datapoints left as an untyped JSON object.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GoogleDeviceData(@Serializable(with = ISO8601Date::class) val lastUpdate: LocalDateTime?,
    val datapoints: JsonObject)
