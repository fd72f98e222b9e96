/*
 * Drives Wi-Fi onboarding of a device through an Ayla setup session. The phone scans for or joins
 * an access point whose SSID starts with "Garbelia-" and asks the device for the networks it can
 * see. It then sends the device the chosen credentials with a random token, returns the phone to
 * its original network, confirms through the cloud, and registers, names and initializes the
 * device. Steps chain through success lambdas and share state in fields. A search method must
 * build aylaSetup first, and later steps read setupDevice, setupToken and candidateDeviceInfo left
 * by earlier ones. Most failure paths record to Crashlytics, log, call disconnectFromDevice and
 * report one WifiOnboardingErrorType.
 */
package com.garbelia.connect.service

import android.content.Context
import android.net.wifi.ScanResult
import android.os.Handler

import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.setup.AylaSetup
import com.garbelia.aylasdk.setup.AylaSetupDevice
import com.garbelia.aylasdk.setup.AylaWifiScanResults
import com.garbelia.aylasdk.util.ObjectUtils
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.WifiOnboardingLogModel
import com.garbelia.connect.model.aylaRegistration
import com.garbelia.connect.model.buildAylaSetup
import com.garbelia.connect.model.convertScanResultsToSSIDs
import com.garbelia.connect.model.getDeviceManager
import com.garbelia.connect.util.LocationServicesRequestService
import com.garbelia.connect.util.WiFiInfoUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.TimeUnit

/**
 * Holds the state of one onboarding run at a time, because each search overwrites the fields that
 * the later steps read.
 */
class AylaWifiOnboardingService : WiFiOnboardingService() {

    /**
     * Null until a search method builds it. Later steps dereference it with !!, so calling them
     * before a search throws.
     */
    private var aylaSetup: AylaSetup? = null
    /**
     * Set only when joining the device's access point succeeds. confirmDeviceConnection and
     * fetchSameLanCandidateAndRegister read its dsn.
     */
    private var setupDevice: AylaSetupDevice? = null
    /**
     * Filled either directly for APMode or from the fetched SameLan candidate. retryRegistration
     * reuses whatever is stored here.
     */
    private var candidateDeviceInfo: AylaWifiDeviceInfo? = null

    /**
     * Set true on a successful join. disconnectFromDevice calls exitSetup only when this is true.
     */
    private var isConnectedToDevice: Boolean = false
    /**
     * Created fresh in connectDeviceToWifi and sent to the device. It is passed again when
     * confirming, and for APMode it doubles as the registration token.
     */
    private var setupToken: String? = null

    private val deviceService: DeviceService = DeviceService.getInstance()

    /**
     * Rebuilds the setup object on every call. If building gives null, the callback gets
     * DevicesScanError and no scan starts.
     */
    override fun searchForDevices(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<List<String>>) {
        aylaSetup = buildAylaSetup()
        if (aylaSetup == null) {
            return wifiOnboardingCallback.onError(WifiOnboardingErrorType.DevicesScanError)
        }

        doScanForGarbeliaSystems(context, wifiOnboardingCallback)
    }

