/*
 * Talks to a Google-backend device over its setup access point. A GET of deviceinfo yields the
 * serial number, model, tank configuration and the networks the device sees. A JSON POST to
 * wificonnect hands the device a network to join. Both go through sendToDevice, which answers on
 * the main looper.
 */
package com.garbelia.connect.service

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The setup API of a Google-backend device, reached over its access point. The Wi-Fi manager comes
 * from the context given to GoogleApiHelper.
 */
class GoogleDeviceApiService : DeviceApiService() {
    /**
     * Read on each use. Before GoogleApiHelper.setContext it is null, and sendToDevice then
     * answers with an IOException.
     */
    private val wifiManager
        get() = GoogleApiHelper.getInstance().applicationContext?.getWifiManager()

    override fun fetchAvailableWifiNetworks(resultsHandler: (WifiDeviceInfo?, Exception?) -> Unit) {
        sendToDevice(wifiManager, "deviceinfo", parse = { body ->
            val response = deviceJson.decodeFromString<GoogleDeviceInfoResponse>(body)
            GoogleWifiDeviceInfo(
                response.deviceInfo.serialnumber,
                response.deviceInfo.model,
                EvolifeTankConfig.fromInt(response.deviceInfo.tankconfig)
            ).apply {
                wifiSsids.results = response.wifiResults.map { wifi ->
                    WifiScanResults.Result().apply {
                        ssid = wifi.ssid
                        bssid = wifi.bssid
                        // rssi becomes the signal; channel, bars and type are not set here.
                        signal = wifi.rssi
                        security = WifiSecurity.from(wifi.authmode)
                    }
                }
            }
        }, handler = resultsHandler)
    }

    override fun connectDeviceToAP(ssid: String, password: String?, completionHandler: (Exception?) -> Unit) {
        val body = buildJsonObject {
            put("ssid", ssid)
            // A null password is written as JSON null.
            put("password", password)
        }.toString().toRequestBody(PayloadMediaType.JSON.value.toMediaTypeOrNull())
        // The reply body is not read; only a failed send or a non-2xx status reaches the handler
        // as an error.
        sendToDevice(wifiManager, "wificonnect", body = body, parse = { }) { _, error -> completionHandler(error) }
    }
}
