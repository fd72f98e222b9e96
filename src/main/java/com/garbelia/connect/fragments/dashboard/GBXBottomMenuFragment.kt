/*
 * Builds the bottom-sheet menu for a water softener and routes each choice to a dashboard tab, a
 * pushed screen, the reconnect flow or the unregister dialog. Every item wired through
 * setupClickHandler runs the same steps before its own action: it closes the sheet, makes this
 * device the current device in GarbeliaDataModel and shows the GBX tabs. The device comes from the
 * base class; newInstance passes only its dsn in the arguments. The add-salt and product-manual
 * items change with the device's features.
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
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.fragments.GarbeliaAboutDeviceFrag
import com.garbelia.connect.fragments.GarbeliaFlowFragment
import com.garbelia.connect.fragments.GarbeliaGBXAlertsFrag
import com.garbelia.connect.fragments.settings.showUnregisterUnitDialog
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment
import com.garbelia.connect.fragments.unit_settings.GarbeliaRemoteRegenFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.productManualLink
import com.garbelia.connect.util.shouldHideProductManual

/**
 * Garbelia Water Softener bottom sheet menu.
 */
class GBXBottomMenuFragment : BottomMenuFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Its return value is ignored; the menu layout inflated below is the view that gets
        // returned.
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because a fragment's returned view is attached by the fragment
        // system, not by the inflater.
        val menuView: View = inflater.inflate(R.layout.fragment_softener_bottom_menu_dialog, container, false)

        //dismiss menu if anywhere outside content area touched
        menuView.setOnClickListener { dismiss() }

        //product name
        val titleView = menuView.findViewById<TextView>(R.id.title)
        titleView.text = getString(R.string.dashboard_menu_title, device.name)

        //consume touches on the product name so the menu stays open
        titleView.setOnClickListener {}

        //"X" cancel button
        menuView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        // Opens the flow tab without a tab index, while the water-flow item below opens that tab
        // on its weekly view.
        setupClickHandler(menuView, R.id.unit_dashboard) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab)
        }
        setupClickHandler(menuView, R.id.water_flow) {
            activityDelegate?.selectGarbeliaTabById(
                R.id.flowTab, GarbeliaFlowFragment.FlowTabIndex.FlowWeekTab
            )
        }
        setupClickHandler(menuView, R.id.set_bypass) {
            activityDelegate?.selectGarbeliaTabById(R.id.bypassTab)
        }

        // Goes to the same tab as the unit-dashboard item.
        setupClickHandler(menuView, R.id.set_away_mode) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab)
        }

        setupClickHandler(menuView, R.id.force_regenerate) {
            activityDelegate?.pushFragment(GarbeliaRemoteRegenFragment())
        }

        setupClickHandler(menuView, R.id.alert_subscriptions) {
            activityDelegate?.pushFragment(GarbeliaGBXAlertsFrag.newInstance())
        }

        setupClickHandler(menuView, R.id.edit_unit_name) {
            activityDelegate?.pushFragment(GarbeliaDeviceRenameFragment.newInstance())
        }

        setupClickHandler(menuView, R.id.unit_info) {
            activityDelegate?.pushFragment(GarbeliaAboutDeviceFrag.newInstance())
        }

        setupClickHandler(menuView, R.id.reconnect_unit) {
            // Starts the connection flow with this device's type.
            activityDelegate?.startConnectionProcess(device.deviceType)
        }

        //unregister unit
        setupClickHandler(menuView, R.id.unregister_unit) {
            showUnregisterUnitDialog(requireActivity(), device)
        }

        productManualLocalization(menuView)

        //special cases for add salt menu item
        if ((device as GarbeliaGBXDevice).isFilterOnly) {
            //no-salt -> hide this menu item
            menuView.findViewById<View>(R.id.add_salt).visibility = View.GONE
        } else {
            //sets addSalt menu item click action
            setupClickHandler(menuView, R.id.add_salt) {
                // Filter-only units never reach this branch, so they have no salt action at all.
                activityDelegate?.selectGarbeliaTabById(R.id.saltTab)
            }

            //with a smart brine sensor, change link text to checking salt
            if ((device as GarbeliaGBXDevice).hasSmartBrineSensor) {
                // Only the label changes; the click still opens the salt tab.
                menuView.findViewById<TextView>(R.id.add_salt).setText(R.string.dashboard_menu_check_salt)
            }
        }

        return menuView
    }


    /**
     * Hides the manuals item when shouldHideProductManual returns true, null-checking it first;
     * otherwise a click opens productManualLink in any app that handles ACTION_VIEW.
     */
    private fun productManualLocalization(view: View) {

        if (shouldHideProductManual(context, device)) {
            val manualsView = view.findViewById<TextView>(R.id.product_manuals)
            if(manualsView != null) {
                manualsView.visibility = View.GONE
            }
        } else {
            setupClickHandler(view, R.id.product_manuals) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(productManualLink(context, device)))
            }
        }
    }


    companion object {
        /**
         * Stores only the dsn because Fragment arguments are kept when the fragment is recreated.
         */
        fun newInstance(softener: GarbeliaDevice) = GBXBottomMenuFragment().apply {
            arguments = bundleOf(deviceDsnKey to softener.dsn)
        }
    }


    /**
     * The id must exist in the layout, since findViewById returns null for a missing id. The
     * callback runs last, after the current device and GBX tabs are set, so the tab or screen it
     * opens belongs to this device.
     */
    private fun setupClickHandler(view: View, id: Int, callback: () -> Unit) {
        view.findViewById<TextView>(id).setOnClickListener {
            dismiss()
            GarbeliaDataModel.getInstance().currentDevice = device
            activityDelegate?.showGBXTabs()
            callback()
        }
    }

}
