/*
 * Shows a device's current problems as a sorted list of notification entries and offers a button
 * that dials the device's dealer. The list is rebuilt in onPropertyUpdated whenever the base class
 * calls it. Each rebuild maps problems to display entries with device-specific subtitles, drops
 * entries that would look the same, and puts errors before warnings. An optional start item given
 * at creation is matched against each entry's error type, so the list scrolls to that entry once
 * and the item is then cleared.
 */
package com.garbelia.connect.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.adapters.UnitNotificationListAdapter
import com.garbelia.connect.fragments.adapters.UnitNotificationListEntries
import com.garbelia.connect.fragments.adapters.buildNotificationListFromDeviceProblems
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.fetchDealerInfo
import com.garbelia.connect.util.UnitOfMeasure

class UnitNotificationListFragment : DevicePropertyWatcherFragment() {
    companion object {
        @JvmStatic
        fun newInstance(device: GarbeliaDevice) =
            UnitNotificationListFragment().apply {
                // Only the DSN is stored, under the base class's key, so the fragment can be
                // rebuilt from its arguments alone.
                arguments = bundleOf(deviceDsnKey to device.dsn)
            }

        private const val startItemKey = "Start_Item_Key"

        /**
         * startItem is later compared by equality with each entry's errorType, so it should be one
         * of the device problem values. bundleOf throws if its runtime type is one a Bundle can't
         * hold.
         */
        fun newInstance(device: GarbeliaDevice, startItem: Any) =
            UnitNotificationListFragment().apply {
                arguments = bundleOf(
                    deviceDsnKey to device.dsn,
                    startItemKey to startItem
                )
            }
    }

