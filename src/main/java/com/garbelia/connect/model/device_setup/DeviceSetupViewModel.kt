/*
 * Holds the state of the device Wi-Fi onboarding flow and passes each step to
 * WiFiOnboardingService, exposing the results as LiveData. onCreate must run first: it registers
 * this object as the service's setup listener and resets the lists, the selections and the flags.
 * garbeliaDeviceSsid must be set before connectToDevice, and selectedWifi before
 * connectDeviceToWifi, because both are asserted non-null. Service callbacks write through
 * postValue, so they may arrive on any thread, and the caller's onSuccess and onError lambdas run
 * on whatever thread the service calls back on.
 */
package com.garbelia.connect.model.device_setup

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.DeviceSetupListener
import com.garbelia.connect.service.WiFiOnboardingService
import com.garbelia.connect.service.WifiOnboardingCallback
import com.garbelia.connect.service.WifiOnboardingErrorType
import com.garbelia.connect.service.WifiScanResults
import com.garbelia.connect.util.inTestModeOverridesAndroidRequiresGarbeliaDeviceToBeChosenFromSystemPicker

class DeviceSetupViewModel(application: Application)
    : AndroidViewModel(application), DeviceSetupListener
{
    // Fetched once, when the view model is built, and every service call below goes through this
    // instance.
    private val wifiOnboardingService = WiFiOnboardingService.getInstance()

    // Both flags are set true only by the listener callbacks at the end of the class, and onCreate
    // resets them to false.
    val deviceConnected: MutableLiveData<Boolean> = MutableLiveData(false)
    val deviceRegistered: MutableLiveData<Boolean> = MutableLiveData(false)

    // Null and an empty list are different states here: onCreate sets an empty list, while
    // clearDiscoveredDevices sets null.
    private val mutableDiscoveredDevices: MutableLiveData<List<String>?> = MutableLiveData(null)
    val discoveredDevices: LiveData<List<String>?> get() = mutableDiscoveredDevices

    // Has no value until onCreate sets an empty result. After that it is filled by
    // searchForDevices on the system-picker path, by connectToDevice and by updateAccessPoints.
    private val mutableDiscoveredWifis: MutableLiveData<WifiScanResults> = MutableLiveData()
    val discoveredWifis: LiveData<WifiScanResults> get() = mutableDiscoveredWifis

    var currentDeviceType: GarbeliaDataModel.GarbeliaDeviceType? = null
    // Any non-null value makes shouldShowInstructionsImmediately return true, and onCreate clears
    // it.
    var reconnectingDevice: GarbeliaDataModel.GarbeliaDeviceType? = null
    var selectedWifi: WifiScanResults.Result? = null
    var selectedWifiPassword: String? = null

    var garbeliaDeviceSsid: String? = null

    // Becomes true only when connectToDevice succeeds, and updateAccessPoints leaves it unchanged.
    private val mutableHasDiscoveredWifis = MutableLiveData(false)
    val hasDiscoveredWifis: LiveData<Boolean> get() = mutableHasDiscoveredWifis

    fun shouldShowInstructionsImmediately(): Boolean = reconnectingDevice != null
    // Gives false for a null or Unknown currentDeviceType.
    fun deviceHasInstructions(): Boolean = DeviceCollectionViewModel.deviceHasInstructions(currentDeviceType)

    // Registers this as the listener so the service's connected and registered callbacks update
    // the flags below. currentDeviceType and garbeliaDeviceSsid are left unchanged.
    fun onCreate() {
        wifiOnboardingService.deviceSetupListener = this

        // The lists are set synchronously with value, which must run on the main thread, so
        // observers see the reset at once. The flags below use postValue and are applied later.
        mutableDiscoveredDevices.value = listOf()

        // Builds the same empty result as clearDiscoveredWifis, but sets it synchronously.
        val results = WifiScanResults()
        results.results = listOf()
        mutableDiscoveredWifis.value = results

        reconnectingDevice = null
        selectedWifi = null
        selectedWifiPassword = null

        deviceConnected.postValue(false)
        deviceRegistered.postValue(false)
        mutableHasDiscoveredWifis.postValue(false)
    }

    fun disconnectFromDevice(context: Context) {
        wifiOnboardingService.disconnectFromDevice(context)
    }

    fun searchForDevices(
        context: Context,
        onError: (WifiOnboardingErrorType) -> Unit
    ) {
        // On Android 10 (API Q) and above, unless the test override is on, the service searches
        // and connects in one step. The result is then a WifiScanResults, not a list of device
        // names.
        if (androidRequiresGarbeliaDeviceToBeChosenFromSystemPicker()) {
            wifiOnboardingService.searchForAndConnectToDevice(context,
                object : WifiOnboardingCallback<WifiScanResults> {
                    override fun onSuccess(result: WifiScanResults) {
                        mutableDiscoveredWifis.postValue(result)
                    }

                    override fun onError(error: WifiOnboardingErrorType) {
                        onError.invoke(error)
                    }
                })
        }
        else {
            // On older versions the service returns device names as strings, and they go to
            // discoveredDevices.
            wifiOnboardingService.searchForDevices(context,
                object : WifiOnboardingCallback<List<String>> {
                    override fun onSuccess(result: List<String>) {
                        mutableDiscoveredDevices.postValue(result)
                    }

                    override fun onError(error: WifiOnboardingErrorType) {
                        onError.invoke(error)
                    }
                })
        }
    }

    fun connectToDevice(
        context: Context,
        onError: (WifiOnboardingErrorType) -> Unit
    ) {
        // Throws if garbeliaDeviceSsid was not set before this call.
        wifiOnboardingService.connectToDevice(context, garbeliaDeviceSsid!!,
            object : WifiOnboardingCallback<WifiScanResults> {
                override fun onSuccess(result: WifiScanResults) {
                    // This success path is the only place where the flag becomes true, so an error
                    // leaves it false.
                    mutableHasDiscoveredWifis.postValue(true)
                    mutableDiscoveredWifis.postValue(result)
                }

                override fun onError(error: WifiOnboardingErrorType) {
                    onError.invoke(error)
                }
            })
    }

    fun updateAccessPoints(
        onSuccess: () -> Unit,
        onError: (WifiOnboardingErrorType) -> Unit
    ) {
        // The list is emptied first so that no stale networks remain during the refresh. If the
        // refresh fails, the list stays empty.
        clearDiscoveredWifis()

        wifiOnboardingService.updateAccessPointList(
            object : WifiOnboardingCallback<WifiScanResults> {
                override fun onSuccess(result: WifiScanResults) {
                    mutableDiscoveredWifis.postValue(result)
                    // The caller's onSuccess runs right after the post, possibly before observers
                    // receive the new list, because postValue delivers later.
                    onSuccess.invoke()
                }

                override fun onError(error: WifiOnboardingErrorType) {
                    onError.invoke(error)
                }
            })
    }

    fun connectDeviceToWifi(
        context: Context,
        onSuccess: () -> Unit,
        onError: (WifiOnboardingErrorType) -> Unit
    ) {
        // selectedWifi!! throws if no network has been chosen. The service's String result is
        // ignored, so only success or failure reaches the caller.
        wifiOnboardingService.connectDeviceToWifi(context, selectedWifi!!, selectedWifiPassword,
            object : WifiOnboardingCallback<String> {
                override fun onSuccess(result: String) {
                    onSuccess.invoke()
                }

                override fun onError(error: WifiOnboardingErrorType) {
                    onError.invoke(error)
                }
            })
    }

    fun retryDeviceRegistration(
        context: Context,
        onSuccess: () -> Unit,
        onError: (WifiOnboardingErrorType) -> Unit
    ) {
        // As in connectDeviceToWifi, the result string is ignored.
        wifiOnboardingService.retryRegistration(context, object : WifiOnboardingCallback<String> {
            override fun onSuccess(result: String) {
                onSuccess.invoke()
            }

            override fun onError(error: WifiOnboardingErrorType) {
                onError.invoke(error)
            }
        })
    }

    fun clearDiscoveredDevices() {
        // Sets the value synchronously, so it must be called on the main thread.
        mutableDiscoveredDevices.value = null
    }

    // The service calls this through DeviceSetupListener once onCreate has registered this object,
    // and postValue lets the call come from a background thread.
    override fun deviceConnected() {
        deviceConnected.postValue(true)
    }

    override fun deviceRegistered() {
        deviceRegistered.postValue(true)
    }

    fun androidRequiresGarbeliaDeviceToBeChosenFromSystemPicker(): Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
            && !inTestModeOverridesAndroidRequiresGarbeliaDeviceToBeChosenFromSystemPicker()
    }

    // Returns whatever the service currently holds, which may be null.
    fun newRegisteredDevice(): GarbeliaDevice? {
        return wifiOnboardingService.newRegisteredDevice
    }

    fun clearDiscoveredWifis() {
        // Uses postValue, unlike onCreate, so it may be called off the main thread. An empty list,
        // not null, stands for no networks.
        val results = WifiScanResults()
        results.results = listOf()
        mutableDiscoveredWifis.postValue(results)
    }
}
