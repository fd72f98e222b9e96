package com.garbelia.connect.service

/**
 * Class for collecting wifi device information
 */
open class WifiDeviceInfo(val dsn: String) {

    /**
     * WifiScanResults returned from the device
     */
    var wifiSsids = WifiScanResults()
}
