/*
 * Holds a network SSID and its optional password as one kotlinx-serializable value.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class WifiCredentials(
    val ssid: String,
    val password: String?)
