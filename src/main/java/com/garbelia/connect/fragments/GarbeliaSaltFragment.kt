/*
 * Shows the current water softener's salt state as one of three looks (OK, low or critical) and
 * lets the user add salt or, on GBX devices, ask for a manual salt level reading. On resume the
 * fragment reads the current softener from the shared data model, registers for device callbacks
 * and draws the state. It deregisters on pause. Device callbacks repeat most of the resume checks
 * but redraw only when the "manual_salt_level_rem_calc" property has a newer timestamp than the
 * one last drawn. A confirmed check request switches the check controls to a waiting state, and a
 * later redraw switches them back.
 */
package com.garbelia.connect.fragments

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.util.GarbeliaCommons.SaltLevels
import com.garbelia.connect.util.screenHeight
import java.time.LocalDateTime
import kotlin.math.roundToInt

/**
 * @class [GarbeliaSaltFragment]
 * Softener tab showing the salt level and the manual salt level check.
 */
class GarbeliaSaltFragment : MainActivityDelegateFragment(), View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {

    /**
     * Members here live in the companion, so every instance of this fragment reads and writes the
     * same values.
     */
    companion object {

        // Layout scale factors relative to the screen height.
        private const val LAYOUT_HEIGHT_SCALE = 0.09380000000000001
        /**
         * Example for a 2000 px screen: top margin is 2000 × 0.1264 = 252.8, rounded to 253 px,
         * and the record row height is 2000 × 0.0938 = 187.6, rounded to 188 px.
         */
        private const val HEADER_TOP_MARGIN_SCALE = 0.1264
        private const val DISABLED_OPACITY = 0.3f

        /**
         * This reference is shared across instances and is overwritten from
         * dataModel.currentSoftenerDevice in both onCreate and onResume.
         */
        private var garbeliaDevice: GarbeliaSoftenerDeviceBase? = null

        fun newInstance(): GarbeliaSaltFragment = GarbeliaSaltFragment()
        /**
         * Set in onPause and cleared in onResume; onDeviceChanged drops callbacks while it is
         * true.
         */
        private var appPaused = false
    }

    private var llSaltRecord: LinearLayout? = null

    // Top, Mid and Bottom Salt Texture contains for background saltTexture
    private var ivSaltTextureTop: ImageView? = null
    private var ivSaltTextureMid: ImageView? = null
    private var ivSaltTextureBtm: ImageView? = null

    private var tvSaltCondition: TextView? = null
    private var tvSaltRemaining: TextView? = null

    /**
     * Holds the "manual_salt_level_rem_calc" timestamp from the last redraw, so onDeviceChanged
     * can skip callbacks that carry no newer value.
     */
    private var saltLastUpdatedDate: LocalDateTime? = null


    private val dataModel = GarbeliaDataModel.getInstance()
    private var mView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        garbeliaDevice = dataModel.currentSoftenerDevice
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-Salt")
        mView = inflater.inflate(R.layout.garbelia_salt_tab, container, false)

        ivSaltTextureTop = mView?.findViewById(R.id.ivTopSaltTexture)
        ivSaltTextureMid = mView?.findViewById(R.id.ivMidSaltTexture)
        ivSaltTextureBtm = mView?.findViewById(R.id.ivBtmSaltTexture)

        tvSaltCondition = mView?.findViewById(R.id.tvSaltCondition)
        tvSaltRemaining = mView?.findViewById(R.id.tvSaltRemaining)

        llSaltRecord = mView?.findViewById(R.id.llRecordAddSalt)
        // These check controls are declared near the end of the class, but they must be bound here
        // because updateBackground, called below, dereferences llCheckSaltLevel with !!.
        llCheckSaltLevel = mView?.findViewById(R.id.llCheckSaltLevel)
        btnCheckSaltLevel = mView?.findViewById(R.id.btnCheckSaltLevel)
        pbCheckSaltLevel = mView?.findViewById(R.id.pbCheckSaltLevel)
        tvCheckSaltLevel = mView?.findViewById(R.id.tvCheckSaltLevel)

