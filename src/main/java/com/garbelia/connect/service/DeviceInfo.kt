/*
 * Serializable record of a device's serialnumber, model and tank configuration.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo (
    val serialnumber: String,
    val model: String,
    val tankconfig: Int
)
