/*
 * Shows a bottom-sheet menu of actions for one GBE unit. It is built by newInstance, which stores
 * only the device's dsn under deviceDsnKey, and it reads the device back through the inherited
 * device property. Every menu entry goes through setupClickHandler, which runs the same steps
 * before that entry's own action: it dismisses the menu, makes this device the data model's
 * current device, and shows the GBE tabs.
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
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.fragments.GarbeliaAboutDeviceFrag
import com.garbelia.connect.fragments.GarbeliaFlowFragment
import com.garbelia.connect.fragments.GarbeliaGBEAlertsFrag
import com.garbelia.connect.fragments.settings.showUnregisterUnitDialog
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment
import com.garbelia.connect.fragments.unit_settings.GarbeliaRemoteRegenFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.productManualLink
import com.garbelia.connect.util.shouldHideProductManual

class GBEBottomMenuFragment : BottomMenuFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by the base class is ignored; the layout inflated below is the one
        // that gets returned.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(
            R.layout.fragment_softener_bottom_menu_dialog,
            container,
            false
        )

        // Cancel when clicking outside
        view.setOnClickListener { dismiss() }

        val title = view.findViewById<TextView>(R.id.title)
        // The device's name fills the dashboard_menu_title format string.
        title.text = getString(R.string.dashboard_menu_title, device.name)
        // Consume clicks on the menu heading so they don't dismiss the menu
        title.setOnClickListener { }

        val cancelButton = view.findViewById<ImageButton>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            dismiss()
        }

        this.setupClickHandler(view, R.id.unit_dashboard) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab)
        }
        this.setupClickHandler(view, R.id.water_flow) {
            // Opens the same flow tab as the dashboard entry, but with FlowWeekTab selected inside
            // it.
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab, GarbeliaFlowFragment.FlowTabIndex.FlowWeekTab)
        }
        this.setupClickHandler(view, R.id.set_bypass) {
            activityDelegate?.selectGarbeliaTabById(R.id.bypassTab)
        }
        this.setupClickHandler(view, R.id.add_salt) {
            activityDelegate?.selectGarbeliaTabById(R.id.saltTab)
        }

        // Away mode opens the flow tab
        this.setupClickHandler(view, R.id.set_away_mode) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab)
        }

        this.setupClickHandler(view, R.id.force_regenerate) {
            activityDelegate?.pushFragment(GarbeliaRemoteRegenFragment())
        }
        this.setupClickHandler(view, R.id.alert_subscriptions) {
            activityDelegate?.pushFragment(GarbeliaGBEAlertsFrag.newInstance())
        }
        this.setupClickHandler(view, R.id.edit_unit_name) {
            activityDelegate?.pushFragment(GarbeliaDeviceRenameFragment.newInstance())
        }
        this.setupClickHandler(view, R.id.unit_info) {
            activityDelegate?.pushFragment(GarbeliaAboutDeviceFrag.newInstance())
        }

        this.setupClickHandler(view, R.id.reconnect_unit) {
            // The device type goes to the activity, which starts the connection process for that
            // kind of unit.
            activityDelegate?.startConnectionProcess(device.deviceType)
        }

        this.setupClickHandler(view, R.id.unregister_unit) {
            // Unregister also goes through setupClickHandler, so the menu has already closed and
            // the current device is set when the dialog opens.
            showUnregisterUnitDialog(requireActivity(), device)
        }
        this.productManualLocalization(view)

        // The cast throws if the device is not a GarbeliaGBEDevice, so this menu must only be
        // opened for GBE devices. With a smart brine sensor only the label changes to "check
        // salt". The click still opens the salt tab.
        if ((device as GarbeliaGBEDevice).hasSmartBrineSensor) {
            val menuCheckSalt = view.findViewById<TextView>(R.id.add_salt)
            menuCheckSalt.setText(R.string.dashboard_menu_check_salt)
        }

        return view
    }

    private fun productManualLocalization(view: View) {
        val linkText = view.findViewById<TextView>(R.id.product_manuals)
        // If the manual is hidden, the row is set to GONE and gets no click handler. Otherwise a
        // click opens the product manual link through an ACTION_VIEW intent.
        if (shouldHideProductManual(context, device)) {
            linkText?.visibility = View.GONE
        } else {
            this.setupClickHandler(view, R.id.product_manuals) {
                startActivity(
                    Intent(Intent.ACTION_VIEW).setData(productManualLink(context, device))
                )

            }
        }
    }

    /**
     * findViewById is not null-checked here, so every id passed in must be a TextView in this
     * layout. The callback runs last, so whatever it opens sees currentDevice already set. If
     * activityDelegate is null, only the dismiss and the currentDevice assignment take effect.
     */
    private fun setupClickHandler(view: View, id: Int, callback: () -> Unit) {
        val listItemView = view.findViewById<TextView>(id)
        listItemView.setOnClickListener {
            dismiss()
            GarbeliaDataModel.getInstance().currentDevice = device
            activityDelegate?.showGBETabs()
            callback()
        }
    }


    companion object {
        /**
         * Only the dsn goes into the arguments, not the device object itself.
         */
        fun newInstance(gbe: GarbeliaDevice) =
            GBEBottomMenuFragment().apply {
                arguments = bundleOf(
                    deviceDsnKey to gbe.dsn
                )
            }
    }

}
