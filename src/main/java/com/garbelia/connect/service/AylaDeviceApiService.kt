package com.garbelia.connect.service

import android.net.wifi.WifiManager
import com.garbelia.aylasdk.AylaDevice
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The local API of an Ayla module, reached over its setup access point: its serial number from
 * status.json, the networks it sees from wifi_scan_results.json.
 */
class AylaDeviceApiService(private val wifiManager: WifiManager?) : DeviceApiService() {

    @Serializable
    private data class AylaDeviceStatus(val dsn: String)

    override fun fetchAvailableWifiNetworks(resultsHandler: (WifiDeviceInfo?, Exception?) -> Unit) {
        sendToDevice(wifiManager, "status.json", parse = { deviceJson.decodeFromString<AylaDeviceStatus>(it) }) { status, error ->
            if (status == null) return@sendToDevice resultsHandler(null, error)
            sendToDevice(wifiManager, "wifi_scan_results.json", parse = { body ->
                val scan = deviceJson.decodeFromString<AylaDeviceInfoResponse>(body).wifiScan
                AylaWifiDeviceInfo(status.dsn, null, AylaDevice.RegistrationType.APMode, wifiManager.deviceUrl()?.host).apply {
                    wifiSsids.results = scan.results.map { toWifiScanResult(it) }
                }
            }, handler = resultsHandler)
        }
    }

    override fun connectDeviceToAP(ssid: String, password: String?, completionHandler: (Exception?) -> Unit) {
        sendToDevice(
            wifiManager,
            "wifi_connect.json",
            query = mapOf("ssid" to ssid, "key" to password),
            body = ByteArray(0).toRequestBody(),
            parse = { }
        ) { _, error -> completionHandler(error) }
    }

    /**
     * The scan result as the app keeps it; the security text maps as in the setup over the SDK.
     */
    private fun toWifiScanResult(result: AylaWifiScan.Result) = WifiScanResults.Result().apply {
        ssid = result.ssid
        bssid = result.bssid
        type = result.type
        chan = result.chan
        signal = result.signal
        bars = result.bars
        security = wifiSecurityOf(result.security)
    }
}
