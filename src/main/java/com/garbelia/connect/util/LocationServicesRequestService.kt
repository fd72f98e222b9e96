/*
 * Checks whether location services are on and, if not, asks the user to turn them on through the
 * Play services location settings dialog, then runs a caller's callback. promptToEnable stores the
 * callback and runs it at once when the settings check succeeds. When the user must resolve the
 * settings, the result reaches the fragment, which has to pass its request code to checkForEnabled
 * to run the same callback. The lazily created shared instance keeps that callback between the two
 * calls.
 */
package com.garbelia.connect.util

import android.content.Context
import android.content.IntentSender
import android.location.LocationManager
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

open class LocationServicesRequestService protected constructor() {
    /**
     * Callback of the latest promptToEnable call; a later call replaces it.
     */
    private var successHandler: Runnable? = null

    companion object {
        /**
         * Tags the resolution dialog result so checkForEnabled can recognise it.
         */
        private const val REQUEST_LOCATION_SERVICES = 3

        var instance: LocationServicesRequestService? = null
            /**
             * A null field is replaced by a new instance on read, so reading never yields null and
             * assigning null resets the shared object.
             */
            @JvmName("instanceValue") get() {
                if (field == null) {
                    field = LocationServicesRequestService()
                }
                return field
            }

        fun getInstance() = instance
    }

    open fun isLocationServicesEnabled(context: Context?): Boolean {
        val locationManager = context?.getSystemService(
                Context.LOCATION_SERVICE) as LocationManager
        // Only the network provider is checked, so GPS being on by itself counts as disabled.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    open fun promptToEnable(parent: Fragment, onSuccess: Runnable) {

        successHandler = onSuccess

        // Low power request with a 30 minute interval (30 * 60 * 1000 ms), used only to describe
        // the settings the check needs.
        val locationRequest: LocationRequest = LocationRequest.create()
            .setInterval(30 * 60 * 1000L)
            .setPriority(LocationRequest.PRIORITY_LOW_POWER)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(parent.requireContext())
        val task: Task<LocationSettingsResponse> =
            client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            successHandler?.run()
        }

        // Failures that are not resolvable are dropped, and the callback does not run.
        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {

                try {
                    // Started through the fragment so the dialog result comes back to that
                    // fragment tagged with REQUEST_LOCATION_SERVICES.
                    parent.startIntentSenderForResult(
                        exception.status.resolution!!.intentSender,
                        REQUEST_LOCATION_SERVICES,
                        null,
                        0,
                        0,
                        0,
                        null
                    )

                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Runs the stored callback for the matching request code without looking at what the user
     * chose; other codes are ignored.
     */
    open fun checkForEnabled(requestCode: Int) {
        if (requestCode == REQUEST_LOCATION_SERVICES) {
            successHandler?.run()
        }
    }
}
