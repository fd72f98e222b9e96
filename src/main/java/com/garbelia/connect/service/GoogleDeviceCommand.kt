/*
 * Command addressed to a device by dsn, with optional JSON parameters.
 */
package com.garbelia.connect.service

import kotlinx.serialization.json.JsonElement

data class GoogleDeviceCommand(
    val dsn: String,
    val command: GoogleDeviceCommands,
    val params: Map<String, JsonElement> = mapOf(),
)
