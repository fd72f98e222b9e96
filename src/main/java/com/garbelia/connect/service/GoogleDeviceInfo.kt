/*
 * Serializable device description; manufacturer, model, version and type are all required non-null
 * strings.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class GoogleDeviceInfo(
    val manufacturerName: String,
    val modelName: String,
    val version: String,
    val type: String
)
