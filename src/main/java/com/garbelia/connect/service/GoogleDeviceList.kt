/*
 * Wraps a serializable list of GoogleDeviceListInfo entries, read from the key "devices".
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class GoogleDeviceList(
    val devices: List<GoogleDeviceListInfo>
)
