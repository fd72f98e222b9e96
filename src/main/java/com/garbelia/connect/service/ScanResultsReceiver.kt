/*
 * Forwards Wi-Fi scan results to one registered callback each time the receiver gets a broadcast;
 * setting a listener replaces the previous one.
 */
package com.garbelia.connect.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

class ScanResultsReceiver : BroadcastReceiver() {
    private var scanResultsCallback: ((Array<ScanResult>) -> Unit)? = null

    fun setScanResultListener(scanResultsListener: (Array<ScanResult>) -> Unit) {
        scanResultsCallback = scanResultsListener
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // Broadcasts that arrive before a listener is set are dropped, and the results are read
        // from WifiManager rather than from the intent.
        val callback = scanResultsCallback
        if (callback != null) {
            val wifi = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val scanResults: Array<ScanResult> = wifi.scanResults.toTypedArray()

            callback(scanResults)
        }
    }
}
