/*
 * Shows the alert settings for the current purifier as four rows: replace filter, replace
 * membrane, low battery and leak detected. Each row has an on/off switch and SMS and push choices
 * drawn as pairs of blank and checked images. onCreateView builds the Alert holders and scales the
 * layout. onResume picks up the device and calls refreshAllOfTheToggleSwitches, which reads the
 * device's alert map and sets every row. Switch changes and image clicks go through updateAlert
 * and updateProperties, which send the row's properties to the device and end in the same refresh,
 * guarded by the shared ignoreInternalChanges flag.
 */
package com.garbelia.connect.fragments

import android.annotation.SuppressLint
import android.content.res.AssetManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.WaitDialogClose
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.screenHeight
import com.garbelia.connect.util.screenWidth
import java.util.Locale

@SuppressLint("InflateParams")
class GarbeliaPurifierAlertsFrag : MainActivityDelegateFragment(), View.OnClickListener {

    private val dataModel = GarbeliaDataModel.getInstance()
    /**
     * Rebuilt in onCreateView each time the view is created, so the holders always point at views
     * in the current layout.
     */
    private val alerts = ArrayList<Alert>()
    // Set while the switches are refreshed from the device so their listeners don't send updates back
    private var ignoreInternalChanges = false
    /**
     * Set in onResume from dataModel; the Alert getters read it lazily, so they see whichever
     * device is current at the time of the call.
     */
    private var garbeliaDevice: GarbeliaPurifierDeviceBase? = null
    /**
     * Loaded in onCreateView and applied to every TextView, including switches, by
     * traverseChildViews.
     */
    private var rubikRegular: Typeface? = null

    /**
     * Views are looked up once from the given root. properties is read through the getter on each
     * access, so it follows the current garbeliaDevice and is empty when that is null.
     */
    class Alert(
            private val propertiesGetter: () -> Array<String>?,
            @StringRes val updateDialogTitle: Int,
            @StringRes val updateDialogMessage: Int,
            view: View,
            @IdRes switchId: Int,
            @IdRes relativeLayoutId: Int,
            @IdRes smsBlankBoxId: Int,
            @IdRes smsCheckedBoxId: Int,
            @IdRes pushBlankBoxId: Int,
            @IdRes pushCheckedBoxId: Int) {
        /**
         * Assigning findViewById's result to a non-null type means a missing id in the layout
         * fails here, at construction.
         */
        val switch: Switch = view.findViewById(switchId)
        val relativeLayout: RelativeLayout = view.findViewById(relativeLayoutId)
        val smsBlankBox: ImageView = view.findViewById(smsBlankBoxId)
        val smsCheckedBox: ImageView = view.findViewById(smsCheckedBoxId)
        val pushBlankBox: ImageView = view.findViewById(pushBlankBoxId)
        val pushCheckedBox: ImageView = view.findViewById(pushCheckedBoxId)
        /**
         * When garbeliaDevice is null this is empty, so updateProperties goes straight to the
         * refresh.
         */
        val properties: Array<String> get() = propertiesGetter() ?: arrayOf()
    }