        // Dynamically set layout dimensions.
        val screenHeight = screenHeight()
        // Set scaled topMargin for saltCondition view
        val saltConditionviewLayoutParams = tvSaltCondition?.layoutParams as RelativeLayout.LayoutParams
        saltConditionviewLayoutParams?.topMargin = (screenHeight * HEADER_TOP_MARGIN_SCALE).roundToInt()
        tvSaltCondition?.layoutParams = saltConditionviewLayoutParams

        // Set scaled height for saltRecordView view
        val saltRecordViewLayoutParams = llSaltRecord?.layoutParams as RelativeLayout.LayoutParams
        saltRecordViewLayoutParams?.height = (screenHeight * LAYOUT_HEIGHT_SCALE).roundToInt()
        llSaltRecord?.layoutParams = saltRecordViewLayoutParams

        // Fonts
        val oswaldFont = Typeface.createFromAsset(resources.assets, "fonts/Oswald-Regular.ttf")
        val rubikFont = Typeface.createFromAsset(resources.assets, "fonts/Rubik-Regular.ttf")

        tvSaltRemaining?.typeface = rubikFont
        tvSaltCondition?.typeface = oswaldFont
        mView?.findViewById<TextView>(R.id.tvRecordAddSalt)?.typeface = rubikFont

        // Draws the OK look until onResume reads the real device state. Here garbeliaDevice may be
        // null, and the check panel then stays hidden because the is-check fails.
        updateBackground(SaltLevels.SALT_OK)
        llSaltRecord?.setOnClickListener(this)
        btnCheckSaltLevel?.setOnClickListener {
                // Only GBX devices can take a manual reading, so for other devices the tap is
                // ignored and no dialog appears.
                if (garbeliaDevice !is GarbeliaGBXDevice) return@setOnClickListener
                AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.slm_confirm_title))
                        .setMessage(getString(R.string.slm_confirm_message))
                        .setPositiveButton(getString(R.string.slm_confirm_action)) { _, _ ->
                            checkSaltLevel()
                        }
                        .setNegativeButton(getString(R.string.button_cancel), null)
                        .create()
                        .show()
            }
        return mView
    }

    override fun onPause() {
        super.onPause()
        // The flag is raised before the listener is removed, so a callback that arrives in between
        // is already ignored.
        appPaused = true
        stopListening()
    }

    override fun onResume() {
        showTabController(true)
        setDefaultActionBarBackground()
        showActionBarTitle(null)
        super.onResume()
        appPaused = false
        startListening()

        // Reads the device again, because the current softener may have changed or gone away while
        // the fragment was paused.
        garbeliaDevice = dataModel.currentSoftenerDevice

        // With no device the user is sent home, and the return keeps the !! dereferences below
        // from running.
        if (garbeliaDevice == null) {
            GarbeliaToast.show(context, getString(R.string.garbelia_system_not_available))
            gotoGarbeliaHomeScreen()
            return
        }

        when {
            // An offline device is dimmed, and its salt display and stored timestamp are left as
            // they were.
            garbeliaDevice!!.isOnline == false -> enableView(false)
            // A device in dealer bypass lockout switches to the flow tab and returns before the
            // Add Salt row is updated.
            garbeliaDevice!!.isInDealerBypassLockout() -> {
                selectGarbeliaTabById(R.id.flowTab)
                return
            }
            else -> {
                enableView(true)
                // The timestamp is stored before drawing, so callbacks compare against the state
                // drawn here.
                saltLastUpdatedDate = DeviceService.getInstance().getPropertyLastUpdate(garbeliaDevice!!.dsn, "manual_salt_level_rem_calc")
                updateSaltLevelDisplay()
            }
        }

        // SBT: Disable Add Salt button
        enableSaltRecord(garbeliaDevice!!.isOnline != false && !garbeliaDevice!!.hasSmartBrineSensor)
    }

    override fun onClick(view: View) {
        // Ignore clicks while the drawer menu is open.
        if (isDrawerMenuOpen().not() && view.id == R.id.llRecordAddSalt) {
            pushFragment(GarbeliaAddSaltFragment())
        }
    }

    private fun enableView(enable: Boolean) {
        // Dim the salt texts when disabled
        tvSaltCondition!!.alpha = if (enable) 1f else DISABLED_OPACITY
        tvSaltRemaining!!.alpha = if (enable.not()) DISABLED_OPACITY else 1f

        enableSaltRecord(enable)
    }

    private fun enableSaltRecord(enable: Boolean) {
        // SBT: Disable Add Salt button
        llSaltRecord!!.visibility = if (enable && !garbeliaDevice!!.hasSmartBrineSensor) View.VISIBLE else View.GONE
    }

    private fun startListening() {
        dataModel.addGarbeliaListener(this)
    }

    private fun stopListening() {
        dataModel.removeGarbeliaListener(this)
    }

    private fun updateSaltLevelDisplay() {
        when {
            // Errors are checked before warnings. A device that reports both CriticalSaltLevel and
            // LowSaltLevel therefore shows SALT_CRITICAL, and OK shows only when neither list
            // matches.
            garbeliaDevice!!.errors.any { error -> error == GarbeliaGBEDevice.CriticalError.CriticalSaltLevel || error == GarbeliaGBEDevice.CriticalError.CriticalSaltLevelWithInstalledSBT || error == GarbeliaGBXDevice.CriticalError.CriticalSaltLevel } -> updateBackground(SaltLevels.SALT_CRITICAL)
            garbeliaDevice!!.warnings.any { warning -> warning == GarbeliaGBEDevice.Warning.LowSaltLevel || warning == GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT || warning == GarbeliaGBXDevice.Warning.LowSaltLevel } -> updateBackground(SaltLevels.SALT_LOW)
            else -> updateBackground(SaltLevels.SALT_OK)
        }
    }

    private fun updateBackground(saltLevel: SaltLevels) {
        // Returns without changing anything if the fragment has no context, for example when it is
        // detached.
        val context = context ?: return
        when (saltLevel) {
            SaltLevels.SALT_OK -> {
                setActionBarBackground(R.color.salt_ok_green_bg_start)
                mView!!.background = ContextCompat.getDrawable(context, R.drawable.cul_cyan_green_bg)
                tvSaltCondition!!.setText(R.string.salt_ok_text)
                tvSaltRemaining!!.text = getString(R.string.salt_remaining_ok_text)
            }
            SaltLevels.SALT_LOW -> {
                setActionBarBackground(R.color.salt_low_yelow_bg_start)
                mView!!.background = ContextCompat.getDrawable(context, R.drawable.cul_mustard_yellow_bg)
                tvSaltCondition!!.setText(R.string.salt_low_text)
                tvSaltRemaining!!.text = getString(R.string.salt_remaining_low_text)
            }
            SaltLevels.SALT_CRITICAL -> {
                setActionBarBackground(R.color.salt_critical_red_bg_start)
                mView!!.background = ContextCompat.getDrawable(context, R.drawable.cul_red_bg)
                tvSaltCondition!!.setText(R.string.salt_critical_text)
                tvSaltRemaining!!.text = getString(R.string.salt_remaining_critical_text)
            }
            else -> {}
        }

        // Each of the three levels shows exactly one texture image, top for OK, mid for low and
        // bottom for critical.
        ivSaltTextureTop!!.visibility = if (saltLevel == SaltLevels.SALT_OK) View.VISIBLE else View.GONE
        ivSaltTextureMid!!.visibility = if (saltLevel == SaltLevels.SALT_LOW) View.VISIBLE else View.GONE
        ivSaltTextureBtm!!.visibility = if (saltLevel == SaltLevels.SALT_CRITICAL) View.VISIBLE else View.GONE

        // Shown only for a GBX device that has a smart brine sensor and is at LOW or CRITICAL. A
        // GBX with a sensor at SALT_OK, or any GBE, keeps the panel hidden.
        llCheckSaltLevel!!.visibility = if (garbeliaDevice is GarbeliaGBXDevice && (garbeliaDevice as GarbeliaGBXDevice).hasSmartBrineSensor && (saltLevel == SaltLevels.SALT_CRITICAL || saltLevel == SaltLevels.SALT_LOW)) View.VISIBLE else View.GONE
    }

    override fun onDeviceChanged(device: GarbeliaDevice) {
        // The callback is ignored unless the fragment is attached, not paused, has an activity,
        // and the changed device is the softener this fragment shows.
        if (!isDetached && !appPaused && activity != null && device is GarbeliaSoftenerDeviceBase && device == garbeliaDevice) {
            // Duplication of the onResume logic
            // SBT: Disable Add Salt button
            enableSaltRecord(!(device as GarbeliaSoftenerDeviceBase).hasSmartBrineSensor)
            // An offline device is dimmed and the method returns, so the stored timestamp stays
            // unchanged.
            if (device.isOnline.not()) {
                enableView(false)
                return
            }
            when {
                // Handle Lockout
                (device as GarbeliaSoftenerDeviceBase).isInDealerBypassLockout() -> selectGarbeliaTabById(R.id.flowTab)
                else -> {
                    val csdkUpdateTime = DeviceService.getInstance().getPropertyLastUpdate(device.dsn, "manual_salt_level_rem_calc")
                    // The display redraws only when the property's timestamp is strictly newer than
                    // the one drawn in onResume. If the property has no timestamp, null is stored,
                    // so every later callback redraws until one arrives.
                    if ((saltLastUpdatedDate == null) || (csdkUpdateTime != null && csdkUpdateTime!!.isAfter(saltLastUpdatedDate))) {
                        saltLastUpdatedDate = csdkUpdateTime
                        // A redraw restores the check button and prompt that checkSaltLevel hid,
                        // so the waiting state lasts until the property timestamp advances.
                        resetCheckSaltControls()
                        updateSaltLevelDisplay()
                    } // For same date, make no update.
                    // Runs on every online, non-lockout callback, whether or not a redraw
                    // happened, so the texts always return to full opacity.
                    enableView(true)
                }
            }
        }
    }

    /**
     * Reacts only when the current softener disappears from the list. It then shows the same toast
     * and navigation home as onResume.
     */
    override fun onDeviceListChanged() {
        if (dataModel.currentSoftenerDevice == null) {
            GarbeliaToast.show(context, getString(R.string.garbelia_system_not_available))
            gotoGarbeliaHomeScreen()
        }
    }

    // ============================================
    // Check Salt Level Manually Feature
    // ============================================

    private var btnCheckSaltLevel: Button? = null
    private var llCheckSaltLevel: LinearLayout? = null
    private var pbCheckSaltLevel: ProgressBar? = null
    private var tvCheckSaltLevel: TextView? = null

    private fun checkSaltLevel() {
        // Hiding the button and making it unclickable prevents a second request while the first is
        // pending. The progress bar and waiting text take its place.
        btnCheckSaltLevel?.visibility = View.GONE
        btnCheckSaltLevel?.isClickable = false
        pbCheckSaltLevel?.visibility = View.VISIBLE
        tvCheckSaltLevel?.text = getString(R.string.slm_waiting)

        (garbeliaDevice as? GarbeliaGBXDevice)?.triggerSlmReading()
    }

    private fun resetCheckSaltControls() {
        // Called only from the redraw path in onDeviceChanged, and it undoes each visibility and
        // text change that checkSaltLevel made.
        btnCheckSaltLevel?.visibility = View.VISIBLE
        btnCheckSaltLevel?.isClickable = true
        pbCheckSaltLevel?.visibility = View.GONE
        tvCheckSaltLevel?.text = getString(R.string.slm_prompt)
    }
}
