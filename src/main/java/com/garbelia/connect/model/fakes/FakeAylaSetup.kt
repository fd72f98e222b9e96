/*
 * Stands in for AylaSetup: each setup call answers from a background timer instead of touching
 * Wi-Fi or a real device. Every overridden method passes its callback to afterDelay and then
 * returns at once, so listeners fire later on a Timer thread, not on the caller's thread. The
 * companion object holds the shared flags, hooks and canned scan results that choose each outcome.
 * These belong to the class, not to an instance, so a value set once stays in force for every
 * later instance until it is changed.
 */
package com.garbelia.connect.model.fakes

import android.content.Context
import android.net.wifi.ScanResult
import com.android.volley.Response
import com.garbelia.aylasdk.AylaAPIRequest
import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaSessionManager
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.ErrorListener
import com.garbelia.aylasdk.setup.AylaSetup
import com.garbelia.aylasdk.setup.AylaSetupDevice
import com.garbelia.aylasdk.setup.AylaWifiScanResults
import com.garbelia.aylasdk.setup.AylaWifiStatus
import com.garbelia.aylasdk.util.AylaPredicate
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.random.Random

class FakeAylaSetup @Throws(AylaError::class) constructor(
    context: Context,
    sessionManager: AylaSessionManager
) : AylaSetup(context, sessionManager) {

    /**
     * The timeout and filter are ignored. Success always delivers an empty array, and the error
     * path is taken only while returnErrorOnSearch is true.
     */
    override fun scanForAccessPoints(
        timeoutInSeconds: Int,
        filter: AylaPredicate<ScanResult>?,
        successListener: Response.Listener<Array<ScanResult>>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay {
            if (returnErrorOnSearch)
                errorListener.onErrorResponse(AylaError(AylaError.ErrorType.AylaError, "ignored"))
            else
                successListener.onResponse(emptyArray())
        }
        return null
    }

    override fun exitSetup(
        successListener: Response.Listener<AylaAPIRequest.EmptyResponse>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay { successListener.onResponse(AylaAPIRequest.EmptyResponse()) }
        return null
    }

    /**
     * The SSID, password, security type and timeout are ignored. Success hands back a newly
     * constructed AylaSetupDevice with default fields.
     */
    override fun connectToNewDevice(
        ssid: String,
        password: String?,
        securityType: WifiSecurityType,
        timeoutInSeconds: Int,
        successListener: Response.Listener<AylaSetupDevice>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay {
            if (returnErrorOnConnectToDevice)
                errorListener.onErrorResponse(AylaError(AylaError.ErrorType.AylaError, "ignored"))
            else
                successListener.onResponse(AylaSetupDevice())
        }
        return null
    }

    override fun startDeviceScanForAccessPoints(
        successListener: Response.Listener<AylaAPIRequest.EmptyResponse?>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay { successListener.onResponse(AylaAPIRequest.EmptyResponse()) }
        return null
    }

    override fun fetchDeviceAccessPoints(
        filter: AylaPredicate<AylaWifiScanResults.Result>,
        successListener: Response.Listener<AylaWifiScanResults>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay {
            if (returnErrorOnFetchApsFromDevice)
                errorListener.onErrorResponse(AylaError(AylaError.ErrorType.AylaError, "ignored"))
            else {
                val results = AylaWifiScanResults()
                // The array is handed over by reference and the filter argument is not applied, so
                // the listener sees exactly what setApScanResults stored.
                results.results = expectedApScanResults
                successListener.onResponse(results)
            }
        }
        return null
    }

    override fun connectDeviceToService(
        ssid: String,
        password: String?,
        setupToken: String?,
        latitude: Double?,
        longitude: Double?,
        timeoutInSeconds: Int,
        successListener: Response.Listener<AylaWifiStatus>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay {
            // When a hook is set, it alone decides which listener fires, if any. The default
            // success with a blank AylaWifiStatus runs only when the hook is null.
            onConnectDeviceToService?.let {
                onConnectDeviceToService!!(successListener, errorListener)
            } ?: successListener.onResponse(AylaWifiStatus())
        }
        return null
    }

    override fun reconnectToOriginalNetwork(
        timeoutInSeconds: Int,
        successListener: Response.Listener<AylaAPIRequest.EmptyResponse?>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*> {
        afterDelay { successListener.onResponse(AylaAPIRequest.EmptyResponse()) }
        // Unlike the other methods, this one returns a request object built around the same
        // listeners. The success callback still comes from the timer, not from that request.
        return AylaAPIRequest.dummyRequest(
            AylaAPIRequest.EmptyResponse::class.java,
            successListener,
            errorListener
        )
    }

    override fun confirmDeviceConnected(
        timeoutInSeconds: Int,
        dsn: String?,
        setupToken: String?,
        successListener: Response.Listener<AylaSetupDevice?>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        afterDelay {
            // The hook takes full control as in connectDeviceToService. Without one, the default
            // device reports registration type SameLan.
            onConfirmDeviceConnected?.let {
                onConfirmDeviceConnected!!(successListener, errorListener)
            } ?: run {
                val dev = AylaSetupDevice()
                dev.registrationType = AylaDevice.RegistrationType.SameLan
                successListener.onResponse(dev)
            }
        }
        return null
    }

    /**
     * Each call creates its own Timer, so concurrent calls do not queue behind one another. The
     * cancel in finally stops that timer's thread after its single run, even when the action
     * throws.
     */
    private fun afterDelay(action: () -> Unit) {
        val timer = Timer()
        timer.schedule(callbackDelayMs) {
            try {
                action()
            } finally {
                timer.cancel()
            }
        }
    }

    companion object {
        /**
         * One shared error instance with message "IncorrectKey". No method in this class sends it
         * by itself.
         */
        val badPasswordResponse = AylaError(AylaError.ErrorType.AylaError, "IncorrectKey")
        var returnErrorOnSearch = false
        var returnErrorOnConnectToDevice = false
        var returnErrorOnFetchApsFromDevice = false
        var androidRequiresGarbeliaDeviceToBeChosenFromSystemPicker = false
        /**
         * Even at zero, callbacks still run asynchronously on the timer thread, after the calling
         * method has returned.
         */
        var callbackDelayMs: Long = 0L
        /**
         * When set, confirmDeviceConnected passes its listeners here instead of reporting its
         * default device.
         */
        var onConfirmDeviceConnected: ((
            successListener: Response.Listener<AylaSetupDevice?>,
            errorListener: ErrorListener
        ) -> Unit)? =
            null

        var onConnectDeviceToService: ((
            successListener: Response.Listener<AylaWifiStatus>,
            errorListener: ErrorListener
        ) -> Unit)? =
            null

        /**
         * Zero or a negative count makes fakeGarbeliaDeviceSSIDs return an empty list.
         */
        var foundGarbeliaDeviceCount = 2

        // returned by fetchDeviceAccessPoints
        var expectedApScanResults: Array<AylaWifiScanResults.Result> = emptyArray()

        /**
         * Stores the given array itself, so later changes to its elements show up in later
         * fetchDeviceAccessPoints results.
         */
        fun setApScanResults(apResults: Array<AylaWifiScanResults.Result>) {
            expectedApScanResults = apResults
        }

        /**
         * Three networks with falling signal values of -1, -2 and -3.
         */
        fun setApScanResultsToDefault() {
            setApScanResults(
                arrayOf(
                    AylaWifiScanResults.Result().apply {
                        ssid = "My Home WiFi"
                        security = "WPA2 Personal AES"
                        signal = -1
                    },
                    AylaWifiScanResults.Result().apply {
                        ssid = "Starbucks"
                        security = "None"
                        signal = -2
                    },
                    AylaWifiScanResults.Result().apply {
                        ssid = "Netgear8675309"
                        security = "WEP"
                        signal = -3
                    }
                )
            )
        }

        /**
         * Each call builds foundGarbeliaDeviceCount new random names, so two calls with the
         * default count of 2 give four different names, not the same two twice.
         */
        fun fakeGarbeliaDeviceSSIDs(): List<String> {
            val result = mutableListOf<String>()
            repeat(foundGarbeliaDeviceCount) {
                result.add(randomSerialNumber())
            }
            return result
        }

        private fun randomSerialNumber(): String {
            val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            // The suffix has 8 characters, each from 62 letters and digits, giving a name such as
            // "Garbelia-aB3x9Q0z".
            return "Garbelia-" + (1..8)
                .map { Random.nextInt(0, charPool.size).let { charPool[it] } }
                .joinToString("")
        }
    }
}