    companion object {
        /**
         * Fractions of screen height (row height) or width (margins), truncated by toInt: a 2000
         * px tall screen gives 2000 * 0.0815 = 163 px rows, and a 1080 px wide screen gives 1080 *
         * 0.0483 = 52.164, so 52 px margins.
         */
        private const val ALERT_ITEM_HEIGHT_SCALE = 0.0815
        private const val ALERT_NAME_LEFT_MARGIN_SCALE = 0.0483
        private const val ALERT_TOGGLE_RIGHT_MARGIN_SCALE = 0.0483
        private const val ALERT_CHECKBOX_LEFT_MARGIN_SCALE = 0.0483
        private const val CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE = 0.014499999999999999

        @JvmStatic
        fun newInstance(): GarbeliaPurifierAlertsFrag {
            return GarbeliaPurifierAlertsFrag()
        }
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-Alerts")
        // inflate returns the new view here, since attachToRoot is false.
        val view = inflater.inflate(R.layout.garbelia_purifier_alert_subscriptions, container, false)!!

        val assetManager: AssetManager? = requireContext().assets
        // Builds the asset path fonts/Rubik-Regular.ttf; Locale.US keeps the formatting
        // independent of the device locale.
        val customFontPath = String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf")
        rubikRegular = Typeface.createFromAsset(assetManager, customFontPath)

        val rlAlertSubscriptionsHeader: RelativeLayout = view.findViewById(R.id.rlAlertSubscriptionsHeader)
        var relLayParams: RelativeLayout.LayoutParams = rlAlertSubscriptionsHeader.layoutParams as RelativeLayout.LayoutParams
        // The header gets the same height as each alert row that traverseChildViews sizes.
        relLayParams.height = (screenHeight() * ALERT_ITEM_HEIGHT_SCALE).toInt()
        rlAlertSubscriptionsHeader.layoutParams = relLayParams
        val tvAlertSubscriptionsMsg: TextView = view.findViewById(R.id.tvAlertSubscriptionsMsg)
        tvAlertSubscriptionsMsg.typeface = rubikRegular

        alerts.clear()
        alerts += arrayOf(
                Alert({ garbeliaDevice?.filterAlertProperties }, R.string.update_replace_filter_title, R.string.update_replace_filter_msg, view,
                        R.id.swReplaceFilter, R.id.rlReplaceFilter,
                        R.id.ivReplaceFilterSmsBlank, R.id.ivReplaceFilterSmsChecked,
                        R.id.ivReplaceFilterPushBlank, R.id.ivReplaceFilterPushChecked),
                Alert({ garbeliaDevice?.membraneAlertProperties }, R.string.update_replace_membrane_title, R.string.update_replace_membrane_msg, view,
                        R.id.swReplaceMembrane, R.id.rlReplaceMembrane,
                        R.id.ivReplaceMembraneSmsBlank, R.id.ivReplaceMembraneSmsChecked,
                        R.id.ivReplaceMembranePushBlank, R.id.ivReplaceMembranePushChecked),
                Alert({ garbeliaDevice?.batteryAlertProperties }, R.string.update_low_battery_title, R.string.update_low_battery_msg, view,
                        R.id.swLowBattery, R.id.rlLowBattery,
                        R.id.ivLowBatterySmsBlank, R.id.ivLowBatterySmsChecked,
                        R.id.ivLowBatteryPushBlank, R.id.ivLowBatteryPushChecked),
                Alert({ garbeliaDevice?.leakAlertProperties }, R.string.update_leak_detected_title, R.string.update_leak_detected_msg, view,
                        R.id.swLeakDetected, R.id.rlLeakDetected,
                        R.id.ivLeakDetectedSmsBlank, R.id.ivLeakDetectedSmsChecked,
                        R.id.ivLeakDetectedPushBlank, R.id.ivLeakDetectedPushChecked))

        alerts.forEach { alert ->
            alert.smsBlankBox.setOnClickListener(this)
            alert.smsCheckedBox.setOnClickListener(this)
            alert.pushBlankBox.setOnClickListener(this)
            alert.pushCheckedBox.setOnClickListener(this)
            // The switch passes the same value for push and SMS, so turning a row on asks for both
            // channels and turning it off clears both. During a refresh, ignoreInternalChanges
            // stops these calls.
            alert.switch.setOnCheckedChangeListener { _, turnItOn -> updateAlert(alert, turnItOn, turnItOn) }
        }

        val llSubscriptions: LinearLayout = view.findViewById(R.id.llSubscriptions)
        // Runs after the listeners are attached and only changes sizes, margins and fonts.
        traverseChildViews(llSubscriptions)

        return view
    }

    /**
     * A null pushActive or smsActive is passed through to the device for the channel the user
     * didn't touch. Nothing is sent while the drawer is open, when there is no device or during a
     * refresh.
     */
    private fun updateAlert(alert: Alert?, pushActive: Boolean?, smsActive: Boolean?) {
        val garbeliaDevice = this.garbeliaDevice
        if (!isDrawerMenuOpen() && garbeliaDevice != null && alert != null && !ignoreInternalChanges) {
            showWaitDialog(alert.updateDialogTitle, alert.updateDialogMessage)
            // Passes a copy because updateProperties removes names from the list as it sends them.
            updateProperties(garbeliaDevice, alert.properties.toMutableList(), pushActive, smsActive)
        }
    }

    // Updates the properties one after another, then reloads the alert states
    private fun updateProperties(device: GarbeliaPurifierDeviceBase, properties: MutableList<String>, pushActive: Boolean?, smsActive: Boolean?) {
        // Ends the chain. The refresh it calls closes the wait dialog opened by updateAlert, even
        // if the row had no properties at all.
        if (properties.isEmpty()) {
            refreshAllOfTheToggleSwitches()
        } else {
            // Example: with [a, b], a is sent; its callback sends b; the next callback finds the
            // list empty and refreshes. Each property is sent only after the device reports back
            // on the previous one.
            val property = properties.removeAt(0)
            device.updateAlert(property, pushActive, smsActive, requireContext()) {
                updateProperties(device, properties, pushActive, smsActive)
            }
        }
    }

