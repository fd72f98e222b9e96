package com.garbelia.connect.service

abstract class DeviceApiService {
    /**
     * Handlers get either a result or an exception; the other argument is null.
     */
    abstract fun fetchAvailableWifiNetworks(resultsHandler: (WifiDeviceInfo?, Exception?) -> Unit)
    abstract fun connectDeviceToAP(ssid: String, password: String?, completionHandler: (Exception?) -> Unit)
}
