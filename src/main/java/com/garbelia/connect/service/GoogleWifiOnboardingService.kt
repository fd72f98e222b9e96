/*
 * Onboards a Garbelia system from the phone in stages: it finds the system's access point, joins
 * it, asks the system which Wi-Fi networks it can see, sends it the user's chosen network and
 * password, and then registers it to the account. There are two ways to join.
 * searchForAndConnectToDevice files a WifiNetworkSpecifier request, and its callback binds the
 * process to the network it gets. connectToDevice adds a WifiConfiguration and waits for a
 * connectivity broadcast through Receiver. Both paths end in updateAccessPointList, which sets
 * deviceApiService and candidateDeviceInfo, so connectDeviceToWifi and retryRegistration must run
 * after it. disconnectFromDevice undoes the process binding and releases the join receiver and
 * network callback kept in fields.
 */
package com.garbelia.connect.service

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.os.SystemClock

import com.garbelia.connect.R
import com.garbelia.connect.model.WifiOnboardingLogModel
import com.garbelia.connect.model.convertScanResultsToSSIDs
import com.garbelia.connect.util.LocationServicesRequestService
import com.garbelia.connect.util.WiFiInfoUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class GoogleWifiOnboardingService : WiFiOnboardingService() {
    private val deviceService = DeviceService.getInstance()
    /**
     * Set from the system's reply in updateAccessPointList and read by retryRegistration, which
     * dereferences it with !!, so registering before a successful fetch throws.
     */
    var candidateDeviceInfo: WifiDeviceInfo? = null
    /**
     * Assigned only in updateAccessPointList; calling connectDeviceToWifi before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceApiService: DeviceApiService
    /**
     * Assigned when either join path succeeds, and passed to the AylaDeviceApiService fallback in
     * updateAccessPointList.
     */
    lateinit var wifiManager: WifiManager
    /**
     * Kept in fields so that disconnectFromDevice can release whichever join path is still
     * waiting.
     */
    private var receiver: Receiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * One receiver instance is shared by every scan; each scan replaces its result listener before
     * registering it.
     */
    var scanResultsReceiver = ScanResultsReceiver()
    var uiHandler = Handler(Looper.getMainLooper())
    private val SETUP_REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CHANGE_WIFI_STATE
    )

    override fun searchForDevices(
        context: Context,
        wifiOnboardingCallback: WifiOnboardingCallback<List<String>>
    ) {
        WifiOnboardingLogModel.getInstance().appendToLog("Started scanning for Garbelia systems")

        val isLocationServicesEnabled =
            LocationServicesRequestService.getInstance()?.isLocationServicesEnabled(context.applicationContext) ?: false

        // record whether or not location services are enabled
        WifiOnboardingLogModel.getInstance()
            .appendToLog("Location services are ${if (isLocationServicesEnabled) "enabled" else "disabled"}")

        // An empty result is still reported as success with an empty SSID list; it is only logged
        // as a failure to find the access point.
        scanForGarbeliaAccessPoints(
            context,
            deviceScanTimeout,
            {
                // make sure garbelia wifi networks are forgotten
                forgetGarbeliaNetworks(context, it)

                if (it.isEmpty()) {
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to find system's access point")
                }

                wifiOnboardingCallback.onSuccess(convertScanResultsToSSIDs(it))
            },
            { error ->
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("doScanForGarbeliaSystems: scan exited", error))

                // Drops any binding, receiver or network request left over so a retry starts
                // clean.
                disconnectFromDevice(context)

                wifiOnboardingCallback.onError(WifiOnboardingErrorType.DevicesScanError)
            }
        )
    }

    override fun searchForAndConnectToDevice(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>) {
        WifiOnboardingLogModel.getInstance().appendToLog("Started scanning for Garbelia systems")

        val isLocationServicesEnabled =
            LocationServicesRequestService.getInstance()?.isLocationServicesEnabled(context.applicationContext) ?: false

        // record whether or not location services are enabled
        WifiOnboardingLogModel.getInstance()
            .appendToLog("Location services are ${if (isLocationServicesEnabled) "enabled" else "disabled"}")


        // The specifier accepts any SSID that starts with the prefix, so the system may offer the
        // user more than one matching access point.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

        // Matches any SSID that begins with "Garbelia-".
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher("Garbelia-", PatternMatcher.PATTERN_PREFIX))
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        val requestWasMadeAtTime = System.currentTimeMillis()
        // deviceScanTimeout is read as seconds; for example 30 becomes 30000 ms, which serves both
        // as the request timeout and as the limit used in onUnavailable.
        val targetTimeoutMillis = TimeUnit.MILLISECONDS.convert(deviceScanTimeout.toLong(), TimeUnit.SECONDS)

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                WifiOnboardingLogModel.getInstance().appendToLog("Connected to system")

                // Binding routes the process's sockets over the system's access point, which the
                // device API calls in updateAccessPointList need.
                connectivityManager.bindProcessToNetwork(network)

                wifiManager = context.getWifiManager()!!
                updateAccessPointList(wifiOnboardingCallback)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                val callbackMadeAtMillis = System.currentTimeMillis()

                // For example, a request made at 1000 with a 30000 ms limit that fails at 20000
                // gives 31000 >= 20000 and counts as the user declining, while a failure at 31500
                // counts as a timeout.
                if (requestWasMadeAtTime + targetTimeoutMillis >= callbackMadeAtMillis) {
                    // an answer before the request timeout means the user cancelled
                    WifiOnboardingLogModel.getInstance().appendToLog("User declined to join system's access point")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.UserDeclinedToConnect)
                } else {
                    // otherwise the request timed out
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to join system's access point")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToDeviceFailure)
                }
            }
        }

        // Stored so that disconnectFromDevice can unregister the request later.
        this.networkCallback = networkCallback

        connectivityManager.requestNetwork(request, networkCallback, targetTimeoutMillis.toInt())
    }

    override fun connectToDevice(
        context: Context,
        garbeliaDeviceSSID: String,
        wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>
    ) {
        WifiOnboardingLogModel.getInstance().appendToLog("Joining system's access point")

        val wifiConfiguration = WifiConfiguration()
        // WifiConfiguration expects a quoted SSID, and KeyMgmt.NONE marks the access point as
        // open, with no password.
        wifiConfiguration.SSID = "\"$garbeliaDeviceSSID\""
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)

        // Releases any receiver left by an earlier attempt so that only one waits for the target
        // SSID.
        unregisterJoinReceiver(context)
        // The receiver compares the connected SSID against this quoted form.
        receiver = Receiver(wifiConfiguration.SSID, wifiOnboardingCallback)
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        wifiManager = context.getWifiManager()!!
        val netId = wifiManager.addNetwork(wifiConfiguration)
        // addNetwork returns -1 on failure. Both failure branches unregister the receiver. On
        // success it stays registered until it sees the target SSID or disconnectFromDevice runs.
        if (netId == -1) {
            WifiOnboardingLogModel.getInstance().appendToLog("Failed to join system's access point. User may need to forget device's Wi-Fi network from phone settings.")
            context.unregisterReceiver(receiver)
            wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToDeviceFailure)
        } else if (!wifiManager.enableNetwork(netId, true)) {
            WifiOnboardingLogModel.getInstance().appendToLog("Failed to join system's access point")
            context.unregisterReceiver(receiver)
            wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToDeviceFailure)
        }
    }

    override fun connectDeviceToWifi(
        context: Context,
        accessPoint: WifiScanResults.Result,
        password: String?,
        wifiOnboardingCallback: WifiOnboardingCallback<String>
    ) {
        WifiOnboardingLogModel.getInstance().appendToLog(
            "Attempting to connect system to user selected wifi - " +
                    "wifi type: ${accessPoint.type}; RSSI: ${accessPoint.signal} dBm; security: ${accessPoint.security}; password length: ${password?.length} characters"
        )
        // Stored with quotes added, the same form WifiConfiguration uses.
        WiFiInfoUtil.ssidSelectedDuringSetup = "\"" + accessPoint.ssid + "\""
        // The callback gets null on success or the error on failure.
        deviceApiService.connectDeviceToAP(
            accessPoint.ssid,
            password,
            {
                if (it != null) {
                    WifiOnboardingLogModel.getInstance()
                        .appendToLog("Failed to connect device to wifi: ${it.message}")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToServiceFailure)
                } else {
                    WifiOnboardingLogModel.getInstance().appendToLog("System connected to wifi")

                    // Once the system is on the user's Wi-Fi, the phone leaves the system's
                    // network so registration can go over the normal connection.
                    disconnectFromDevice(context)
                    retryRegistration(context, wifiOnboardingCallback)
                }
            }
        )
    }

    override fun retryRegistration(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>) {
        WifiOnboardingLogModel.getInstance().appendToLog("Starting registration of system to account")

        // The default device name depends on tankConfig: a Cabinet config gets one string
        // resource, and any other config gets the other.
        if (candidateDeviceInfo is GoogleWifiDeviceInfo) {
            (candidateDeviceInfo as GoogleWifiDeviceInfo).deviceName =
                if ((candidateDeviceInfo as GoogleWifiDeviceInfo).tankConfig == EvolifeTankConfig.Cabinet) {
                    context.resources.getString(R.string.default_avenew_device_name)
                } else {
                    context.resources.getString(R.string.default_evolife_device_name)
                }
        }

        // Matches by dsn against the account's known devices; a match skips registration and
        // counts as success.
        val isDeviceAlreadyRegistered = deviceService.deviceList.any { device ->
            device.dsn == candidateDeviceInfo?.dsn
        }
        if (isDeviceAlreadyRegistered) {
            WifiOnboardingLogModel.getInstance().appendToLog("System already registered to user; onboarding complete")
            wifiOnboardingCallback.onSuccess(candidateDeviceInfo!!.dsn)
            return
        }

        deviceService.registerDevice(
            candidateDeviceInfo!!,
            {
                WifiOnboardingLogModel.getInstance().appendToLog("System successfully registered to account")
                wifiOnboardingCallback.onSuccess(it.dsn)
            },
            { error ->
                WifiOnboardingLogModel.getInstance().appendToLog("Failed to register system to account: ${error.message}")
                // Releases the join state so a later attempt starts from scratch.
                disconnectFromDevice(context)

                wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceRegistrationFailure)
            }
        )
    }

    override fun disconnectFromDevice(context: Context) {
        // Copied into a local so the null check below smart-casts; the field itself is a mutable
        // var.
        val networkCallback = networkCallback
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

        // Binding to null returns the process to the default network.
        connectivityManager.bindProcessToNetwork(null)
        unregisterJoinReceiver(context)

        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            this.networkCallback = null
        }
    }

    private fun unregisterJoinReceiver(context: Context) {
        // The field is cleared before unregistering, so a repeat call returns at once.
        val receiver = receiver ?: return
        this.receiver = null
        // The receiver may already be gone, because Receiver unregisters itself on success and
        // connectToDevice unregisters it on failure, so an IllegalArgumentException is swallowed.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // already unregistered
        }
    }

    private fun scanForGarbeliaAccessPoints(
        context: Context,
        timeoutInSeconds: Int,
        successCallback: (Array<ScanResult>) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        // Returns an exception for the first problem it finds, or null when every listed
        // permission is granted.
        val error = PermissionUtil.checkPermissions(context, SETUP_REQUIRED_PERMISSIONS)
        if (error != null) {
            errorCallback.invoke(error)
            return
        }

        // The scan needs location services: the method stops here unless the network or the GPS
        // location provider is enabled.
        context.apply {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
                val isGPSProviderEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER)

                if (!isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !isGPSProviderEnabled) {
                    errorCallback.invoke(
                        Exception("Location services are not enabled. WiFi scans are not permitted if location services are not enabled on Android M and later.")
                    )
                    return
                }
            }
        }

        val deviceScanResultsReceiver = scanResultsReceiver

        // Whichever comes first, results or the timeout, unregisters the receiver; results also
        // cancel the pending timeout through its token.
        deviceScanResultsReceiver.setScanResultListener { scanResults ->
            context.unregisterReceiver(deviceScanResultsReceiver)
            uiHandler.removeCallbacksAndMessages("scanForAccessPoints")
            // Only results that pass DEVICE_SSID_FILTER reach the caller.
            successCallback.invoke(scanResults.filter { WiFiOnboardingService.DEVICE_SSID_FILTER.invoke(it) }.toTypedArray())
        }
        context.registerReceiver(deviceScanResultsReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // postAtTime takes its time on the uptimeMillis clock, so the deadline is built from
        // SystemClock.uptimeMillis and not from wall-clock time.
        val timeoutMillis = SystemClock.uptimeMillis() +
                TimeUnit.MILLISECONDS.convert(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
        // The "scanForAccessPoints" token lets the result listener remove exactly this runnable.
        uiHandler.postAtTime(
            {
                context.unregisterReceiver(deviceScanResultsReceiver)
                errorCallback.invoke(Exception("scan for access points timed out"))
            },
            "scanForAccessPoints",
            timeoutMillis
        )

        val wifiManager = context.getWifiManager()
        // If there is no WifiManager, no scan starts and the posted timeout ends up reporting the
        // error.
        wifiManager?.startScan()
    }

    override fun updateAccessPointList(wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>) {
        // Always tries GoogleDeviceApiService first; only a SocketTimeoutException switches to
        // AylaDeviceApiService, and any other error is reported at once.
        deviceApiService = GoogleDeviceApiService()

        deviceApiService.fetchAvailableWifiNetworks { info, error ->
            if (error != null) {
                if (error is SocketTimeoutException) {
                    // The fallback replaces deviceApiService, so connectDeviceToWifi later talks
                    // through whichever service answered.
                    deviceApiService = AylaDeviceApiService(wifiManager)
                    deviceApiService.fetchAvailableWifiNetworks { ayalInfo, ayalError ->
                        if (ayalError != null) {
                            WifiOnboardingLogModel.getInstance().appendToLog("Failed to fetch wifi networks: ${ayalError.message}")
                            wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks)
                        } else {
                            WifiOnboardingLogModel.getInstance().appendToLog("Successfully fetched wifi networks")
                            // A null reply becomes an empty result list instead of an error.
                            val wifiScanResults = ayalInfo?.wifiSsids ?: WifiScanResults()
                            val list = wifiScanResults.removeDuplicateSsids()
                            // Whichever service answered supplies the device info that
                            // retryRegistration will register.
                            candidateDeviceInfo = ayalInfo
                            wifiOnboardingCallback.onSuccess(list)
                        }
                    }
                } else {
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to fetch wifi networks: ${error.message}")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks)
                }
            } else {
                WifiOnboardingLogModel.getInstance().appendToLog("Successfully fetched wifi networks")
                val wifiScanResults = info?.wifiSsids ?: WifiScanResults()
                val list = wifiScanResults.removeDuplicateSsids() // remove any duplicate networks w/ lower signal strength
                candidateDeviceInfo = info
                wifiOnboardingCallback.onSuccess(list)
            }
        }
    }

    /**
     * Keeps the strongest entry for each SSID, in the order each SSID first appears; for example
     * A(-70), B(-60), A(-50) becomes A(-50), B(-60), and on equal signals the earlier entry stays.
     */
    internal fun WifiScanResults.removeDuplicateSsids(): WifiScanResults {
        val uniqueResultsMap = linkedMapOf<String, WifiScanResults.Result>()
        this.results.forEach { result ->
            val existingResult = uniqueResultsMap[result.ssid]
            if (existingResult != null) {
                uniqueResultsMap[result.ssid] = if (result.signal > existingResult.signal) result else existingResult
            } else {
                uniqueResultsMap[result.ssid] = result
            }
        }

        // Returns a fresh WifiScanResults and leaves the receiver object unchanged.
        with(WifiScanResults()) {
            results = uniqueResultsMap.values.toList()
            return this
        }
    }

    /**
     * Waits on connectivity broadcasts until Wi-Fi is connected to targetSSID, then binds the
     * process to that network and fetches the system's network list.
     */
    inner class Receiver(
        private val targetSSID: String,
        private val wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val connectivityManager = context!!.getSystemService(ConnectivityManager::class.java)
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            // Broadcasts that arrive before Wi-Fi is connected are ignored, and the receiver stays
            // registered.
            if (networkInfo == null || !networkInfo.isConnected) {
                return
            }

            val currentSSID = context.getWifiManager()!!.connectionInfo.ssid

            // Doubled quote pairs are collapsed to single quotes before the comparison; the
            // reported SSID has to equal the quoted target, for example "\"Garbelia-1\"".
            if (currentSSID.replace("\"\"", "\"") != targetSSID) {
                return
            }

            WifiOnboardingLogModel.getInstance().appendToLog("Connected to system")

            // Unregistering here stops later broadcasts from starting a second fetch.
            context.unregisterReceiver(this)

            var boundNetwork: Network? = null
            // Picks the first connected Wi-Fi network; if none is found, boundNetwork stays null
            // and the bind below clears any binding.
            for (network in connectivityManager.allNetworks) {
                val nextNetworkInfo = connectivityManager.getNetworkInfo(network)

                if (nextNetworkInfo != null &&
                    nextNetworkInfo.isConnected &&
                    nextNetworkInfo.type == ConnectivityManager.TYPE_WIFI
                ) {
                    boundNetwork = network

                    break
                }
            }

            connectivityManager.bindProcessToNetwork(boundNetwork)

            // The same path onAvailable takes, so both join methods finish the same way.
            updateAccessPointList(wifiOnboardingCallback)
        }
    }
}
