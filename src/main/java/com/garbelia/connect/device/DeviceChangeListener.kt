/*
 * Waits for a verified change to one device and reports the outcome through callbacks.
 * Construction registers the listener with DeviceService and schedules a timeout task through
 * ThreadWrapper. Two things can end the wait: a matching onDeviceChanged that passes
 * verifyDeviceChange, or the task scheduled with failureTimeout. Either one unregisters the
 * listener and posts onSuccess or onFailure through startTaskOnMainThread.
 */
package com.garbelia.connect.device

import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.DeviceServiceListener
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.TimeSpan
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class DeviceChangeListener(val dsn: String, val verifyDeviceChange: () -> Boolean, val onSuccess: () -> Unit, val onFailure: () -> Unit) : DeviceServiceListener {
    private val threadWrapper: ThreadWrapper = ThreadWrapper()
    private var timeoutFuture: Future<*>

    init {
        DeviceService.instance.addDeviceListListener(this)
        timeoutFuture = threadWrapper.startSingleThreadTask({
            DeviceService.instance.removeDeviceListListener(this)
            threadWrapper.startTaskOnMainThread {
                this.onFailure()
            }
        }, failureTimeout)
    }

    override fun onDeviceChanged(dsn: String) {
        if (dsn == this.dsn) {
            // A change that fails this check is ignored, and the listener stays registered until a
            // later change passes or the timeout task runs.
            if (this.verifyDeviceChange()) {
                // This is cancelled first so that the scheduled failure task does not also report
                // onFailure.
                timeoutFuture.cancel(true)
                DeviceService.instance.removeDeviceListListener(this)
                threadWrapper.startTaskOnMainThread {
                    this.onSuccess()
                }
            }
        }
    }

    override fun onDeviceListChanged() {
        // no op
    }

    override fun onDevicesLoaded() {
        // no op
    }

    companion object {
        val failureTimeout = TimeSpan(60, TimeUnit.SECONDS)
    }
}
