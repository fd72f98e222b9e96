package com.garbelia.connect.service

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.garbelia.connect.device.GarbeliaDevice

abstract class WiFiOnboardingService {

    var newRegisteredDevice: GarbeliaDevice? = null

    var deviceSetupListener: DeviceSetupListener? = null

    protected var deviceScanTimeout: Int = 60

    companion object {

        @JvmField
        var instance: WiFiOnboardingService = AylaWifiOnboardingService()

        fun getInstance() = instance
        @JvmStatic
        protected val REGISTRATION_DELAY_MS = 9000L
        const val REGISTRATION_RETRIES_MAX = 3
        const val LOG_TAG = "Cul-DeviceSetupModel"

        const val DEVICE_SSID_PREFIX = "Garbelia-"
        const val DEVICE_SSID_REGEX = "^Garbelia-.*"
        /**
         * matches() requires the whole SSID to match, so any suffix is accepted, including none
         * ("Garbelia-" alone). The regex is recompiled on every call.
         */
        val DEVICE_SSID_FILTER: (ScanResult) -> Boolean = {
            it.SSID.matches(DEVICE_SSID_REGEX.toRegex())
        }
    }

    abstract fun searchForDevices(
        context: Context,
        wifiOnboardingCallback: WifiOnboardingCallback<List<String>>)

    abstract fun connectToDevice(
        context: Context,
        garbeliaDeviceSSID: String,
        wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>)

    abstract fun disconnectFromDevice(context: Context)

    abstract fun updateAccessPointList(wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>)

    abstract fun connectDeviceToWifi(
        context: Context,
        accessPoint: WifiScanResults.Result,
        password: String?,
        wifiOnboardingCallback: WifiOnboardingCallback<String>)

    abstract fun searchForAndConnectToDevice(
        context: Context,
        wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>)

    abstract fun retryRegistration(
        context: Context,
        wifiOnboardingCallback: WifiOnboardingCallback<String>)

    /**
     * Looked up on the application context, so no shorter-lived context is retained. Returns null
     * if the service is missing or not a WifiManager.
     */
    protected fun getWifiManager(context: Context): WifiManager? = (
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)

    /**
     * Removes configured networks whose SSID is present in the provided list of WiFi scan results.
     */
    protected fun forgetGarbeliaNetworks(context: Context, results: Array<ScanResult>) {
        (getWifiManager(context)?: return).also { wifiManager ->
            wifiManager.configuredNetworks?.let { wifiConfigurationList ->
                wifiConfigurationList.forEach { wifiConfiguration ->
                    results.forEach {
                        // Configured SSIDs are stored quoted and scan SSIDs are not. For example,
                        // "\"Garbelia-1\"" becomes Garbelia-1. Every SSID in results is forgotten,
                        // not only device ones.
                        if (it.SSID ==
                            wifiConfiguration.SSID?.replace("^\"|\"$".toRegex(), "")) {
                            wifiManager.removeNetwork(wifiConfiguration.networkId)
                        }
                    }
                }
            }
        }
    }
}
