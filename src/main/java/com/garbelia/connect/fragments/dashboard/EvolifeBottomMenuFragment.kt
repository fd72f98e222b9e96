/*
 * Builds the menu dialog for an Evolife unit on a layout it shares with the softener menu, and
 * hides the bypass, away mode and alert subscription rows. A tap on the root view or the cancel
 * button dismisses the dialog. Each action row goes through setupClickHandler, which dismisses the
 * menu, makes this device current and shows the Evolife tabs before the row's own action runs.
 * Depending on the device, the product manual row is either hidden or opens the manual link.
 * newInstance puts only the device's dsn into the arguments, under deviceDsnKey.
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
import com.garbelia.connect.fragments.GarbeliaAboutDeviceFrag
import com.garbelia.connect.fragments.GarbeliaFlowFragment
import com.garbelia.connect.fragments.settings.showUnregisterUnitDialog
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment
import com.garbelia.connect.fragments.unit_settings.GarbeliaRemoteRegenFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.productManualLink
import com.garbelia.connect.util.shouldHideProductManual

class EvolifeBottomMenuFragment : BottomMenuFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_softener_bottom_menu_dialog, container, false)
        // Any click that reaches the root view closes the menu. The rows and the title handle
        // their own clicks.
        view.setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.title).let {
            it.text = getString(R.string.dashboard_menu_title, device.name)
            // Swallow clicks so they don't reach the dismissing root view
            it.setOnClickListener { }
        }
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener { dismiss() }
        // These rows are in the shared layout but are hidden for this device, so they get no
        // handlers.
        view.findViewById<View>(R.id.set_bypass).visibility = View.GONE
        view.findViewById<View>(R.id.set_away_mode).visibility = View.GONE
        view.findViewById<View>(R.id.alert_subscriptions).visibility = View.GONE

        setupClickHandler(view, R.id.unit_dashboard) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab)
        }
        // Like unit_dashboard, this row selects flowTab, but it also asks for the week tab.
        setupClickHandler(view, R.id.water_flow) {
            activityDelegate?.selectGarbeliaTabById(R.id.flowTab, GarbeliaFlowFragment.FlowTabIndex.FlowWeekTab)
        }
        setupClickHandler(view, R.id.add_salt) {
            activityDelegate?.selectGarbeliaTabById(R.id.saltTab)
        }
        setupClickHandler(view, R.id.force_regenerate) {
            activityDelegate?.pushFragment(GarbeliaRemoteRegenFragment())
        }
        setupClickHandler(view, R.id.edit_unit_name) {
            activityDelegate?.pushFragment(GarbeliaDeviceRenameFragment.newInstance())
        }
        setupClickHandler(view, R.id.unit_info) {
            activityDelegate?.pushFragment(GarbeliaAboutDeviceFrag.newInstance())
        }
        setupClickHandler(view, R.id.reconnect_unit) {
            activityDelegate?.startConnectionProcess(device.deviceType)
        }
        setupClickHandler(view, R.id.unregister_unit) {
            showUnregisterUnitDialog(requireActivity(), device)
        }

        productManualLocalization(view)

        return view
    }

    private fun productManualLocalization(view: View) {
        // Hiding uses a nullable lookup, so a layout without product_manuals is allowed. The else
        // branch goes through setupClickHandler, which does need the row to exist.
        if (shouldHideProductManual(context, device)) {
            view.findViewById<TextView?>(R.id.product_manuals)?.let { it.visibility = View.GONE }
        } else {
            setupClickHandler(view, R.id.product_manuals) {
                // The link is opened with ACTION_VIEW, so the handling activity decides how it is
                // shown.
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(productManualLink(context, device)))
            }
        }
    }

    /**
     * Every handled row must exist in the layout, because the non-null lookup fails on a missing
     * id. The menu is dismissed, this device is made current and the Evolife tabs are shown before
     * the callback runs, so the screen it opens works on this device.
     */
    private fun setupClickHandler(view: View, id: Int, callback: () -> Unit) {
        view.findViewById<TextView>(id).setOnClickListener {
            dismiss()
            GarbeliaDataModel.getInstance().currentDevice = device
            activityDelegate?.showEvolifeTabs()
            callback()
        }
    }

    companion object {
        /**
         * Only the dsn is stored, under deviceDsnKey. The device object itself is not put in the
         * arguments.
         */
        fun newInstance(evolife: GarbeliaDevice): EvolifeBottomMenuFragment {
            return EvolifeBottomMenuFragment().apply {
                arguments = bundleOf(deviceDsnKey to evolife.dsn)
            }
        }
    }
}