    private var startItem: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read again whenever the fragment is recreated, because clearing the field after
        // scrolling does not remove it from the arguments.
        arguments?.get(startItemKey)?.let {
            startItem = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("ErrorsWarningsList")
        val view = inflater.inflate(R.layout.fragment_unit_notification_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = UnitNotificationListAdapter()
        // The dealer arrives through a callback. The button stays hidden unless that dealer has a
        // phone number. Tapping it opens the dialer with the number filled in rather than placing
        // the call.
        device?.dealerId.let { fetchDealerInfo(it) { dealer ->
            view.findViewById<Button>(R.id.callYourDealer).apply {
                setOnClickListener {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${dealer?.phone}")))
                }
                visibility = if (dealer?.phone != null) View.VISIBLE else View.GONE
            }
        }}
        onPropertyUpdated()
        return view
    }

    override fun onResume() {
        super.onResume()
        activityDelegate?.also {
            it.showTabController(false)
            it.setDefaultActionBarBackground()
            val name = device?.name
            it.showActionBarTitle(resources.getString(R.string.notifications_title, name))
        }
    }

    /**
     * Returns without doing anything while the fragment has no view.
     */
    override fun onPropertyUpdated() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.list) ?: return
        val list = buildListItems()
        // Gives -1 when no entry matches, for example when startItem is null and no entry has a
        // null errorType, so no scroll happens.
        val scrollTo = list.indexOfFirst {
            it.errorType == startItem
        }
        (recyclerView.adapter as UnitNotificationListAdapter).submitList(list)
        if (scrollTo >= 0) {
            startItem = null
            // The scroll is posted to run on a later pass of the UI thread instead of right away.
            // Clearing startItem first keeps later updates from jumping back to it.
            recyclerView.post {recyclerView.scrollToPosition(scrollTo)}
        }
    }


    private fun buildListItems(): List<UnitNotificationListEntries> {
        val errorList = buildNotificationListFromDeviceProblems(device)

        // isError is true only for the five problem classes listed here. Warnings and any other
        // type count as non-errors.
        val finalList = errorList.map { unitErrorDetail ->
            val isError = unitErrorDetail.errorType is GarbeliaGBEDevice.CriticalError ||
                unitErrorDetail.errorType is GarbeliaClearlinkDevice.CriticalError ||
                unitErrorDetail.errorType is GarbeliaGBXDevice.CriticalError ||
                unitErrorDetail.errorType is GarbeliaSRODevice.SmartROError ||
                unitErrorDetail.errorType is GarbeliaEvolifeDevice.Error

            // Only the salt and filter problems listed get a subtitle with the remaining percent,
            // days or volume. Every other problem type has no subtitle.
            val subTitle = when (unitErrorDetail.errorType) {
                GarbeliaGBEDevice.Warning.LowSaltLevel, GarbeliaGBXDevice.Warning.LowSaltLevel -> {
                    val percentRemaining = (device as? GarbeliaSoftenerDeviceBase)?.percentSaltRemaining
                    resources.getString(R.string.low_salt_additional_description_percent, percentRemaining)
                }
                GarbeliaGBEDevice.CriticalError.CriticalSaltLevel, GarbeliaGBXDevice.CriticalError.CriticalSaltLevel -> {
                    val percentRemaining = (device as? GarbeliaSoftenerDeviceBase)?.percentSaltRemaining
                    resources.getString(R.string.low_salt_additional_description_percent, percentRemaining)
                }
                GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT, GarbeliaGBXDevice.Warning.LowSaltLevelWithInstalledSLM -> {
                    val daysRemaining = (device as? GarbeliaSoftenerDeviceBase)?.daysSaltRemaining
                    resources.getString(R.string.low_salt_additional_description_days, daysRemaining)
                }
                GarbeliaClearlinkDevice.CriticalError.ReplaceFilter -> {
                    val clearlinkDevice = device as GarbeliaClearlinkDevice
                    resources.getString(R.string.clearlink_replace_filter_additional_description, clearlinkDevice.percentOfFilterLifeRemaining)
                }
                GarbeliaSRODevice.SmartROWarning.FilterLifeLow, GarbeliaSRODevice.SmartROError.Filter -> {
                    val sroDevice = device as GarbeliaSRODevice
                    sroDevice.buildSmartROReplaceFilterSubtitle()
                }
                else -> null
            }
            // Title, long description and action are resource IDs that are turned into strings
            // here.
            UnitNotificationListEntries(
                unitErrorDetail.errorType,
                isError,
                resources.getString(unitErrorDetail.title),
                subTitle,
                resources.getString(unitErrorDetail.longDescription),
                resources.getString(unitErrorDetail.action)
            )
        // Entries that would be displayed identically are shown only once
        }.distinctBy { listOf(it.title, it.subtitle, it.description, it.action) }

        // Errors sort first because true compares greater than false and the arguments are
        // swapped. Within each group, entries sort by title in case-sensitive String order. For
        // example, the warning "Low salt" and the errors "Replace filter" and "Leak" end up as
        // Leak, Replace filter, Low salt.
        return finalList.sortedWith {
            o1, o2 ->
                if (o1.isError != o2.isError) {
                    o2.isError.compareTo(o1.isError)
                } else {
                    o1.title.compareTo(o2.title)
                }
        }
    }

    /**
     * Compares the fraction of filter volume left with the fraction of filter days left, and
     * reports whichever is smaller.
     */
    private fun GarbeliaSRODevice.buildSmartROReplaceFilterSubtitle(): String {
        val dataModel = GarbeliaDataModel.getInstance()
        // Gallons are cut to whole numbers before the ratio is taken, so 99.9 gallons counts as
        // 99.
        val totalVolume = capacityVolume.gallons.toInt().toFloat()
        val volumeRemaining = filterVolumeRemaining.gallons.toInt().toFloat()
        val totalDays = capacityDays
        val daysRemaining = filterDaysRemaining
        // Example: 100 of 500 gallons (0.2) against 60 of 180 days (0.33) makes this true, so the
        // remaining volume is shown. Otherwise the remaining days are shown.
        val daysIsLow = volumeRemaining / totalVolume < daysRemaining.toFloat() / totalDays
        return if (daysIsLow) {
            when (dataModel.workingWaterUnitOfMeasure) {
                // Any unit other than gallons uses the liters string with the converted value, cut
                // to a whole number.
                UnitOfMeasure.Gallons -> resources.getString(R.string.sro_replace_filter_remaining_volume_gallons, filterVolumeRemaining.convert(dataModel.workingWaterUnitOfMeasure).toInt())
                else -> resources.getString(R.string.sro_replace_filter_remaining_volume_liters, filterVolumeRemaining.convert(dataModel.workingWaterUnitOfMeasure).toInt())
            }
        } else {
            resources.getString(R.string.sro_replace_filter_remaining_days, daysRemaining.toInt())
        }
    }

}
