/*
 * Keeps the app's one in-memory registry of devices, keyed by DSN, in step with DeviceService's
 * list, and passes device and session events on to registered listeners and LiveData observers.
 * When the service reports a changed list, refreshGarbeliaDevices stores every reported device and
 * starts its polling. It then drops devices that are gone and clears the selection if its DSN
 * vanished. Only when devices were added or removed does it push a name-sorted list on the main
 * thread and tell listeners. Login reloads per-user models, and logout stops polling and empties
 * the registry.
 */
package com.garbelia.connect.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.DeviceServiceListener
import com.garbelia.connect.service.UserService
import com.garbelia.connect.service.UserSessionListener
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.UnitOfMeasure
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

class GarbeliaDataModel private constructor() : DeviceServiceListener,
    UserSessionListener {


    companion object {
        /**
         * Declared before the init block, so the instance is already built when that block
         * registers it; registration happens the first time the companion is used.
         */
        @JvmField
        val instance = GarbeliaDataModel()

        val appId = "YOUR_APP_ID"

        val pushNotificationSenderId = "YOUR_SENDER_ID"

        init {
            // Register the shared instance for device and session events
            DeviceService.getInstance().addDeviceListListener(instance)
            UserService.instance.addUserSessionListener(instance)
        }

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Only a weak reference is held, so if the context has gone, a later refresh passes null to
     * patchAlerts.
     */
    fun init(applicationContext: Context) {
        contextRef = WeakReference<Context>(applicationContext)
    }


    /**
     * Callbacks run on whatever thread delivered the service event, iterating over a copy of the
     * listener list.
     */
    interface GarbeliaDeviceListener {
        fun onDeviceListChanged()
        fun onDeviceChanged(device: GarbeliaDevice)
    }

    enum class GarbeliaDeviceType() {
        Avenew, HEConnect, SmartHE, ClearLink, Aquasential, Evolife, Unknown
    }


    private var contextRef: WeakReference<Context>? = null

    var currentDevice: GarbeliaDevice? = null
    val garbeliaConfig = GarbeliaConfig()

    /**
     * Guarded by its own monitor; add, remove and every notification synchronize on it.
     */
    private val garbeliaDeviceListeners = ArrayList<GarbeliaDeviceListener>()
    private val deviceMap = hashMapOf<String, GarbeliaDevice>()

    /**
     * Seeded from the still-empty map, so observers first see an empty list until a refresh finds
     * a change.
     */
    private val deviceList = MutableLiveData<List<GarbeliaDevice>>(deviceMap.values.toList())

    override fun onDevicesLoaded() {
        // A copy, since a listener may remove itself while it is told.
        synchronized(garbeliaDeviceListeners) { garbeliaDeviceListeners.toList() }.forEach { listener -> listener.onDeviceListChanged() }
    }

    override fun onDeviceListChanged() {
        refreshGarbeliaDevices()
    }

    /**
     * A DSN not in the registry is ignored, so nobody is told about devices the model does not
     * hold.
     */
    override fun onDeviceChanged(dsn: String) {
        deviceMap[dsn]?.let {device ->
            synchronized(garbeliaDeviceListeners) { garbeliaDeviceListeners.toList() }.forEach { listener -> listener.onDeviceChanged(device) }
        }

    }

    override fun onLogin() {
        OnboardingSurveyModel.instance.reloadInstance()
        GoalsModel.getInstance().reloadInstance()
        AppSettingsModel.getInstance().reloadInstance()
        WifiOnboardingLogModel.getInstance().reloadInstance()
    }

    /**
     * Devices are cleared first, which stops their polling before the per-user models are cleared.
     */
    override fun onLogout() {
        clearGarbeliaDevices()
        OnboardingSurveyModel.instance.clearInstance()
        GoalsModel.getInstance().clearInstance()
        AppSettingsModel.getInstance().clearInstance()
    }

    fun onPause() {
        // Stop polling for device data
        deviceMap.values.forEach { it.stopPolling() }
    }

    fun onResume() {
        // Start polling for device data
        deviceMap.values.forEach { it.startPolling() }
    }

    /**
     * Null is ignored; adding the same listener twice keeps both entries, so it is notified twice,
     * and one remove drops only one copy.
     */
    fun addGarbeliaListener(garbeliaDeviceListener: GarbeliaDeviceListener?) {
        if (garbeliaDeviceListener != null) {
            synchronized(garbeliaDeviceListeners) {
                garbeliaDeviceListeners.add(garbeliaDeviceListener)
            }
        }
    }

    fun removeGarbeliaListener(garbeliaDeviceListener: GarbeliaDeviceListener?) {
        if (garbeliaDeviceListener != null) {
            synchronized(garbeliaDeviceListeners) {
                garbeliaDeviceListeners.remove(garbeliaDeviceListener)
            }
        }
    }

    /**
     * Example: the map holds A and B and the service returns B and C. C is new, so hasChanges is
     * set; B is replaced and polled again; A's polling stops and it is removed. If the same DSNs
     * come back, nothing is published even though the objects were replaced.
     */
    private fun refreshGarbeliaDevices() {
        val devices: List<GarbeliaDevice> = DeviceService.getInstance().deviceList
//         Add or update the current devices
        var hasChanges = false
        for (device in devices) {
            if (!deviceMap.containsKey(device.dsn)) {
                hasChanges = true
            }
            // Existing entries are overwritten with the service's current object for that DSN.
            deviceMap[device.dsn] = device

            // Runs for every listed device on each refresh, including devices that were already
            // polling.
            device.startPolling()

            val context = contextRef?.get();
            device.patchAlerts(context);
        }

        // Remove any devices that were not included in the latest device list
        val newDsns: Set<String> = devices.map {it.dsn}.toSet()
        // Iterates a copy of the keys, so removing entries inside the loop does not disturb the
        // iteration.
        for (dsn in HashSet(deviceMap.keys)) {
            if (!newDsns.contains(dsn)) {
                deviceMap[dsn]?.stopPolling()
                deviceMap.remove(dsn)
                hasChanges = true
            }
        }

        // Whenever our device list changes, make sure to clear the active device if it no longer exists
        if (currentDevice?.let{deviceMap.containsKey(it.dsn)} != true) {
            currentDevice = null
        }

        // If there were changes to the device list, update subscribers
        if (hasChanges) {
            // LiveData.setValue must run on the main thread; the list is built inside the task, so
            // it reflects the map when the task runs.
            ThreadWrapper().startTaskOnMainThread {
                val sortedList = deviceMap.values.toList().sortedBy {it.name}
                deviceList.setValue(sortedList)
            }

            // Listeners are told at once on the calling thread, so they may run before the
            // LiveData value is updated.
            synchronized(garbeliaDeviceListeners) { garbeliaDeviceListeners.toList() }.forEach{listener -> listener.onDeviceListChanged()}
        }
    }

    fun clearGarbeliaDevices() {
        deviceMap.values.forEach { it.stopPolling() }
        deviceMap.clear()
        currentDevice = null
        // setValue is allowed only on the main thread; other threads use postValue, which delivers
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deviceList.setValue(ArrayList())
        } else {
            deviceList.postValue(ArrayList<GarbeliaDevice>())
        }
    }

    /**
     * An unsorted snapshot, unlike the name-sorted list published through LiveData.
     */
    val garbeliaDevices: List<GarbeliaDevice> get() {
        return deviceMap.values.toList()
    }
    
    fun addDeviceListObserver(lifecycleOwner: LifecycleOwner, observer: Observer<List<GarbeliaDevice>>) = deviceList.observe(lifecycleOwner, observer)

    /**
     * observeForever must be called on the main thread, so it is posted; the observer is not yet
     * registered when this returns, and the caller must remove it later.
     */
    fun addDeviceListObserver(observer: Observer<List<GarbeliaDevice>>) =
        Handler(Looper.getMainLooper()).post { deviceList.observeForever(observer) }

    fun removeDeviceListObserver(observer: Observer<List<GarbeliaDevice>>) = Handler(Looper.getMainLooper()).post { deviceList.removeObserver(observer) }

    val hasFetchedDevices: Boolean get() {
        return DeviceService.getInstance().hasLoadedDevices
    }

    /**
     * Each current-device accessor returns the selection only if it is of the named type, and null
     * when nothing is selected or the type differs.
     */
    val currentSoftenerDevice: GarbeliaSoftenerDeviceBase? get() {
        return if (currentDevice is GarbeliaSoftenerDeviceBase) {
            currentDevice as GarbeliaSoftenerDeviceBase
        } else {
            null
        }
    }

    val currentPurifierDevice: GarbeliaPurifierDeviceBase? get() {
        return if (currentDevice is GarbeliaPurifierDeviceBase) {
            currentDevice as GarbeliaPurifierDeviceBase
        } else {
            null
        }
    }

    fun getCurrentClearlinkDevice(): GarbeliaClearlinkDevice? {
        return if (currentDevice is GarbeliaClearlinkDevice) {
            currentDevice as GarbeliaClearlinkDevice
        } else {
            null
        }
    }

    fun getCurrentSRODevice(): GarbeliaSRODevice? {
        return if (currentDevice is GarbeliaSRODevice) {
            currentDevice as GarbeliaSRODevice
        } else {
            null
        }
    }

    fun getCurrentGBEDevice(): GarbeliaGBEDevice? {
        return if (currentDevice is GarbeliaGBEDevice) {
            currentDevice as GarbeliaGBEDevice
        } else {
            null
        }
    }

    val currentGBXDevice: GarbeliaGBXDevice? get() {
        return if (currentDevice is GarbeliaGBXDevice) {
            currentDevice as GarbeliaGBXDevice
        } else {
            null
        }
    }

    fun getCurrentEvolifeDevice(): GarbeliaEvolifeDevice? {
        return if (currentDevice is GarbeliaEvolifeDevice) {
            currentDevice as GarbeliaEvolifeDevice
        } else {
            null
        }
    }

    /**
     * Only the country is compared, so en_US and es_US both give ounces, while en_GB gives
     * milliliters.
     */
    val drinkingWaterUnitOfMeasure: UnitOfMeasure get() {
        return if (Locale.getDefault().country == Locale.US.country) {
            UnitOfMeasure.Ounces
        } else {
            UnitOfMeasure.Milliliters
        }
    }

    val workingWaterUnitOfMeasure: UnitOfMeasure get() {
        return if (Locale.getDefault().country == Locale.US.country) {
            UnitOfMeasure.Gallons
        } else {
            UnitOfMeasure.Liters
        }
    }

    /**
     * Plain lookup by DSN; each typed variant below returns null both for an unknown DSN and for a
     * device of another type.
     */
    fun getGarbeliaDevice(dsn: String): GarbeliaDevice? {
        return deviceMap.get(dsn)
    }

    fun getSoftenerDeviceByDSN(dsn: String): GarbeliaSoftenerDeviceBase? {
        return deviceMap[dsn] as? GarbeliaSoftenerDeviceBase
    }

    fun getPurifierDeviceByDSN(dsn: String): GarbeliaPurifierDeviceBase? {
        return deviceMap[dsn] as? GarbeliaPurifierDeviceBase
    }

    fun getClearlinkDeviceByDSN(dsn: String): GarbeliaClearlinkDevice? {
        return deviceMap[dsn] as? GarbeliaClearlinkDevice
    }

    fun getSRODeviceByDSN(dsn: String): GarbeliaSRODevice? {
        return deviceMap[dsn] as? GarbeliaSRODevice
    }

    fun getGBEDeviceByDSN(dsn: String): GarbeliaGBEDevice? {
        return deviceMap[dsn] as? GarbeliaGBEDevice
    }

    fun getGBXDeviceByDSN(dsn: String): GarbeliaGBXDevice? {
        return deviceMap[dsn] as? GarbeliaGBXDevice
    }

}
