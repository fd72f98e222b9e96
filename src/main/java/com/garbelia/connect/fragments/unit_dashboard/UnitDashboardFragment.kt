/*
 * Shows a unit's dashboard as three lists of status, activity and action items, rebuilt from the
 * current device each time onPropertyUpdated runs. onCreateView picks an insights model by device
 * type and attaches each RecyclerView to an adapter held in a field, so later updates only submit
 * new lists to those same adapters. Each build method passes its candidates to listOfNotNull, so
 * any null result is dropped. onPropertyUpdated hides the label or container of any list that
 * comes out empty before submitting it.
 */
package com.garbelia.connect.fragments.unit_dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.DevicePropertyWatcherFragment
import com.garbelia.connect.fragments.unit_dashboard.action.UnitDashboardActionItem
import com.garbelia.connect.fragments.unit_dashboard.action.UnitDashboardActionListAdapter
import com.garbelia.connect.fragments.unit_dashboard.action.buildUnitDashboardRecordSaltAdditionAction
import com.garbelia.connect.fragments.unit_dashboard.action.buildUnitDashboardBypassAction
import com.garbelia.connect.fragments.unit_dashboard.activity.UnitDashboardActivityItem
import com.garbelia.connect.fragments.unit_dashboard.activity.UnitDashboardActivityListAdapter
import com.garbelia.connect.fragments.unit_dashboard.activity.UnitDashboardSoftenerTreatingNowActivity
import com.garbelia.connect.fragments.unit_dashboard.activity.UnitDashboardTDSReductionActivityItem
import com.garbelia.connect.fragments.unit_dashboard.status.UnitDashboardStatusItem
import com.garbelia.connect.fragments.unit_dashboard.status.UnitDashboardStatusListAdapter
import com.garbelia.connect.fragments.unit_dashboard.status.buildUnitDashboardLowBatteryStatusItem
import com.garbelia.connect.fragments.unit_dashboard.status.buildUnitDashboardLowSaltStatusItem
import com.garbelia.connect.fragments.unit_dashboard.status.buildUnitDashboardMiscellaneousProblemStatusItem
import com.garbelia.connect.fragments.unit_dashboard.status.buildUnitDashboardSystemGoodItem
import com.garbelia.connect.model.water_insights.DrinkingWaterInsightsModel
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.model.water_insights.WorkingWaterInsightsModel

class UnitDashboardFragment: DevicePropertyWatcherFragment() {
    /**
     * Set in onCreateView to WorkingWaterInsightsModel for softeners and to
     * DrinkingWaterInsightsModel otherwise; it is null before that.
     */
    private var waterInsightsModel: WaterInsightsModel? = null

    /**
     * These adapters belong to the fragment, not the view, so onCreateView attaches the same
     * instances each time it inflates a layout.
     */
    private val statusListAdapter = UnitDashboardStatusListAdapter()
    private val activityListAdapter = UnitDashboardActivityListAdapter()
    private val actionListAdapter = UnitDashboardActionListAdapter()

