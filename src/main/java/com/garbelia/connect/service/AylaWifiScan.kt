package com.garbelia.connect.service

import kotlinx.serialization.Serializable

/**
 * The wifi_scan object of an Ayla module's scan results: the networks the module sees from its
 * setup access point. security is the module's text, e.g. "WPA2 Personal AES".
 */
@Serializable
data class AylaWifiScan(
    val results: List<Result> = emptyList()
) {
    @Serializable
    data class Result(
        val ssid: String,
        val bssid: String? = null,
        val type: String? = null,
        val chan: Int = 0,
        val signal: Int,
        val bars: Int = 0,
        val security: String = ""
    )
}
