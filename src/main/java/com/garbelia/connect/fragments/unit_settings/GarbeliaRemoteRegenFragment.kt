package com.garbelia.connect.fragments.unit_settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.fragments.cancelReviewPrompt
import com.garbelia.connect.fragments.startTimerToShowReviewPrompt
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.GarbeliaDialog
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.presentation.WaitDialogClose
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.util.GarbeliaCommons.RegenModes
import com.garbelia.connect.util.GarbeliaCommons.SystemUnitStatus

class GarbeliaRemoteRegenFragment : MainActivityDelegateFragment(), View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {

    companion object {
        private const val MAX_REGEN_TIME = 60    // default used if can't get expected regen duration from softener
    }

    private var softener: GarbeliaSoftenerDeviceBase? = null
    private val dataModel = GarbeliaDataModel.getInstance()

    private var regenStartLayout: View? = null
    private var regenLayout: View? = null
    private var regenOvernight: Button? = null
    private var regenImmediately: Button? = null
    private var regenTitle: TextView? = null
    private var regenSubTitle: TextView? = null
    private var regenProgress: ProgressBar? = null
    private var regenMessage: TextView? = null
    private var cancelRegen: Button? = null
    private var appPaused = false
    private var waitingForUnitStatusChange = false
    private var hasShownDealerBypassLockoutMessage = false

    // local regen cmd currently waiting on the unit to transition to corresponding unit status
            private var regenCommandSent: RegenModes? = null

    /**
     * The main looper runs the timeout on the UI thread, where it touches views and shows dialogs.
     */
    private val waitForUnitStatusHandler = Handler(Looper.getMainLooper())
    private val waitForUnitStatusTimeoutRunnable = Runnable {
        // dismissWaitDialog clears this flag and removes the callback, so if onDeviceChanged
        // confirmed the command first, no failure dialog appears. While paused, the outcome is
        // left to onResume.
        if (waitingForUnitStatusChange && !appPaused) {
            dismissWaitDialog()
            // regen tonight scheduled?
            if (regenCommandSent == RegenModes.Regen_Tonight && softener!!.regenTonightPending) {
                showRegenLayout(regenCommandSent!!)
                startTimerToShowReviewPrompt(childFragmentManager)
                // else immediate regen in progress?
            } else if (regenCommandSent == RegenModes.Regen_Now && softener!!.isRegenerating) {
                showRegenLayout(regenCommandSent!!)
                startTimerToShowReviewPrompt(childFragmentManager)
                // or cancel requested with no futuristic regen scheduled?
            } else if (regenCommandSent == RegenModes.Regen_Off && !softener!!.isRegenerating && !softener!!.regenTonightPending) {
                showStartLayout()
                // cmd failed!
            } else {
                GarbeliaDialog.showWarning(this.requireContext(), R.string.remote_regen_command_failed_title,
                        R.string.remote_regen_command_failed_message)
                showStartLayout()
            }
        }
    }

