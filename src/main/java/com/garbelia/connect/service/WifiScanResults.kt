/*
 * Mutable holder for a list of scan entries with default field values.
 */
package com.garbelia.connect.service

class WifiScanResults {
    var results: List<Result> = listOf()

    class Result {
        var bars: Int = 0
        var bssid: String? = null
        var chan: Int = 0
        var type: String? = null
        var ssid: String = ""
        // Default equals Int.MIN_VALUE + 1 until a reading is set.
        var signal: Int = -2147483647
        var security: WifiSecurity = WifiSecurity.unknown
    }
}
