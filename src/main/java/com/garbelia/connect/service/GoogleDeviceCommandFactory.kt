/*
 * Builds device commands for a given dsn, wrapping any integer argument as one JSON parameter
 * under the key that command expects.
 */
package com.garbelia.connect.service

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class GoogleDeviceCommandFactory {
    fun setSalt(dsn: String, percentage: Int): GoogleDeviceCommand {
        // The percentage is passed through unchecked, so no range is enforced here.
        val params: Map<String, JsonElement> = mapOf("level" to JsonPrimitive(percentage))
        return GoogleDeviceCommand(
            dsn,
            GoogleDeviceCommands.SetSalt,
            params
        )
    }

    /**
     * Telemetry requests carry no parameters, so params keeps its empty default.
     */
    fun getTelemetry(dsn: String): GoogleDeviceCommand {
        return GoogleDeviceCommand(
            dsn,
            GoogleDeviceCommands.GetTelemetry
        )
    }

    fun setRegenControl(dsn: String, command: Int): GoogleDeviceCommand {
        val params: Map<String, JsonElement> = mapOf("type" to JsonPrimitive(command))
        return GoogleDeviceCommand(
            dsn,
            GoogleDeviceCommands.SetRegen,
            params
        )
    }
}