    // Override Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // prime the model with the softener device
        softener = dataModel.currentSoftenerDevice
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FirebaseFunctions.instance.logScreenEvent("DeviceSettings-ForceRegenDisplay")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_remote_regen, container, false)

        regenStartLayout = view.findViewById(R.id.startLayout)
        regenOvernight = view.findViewById(R.id.btnRegenOvernight)
        regenOvernight?.setOnClickListener(this)
        regenImmediately = view.findViewById(R.id.btnRegenImmediately)
        regenImmediately?.setOnClickListener(this)

        regenLayout = view.findViewById(R.id.regeneratingLayout)
        regenTitle = view.findViewById(R.id.tvRemoteRegenTitle)
        regenSubTitle = view.findViewById(R.id.tvRemoteRegenSubTitle)
        regenProgress = view.findViewById(R.id.pbRegenTimeRemaining)
        regenMessage = view.findViewById(R.id.tvRemoteRegenMessage)
        cancelRegen = view.findViewById(R.id.btnCancelRegen)
        cancelRegen?.setOnClickListener(this)

        return view
    }

    override fun onClick(v: View) {
        // Clicks are ignored while the drawer menu is open.
        if (isDrawerMenuOpen()) {
            return
        }
        when (v.id) {
            R.id.btnRegenOvernight -> showConfirmDialog(RegenModes.Regen_Tonight)
            R.id.btnRegenImmediately -> showConfirmDialog(RegenModes.Regen_Now)
            R.id.btnCancelRegen -> {
                cancelReviewPrompt()
                // if last regen trigger was a manual one (by user), cancel button turns off immediate or scheduled regen...
                if (softener!!.wasLastRegenTriggerManual) {
                    // let the user know the unit status has changed
                    // it could take some time before the unit confirms the update (regen canceled)
                    regenCommandSent = RegenModes.Regen_Off
                    waitForUnitStatusChange()
                    // regenCommandSent must be set before waitForUnitStatusChange, which picks the
                    // dialog text from it, and before the command goes out, so an early update is
                    // matched. The enum ordinal is the value sent, so reordering RegenModes
                    // changes what the unit receives.
                    softener!!.setRegenControl(regenCommandSent!!.ordinal)
                } else {   // cancel button on system scheduled regen turns it to immediate...
                    // For a system-scheduled regen this button is labelled as an immediate regen
                    // (see showRegenLayout), so it asks to confirm a Regen_Now instead of
                    // cancelling.
                    showConfirmDialog(RegenModes.Regen_Now)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        appPaused = false
        showTabController(false)
        showActionBarTitle(getString(R.string.remote_regen_toolbar_title))
        setDefaultActionBarBackground()

        // disable drawer menu
        disableDrawerMenu()

        // start listening for device and message changes
        startListening()

        // get the current garbelia softener device
        val device = dataModel.currentSoftenerDevice
        // The device is read again on every resume because the current softener may have changed
        // or gone away while paused.
        softener = device

        // With no softener the screen is left immediately. The return keeps the !! accesses below
        // from running on null.
        if (softener == null) {
            // show a toast that unit is not available, then exit
            GarbeliaToast.show(this.context, getString(R.string.garbelia_system_not_available))
            gotoGarbeliaHomeScreen()
            return
        }

        // is device offline?
        if (!softener!!.isOnline) {
            showStartLayout()
            // An offline unit cannot take commands, so both buttons are disabled without any
            // dialog.
            regenImmediately!!.isEnabled = false
            regenOvernight!!.isEnabled = false
            return
        }

        // if already regenerating, navigate to regenerating layout
        if (softener!!.isRegenerating) {
            hasShownDealerBypassLockoutMessage = false
            showRegenLayout(RegenModes.Regen_Now)

            // else if a regen tonight has been scheduled, navigate to the appropriate layout
        } else if (softener!!.regenTonightPending) {
            hasShownDealerBypassLockoutMessage = false
            showRegenLayout(RegenModes.Regen_Tonight)

            // otherwise navigate to start screen, or remote regen not allowed per unit bypass state
        } else {
            if (softener!!.unitStatus == SystemUnitStatus.Bypass) {
                showStartLayout()
                regenImmediately!!.isEnabled = false
                regenOvernight!!.isEnabled = false
                // True only when dealer bypass is active and its message was not already shown.
                // Otherwise the flag is reset to false and the generic not-allowed message is
                // shown. The dialog reads the freshly computed value.
                hasShownDealerBypassLockoutMessage = softener!!.actualDealerBypassState == 1 && !hasShownDealerBypassLockoutMessage
                GarbeliaDialog.showWarning(requireContext(), if (hasShownDealerBypassLockoutMessage) R.string.dealer_bypass_mode_popup_title else R.string.regen_function_not_allowed_title, if (hasShownDealerBypassLockoutMessage) R.string.dealer_bypass_mode_popup_msg else R.string.regen_function_not_allowed_msg)
            } else {
                hasShownDealerBypassLockoutMessage = false
                showStartLayout()
            }
        }
    }

    override fun onPause() {
        // The flag is set first so the listener and the timeout stop acting on views. The wait
        // dialog is closed and its timeout cancelled.
        appPaused = true
        dismissWaitDialog()
        stopListening()

        super.onPause()
    }

    override fun onDestroy() {
        // The drawer is disabled in onResume but re-enabled only here, so it stays disabled across
        // pause and resume.
        enableDrawerMenu()

        super.onDestroy()
    }

    // Garbelia Device Listener Methods
    override fun onDeviceChanged(device: GarbeliaDevice) {
        // Updates are ignored while paused because onResume re-reads the device state.
        if (isDetached || appPaused) {
            return
        }

        // Only updates for the softener shown on this screen are handled.
        if (device == softener) {
            // handle waiting for unit status change...
            if (waitingForUnitStatusChange) {
                // command was to begin regen scheduled at a future time
                if (regenCommandSent == RegenModes.Regen_Tonight && softener!!.regenTonightPending) {
                    dismissWaitDialog() // waiting for regen change is over...
                    showRegenLayout(regenCommandSent!!)
                    startTimerToShowReviewPrompt(childFragmentManager)
                    // else command was for regen to start now?
                } else if (regenCommandSent == RegenModes.Regen_Now && softener!!.isRegenerating) {
                    dismissWaitDialog() // waiting for regen change is over...
                    showRegenLayout(regenCommandSent!!)
                    startTimerToShowReviewPrompt(childFragmentManager)
                    // or cancel requested with no futuristic regen scheduled?
                } else if (regenCommandSent == RegenModes.Regen_Off && !softener!!.isRegenerating && !softener!!.regenTonightPending) {
                    dismissWaitDialog() // waiting for regen change is over...
                    showStartLayout()
                }

                // otherwise, respond to unit status events...
            } else {
                // if unit is not online, disable the regen buttons
                if (!softener!!.isOnline) {
                    // Offline alone does not clear the dealer message flag. It is cleared only
                    // when the unit reports no dealer bypass.
                    if (softener!!.actualDealerBypassState == 0) hasShownDealerBypassLockoutMessage = false
                    regenImmediately!!.isEnabled = false
                    regenOvernight!!.isEnabled = false
                    return
                } else if (softener!!.unitStatus == SystemUnitStatus.Bypass) {
                    showStartLayout() // make sure showing start layout when bypass mode active
                    // The dealer bypass warning is shown once per bypass episode. Repeated updates
                    // in the same state skip it.
                    if (softener!!.actualDealerBypassState == 1 && !hasShownDealerBypassLockoutMessage) {
                        regenImmediately!!.isEnabled = false
                        regenOvernight!!.isEnabled = false
                        hasShownDealerBypassLockoutMessage = true
                        GarbeliaDialog.showWarning(requireContext(), R.string.dealer_bypass_mode_popup_title, R.string.dealer_bypass_mode_popup_msg)
                    } else if (regenImmediately!!.isEnabled || regenOvernight!!.isEnabled) {
                        regenImmediately!!.isEnabled = false
                        regenOvernight!!.isEnabled = false
                        hasShownDealerBypassLockoutMessage = false
                        GarbeliaDialog.showWarning(requireContext(), R.string.regen_function_not_allowed_title, R.string.regen_function_not_allowed_msg)
                    }
                    return
                } else {
                    // Leaving bypass clears the flag so the next dealer bypass warns again.
                    hasShownDealerBypassLockoutMessage = false
                    regenImmediately!!.isEnabled = true
                    regenOvernight!!.isEnabled = true
                    // if unit is regenerating, show regen layout
                    if (softener!!.isRegenerating) {
                        showRegenLayout(RegenModes.Regen_Now)

                        // else if regen tonight is scheduled, show regen scheduled layout
                    } else if (softener!!.regenTonightPending) {
                        showRegenLayout(RegenModes.Regen_Tonight)

                        // otherwise, navigate to start screen...
                    } else {
                        showStartLayout()
                    }
                }
            }
        }
    }

    override fun onDeviceListChanged() {
        if (isDetached || appPaused) return

        // make sure our current garbelia device is still valid
        if (dataModel.currentSoftenerDevice == null) {
            // show a toast that unit is not available then exit
            GarbeliaToast.show(this.context, getString(R.string.garbelia_system_not_available))
            gotoGarbeliaHomeScreen()
        }
    }

    // private Methods
    private fun showStartLayout() {
        regenStartLayout!!.visibility = View.VISIBLE
        regenLayout!!.visibility = View.GONE
    }

    private fun showRegenLayout(command: RegenModes) {
        regenStartLayout!!.visibility = View.GONE
        regenLayout!!.visibility = View.VISIBLE

        // show regenerating scheduled layout...
        if (command == RegenModes.Regen_Tonight) {
            regenTitle!!.text = getString(R.string.remote_regen_scheduled_title)
            regenSubTitle!!.text = ""

            regenProgress!!.visibility = View.GONE
            // Progress is reset to 0 so a later switch to the regenerating view does not start
            // from a stale value.
            regenProgress!!.progress = 0

            // The cancel label must match the branch in onClick. Manual regens are cancelled, and
            // system-scheduled ones are turned into immediate regens.
            if (softener!!.wasLastRegenTriggerManual) {
                regenMessage!!.text = getString(R.string.remote_regen_user_schedule_msg)
                cancelRegen!!.text = getString(R.string.remote_regen_cancel_button_label)
            } else {
                regenMessage!!.text = getString(R.string.remote_regen_sys_schedule_msg)
                cancelRegen!!.text = getString(R.string.remote_regen_immediately_button_label)
            }

            cancelRegen!!.visibility = View.VISIBLE

            // else show regenerating layout...
        } else if (command == RegenModes.Regen_Now) {
            regenTitle!!.text = getString(R.string.remote_regen_regenerating_title)
            regenSubTitle!!.text = getString(R.string.remote_regen_regenerating_subtitle)

            regenProgress!!.visibility = View.VISIBLE

            var maxTime = softener!!.totalExpectedRegenTime
            // A zero or negative expected regen time falls back to MAX_REGEN_TIME so the bar has a
            // usable maximum.
            if (maxTime <= 0) {
                maxTime = MAX_REGEN_TIME
            }
            val timeRemaining = softener!!.timeRemainingInPosition
            regenProgress!!.max = maxTime
            // Progress shows elapsed time. With max 60 and 15 remaining, progress is 45. A
            // remaining time above max, such as 70, shows an empty bar of 0.
            if (timeRemaining <= maxTime) {
                regenProgress!!.progress = maxTime - timeRemaining
            } else {
                regenProgress!!.progress = 0
            }

            regenMessage!!.text = getString(R.string.remote_regen_now_message)

            cancelRegen!!.visibility = View.GONE
        }
    }

    private fun showConfirmDialog(command: RegenModes) {
        // define onConfirm action handler for the dialog
        val onConfirmAction = Runnable {
            // always set the regenCommandSent regardless of success, so handler for wait status will know how to react
            regenCommandSent = command

            // let the user know the unit status has changed
            // it could take some time before the unit confirms the update (regen tonight)
            waitForUnitStatusChange()
            // The wait dialog is shown before sending so the user sees feedback during the unit's
            // confirmation delay. The Firebase event is logged whether or not the unit accepts the
            // command.
            softener!!.setRegenControl(command.ordinal)
            if (command == RegenModes.Regen_Now) {
                logFirebaseEvent(FirebaseConstants.ForceRegenerateType.immediate)
            } else if (command == RegenModes.Regen_Tonight) {
                logFirebaseEvent(FirebaseConstants.ForceRegenerateType.tonight)
            }
        }
        // show the confirmation dialog
        val fragment = RemoteRegenConfirmDialogFragment(onConfirmAction)
        // Confirmation runs onConfirmAction. If the dialog is dismissed, no command is sent and
        // regenCommandSent keeps its previous value.
        fragment.show(requireActivity().supportFragmentManager, null)
    }

    private fun logFirebaseEvent(type: FirebaseConstants.ForceRegenerateType) {
        val params = Bundle()
        params.putString("type", type.toString())
        FirebaseFunctions.instance.logEvent("ForceRegenerate", params)
    }

    // listen to garbelia model messages and devices used by this fragment
    private fun startListening() {
        dataModel.addGarbeliaListener(this)
    }

    // stop listening to garbelia model messages
    private fun stopListening() {
        dataModel.removeGarbeliaListener(this)
    }

    // after sending command to softener, setup timeout for waiting on confirmation
    private fun waitForUnitStatusChange() {
        // indicate we are waiting
        waitingForUnitStatusChange = true

        // turn on waiting layout and create the appropriate title / message
        when (regenCommandSent) {
            RegenModes.Regen_Off -> showWaitDialog(R.string.regen_cancel_wait_title, R.string.regen_cancel_wait_msg)
            RegenModes.Regen_Tonight -> showWaitDialog(R.string.regen_schedule_wait_title, R.string.regen_schedule_wait_msg)
            else -> showWaitDialog(R.string.regen_request_wait_title, R.string.regen_request_wait_msg)
        }

        // start the timeout timer...
        waitForUnitStatusHandler.removeCallbacks(waitForUnitStatusTimeoutRunnable)
        // The unit confirms a command only through later status updates, so the wait lasts four
        // poll cycles before it counts as failed. postDelayed takes milliseconds, so a
        // pollInterval of 5000 gives 20000 ms. The callback is removed first so only one timeout
        // is ever pending and a new command restarts it.
        waitForUnitStatusHandler.postDelayed(waitForUnitStatusTimeoutRunnable, DeviceService.getInstance().pollInterval * 4L)
    }

    private fun dismissWaitDialog() {
        // turn off waiting for unit
        waitingForUnitStatusChange = false

        // reset and kill the wait handler
        waitForUnitStatusHandler.removeCallbacks(waitForUnitStatusTimeoutRunnable)

        // dismiss the dialog
        WaitDialogClose()
    }
}
