/*
 * Builds the dialog menu shown for one purifier on the dashboard, where each row either switches
 * the main screen to a tab or pushes a detail screen for that unit. The device's DSN is passed in
 * through the arguments, and the inherited `device` property is read throughout. Every row is
 * wired through setupClickHandler. It dismisses the dialog, makes this device the data model's
 * current device and shows the purifier tabs before running the row's own action, so each action
 * runs with this unit already selected. The product manual row is either hidden or made to open a
 * link, and SRO units lose the power save row.
 */
package com.garbelia.connect.fragments.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.fragments.GarbeliaAboutDeviceFrag
import com.garbelia.connect.fragments.GarbeliaFilterFragment
import com.garbelia.connect.fragments.GarbeliaPowerSaveModeFragment
import com.garbelia.connect.fragments.GarbeliaPurifierAlertsFrag
import com.garbelia.connect.fragments.GarbeliaWaterPropFragment
import com.garbelia.connect.fragments.settings.showUnregisterUnitDialog
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.productManualLink
import com.garbelia.connect.util.shouldHideProductManual

class PurifierBottomMenuFragment : BottomMenuFragment() {

    companion object {
        /**
         * Only the device's DSN goes into the arguments bundle, under the key the base class
         * defines, not the device object itself.
         */
        fun newInstance(purifier: GarbeliaDevice): PurifierBottomMenuFragment {
            val f = PurifierBottomMenuFragment()

            f.arguments = bundleOf(f.deviceDsnKey to  purifier.dsn)

            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base result is discarded; this class inflates its own layout instead.
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        val view = inflater.inflate(R.layout.fragment_purifier_bottom_menu_dialog, container, false)

        // click outside of dialog to dismiss
        view.setOnClickListener { dismiss() }

        view.findViewById<TextView>(R.id.title).apply {
            text = getString(R.string.dashboard_menu_title, device.name)
            // click in dialog does nothing
            setOnClickListener { }
        }
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener { dismiss() }

        // For the tab rows, setupClickHandler has already called showPurifierTabs by the time this
        // selection runs.
        setupClickHandler(view, R.id.unit_dashboard) {
            activityDelegate?.selectGarbeliaTabById(R.id.filterTab)
        }

        // Opens the same tab as the dashboard row, but at its weekly page.
        setupClickHandler(view, R.id.water_flow) {
            activityDelegate?.selectGarbeliaTabById(
                R.id.filterTab,
                GarbeliaFilterFragment.FilterTabIndex.FilterWeekTab
            )
        }

        setupClickHandler(view, R.id.view_impact) {
            activityDelegate?.selectGarbeliaTabById(R.id.impactTab)
        }

        setupClickHandler(view, R.id.contaminants_removed) {
            // The flag is set before the tab switch so that it is already in place when the switch
            // happens.
            activityDelegate?.showHealthNumbers = true
            activityDelegate?.selectGarbeliaTabById(R.id.healthTab)
        }

        setupClickHandler(view, R.id.water_properties) {
            // These screens are created without arguments, so the only device context handed over
            // is the current device that setupClickHandler set just before.
            activityDelegate?.pushFragment(GarbeliaWaterPropFragment.newInstance())
        }

        setupClickHandler(view, R.id.alert_subscriptions) {
            activityDelegate?.pushFragment(GarbeliaPurifierAlertsFrag.newInstance())
        }

        setupClickHandler(view, R.id.edit_unit_name) {
            activityDelegate?.pushFragment(GarbeliaDeviceRenameFragment.newInstance())
        }

        setupClickHandler(view, R.id.power_save_mode) {
            activityDelegate?.pushFragment(GarbeliaPowerSaveModeFragment.newInstance())
        }


        setupClickHandler(view, R.id.unit_info) {
            activityDelegate?.pushFragment(GarbeliaAboutDeviceFrag.newInstance())
        }

        setupClickHandler(view, R.id.reconnect_unit) {
            // Reconnecting is started from the device type only.
            activityDelegate?.startConnectionProcess(device.deviceType)
        }

        setupClickHandler(view, R.id.unregister_unit) {
            // The confirmation is shown on the host activity, because this dialog has already been
            // dismissed by the time the callback runs.
            showUnregisterUnitDialog(requireActivity(), device)
        }

        // do we show product manuals
        productManualLocalization(view)

        // hide/show stuff per hardware
        if(device is GarbeliaSRODevice) {
            // The power save row's handler was attached above, but a GONE view cannot be tapped.
            view.findViewById<View>(R.id.power_save_mode).visibility = View.GONE
        }

        return view
    }

    /**
     * Hides the product manuals entry or makes it open the manual link.
     */
    private fun productManualLocalization(parentView: View){
        // show/hide product manual
        if( shouldHideProductManual(context, device)) {
            // The safe call lets a layout without this row pass without failing.
            parentView.findViewById<TextView>(R.id.product_manuals)?.apply {
                visibility = View.GONE
            }
        } else {
            // click behaviour for manuals
            setupClickHandler(parentView, R.id.product_manuals) {
                // The link is worked out at tap time rather than when the menu is built.
                val url = productManualLink(context, device)
                val mainIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = url
                }
                startActivity(mainIntent)
            }
        }
    }


    /**
     * Each id must exist in the inflated layout, because a missing view makes setOnClickListener
     * fail on null. The order inside the listener is fixed: dismiss, select the device, show the
     * tabs, then run the callback.
     */
    private fun setupClickHandler(parentView: View, id: Int, callback: () -> Unit) {
        parentView.findViewById<TextView>(id).setOnClickListener {
            dismiss()
            // set our device as the current one
            GarbeliaDataModel.getInstance().currentDevice = device
            // make sure we are showing tabs
            activityDelegate?.showPurifierTabs()
            callback()
        }
    }
}
