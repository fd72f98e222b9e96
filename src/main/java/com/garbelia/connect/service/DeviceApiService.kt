package com.garbelia.connect.service

abstract class DeviceApiService {
    /**
     * Both handler parameters are non-nullable, so implementations must always supply both.
     */
    abstract fun fetchAvailableWifiNetworks(resultsHandler: (WifiDeviceInfo, Exception) -> Unit)
    abstract fun connectDeviceToAP(ssid: String, password: String, completionHandler: (Exception) -> Unit)
}
