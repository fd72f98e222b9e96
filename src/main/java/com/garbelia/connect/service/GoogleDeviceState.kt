/*
 * Holds a serializable snapshot of one device: its info, whether it is connected, optional JSON
 * params, error and alert lists, and six nullable timestamps.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each LocalDateTime field names ISO8601Date as its serializer because kotlinx.serialization has
 * no built-in serializer for java.time types.
 */
@Serializable
data class GoogleDeviceState(val info: GoogleDeviceInfo, val connected: Boolean, val params: JsonObject?, val errors: List<String>, val alerts: List<String>,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastHeartbeatTime: LocalDateTime?,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastEventTime: LocalDateTime?,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastConfigAckTime: LocalDateTime?,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastConfigSendTime: LocalDateTime?,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastStateTime: LocalDateTime?,
	@kotlinx.serialization.Serializable(with = ISO8601Date::class) val lastErrorTime: LocalDateTime?)
