package com.garbelia.connect.fragments.dashboard

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.GarbeliaDialogFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions

/**
 * Dialog that takes up the bottom of the screen on children.
 *
 */
abstract class BottomMenuFragment : GarbeliaDialogFragment() {
    private var garbeliaDevice: GarbeliaDevice? = null

    /**
     * Protected properties
     */
    protected val deviceDsnKey = "Device_DSN_Key"

    /**
     * Logs the screen event and creates the view of the menu.
     *
     * @param inflater Container inflater
     * @param container Parent view group for the fragment
     * @return The view of the fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logged every time the view is created, so recreation logs the screen again.
        FirebaseFunctions.getInstance().logScreenEvent("DeviceMeatballMenu")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Throws if read before onCreateDialog has resolved the device from the arguments.
     */
    protected var device: GarbeliaDevice
        get() = garbeliaDevice!!
        private set(newDevice) {
            garbeliaDevice = newDevice
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Arguments must hold a DSN under deviceDsnKey, and the data model must know that device.
        // Otherwise this throws when the dialog is created.
        val deviceDsn = args.getString(deviceDsnKey)!!
        device = GarbeliaDataModel.getInstance().getGarbeliaDevice(deviceDsn)!!
        val d = super.onCreateDialog(savedInstanceState)
        val window = d.window
        if (window != null) {
            window.setWindowAnimations(R.style.FlyUpFromBottom)
        }
        return d
    }

    /**
     * The gravity is reapplied on every resume, and setAttributes is called so the window takes up
     * the changed attributes.
     */
    override fun onResume() {
        super.onResume()
        // The following code will place the "Dialog" at the bottom of the screen
        dialog?.window?.setAttributes(dialog?.window?.attributes?.apply {
            gravity = Gravity.BOTTOM
        })
    }
}
