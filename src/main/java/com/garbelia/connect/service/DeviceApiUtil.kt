package com.garbelia.connect.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The same lookup as WiFiOnboardingService.getWifiManager(context): the application context's Wi-Fi
 * service, or null.
 */
fun Context.getWifiManager(): WifiManager? =
    applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

/**
 * Device replies carry more keys than the models name.
 */
internal val deviceJson = Json { ignoreUnknownKeys = true }

private val deviceHttpClient = OkHttpClient()
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * While the phone is joined to a device's setup access point, the device is the Wi-Fi gateway.
 * Null without a DHCP lease.
 */
internal fun WifiManager?.deviceUrl(): HttpUrl? {
    val gateway = this?.dhcpInfo?.gateway ?: return null
    if (gateway == 0) return null
    // DhcpInfo holds the address with its first octet in the lowest byte.
    return ("http://" + (0..3).joinToString(".") { ((gateway shr (8 * it)) and 0xff).toString() }).toHttpUrl()
}

/**
 * Sends a GET (a POST when body is given) to the device and answers on the main looper with the
 * parsed 2xx reply or with the exception, e.g. a SocketTimeoutException when the device is silent.
 */
internal fun <T> sendToDevice(
    wifiManager: WifiManager?,
    path: String,
    query: Map<String, String?> = emptyMap(),
    body: RequestBody? = null,
    parse: (String) -> T,
    handler: (T?, Exception?) -> Unit
) {
    val url = wifiManager.deviceUrl()?.newBuilder()?.addPathSegments(path)
        ?: return handler(null, IOException("Not joined to a device's access point"))
    query.forEach { (name, value) -> url.addQueryParameter(name, value) }
    val request = Request.Builder().url(url.build()).method(if (body == null) "GET" else "POST", body).build()

    deviceHttpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            mainHandler.post { handler(null, e) }
        }

        override fun onResponse(call: Call, response: Response) {
            val result: Pair<T?, Exception?> = try {
                response.use {
                    if (!it.isSuccessful) throw IOException("Device answered HTTP ${it.code}")
                    parse(it.body?.string() ?: "") to null
                }
            } catch (e: Exception) {
                null to e
            }
            mainHandler.post { handler(result.first, result.second) }
        }
    })
}
