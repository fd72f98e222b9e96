package com.garbelia.connect.model

import android.os.Build
import com.garbelia.connect.GarbeliaConnectApplication
import com.garbelia.connect.service.UserMetadataService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// This model keeps a log of the various appliance onboarding phases. These logs are saved to a
// user metadata document, such that if any nuances of these provisioning flows are discovered, we
// have an easy way of gathering data and understanding more about them. As storage space is an
// issue, only the last ~32K characters of data are kept. Once it exceeds this, older entries in
// the log get discarded.
class WifiOnboardingLogModel private constructor() {
    private var data = WifiOnboardingLogData(osVersion, platform, appVersion, emptyList())
    private var isSaving = false
    private var lastDataToken: Int = 0
    private var currentDataToken: Int = 0
    private var currentData: WifiOnboardingLogData? = null

    companion object {
        const val datumKey = "CWS-wifi-onboarding-log"
        @JvmField
        val instance = WifiOnboardingLogModel()

        fun getInstance() = instance
        /**
         * 32 * 1024 = 32768 characters across all entries.
         */
        private const val logLengthLimit = 32 * 1024

        private val osVersion: String
            get() = "Android SDK ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"

        private val platform: String
            get() = "${Build.MANUFACTURER} ${Build.MODEL}"

        private val appVersion: String
            get() = "Garbelia Connect ${GarbeliaConnectApplication.version} " +
                    "(build ${GarbeliaConnectApplication.buildNumber})"
    }

    // Load a fresh copy of the log from the stored metadata, so that the logging includes the
    // entries saved earlier. Parse failures are ignored.
    fun reloadInstance() {
        // An earlier sign-in's entries are already in that account's stored log; merging them again
        // would repeat them or move them to another account.
        synchronized(this) { data.log = emptyList() }
        UserMetadataService.instance.read(datumKey, { data: String ->
            try {
                val onboardingLogData = Json.decodeFromString<WifiOnboardingLogData>(data)
                // Only the stored entries are taken over; the OS, platform and app version fields
                // keep this device's current values.
                if (mergeStoredLog(onboardingLogData.log)) trySave()
            } catch (ex: Exception) {  }
        }, {  }, {  })
    }

    // This is intended to allow quick logging of onboarding events, and will take care of
    // messily and asynchronously saving the data structure. It does not have a success/failure
    // handler, since there really isn't any good way to do anything with that information,
    // even if not successful.
    fun appendToLog(message: String) {
        // Locale.US keeps month names the same whatever the device locale is. A new formatter is
        // made on each call because SimpleDateFormat is not thread-safe.
        val formatter = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US)
        val date = formatter.format(Date())
        appendToLog(message, date)
        trySave()
    }

    // Puts the stored entries ahead of any logged since this reload began. Returns true when such
    // entries are present, so they need to be saved together with the stored ones.
    @Synchronized
    private fun mergeStoredLog(stored: List<String>): Boolean {
        val hadEntries = data.log.isNotEmpty()
        data.log = stored + data.log
        if (hadEntries) ++lastDataToken
        return hadEntries
    }

    // This is synchronized since this might get hit from multiple threads.
    @Synchronized
    private fun appendToLog(message: String, date: String) {
        data.log = data.log + "$date: $message"
        var currLogLength = data.log.sumOf { it.length }
        // Oldest entries go first until the total is within the limit. Only entry characters are
        // counted, not JSON overhead. An entry longer than the limit on its own leaves the log
        // empty.
        while (currLogLength > logLengthLimit) {
            currLogLength -= data.log[0].length
            data.log = data.log.subList(1, data.log.size)
        }
        // Every time we log a change to the data, make sure we increment our token - this lets us
        // keep track of whether a save should be initiated
        ++lastDataToken
    }

    // Try to save the data, being careful to not interleave multiple saves. If a save is in
    // progress and a new event is added to the log, that won't be saved until the current save
    // is completed. Only a single extra save after the current one is started, so that something
    // is always being saved without resending the whole log for every single event.
    internal fun trySave() {
        if (canStartSave()) {
            // currentData is non-null here because canStartSave has just assigned it.
            UserMetadataService.instance.save(datumKey, Json.encodeToString(currentData!!), {
                isSaving = false
                // If anything has changed while we were saving, let's try another write
                if (lastDataToken > currentDataToken) trySave()
            }, {
                // If we errored, just try again in 30 seconds rather than retrying immediately,
                // which could otherwise loop without pause while the save keeps failing.
                isSaving = false
                val timer = Timer()
                timer.schedule(30000) { timer.cancel(); trySave() }
            })
        }
    }

    // This checks whether we can begin saving and, if so, moves the current data into a class-
    // level variable for us to access while saving. Is synchronized so that only a single thread
    // is allowed to touch this method at a time.
    @Synchronized
    private fun canStartSave(): Boolean {
        if (!isSaving) {
            // The data being saved goes into currentData, and further logging continues in a
            // freshly built copy of it.
            isSaving = true
            // Once a save completes, a lastDataToken above this value means entries were added
            // during the save, so another save starts.
            currentDataToken = lastDataToken
            currentData = data
            // Later appends go into this copy, so the list in currentData stays fixed while it is
            // being serialized and sent. The token snapshot above marks which appends that save
            // covers.
            data = WifiOnboardingLogData(currentData!!.osVersion, currentData!!.platform,
                currentData!!.appVersion, ArrayList(currentData!!.log))
            return true
        }
        return false
    }

    // A serializable class for saving via JSON. A separate entry isn't created each time; the
    // whole structure is re-serialized whenever it changes, so there is only a single datum
    // under datumKey.
    @Serializable
    data class WifiOnboardingLogData(
        var osVersion: String,
        var platform: String,
        var appVersion: String,
        var log: List<String>)
}
