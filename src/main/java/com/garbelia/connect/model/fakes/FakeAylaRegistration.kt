/*
 * Fakes the registration flow without issuing any request. fetchCandidate hands back an AP-mode
 * candidate with an empty token, and registerCandidate reports a device built from the data
 * model's first known device. Both invoke the success listener before returning, never use the
 * error listener, and return null, so callers get no request object to track. The private device
 * subclass copies the DSN and maps the device type to an OEM model string.
 */
package com.garbelia.connect.model.fakes

import com.android.volley.Response
import com.garbelia.aylasdk.AylaAPIRequest
import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaDeviceManager
import com.garbelia.aylasdk.error.ErrorListener
import com.garbelia.aylasdk.setup.AylaRegistration
import com.garbelia.aylasdk.setup.AylaRegistrationCandidate
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel

class FakeAylaRegistration(deviceManager: AylaDeviceManager?) : AylaRegistration(deviceManager) {
    override fun fetchCandidate(
        dsn: String?,
        registrationType: AylaDevice.RegistrationType?,
        successListener: Response.Listener<AylaRegistrationCandidate>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        val candidate = AylaRegistrationCandidate()
        candidate.registrationType = AylaDevice.RegistrationType.APMode
        candidate.registrationToken = ""
        // The listener runs synchronously on the caller's thread, so code after the call sees the
        // callback as already done.
        successListener.onResponse(candidate)
        return null
    }

    override fun registerCandidate(
        candidate: AylaRegistrationCandidate,
        successListener: Response.Listener<AylaDevice>,
        errorListener: ErrorListener
    ): AylaAPIRequest<*>? {
        // Ignores the candidate and reports the first known device as registered. first() throws
        // NoSuchElementException when garbeliaDevices is empty.
        val ayla = GarbeliaDataModel.instance.garbeliaDevices.first()
        successListener.onResponse(FakeAylaDevice(ayla))
        return null
    }

    private class FakeAylaDevice(device: GarbeliaDevice) : AylaDevice() {
        init {
            dsn = device.dsn
            // Any device type without a branch here leaves oemModel null.
            oemModel = when (device.deviceType) {
                GarbeliaDataModel.GarbeliaDeviceType.ClearLink -> "01033039-DEV"
                GarbeliaDataModel.GarbeliaDeviceType.HEConnect -> "01030728-DEV"
                GarbeliaDataModel.GarbeliaDeviceType.SmartHE -> "GBX-DEV"
                GarbeliaDataModel.GarbeliaDeviceType.Aquasential -> "SRO-DEV"
                else -> null
            }
        }
    }
}
