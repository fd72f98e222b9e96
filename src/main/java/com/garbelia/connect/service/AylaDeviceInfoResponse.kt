/*
 * Holds the Wi-Fi scan that a device info reply carries under its wifi_scan key.
 */
package com.garbelia.connect.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AylaDeviceInfoResponse(
    @SerialName("wifi_scan") val wifiScan: AylaWifiScan
)
