/*
 * Wi-Fi device info adding a model, tank configuration and editable name.
 */
package com.garbelia.connect.service

class GoogleWifiDeviceInfo(
    dsn: String,
    val model: String,
    val tankConfig: EvolifeTankConfig
) : WifiDeviceInfo(dsn) {
    var deviceName: String = ""
}