    // Scales row heights and margins to the screen size and applies the font
    private fun traverseChildViews(parentViewGroup: ViewGroup) {
        val width = screenWidth()
        val height = screenHeight()
        for (i in 0 until parentViewGroup.childCount) {
            val child = parentViewGroup.getChildAt(i)
            if (child is ViewGroup) {
                // The cast assumes every RelativeLayout found here sits inside a LinearLayout, as
                // the alert rows do.
                if (child is RelativeLayout) {
                    val relLayParams: LinearLayout.LayoutParams = child.layoutParams as LinearLayout.LayoutParams
                    relLayParams.height = (height * ALERT_ITEM_HEIGHT_SCALE).toInt()
                    child.layoutParams = relLayParams
                }
                if (child.childCount > 0) {
                    traverseChildViews(child)
                }
            } else if (child is TextView) {
                child.typeface = rubikRegular
                // The tag is compared as a string; views without a tag are skipped.
                if (child.tag != null && child.tag == "alert_name") {
                    val relLayParams: RelativeLayout.LayoutParams = child.layoutParams as RelativeLayout.LayoutParams
                    relLayParams.leftMargin = (width * ALERT_NAME_LEFT_MARGIN_SCALE).toInt()
                    child.layoutParams = relLayParams
                }
                if (child.tag != null && child.tag == "sms_label") {
                    val relLayParams: RelativeLayout.LayoutParams = child.layoutParams as RelativeLayout.LayoutParams
                    relLayParams.leftMargin = (width * CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE).toInt()
                    child.layoutParams = relLayParams
                }
                if (child is Switch || child is ToggleButton) {
                    val relLayParams: RelativeLayout.LayoutParams = child.layoutParams as RelativeLayout.LayoutParams
                    relLayParams.rightMargin = (width * ALERT_TOGGLE_RIGHT_MARGIN_SCALE).toInt()
                    child.layoutParams = relLayParams
                }
            } else if (child is ImageView) {
                if (child.tag != null && child.tag == "sms_check_box") {
                    val relLayParams: RelativeLayout.LayoutParams = child.layoutParams as RelativeLayout.LayoutParams
                    relLayParams.leftMargin = (width * ALERT_CHECKBOX_LEFT_MARGIN_SCALE).toInt()
                    child.layoutParams = relLayParams
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Stays disabled while this screen is shown; onDestroy enables it again.
        disableDrawerMenu()

        showActionBarTitle(getString(R.string.settings_alerts_subscriptions_title))

        // Cleared in case a refresh was left unfinished before the fragment paused.
        ignoreInternalChanges = false
        garbeliaDevice = dataModel.currentPurifierDevice
        if (garbeliaDevice != null) {
            showWaitDialog(R.string.get_alerts_settings_title, R.string.get_alerts_settings_msg)
            refreshAllOfTheToggleSwitches()
        } else {
            showToast(R.string.garbelia_system_not_available)
            // Without a device there is nothing to show, so the screen is left straight away.
            gotoGarbeliaHomeScreen()
        }
    }

    private fun refreshAllOfTheToggleSwitches() {
        // Callers must have a non-null garbeliaDevice: onResume checks it, and updateProperties
        // only runs after updateAlert's null check.
        garbeliaDevice!!.getAlertMap(requireContext()) { propertyAlertsMap ->
            ignoreInternalChanges = true
            alerts.forEach { alert ->
                @Suppress("INACCESSIBLE_TYPE")
                val alertData = propertyAlertsMap[alert.properties.firstOrNull()] as GarbeliaAlert?
                val sms = alertData?.isSmsActive ?: false
                val push = alertData?.isPushActive ?: false
                alert.smsCheckedBox.visibility = if (sms) View.VISIBLE else View.INVISIBLE
                alert.smsBlankBox.visibility = if (sms) View.INVISIBLE else View.VISIBLE
                alert.pushCheckedBox.visibility = if (push) View.VISIBLE else View.INVISIBLE
                alert.pushBlankBox.visibility = if (push) View.INVISIBLE else View.VISIBLE
                // The switch is on if either channel is on. When both are off the checkbox area is
                // GONE, so it takes no space.
                alert.switch.isChecked = sms || push
                alert.relativeLayout.visibility = if (sms || push) View.VISIBLE else View.GONE
            }
            ignoreInternalChanges = false
            // Closes the wait dialog shown by onResume or updateAlert.
            WaitDialogClose()
        }
    }

    override fun onDestroy() {
        enableDrawerMenu()
        super.onDestroy()
    }

    override fun onClick(view: View) {
        // Checks every row, and only the row owning the clicked image acts. The images are flipped
        // at once, before the device replies, and the refresh after the update sets them from the
        // device's state.
        alerts.forEach { alert ->
            when (view.id) {
                alert.smsBlankBox.id -> {
                    alert.smsBlankBox.visibility = View.INVISIBLE
                    alert.smsCheckedBox.visibility = View.VISIBLE
                    // Only the SMS channel changes, so push is passed as null.
                    updateAlert(alert = alert, smsActive = true, pushActive = null)
                }
                alert.smsCheckedBox.id -> {
                    alert.smsCheckedBox.visibility = View.INVISIBLE
                    alert.smsBlankBox.visibility = View.VISIBLE
                    updateAlert(alert = alert, smsActive = false, pushActive = null)
                }
                alert.pushBlankBox.id -> {
                    alert.pushBlankBox.visibility = View.INVISIBLE
                    alert.pushCheckedBox.visibility = View.VISIBLE
                    updateAlert(alert = alert, smsActive = null, pushActive = true)
                }
                alert.pushCheckedBox.id -> {
                    alert.pushCheckedBox.visibility = View.INVISIBLE
                    alert.pushBlankBox.visibility = View.VISIBLE
                    updateAlert(alert = alert, smsActive = null, pushActive = false)
                }
            }
        }
    }
}