    /**
     * The location-services state is only logged here and does not stop the scan.
     */
    private fun doScanForGarbeliaSystems(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<List<String>>) {
        WifiOnboardingLogModel.getInstance().appendToLog("Started scanning for Garbelia systems")

        val locationServicesRequestService = LocationServicesRequestService.getInstance()
        val locationServicesEnabled = locationServicesRequestService?.isLocationServicesEnabled(context.applicationContext) ?: false

        WifiOnboardingLogModel.getInstance().appendToLog("Location services are ${if (locationServicesEnabled) "enabled" else "disabled"}")
        // The first lambda keeps only SSIDs that match from the start, so "Garbelia-1234" passes
        // and "MyGarbelia-1" does not. An empty result is logged but still reported through
        // onSuccess as an empty list.
        aylaSetup!!.scanForAccessPoints(
            deviceScanTimeout,
            { accessPoint: ScanResult ->
                accessPoint.SSID.matches(Regex("^Garbelia-.*"))
            },
            { results: Array<ScanResult> ->
                if (results.isEmpty()) {
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to find system's access point")
                }

                // This runs before the callback, so the caller only sees the SSIDs after the
                // matching networks have been handled.
                forgetGarbeliaNetworks(context, results)

                return@scanForAccessPoints wifiOnboardingCallback.onSuccess(convertScanResultsToSSIDs(results))
            },
            {
                FirebaseCrashlytics.getInstance().recordException(Exception("doScanForGarbeliaSystems: scan exited", it))
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.DevicesScanError)
            }
        )
    }

    /**
     * Skips listing systems and hands the bare prefix to connectToDevice, which joins whichever
     * matching access point the setup finds.
     */
    override fun searchForAndConnectToDevice(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>) {
        aylaSetup = buildAylaSetup()
        if (aylaSetup == null) {
            return wifiOnboardingCallback.onError(WifiOnboardingErrorType.DevicesScanError)
        }

        WifiOnboardingLogModel.getInstance().appendToLog("Started scanning for Garbelia systems")

        val locationServicesRequestService = LocationServicesRequestService.getInstance()
        val locationServicesEnabled = locationServicesRequestService?.isLocationServicesEnabled(context.applicationContext) ?: false

        WifiOnboardingLogModel.getInstance().appendToLog("Location services are ${if (locationServicesEnabled) "enabled" else "disabled"}")

        // This passes the "Garbelia-" prefix rather than a specific SSID.
        connectToDevice(context, "Garbelia-", wifiOnboardingCallback)
    }

    /**
     * On success the device is stored, and the flow continues straight into updateAccessPointList
     * with the same callback, so the caller receives the device's network list instead of a join
     * result.
     */
    override fun connectToDevice(
        context: Context,
        garbeliaDeviceSSID: String,
        wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>
    ) {
        WifiOnboardingLogModel.getInstance().appendToLog("Joining system's access point")

        val startTime = System.currentTimeMillis()
        // Converts the timeout from seconds to milliseconds; for example, 30 becomes 30000.
        val deviceScanTimeoutMs = TimeUnit.MILLISECONDS.convert(deviceScanTimeout.toLong(), TimeUnit.SECONDS)

        aylaSetup!!.connectToNewDevice(
            garbeliaDeviceSSID,
            deviceScanTimeout,
            {
                isConnectedToDevice = true
                setupDevice = it
                WifiOnboardingLogModel.getInstance().appendToLog("Connected to system with DSN: ${it.dsn}")
                updateAccessPointList(wifiOnboardingCallback)
            },
            {
                // Attempt to detect when it seems likely the connection attempt failed because the user
                // declined to join rather than due to some other error
                val timeNow = System.currentTimeMillis()
                // A failure that arrives within the timeout window is taken as the user declining.
                // With a start at 0 and a 30000 ms window, a failure at 12000 gives
                // UserDeclinedToConnect, a failure at exactly 30000 also counts as declined, and a
                // failure at 31000 gives ConnectToDeviceFailure.
                if (startTime + deviceScanTimeoutMs >= timeNow) {
                    WifiOnboardingLogModel.getInstance().appendToLog("User declined to join system's access point")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.UserDeclinedToConnect)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Exception("connectToNewDevice: connection exited", it))
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to join system's access point: ${it.message}")
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToDeviceFailure)
                }

                // Runs after either error has been reported.
                disconnectFromDevice()
            }
        )
    }

    /**
     * Works in two steps: first the device is told to start scanning, and only after that succeeds
     * are its results fetched.
     */
    override fun updateAccessPointList(wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>) {
        WifiOnboardingLogModel.getInstance().appendToLog("Scanning for wifi networks")

        aylaSetup!!.startDeviceScanForAccessPoints(
            { fetchDeviceScannedNetworks(wifiOnboardingCallback) },
            {
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("deviceScanForNetworks: scan for access points failed", it))
                WifiOnboardingLogModel.getInstance().appendToLog("Failed to start wifi network scan: ${it.message}")
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks)
            }
        )
    }

    private fun fetchDeviceScannedNetworks(wifiOnboardingCallback: WifiOnboardingCallback<WifiScanResults>) {
        aylaSetup!!.fetchDeviceAccessPoints(
            { it.ssid != null && !it.ssid.startsWith("Ayla-") },
            {
                WifiOnboardingLogModel.getInstance().appendToLog("Successfully scanned for wifi networks")
                wifiOnboardingCallback.onSuccess(convertAylaWifiScanResultsToWifiScanResults(it))
            },
            {
                FirebaseCrashlytics.getInstance().recordException(Exception("fetchDeviceScannedNetworks: failed", it))
                WifiOnboardingLogModel.getInstance().appendToLog("Failed to fetch wifi networks: ${it.message}")
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceFailedToGetWiFiNetworks)
            }
        )
    }

    override fun connectDeviceToWifi(
        context: Context,
        accessPoint: WifiScanResults.Result,
        password: String?,
        wifiOnboardingCallback: WifiOnboardingCallback<String>
    ) {
        // Only the password length goes into the log. A null password logs as "null".
        WifiOnboardingLogModel.getInstance().appendToLog("Attempting to connect system to user selected wifi - wifi type: ${accessPoint.type}, ${frequencyFromChannel(accessPoint.chan)}; RSSI: ${accessPoint.signal} dBm; security: ${accessPoint.security}; password length: ${password?.length} characters")

        // Stored wrapped in double quotes, so the network Home is saved as "Home" with the quote
        // characters included.
        WiFiInfoUtil.ssidSelectedDuringSetup = "\"${accessPoint.ssid}\""

        // A new token is made on every attempt, and confirmDeviceConnection must see the same
        // value.
        setupToken = ObjectUtils.generateRandomToken(8)
        // accessPoint.ssid!! throws if the selected result has no SSID. The connect timeout passed
        // here is 30.
        aylaSetup!!.connectDeviceToService(
            accessPoint.ssid!!,
            password,
            setupToken,
            null,
            null,
            30,
            {
                WifiOnboardingLogModel.getInstance().appendToLog("System connected to wifi")
                connectMobileToOriginalNetworkAndConfirmDeviceConnection(context, wifiOnboardingCallback)
            },
            {
                FirebaseCrashlytics.getInstance().recordException(Exception("connectDeviceToService:", it))

                // A bad password is recognised only by a substring of the error message, and any
                // of the three spellings matches. message!! throws if the error has no message.
                // This path returns without calling disconnectFromDevice or reconnecting the
                // phone.
                if (it.message!!.contains("IncorrectKey") || it.message!!.contains("InvalidKey") || it.message!!.contains("invalid key")) {
                    WifiOnboardingLogModel.getInstance().appendToLog("System reports incorrect wifi credentials provided")
                    return@connectDeviceToService wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToServiceFailureBadPassword)
                }

                // See if device will nonetheless connect to cloud
                WifiOnboardingLogModel.getInstance().appendToLog("System did not return success from connecting to wifi (attempting to confirm via cloud): ${it.message}")
                // Any other failure is not final. The flow still returns the phone to its network
                // and lets the cloud confirmation decide the outcome.
                connectMobileToOriginalNetworkAndConfirmDeviceConnection(context, wifiOnboardingCallback)
            }
        )
    }

    /**
     * Reconnect timeout is 20. Only on success does confirmation begin, which needs the phone back
     * on a network that can reach the cloud.
     */
    private fun connectMobileToOriginalNetworkAndConfirmDeviceConnection(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>) {
        aylaSetup!!.reconnectToOriginalNetwork(
            20,
            { confirmDeviceConnection(context, wifiOnboardingCallback) },
            {
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("connectMobileToOriginalNetworkAndConfirmDeviceConnection: failed", it))
                WifiOnboardingLogModel.getInstance().appendToLog("Failed to reconnect to original network: ${it.message}")
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToOriginalNetworkFailure)
            }
        )
    }

    private fun confirmDeviceConnection(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>) {
        // Throws unless a join succeeded earlier and set setupDevice.
        val dsn = setupDevice!!.dsn

        // Waits up to 60 for the cloud to see the device with this DSN and the token that was sent
        // in connectDeviceToWifi.
        aylaSetup!!.confirmDeviceConnected(
            60,
            dsn,
            setupToken,
            {
                WifiOnboardingLogModel.getInstance().appendToLog("System's connection to wifi confirmed")
                deviceSetupListener?.deviceConnected()

                // A DSN the device manager already holds ends onboarding at once without
                // registration. It reports the local dsn, which was taken from setupDevice.
                if (getDeviceManager()?.deviceWithDSN(it.dsn) != null) {
                    WifiOnboardingLogModel.getInstance().appendToLog("System already registered to user; onboarding complete")
                    wifiOnboardingCallback.onSuccess(dsn)
                    return@confirmDeviceConnected
                }


                // The registration type reported by the cloud picks the path. APMode builds the
                // candidate from the DSN and setup token already held, while SameLan must first
                // fetch a candidate from the registration service.
                when (it.registrationType) {
                    AylaDevice.RegistrationType.APMode -> {
                        candidateDeviceInfo = AylaWifiDeviceInfo(dsn, setupToken, AylaDevice.RegistrationType.APMode)
                        doRegistration(context, wifiOnboardingCallback)
                    }
                    AylaDevice.RegistrationType.SameLan -> {
                        fetchSameLanCandidateAndRegister(context, wifiOnboardingCallback)
                    }
                    else -> {
                        WifiOnboardingLogModel.getInstance().appendToLog("Unknown registration type: ${it.registrationType}")
                        disconnectFromDevice()
                        wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceRegistrationTypeInvalid)
                    }
                }
            },
            {
                FirebaseCrashlytics.getInstance().recordException(Exception("confirmDeviceConnection: failed", it))
                WifiOnboardingLogModel.getInstance().appendToLog("Failed to confirm system's connection to wifi: ${it.message}")
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.ConnectToServiceFailure)
            }
        )
    }

    /**
     * Asks for a SameLan candidate for the joined device's DSN. it!! throws if the success
     * callback gets a null candidate.
     */
    private fun fetchSameLanCandidateAndRegister(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>) {
        aylaRegistration!!.fetchCandidate(
            setupDevice!!.dsn,
            AylaDevice.RegistrationType.SameLan,
            {
                val srcRegCandidate = it!!

                // Unlike the APMode path, this candidate carries its own token, its type and a LAN
                // IP.
                candidateDeviceInfo = AylaWifiDeviceInfo(srcRegCandidate.dsn,
                    srcRegCandidate.registrationToken,
                    srcRegCandidate.registrationType,
                    srcRegCandidate.lan_ip
                )

                doRegistration(context, wifiOnboardingCallback)
            },
            {
                FirebaseCrashlytics.getInstance().recordException(Exception("fetchCandidateAndRegister: failed", it))
                disconnectFromDevice()
                wifiOnboardingCallback.onError(WifiOnboardingErrorType.FailedToGetRegistrationCandidates)
            }
        )
    }

    /**
     * Starts again at attempt 1 with the stored candidate, so the candidate must already have been
     * set by the confirmation step.
     */
    override fun retryRegistration(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>) {
        doRegistration(context, wifiOnboardingCallback)
    }


    /**
     * Makes up to three attempts. A failure on attempt 1 or 2 schedules the next one after
     * REGISTRATION_DELAY_MS, and only a failure on attempt 3 reports DeviceRegistrationFailure.
     */
    fun doRegistration(context: Context, wifiOnboardingCallback: WifiOnboardingCallback<String>, attemptNumber: Int = 1) {
        WifiOnboardingLogModel.getInstance().appendToLog("Starting registration of system to account")

        val candidateDeviceInfo = candidateDeviceInfo!!

        // Records the registration type for the onboarding run before the request is sent.
        WiFiInfoUtil.registrationType = candidateDeviceInfo.registrationType

        deviceService.registerDevice(
            candidateDeviceInfo,
            { registeredDevice: GarbeliaDevice ->
                WifiOnboardingLogModel.getInstance().appendToLog("System successfully registered to account")

                deviceSetupListener?.deviceRegistered()
                this.newRegisteredDevice = registeredDevice

                // The runnables are built from the inside out, so the chain runs setName, then
                // initializeProperties, then initializeAlerts, then onSuccess.
                val initializeAlerts = Runnable {
                    registeredDevice.initializeAlerts(context) {
                        WifiOnboardingLogModel.getInstance().appendToLog("Post registration tasks succeeded")
                        wifiOnboardingCallback.onSuccess(registeredDevice.dsn)
                    }
                }

                val initializeProperties = Runnable {
                    registeredDevice.initializeProperties(initializeAlerts)
                }

                // The default name comes from a string resource chosen by the device.
                val name = context.resources.getString(registeredDevice.defaultNameResourceKey)

                // Both the success and failure lambdas continue to property setup, so a failed
                // rename does not stop onboarding.
                registeredDevice.setName(
                    name,
                    { initializeProperties.run() },
                    { initializeProperties.run() }
                )
            },
            {
                if (attemptNumber < 3) {
                    // Handler() with no arguments binds to the calling thread's Looper, so the
                    // retry runs on that thread after the delay.
                    val handler = Handler()
                    val runnable = Runnable { doRegistration(context, wifiOnboardingCallback, attemptNumber + 1) }
                    handler.postDelayed(runnable, REGISTRATION_DELAY_MS)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Exception("registerCandidate: failed, retries exhausted", it))
                    WifiOnboardingLogModel.getInstance().appendToLog("Failed to register system to account: ${it.message}")
                    disconnectFromDevice()
                    wifiOnboardingCallback.onError(WifiOnboardingErrorType.DeviceRegistrationFailure)
                }
            }
        )
    }

    /**
     * The Context is not needed; this just forwards to the overload without it.
     */
    override fun disconnectFromDevice(context: Context) {
        disconnectFromDevice()
    }

    fun disconnectFromDevice() {
        // The registered device is cleared on every call, even when no setup session is exited.
        newRegisteredDevice = null

        if (aylaSetup != null && isConnectedToDevice) {
            try {
                // Exceptions and the exit outcome are both ignored, so cleanup never throws and
                // never reports back.
                aylaSetup!!.exitSetup({}, {})
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Converts each Ayla result one to one, in order, with no filtering.
     */
    private fun convertAylaWifiScanResultsToWifiScanResults(aylaWifiScanResults: AylaWifiScanResults) : WifiScanResults {
        val wifiScanResults = WifiScanResults()

        wifiScanResults.results = aylaWifiScanResults.results.map { convertAylaWifiScanResultToWifiScanResult(it) }
        return wifiScanResults
    }

    private fun convertAylaWifiScanResultToWifiScanResult(aylaResult: AylaWifiScanResults.Result): WifiScanResults.Result {
        // Only security is translated, through wifiSecurityOf. The other fields are copied
        // unchanged.
        val wifiSecurity = wifiSecurityOf(aylaResult.security)

        val result = WifiScanResults.Result()

        result.ssid = aylaResult.ssid
        result.type = aylaResult.type
        result.chan = aylaResult.chan
        result.signal = aylaResult.signal
        result.bars = aylaResult.bars
        result.security = wifiSecurity
        result.bssid = aylaResult.bssid

        return result
    }

    /**
     * Gives a text range for the log only. Channels 1 to 14 map to a fixed string, for example 6
     * gives "2426–2448 MHZ", and any other channel gives "frequency unknown".
     */
    private fun frequencyFromChannel(channel: Int): String {
        return when (channel) {
            1 -> "2401–2423 MHZ"
            2 -> "2406–2428 MHZ"
            3 -> "2411–2433 MHZ"
            4 -> "2416–2438 MHZ"
            5 -> "2421–2443 MHZ"
            6 -> "2426–2448 MHZ"
            7 -> "2431–2453 MHZ"
            8 -> "2436–2458 MHZ"
            9 -> "2441–2463 MHZ"
            10 -> "2446–2468 MHZ"
            11 -> "2451–2473 MHZ"
            12 -> "2456–2478 MHZ"
            13 -> "2461–2483 MHZ"
            14 -> "2473–2495 MHZ"
            else -> "frequency unknown"
        }
    }
}

/**
 * An Ayla module's security text as a WifiSecurity. Matching ignores case; any security string not
 * listed maps to unknown.
 */
internal fun wifiSecurityOf(aylaSecurity: String) = when (aylaSecurity.lowercase()) {
    "none" -> WifiSecurity.none
    "wep" -> WifiSecurity.wep
    "wpa" -> WifiSecurity.wpa_psk
    "wpa2 personal aes" -> WifiSecurity.wpa2_psk
    "wpa2 personal mixed" -> WifiSecurity.wpa_wpa2_psk
    "wpa3 personal" -> WifiSecurity.wpa3_psk
    else -> WifiSecurity.unknown
}
