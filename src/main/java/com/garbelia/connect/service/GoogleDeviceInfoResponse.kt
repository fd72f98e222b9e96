/*
 * Decodes a serialized payload pairing one DeviceInfo under key "DeviceInfo" with WifiResult
 * entries under "WiFi".
 */
package com.garbelia.connect.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleDeviceInfoResponse(
    @SerialName("DeviceInfo")
    val deviceInfo: DeviceInfo,

    @SerialName("WiFi")
    val wifiResults: List<WifiResult>
)
