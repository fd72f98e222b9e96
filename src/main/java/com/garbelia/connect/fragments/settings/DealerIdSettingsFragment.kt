/*
 * Builds the dealer settings screen, which shows the dealer ID, the dealer's contact email and
 * phone, and tech support hours converted to the phone's local time. Each device list update
 * chooses the editable or read-only layout and passes a canonical ID to DealerIdSettingsViewModel.
 * That view model's LiveData then refills both ID views, the contact fields and the save button
 * state. Saving writes the typed number to every device that clearlinks() returns, then hands the
 * ID string to the view model, which calls WaitDialogClose() once the dealer info arrives.
 */
package com.garbelia.connect.fragments.settings

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.WaitDialogClose
import com.garbelia.connect.util.OnTextChangedCallback
import java.time.Instant
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DealerIdSettingsFragment : MainActivityDelegateFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        FirebaseFunctions.instance.logScreenEvent("AccountSettings-DealerTab")

        val view = inflater.inflate(R.layout.settings_dealer, container, false)

        // viewModels() is scoped to this fragment, so the delegate declared again in
        // updateSaveButtonEnabled resolves to this same instance.
        val model: DealerIdSettingsViewModel by viewModels()

        GarbeliaDataModel.instance.addDeviceListObserver(viewLifecycleOwner) {
            // The dealer ID can only be edited when a Clearlink device is present
            val mutable = clearlinks().isNotEmpty()
            view.findViewById<View>(R.id.mutableLayout).visibility = if (mutable) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.immutableLayout).visibility = if (mutable) View.GONE else View.VISIBLE

            // This runs again on every device list emission, so the shown ID follows the current
            // devices, and devices that disagree post null.
            model.setDealerID(getCanonicalDealerIdFromDevices())
        }

        val editText = view.findViewById<EditText>(R.id.mutableDealerID)

        model.dealerID.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.immutableDealerID)?.text = it ?: getString(R.string.empty_placeholder)

            // The observer runs after the model value is set, so the text now matches dealerID and
            // the save button is disabled until the user edits it.
            editText.setText(it)
            updateSaveButtonEnabled()
        }

        model.dealerEmail.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.tvDealerEmail)?.text = it ?: getString(R.string.help_support_email_address)
        }

        model.dealerPhoneNumber.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.tvDealerPhone)?.text = it ?: getString(R.string.help_support_phone_number)
        }

        val saveButton = view.findViewById<Button>(R.id.btnChangeDealer)

        editText.addTextChangedListener(OnTextChangedCallback {
            updateSaveButtonEnabled()
        })

        saveButton.setOnClickListener {
            val dealerId = editText.text.toString()
            // Input that is not a number, such as "12a", returns here before the wait dialog is
            // shown, so nothing is written.
            val dealerIdNumber = dealerId.toIntOrNull() ?: return@setOnClickListener
            showWaitDialog(R.string.survey_saving_title, R.string.please_wait)

            clearlinks().forEach { device ->
                device.setDealerId(dealerIdNumber)
            }

            // Posting the ID refreshes the edit text through the observer and starts the dealer
            // info fetch, and the dialog closes only when that fetch's callback runs.
            model.setDealerID(dealerId) {
                WaitDialogClose()
            }
        }

        view.findViewById<TextView>(R.id.techSupportSubtitle)?.text = getTechSupportSubtitle()

        return view
    }

    private fun updateSaveButtonEnabled() {
        // This returns early when the fragment has no view, for example if a callback arrives
        // after the view is destroyed.
        val saveButton = view?.findViewById<Button>(R.id.btnChangeDealer) ?: return
        val dealerId = view?.findViewById<TextView>(R.id.mutableDealerID)?.text?.toString() ?: return

        val model: DealerIdSettingsViewModel by viewModels()
        // With "42" in the model, the text "42" disables the button and "43" enables it, and empty
        // text always disables it.
        saveButton.isEnabled = dealerId.isNotEmpty() && (dealerId != model.dealerID.value)
    }

    // The shared dealer ID of all Clearlink devices, or that of the first device when there are no Clearlinks
    private fun getCanonicalDealerIdFromDevices(): String? {
        val dealerIds = clearlinks().map { it.dealerId }

        return if (dealerIds.isNotEmpty()) {
            // Dealer IDs [7, 7] give "7" and [7, 8] give null, which the ID observer shows as the
            // empty placeholder.
            if (dealerIds.all { dealerId -> dealerId == dealerIds.first() }) {
                dealerIds.first()
            } else {
                null
            }
        } else{
            GarbeliaDataModel.instance.garbeliaDevices.firstOrNull()?.dealerId
        }
    }

    private fun clearlinks() = GarbeliaDataModel.instance.garbeliaDevices
        .filterIsInstance<GarbeliaClearlinkDevice>()

    private fun getTechSupportSubtitle(): String {
        var weekdayStartCentralTime = getString(R.string.settings_tech_support_subtitle_weekday_start_time_central)
        var weekdayEndCentralTime = getString(R.string.settings_tech_support_subtitle_weekday_end_time_central)
        var weekendStartCentralTime = getString(R.string.settings_tech_support_subtitle_weekend_start_time_central)
        var weekendEndCentralTime = getString(R.string.settings_tech_support_subtitle_weekend_end_time_central)

        val dateTimeDescription = when {
            // Hours appear only when both weekday strings are set, weekend hours are added only
            // when both weekend strings are also set, and otherwise the subtitle gets an empty
            // description.
            weekdayStartCentralTime.isNotBlank() && weekdayEndCentralTime.isNotBlank() -> {
                if (weekendStartCentralTime.isNotBlank() && weekendEndCentralTime.isNotBlank()) {
                    val weekdayStartLocalTime = convertToLocalTime(weekdayStartCentralTime)
                    val weekdayEndLocalTime = convertToLocalTime(weekdayEndCentralTime)
                    val weekendStartLocalTime = convertToLocalTime(weekendStartCentralTime)
                    val weekendEndLocalTime = convertToLocalTime(weekendEndCentralTime)

                    getString(R.string.settings_tech_support_subtitle_hours_all_week, weekdayStartLocalTime, weekdayEndLocalTime, weekendStartLocalTime, weekendEndLocalTime)

                } else {
                    val weekdayStartLocalTime = convertToLocalTime(weekdayStartCentralTime)
                    val weekdayEndLocalTime = convertToLocalTime(weekdayEndCentralTime)

                    getString(R.string.settings_tech_support_subtitle_hours_weekday_only, weekdayStartLocalTime, weekdayEndLocalTime)
                }
            }

            else -> ""
        }

        return getString(R.string.settings_tech_support_subtitle, dateTimeDescription)
    }

    private fun convertToLocalTime(inputCentralTime: String): String {
        val centralTimeZone = ZoneId.of("America/Chicago")
        // Central time is UTC-5 during daylight saving time and UTC-6 otherwise
        val isDaylightSavingTime = centralTimeZone.rules.isDaylightSavings(Instant.now())
        val offset = if (isDaylightSavingTime) "-0500" else "-0600"
        // The input must match "H:mm", so "8:00" becomes "8:00 -0500" during daylight saving time.
        val centralTime = OffsetTime.parse("$inputCentralTime $offset",
            DateTimeFormatter.ofPattern("H:mm Z"))
        // This shifts to the device's current offset, so 8:00 -0500 becomes 13:00 on a UTC+0
        // device.
        val localTime = centralTime.withOffsetSameInstant(OffsetDateTime.now().offset)
        // The output follows the device's 12 or 24 hour setting, so 13:00 is shown as "1:00 PM" in
        // 12 hour mode.
        val timeFormatter = if (DateFormat.is24HourFormat(context)) {
            DateTimeFormatter.ofPattern("H:mm")
        } else {
            DateTimeFormatter.ofPattern("h:mm a")
        }
        return localTime.format(timeFormatter)
    }

}
