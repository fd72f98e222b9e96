/*
 * Keeps a live map of the user's devices in step with a remote API by polling it, and lets callers
 * rename, add or remove devices locally in the meantime. startPolling starts fetchDeviceList,
 * which reads the device list into deviceMapCache, merges it into _deviceMap, then requests data
 * and state for every device. Once all those replies are counted, it merges again and schedules
 * the next fetch after pollInterval. A small state machine in setState orders start, stop, fetch
 * and reschedule across threads. Listeners hear about list changes, device changes and the first
 * load on the main thread.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.SimpleCounter
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.TimeSpan
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.internal.toImmutableMap

class GoogleDeviceManager (private val threadWrapper: ThreadWrapper = ThreadWrapper()) : UserSessionListener {

    companion object {
        /**
         * A property named instance would get a JVM getter called getInstance, which clashes with
         * the explicit getInstance below; renaming the getter to instanceValue lets both exist.
         */
        @get:JvmName("instanceValue")
        var instance = GoogleDeviceManager()
        fun getInstance() = instance
    }

    private val listeners = mutableListOf<GoogleDeviceManagerListener>()
    private var counter : SimpleCounter? = null
    private var deviceListFuture: Future<*>? = null
    /**
     * Live devices keyed by serial number. updateDeviceList swaps in a whole new map, but devices
     * kept across a merge are the same objects, updated in place.
     */
    private var _deviceMap = hashMapOf<String, GoogleDevice>()
    /**
     * Callers get a read-only map and cannot change _deviceMap through it, though the devices
     * inside are the shared objects that merges and renames mutate.
     */
    val deviceMap: Map<String, GoogleDevice>
        get() = _deviceMap.toImmutableMap()
    /**
     * Set by the first merge, which runs as soon as a device list is parsed and before any data or
     * state arrives; onLogout clears it so the next login reports a load again.
     */
    public var hasFetchedDevices = false
        private set
    /**
     * Delay from the end of one fetch cycle to the start of the next, 15 seconds; the first fetch
     * after startPolling is not delayed.
     */
    var pollInterval = TimeSpan(15000, TimeUnit.MILLISECONDS)
    /**
     * Server view built by each fetch: replaced when fetchDeviceList starts, filled by the list,
     * data and state replies, then merged into _deviceMap.
     */
    internal var deviceMapCache = hashMapOf<String, GoogleDevice>()
    /**
     * Serials renamed, added or removed locally since the current fetch began. The merge leaves
     * them alone so a fetch that started earlier cannot undo the edit; the set is emptied when the
     * next fetch starts.
     */
    private var dirtyDevices = mutableSetOf<String>()
    var currentState: GoogleDeviceManagerState = GoogleDeviceManagerState.Initialized
        private set

    /**
     * Restarting and Pausing are reached when start or stop is asked for during a fetch; the
     * running fetch completes the move in devicesHaveBeenFetched.
     */
    private val stateTransitions: Map<GoogleDeviceManagerState, List<GoogleDeviceManagerState>> = mapOf(
        GoogleDeviceManagerState.Initialized to listOf(GoogleDeviceManagerState.Restart),
        GoogleDeviceManagerState.Restart to listOf(GoogleDeviceManagerState.PollScheduled),
        GoogleDeviceManagerState.Restarting to listOf(GoogleDeviceManagerState.PollScheduled, GoogleDeviceManagerState.Pausing),
        GoogleDeviceManagerState.PollScheduled to listOf(GoogleDeviceManagerState.Paused, GoogleDeviceManagerState.Fetching),
        GoogleDeviceManagerState.Fetching to listOf(GoogleDeviceManagerState.PollScheduled, GoogleDeviceManagerState.Pausing),
        GoogleDeviceManagerState.Pausing to listOf(GoogleDeviceManagerState.Restarting, GoogleDeviceManagerState.Paused),
        GoogleDeviceManagerState.Paused to listOf(GoogleDeviceManagerState.Restart)
    )

    public fun addGoogleDeviceManagerListener(listener: GoogleDeviceManagerListener) : Boolean {
        return this.listeners.add(listener)
    }

    public fun removeGoogleDeviceManagerListener(listener: GoogleDeviceManagerListener) : Boolean {
        return this.listeners.remove(listener)
    }

    fun clearGoogleDeviceManagerListeners() {
        listeners.clear()
    }

    fun startPolling() {
        // From Initialized or Paused this moves to Restart and goes on. From Pausing it picks
        // Restarting, the first allowed entry, and returns, leaving the running fetch to schedule
        // the next poll. Any other state gives null and nothing happens.
        if (setState(listOf(GoogleDeviceManagerState.Restarting, GoogleDeviceManagerState.Restart)) != GoogleDeviceManagerState.Restart) return
        if (setState(listOf(GoogleDeviceManagerState.PollScheduled)) != GoogleDeviceManagerState.PollScheduled) return
        // Later fetches are scheduled by devicesHaveBeenFetched.
        deviceListFuture =  threadWrapper.startSingleThreadTask ({
            fetchDeviceList()
        })
    }

    fun stopPolling() {
        stopPollNow()
    }

    fun setDeviceName(
        deviceIdentifier: String,
        newName: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val apiCommand = GoogleApiCommandFactory().updateDeviceNameCommand(deviceIdentifier, newName)
        GoogleApiHelper.instance.execute(
            apiCommand, {
                // Only a device already in the live map is renamed, and it is marked dirty so a
                // fetch in flight does not bring back the old name; onSuccess runs either way.
                val existing = _deviceMap[deviceIdentifier]
                if (existing != null) {
                    existing.deviceListInfo.name = newName
                    dirtyDevices.add(deviceIdentifier)
                    notifyListenersDeviceChanged(listOf(deviceIdentifier))
                }
                threadWrapper.startTaskOnMainThread { onSuccess() }
            },
            {
                threadWrapper.startTaskOnMainThread {
                    onError(Exception("Unable to send set device name request"))
                }
            })
    }

    fun removeDevice(dsn: String) {
        // Marking the serial dirty stops the merge of a fetch in flight from putting the device
        // back while the server still lists it.
        dirtyDevices.add(dsn)
        _deviceMap.remove(dsn)
        notifyListenersDeviceListChanged()
    }

    fun addDevice(deviceIdentifier: String, deviceName: String, model: String) {
        val newDevice = GoogleDevice(
            deviceListInfo = GoogleDeviceListInfo(deviceIdentifier, deviceName, model),
            deviceState = null,
            deviceData = null
        )
        // Dirty keeps the device through the current merge although the server list lacks it; a
        // later fetch whose list still lacks it drops it.
        dirtyDevices.add(deviceIdentifier)
        _deviceMap[deviceIdentifier] = newDevice
        notifyListenersDeviceListChanged()
    }

    @Synchronized
    private fun setState(targetStates: List<GoogleDeviceManagerState>) : GoogleDeviceManagerState? {
        val validToStates = stateTransitions[currentState]
        for (state in targetStates) {
            if (validToStates != null && validToStates.contains(state)) {
                currentState = state
                return state
            }
        } 
        return null
    }

    private fun stopPollNow() {
        // Only on Paused is there a scheduled fetch to cancel; cancel(false) does not interrupt a
        // running task. On Pausing, the running fetch reaches Paused in devicesHaveBeenFetched.
        if (setState(listOf(GoogleDeviceManagerState.Pausing, GoogleDeviceManagerState.Paused)) == GoogleDeviceManagerState.Paused) {
            deviceListFuture?.cancel(false)
            deviceListFuture = null
        }
    }

    private fun notifyListenersDeviceChanged(serialNumbers: List<String>) {
        if (serialNumbers.size == 0) { return }
        // Each listener gets one call per serial, in list order. The listener list is copied when
        // the task runs, so callbacks may add or remove listeners.
        threadWrapper.startTaskOnMainThread({
            for (sn in serialNumbers) {
                for (listener in listeners.toList()) { listener.deviceManagerDeviceChanged(sn) }
            }
        })
    }

    private fun notifyListenersDeviceListChanged() {
        threadWrapper.startTaskOnMainThread({
            for (listener in listeners.toList()) { listener.deviceManagerDeviceListChanged() }
        })
    }

    private fun notifyListenersDevicesLoaded() {
        threadWrapper.startTaskOnMainThread({
            for (listener in listeners.toList()) { listener.deviceManagerDevicesLoaded() }
        })
    }

    private fun updateDeviceList() {
        // Example: live {A, B}, cache {B, C}, nothing dirty. C is added as a copy of its cache
        // entry, A is dropped, and B is kept, updated from the cache if shouldUpdateDevice says
        // so. The list-changed event fires, and B is reported changed only when it was updated.
        val newDevices = hashMapOf<String, GoogleDevice>()
        var sendListChanged = false
        val updatedDevices = mutableListOf<String>()

        for ((deviceSerial, deviceCache) in deviceMapCache) {
            if (!_deviceMap.containsKey(deviceSerial) && !dirtyDevices.contains(deviceSerial)) {
                sendListChanged = true
                newDevices[deviceSerial] = deviceCache.copy()
            }
        }

        for ((deviceSerial, deviceLocal) in _deviceMap) {
            if (!(deviceMapCache.containsKey(deviceSerial)) && !dirtyDevices.contains(deviceSerial)) {
                sendListChanged = true
                continue
            }
            val deviceCache = deviceMapCache[deviceSerial]
            // Dirty devices keep their local values.
            if (deviceCache != null && deviceLocal.shouldUpdateDevice(deviceCache) && !dirtyDevices.contains(deviceSerial)) {
                updatedDevices.add(deviceSerial)
                deviceLocal.updateDeviceProperties(deviceCache)
            }
            newDevices[deviceSerial] = deviceLocal
        }

        _deviceMap = newDevices

        if (sendListChanged) { notifyListenersDeviceListChanged() }
        notifyListenersDeviceChanged(updatedDevices)

        if (!hasFetchedDevices) {
            hasFetchedDevices = true
            notifyListenersDevicesLoaded()
        }

    }

    private fun fetchDeviceState(serialNumber: String, counter:SimpleCounter) {
        // Parsed, unreadable and failed replies each increment the counter, so the cycle's target
        // is reached even when requests fail.
        threadWrapper.startSingleThreadTask({
            val command = GoogleApiCommandFactory().fetchDeviceState(serialNumber)
            GoogleApiHelper.instance.execute(
                command,
                { success ->
                    try {
                        // Writes go to the cache entry, not the live device; the next merge
                        // carries them over. A serial missing from the current cache is skipped.
                        val device = deviceMapCache[serialNumber]
                        device?.deviceState = Json.decodeFromJsonElement<GoogleDeviceState>(success.response!!.data)
                        device?.setIfLoaded()
                    } catch (e: IllegalArgumentException) {
                    }
                    counter.increment()
                },
                { counter.increment() }
            )
        })
    }

    private fun fetchDeviceData(serialNumber: String, counter: SimpleCounter) {
        threadWrapper.startSingleThreadTask({
            val command = GoogleApiCommandFactory().getDeviceData(serialNumber)
            GoogleApiHelper.instance.execute(
                command,
                { success ->
                    try {
                        val device = deviceMapCache[serialNumber]
                        device?.deviceData = Json.decodeFromJsonElement<GoogleDeviceData>(success.response!!.data)
                        device?.setIfLoaded()
                    } catch (e: IllegalArgumentException) {
                    }
                    counter.increment()
                },
                { counter.increment() }
            )
        })
    }

    private fun devicesHaveBeenFetched(successful: Boolean) {
        // A failed fetch skips the merge but still reschedules, so it is retried after
        // pollInterval. From Pausing the state becomes Paused; from Restarting it goes back to
        // PollScheduled.
        if (successful) { updateDeviceList() }
        val nextState = setState(listOf(GoogleDeviceManagerState.PollScheduled, GoogleDeviceManagerState.Paused))

        if (nextState == GoogleDeviceManagerState.PollScheduled) {
            deviceListFuture = threadWrapper.startSingleThreadTask({ fetchDeviceList() }, pollInterval)
        } else if (nextState == GoogleDeviceManagerState.Paused) {
            deviceListFuture = null
        }
    }

    private fun fetchDeviceList() {
        // Runs only from PollScheduled, so a scheduled task that fires after a stop does nothing.
        if (setState(listOf(GoogleDeviceManagerState.Fetching)) == null) { return }
        // Only edits made during this fetch are kept out of its merges.
        deviceMapCache = hashMapOf<String, GoogleDevice>()
        dirtyDevices = mutableSetOf<String>()

        val command = GoogleApiCommandFactory().getDevicesCommand()
        GoogleApiHelper.instance.execute(
            command,
            {
                try {
                    val deviceList = Json.decodeFromJsonElement<GoogleDeviceList>(it.response!!.data)
                    for (deviceListInfo in deviceList.devices) {
                        val device = GoogleDevice(deviceListInfo = deviceListInfo, deviceData = null, deviceState = null)
                        deviceMapCache[deviceListInfo.serialNumber] = device
                    }


                } catch (e: IllegalArgumentException) {
                    // An unreadable list is a failed fetch: no merge, so the known devices stay.
                    devicesHaveBeenFetched(false)
                    return@execute
                }

                // This first merge uses list entries alone, so new devices appear and missing ones
                // vanish before their data and state arrive.
                updateDeviceList()

                // One data request and one state request per device
                val count = deviceMapCache.size * 2
                // When the last of the replies is counted, the cache now holding data and state is
                // merged again and the next poll is scheduled; 3 devices give a count of 6.
                counter = SimpleCounter(count) { devicesHaveBeenFetched(true) }

                for ((dsn) in deviceMapCache) {
                    fetchDeviceData(dsn, counter!!)
                    fetchDeviceState(dsn, counter!!)
                }
            }, {
                devicesHaveBeenFetched(false)
            }
        )
    }

    override public fun onLogin() {
        // Drops the previous user's devices before polling starts.
        _deviceMap = hashMapOf<String, GoogleDevice>()
        startPolling()
    }

    override public fun onLogout() {
        // The live map is kept until the next login clears it.
        stopPollNow()
        hasFetchedDevices = false
    }


}
