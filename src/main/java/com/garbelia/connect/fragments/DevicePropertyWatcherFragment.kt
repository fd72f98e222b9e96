package com.garbelia.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel

/**
 * Base fragment for screens that need to know when one of their devices' properties changes.
 */
abstract class DevicePropertyWatcherFragment : MainActivityDelegateFragment, GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * Argument key under which a device DSN is passed in; it takes precedence over devices given
     * to the constructor.
     */
    protected val deviceDsnKey: String = "Device_DSN_Key"
    private var initialDevices: List<GarbeliaDevice>?

    private var garbeliaDevice: GarbeliaDevice? = null
    /**
     * The first of [devices], or null when there are none.
     */
    protected val device: GarbeliaDevice?
        get() = garbeliaDevices.getOrNull(0)

    private var garbeliaDevices: List<GarbeliaDevice> = emptyList()
    /**
     * The devices that were passed in on creation as an argument. Setting them calls [onPropertyUpdated].
     */
    protected var devices: List<GarbeliaDevice>
        get() = garbeliaDevices
        set(value) {
            // The list is stored before the callback runs, so subclasses read the new value in
            // onPropertyUpdated.
            garbeliaDevices = value
            onPropertyUpdated()
        }

    protected abstract fun onPropertyUpdated()

    constructor(initialDevices: List<GarbeliaDevice>): super(){
        this.initialDevices = initialDevices
    }

    constructor(): super() {
        this.initialDevices = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device DSN in the arguments takes precedence over the devices given to the constructor.
        val dsn = arguments?.getString(deviceDsnKey)
        if (dsn != null && dsn.isNotEmpty()) {
            // A DSN the model has no device for gives an empty list; the constructor devices are
            // not used instead.
            initialDevices = listOfNotNull(GarbeliaDataModel.getInstance().getGarbeliaDevice(dsn))
        }
        garbeliaDevice = initialDevices?.firstOrNull()
        garbeliaDevices = initialDevices ?: listOf()
        // Only used once; from here on the devices come from the setter of devices.
        initialDevices = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val model = GarbeliaDataModel.getInstance()
        // Tied to the view lifecycle, so each recreated view gets one observer and the old one is
        // removed with the old view.
        model.addDeviceListObserver(viewLifecycleOwner) {
            onPropertyUpdated()
        }
        return view
    }

    override fun onResume() {
        super.onResume()

        GarbeliaDataModel.getInstance().addGarbeliaListener(this)
        // Updates were not received while paused, so the screen is refreshed on every resume.
        onPropertyUpdated()
    }

    override fun onPause() {
        super.onPause()

        GarbeliaDataModel.getInstance().removeGarbeliaListener(this)
    }

    override fun onDeviceChanged(device: GarbeliaDevice) {
        try {
            // Implement GarbeliaDeviceListener as resumed, so that we don't get updates when in the backstack.
            if (device == this.device) {
                onPropertyUpdated()
            }
        } catch (_: IllegalStateException) {

        }
    }

    /**
     * Left empty because list changes already reach onPropertyUpdated through the observer added
     * in onCreateView.
     */
    override fun onDeviceListChanged() {
    }
}
