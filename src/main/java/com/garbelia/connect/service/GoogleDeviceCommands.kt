/*
 * Device command kinds, each paired with a dotted string identifier.
 */
package com.garbelia.connect.service

enum class GoogleDeviceCommands(val value: String) {
    SetSalt("salt.set"),
    GetTelemetry("telemetry.get"),
    SetRegen("regen.set")
}
