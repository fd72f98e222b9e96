/*
 * Picks real or fake setup, registration and SSID sources by inTestMode(), so callers get them
 * without checking the mode.
 */
package com.garbelia.connect.model

import android.net.wifi.ScanResult
import com.garbelia.aylasdk.AylaDeviceManager
import com.garbelia.aylasdk.setup.AylaRegistration
import com.garbelia.aylasdk.setup.AylaSetup
import com.garbelia.connect.framework.AMAPCore
import com.garbelia.connect.model.fakes.FakeAylaRegistration
import com.garbelia.connect.model.fakes.FakeAylaSetup
import com.garbelia.connect.util.inTestMode

var mockDeviceManager: AylaDeviceManager? = null

fun getDeviceManager(): AylaDeviceManager? {
    // The mock wins only in test mode and once assigned; otherwise the core's manager, or null
    // without a core.
    if (inTestMode() && mockDeviceManager != null){ return mockDeviceManager }
    return AMAPCore.sharedInstance()?.deviceManager
}

fun buildAylaSetup(): AylaSetup?{
    val core = AMAPCore.sharedInstance()?: return null
    val context = core.context?: return null
    val sessionManager = core.sessionManager?: return null
    return if (inTestMode()){
        FakeAylaSetup(context, sessionManager)
    }else {
        AylaSetup(context, sessionManager)
    }
}

val aylaRegistration: AylaRegistration? get() {
   // This getter runs on every read, so in test mode each access builds a new fake.
   return if (inTestMode()){
        FakeAylaRegistration(getDeviceManager())
    }else{
        getDeviceManager()?.aylaRegistration
    }
}

fun convertScanResultsToSSIDs(scanResults: Array<ScanResult>): List<String> {
    // In test mode the scan results are ignored.
    return if (inTestMode()){
        FakeAylaSetup.fakeGarbeliaDeviceSSIDs()
    }else{
        scanResults.map { it.SSID }.toList()
    }
}
