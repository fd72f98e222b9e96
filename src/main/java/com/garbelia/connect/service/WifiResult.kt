/*
 * Serializable record of one scanned network's BSSID, SSID, auth mode and RSSI.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class WifiResult(
    val bssid: String,
    val ssid: String,
    val authmode: Int,
    val rssi: Int,
)