    companion object {
        @JvmStatic
        fun newInstance(device: GarbeliaDevice) = UnitDashboardFragment().apply {
            // Only the device's dsn goes into the arguments, under deviceDsnKey; the fragment
            // itself keeps no reference to the passed device.
            arguments = bundleOf(deviceDsnKey to device.dsn)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Any device that is not a GarbeliaSoftenerDeviceBase, including a null device, gets the
        // drinking-water model.
        waterInsightsModel = if(device is GarbeliaSoftenerDeviceBase) {
            WorkingWaterInsightsModel()
        } else {
            DrinkingWaterInsightsModel()
        }
        val view = inflater.inflate(R.layout.fragment_unit_dashboard, container, false)

        // Set the proper label on the unit dashboard.
        view.findViewById<TextView>(R.id.unit_title_name).text = device?.name

        view.findViewById<RecyclerView>(R.id.status_list).apply {
            adapter = statusListAdapter
            setHasFixedSize(false)
        }

        view.findViewById<RecyclerView>(R.id.activity_list).apply {
            adapter = activityListAdapter
            setHasFixedSize(false)
        }

        view.findViewById<RecyclerView>(R.id.action_list).apply {
            adapter = actionListAdapter
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The bar setup runs only while an activityDelegate is present, and it is reapplied on
        // every resume, so returning to this screen restores the hidden tabs and the dashboard
        // title.
        activityDelegate?.let { activityDelegate ->
            activityDelegate.showTabController(false)
            activityDelegate.setDefaultActionBarBackground()
            activityDelegate.showActionBarTitle(getString(R.string.unit_dashboard_title))
        }
    }

    override fun onPropertyUpdated() {
        // All three lists are built first, so each visibility choice below and the list submitted
        // for it come from the same result.
        val statusItemList = buildStatusItemList()
        val activityItemList = buildActivityItemList()
        val actionItemList = buildActionItemList()

        // Hide the status label if there are no status items
        view?.findViewById<View>(R.id.unit_title_status_label)?.visibility = when(statusItemList.isEmpty()) {
            // When the fragment has no view or the lookup finds nothing, no visibility is set;
            // otherwise an empty status list gives GONE and one item gives VISIBLE.
            true -> View.GONE
            false -> View.VISIBLE
        }

        // Hide the activity container if there is no data
        view?.findViewById<View>(R.id.activity_container)?.visibility = when(activityItemList.isEmpty()) {
            true -> View.GONE
            false -> View.VISIBLE
        }

        // Hide the media container entirely
        view?.findViewById<View>(R.id.media_container)?.visibility = View.GONE

        // Hide the action container if there are no actions
        view?.findViewById<View>(R.id.actions_container)?.visibility = when(actionItemList.isEmpty()) {
            true -> View.GONE
            false -> View.VISIBLE
        }

        // Submit the new data
        statusListAdapter.submitList(statusItemList)
        activityListAdapter.submitList(activityItemList)
        actionListAdapter.submitList(actionItemList)
    }

    private fun buildStatusItemList(): List<UnitDashboardStatusItem> {
        // With no device the status list is empty, so onPropertyUpdated hides the status label.
        val device = device ?: return listOf()
        val resources = resources
        // The order written here is kept, and null results are dropped; if only the low-salt and
        // low-battery builders return items, the list holds those two in that order.
        return listOfNotNull(
            // Status items in priority order.
            buildUnitDashboardSystemGoodItem(
                device = device,
                resources = resources
            ),

            buildUnitDashboardLowSaltStatusItem(
                device = device,
                activityDelegate = activityDelegate,
                resources = resources
            ),

            buildUnitDashboardLowBatteryStatusItem(
                device = device,
                activityDelegate = activityDelegate,
                resources = resources
            ),

            buildUnitDashboardMiscellaneousProblemStatusItem(
                device = device,
                activityDelegate = activityDelegate,
                resources = resources
            ),
        )

    }

    private fun buildActivityItemList(): List<UnitDashboardActivityItem> {
        // A device of neither type makes both casts null, which gives an empty list and a hidden
        // activity container.
        val softenerDevice = device as? GarbeliaSoftenerDeviceBase
        val purifierDevice = device as? GarbeliaPurifierDeviceBase
        return listOfNotNull(
            // Show the softener "now treating" flow only if this is a softener.
            softenerDevice?.let {
                UnitDashboardSoftenerTreatingNowActivity(it)
            }, purifierDevice?.takeIf { it.hasTdsEnabled }?.let {
                UnitDashboardTDSReductionActivityItem(it)
            }
        )
    }

    private fun buildActionItemList(): List<UnitDashboardActionItem> {
        // Only softeners get actions; for any other device both values below are null and the
        // actions container is hidden.
        val softenerDevice = device as? GarbeliaSoftenerDeviceBase

        // Show the bypass action if the device is a softener.
        val bypassAction = softenerDevice?.let { buildUnitDashboardBypassAction(
            softener = it,
            activityDelegate = activityDelegate,
            resources
        ) }

        // Show the action to record brine addition only if this is a softener and the smart
        // brine sensor is not installed.
        val recordBrineAdditionItem = softenerDevice?.takeIf { !it.hasSmartBrineSensor}?.let {
            // The record-salt action is built only for a softener whose hasSmartBrineSensor is
            // false, so a softener with the sensor gets only the bypass action.
            buildUnitDashboardRecordSaltAdditionAction(
                activityDelegate = activityDelegate,
                resources = resources
            )
        }

        // When both actions are present, bypass comes first.
        return listOfNotNull(bypassAction, recordBrineAdditionItem)
    }
}
