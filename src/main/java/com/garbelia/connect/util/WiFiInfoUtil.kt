package com.garbelia.connect.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import com.garbelia.aylasdk.AylaDevice.RegistrationType

import kotlin.jvm.JvmStatic

/**
 * Holds the SSID state used to detect a network change during setup.
 */
object WiFiInfoUtil {
    /**
     * Set only by saveInitialSSID and never cleared here.
     */
    private var initialSSID: String? = null
    @JvmField
    var ssidSelectedDuringSetup: String? = null
    @JvmField
    var registrationType: RegistrationType? = null

    /**
     * True when a SameLan registration selected an SSID different from the one the phone
     * was on initially. On API 30+ an unknown initial SSID never counts as different.
     */
    @JvmStatic
    val didSelectDifferentNetworks: Boolean
        get() { // Only if the initial SSID is known and differs from the selected SSID.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android reports "<unknown ssid>" when the SSID cannot be read; it is excluded so
                // it never counts as a change.
                if (registrationType != null && initialSSID != null &&
                    ssidSelectedDuringSetup != null
                    && initialSSID != "<unknown ssid>"
                    && initialSSID != ssidSelectedDuringSetup &&
                    registrationType == RegistrationType.SameLan
                ) {
                    return true
                }
                false
            } else {
                // Below API 30 "<unknown ssid>" is not excluded and compares as a different
                // network.
                if (registrationType != null && initialSSID != null &&
                    ssidSelectedDuringSetup != null
                    && initialSSID != ssidSelectedDuringSetup &&
                    registrationType == RegistrationType.SameLan
                ) {
                    return true
                }
                false
            }
        }

    @JvmStatic
    fun saveInitialSSID(context: Context) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // With no active connection initialSSID is left unchanged, keeping any earlier value.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo: WifiInfo? = wifiManager.connectionInfo

            // Only a non-empty SSID replaces the stored one.
            if (connectionInfo != null && connectionInfo.getSSID().isNotEmpty()) {
                initialSSID = connectionInfo.getSSID()
            }
        }
    }
}
