/*
 * Shows one water softener's live state on a tab. It shows today's treated volume, the current
 * flow rate and a salt gauge, or else a bypass countdown, a regeneration notice, or a disconnected
 * or error panel, and it offers an away-monitor switch plus bypass-cancel and refresh buttons.
 * onSelect, reached from onResume while the tab is selected, registers the fragment with the data
 * model and draws the UI; onDeviceChanged then redraws on each device update. Each user command
 * stores expected values, shows a wait dialog and posts a Handler timeout; a matching device
 * update or the timeout ends the wait and judges the outcome. onPause cancels every wait and
 * unregisters, and many flags are static, so all instances share them.
 */
package com.garbelia.connect.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaEvolifeDevice;
import com.garbelia.connect.device.GarbeliaGBEDevice;
import com.garbelia.connect.device.GarbeliaGBXDevice;
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.presentation.WaitDialogKt;
import com.garbelia.connect.service.DeviceService;
import com.garbelia.connect.util.GarbeliaCommons;
import com.garbelia.connect.util.UnitOfMeasure;
import com.garbelia.connect.util.widget.SemiCircularProgressBar;

import java.util.Locale;
import java.util.Set;

public class GarbeliaFlowNowPageFrag extends FlowTabFragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * Upper bound for a displayable salt percentage; readings above it draw as 0, and the gauge is
     * filled to this value when no percentage is shown.
     */
    private static final int MAX_SALT_REMAINING_PERCENT = 100;

    /**
     * Singleton that supplies the current device and the working unit of measure, and holds the
     * listener registration.
     */
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * May be null here; onSelect fetches it again, because the current device can change after
     * creation.
     */
    private GarbeliaSoftenerDeviceBase _garbeliaDevice = null;
    private View _rlFlowNow;
    private RelativeLayout _rlRegeneration;
    private RelativeLayout _rlDisconnected;
    private TextView _tvDisconnectedTitle;
    private TextView _tvDisconnectedMsg;
    private Switch _swAwayMonitor;
    private TextView _tvAwayMonitor;
    private ConstraintLayout _rlBypass;
    private TextView _tvGalsTreatedValue;
    private TextView _tvGpmValue;
    private SemiCircularProgressBar _csbSaltLevel;
    private TextView _tvBypassTimeMinutesValue;
    private TextView _tvBypassTimeMinutesLabel;
    private TextView _tvGalsTreatedLabel;
    private TextView _tvSaltLevelLabel;
    private ProgressBar _pbBypassTime;

    // Check to see if tab is currently selected.
    private boolean _tabSelected = false;
    /**
     * While true, the away switch listener ignores checked changes, so setChecked calls made in
     * code never send a command; it is set in onCreateView and cleared in onResume.
     */
    static boolean _ignoreToggleUpdates = false;
    /**
     * Expected results of the pending command; onDeviceChanged and both timeout runnables compare
     * the device's reported state with these.
     */
    private boolean _expectedAwayMonitorMode;
    private int _expectedBypassMode;
    private GarbeliaCommons.SystemUnitStatus _expectedUnitStatus;
    /**
     * Set only by the away switch listener; while a command confirmation is pending, device
     * updates that arrive within one poll interval of this time are ignored.
     */
    private long _lastToggleUpdateTime;
    /**
     * Static lifecycle flags: while paused, device callbacks and timeouts leave the UI alone;
     * stopped starts true so the first resume of a selected tab runs onSelect.
     */
    private static boolean _appPaused;
    private static boolean _appStopped = true;
    /**
     * Which kind of wait is active; onDeviceChanged checks the command-confirmation wait before
     * the unit-status wait.
     */
    private static boolean _waitingForCommandConfirmation;
    private static boolean _waitingForUnitStatusChange;

    /**
     * Each timeout runnable checks its flag and clears it before acting, so it acts at most once
     * per start, and not after its wait has been stopped.
     */
    private static boolean _waitForCommandConfirmationTimeoutRunning;
    private static boolean _waitForUnitStatusTimeoutRunning;
    /**
     * Recorded while the unit is in Bypass; when true, the bypass cancel button shows a warning
     * instead of sending a command.
     */
    private static boolean _dealerBypassLockout;
    /**
     * Static, so the initial-salt prompt appears only once while the class stays loaded, and the
     * error dialog appears once until the unit leaves the error state.
     */
    private static boolean hasPromptedToSetInitialSaltLevel;
    private static boolean hasShownErrorDialog;

    /**
     * Which command's confirmation is awaited; for WaitingForWifiReport no command wait dialog is
     * shown, and the refresh progress dialog is used instead.
     */
    public enum WaitForCommands {
        NotWaiting,
        WaitingForAwayMonitorSet,
        WaitingForBypassCancel,
        WaitingForWifiReport
    }

    /**
     * Only the command-confirmation timeout resets this to NotWaiting.
     */
    private WaitForCommands _waitingForCommand = WaitForCommands.NotWaiting; // If awaiting command confirmation

    /**
     * Text for the wait dialog; it must be set before waitForCommandConfirmation(true) or
     * waitForUnitStatusChange(true) shows it.
     */
    private String _waitPopUpTitle;
    private String _waitPopUpMsg;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so its
     * runnables run on that thread.
     */
    private final Handler _waitForCommandConfirmationHandler = new Handler();
    /**
     * Runs one poll interval after a command wait starts, unless that wait was stopped first, and
     * judges success from the device state at that moment.
     */
    private final Runnable _waitForCommandConfirmationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (_waitForCommandConfirmationTimeoutRunning) {
                _waitForCommandConfirmationTimeoutRunning = false;
                if (!_appPaused) {
                    waitForCommandConfirmation(false);
                    if (_waitingForCommand.equals(WaitForCommands.WaitingForAwayMonitorSet)) {
                        // Example: the switch is turned on, so the expected mode is true; if the
                        // device now reports true, the switch is resynced and the review prompt
                        // timer starts, otherwise a failure warning is shown.
                        if (_garbeliaDevice.getVacationMode() == _expectedAwayMonitorMode) {
                            setAwayModeToggleView();
                            GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(getChildFragmentManager());
                        } else {
                            GarbeliaDialog.showWarning(getContext(), R.string.water_usage_command_failed_title, R.string.water_usage_command_failed_message);
                        }
                    } else if (_waitingForCommand.equals(WaitForCommands.WaitingForBypassCancel)) {
                        // For a bypass cancel, a bypass mode equal to Bypass_Off's ordinal counts
                        // as accepted; if the unit status is not yet the expected one, a second,
                        // longer unit-status wait begins.
                        if (_garbeliaDevice.getStandardBypassMode() == _expectedBypassMode) {
                            if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                                if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service) {
                                    setWaterUsageUI(_garbeliaDevice.isOnline());
                                }
                            } else {
                                _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                                _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                                waitForUnitStatusChange(true);
                            }
                        } else {
                            GarbeliaDialog.showWarning(getContext(), R.string.water_usage_bypass_cancel_failed_title, R.string.water_usage_bypass_cancel_failed_message);
                        }
                    }
                    // A refresh (WaitingForWifiReport) has no branch above, so its wait simply
                    // ends here.
                    _waitingForCommand = WaitForCommands.NotWaiting; // No longer waiting
                }
            }
        }
    };

    private final Handler _waitForUnitStatusHandler = new Handler();
    /**
     * Timeout for the unit-status wait, four poll intervals long; it warns if the status never
     * reached the expected value.
     */
    private final Runnable _waitForUnitStatusTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (_waitForUnitStatusTimeoutRunning) {
                _waitForUnitStatusTimeoutRunning = false;
                if (!_appPaused) {
                    waitForUnitStatusChange(false);
                    if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service) {
                            setWaterUsageUI(_garbeliaDevice.isOnline());
                        }
                    } else {
                        GarbeliaDialog.showWarning(getContext(), R.string.water_usage_bypass_cancel_failed_title, R.string.water_usage_bypass_cancel_failed_message);
                    }
                }
            }
        }
    };

    private final Handler _dismissProgressViewHandler = new Handler();
    /**
     * Closes the wait dialog once the fixed duration set by showProgressView has passed.
     */
    private final Runnable dismissRunnableCode = WaitDialogKt::WaitDialogClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Logs a screen event each time the view is created.
        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-CurrentFlow");

        View v = inflater.inflate(R.layout.garbelia_flow_now, container, false);

        _rlFlowNow = v.findViewById(R.id.flowLayout);
        _tvGalsTreatedLabel = v.findViewById(R.id.tvFlowNowGalsTreatedLabel);
        _tvGalsTreatedValue = v.findViewById(R.id.tvFlowNowGalsTreatedVal);
        // Labels follow the working unit: Gallons selects the gallons and GPM strings, and any
        // other unit selects liters and LPM.
        _tvGalsTreatedLabel.setText(_dataModel.getWorkingWaterUnitOfMeasure() == UnitOfMeasure.Gallons ? R.string.water_usage_gallons_treated_today : R.string.water_usage_liters_treated_today);
        TextView tvGpmUnitLabel = v.findViewById(R.id.tvFlowNowGpmUnitLabel);
        tvGpmUnitLabel.setText(_dataModel.getWorkingWaterUnitOfMeasure() == UnitOfMeasure.Gallons ? R.string.water_usage_gpm : R.string.water_usage_lpm);
        _tvGpmValue = v.findViewById(R.id.tvFlowNowGpmVal);
        View button = v.findViewById(R.id.refresh_button);
        button.setOnClickListener(this);

        _tvSaltLevelLabel = v.findViewById(R.id.tvFlowNowSaltLevelLabel);
        _csbSaltLevel = v.findViewById(R.id.saltProgress);

        _rlBypass = v.findViewById(R.id.rlBypass);
        _pbBypassTime = v.findViewById(R.id.pbBypassTime);
        _tvBypassTimeMinutesValue = v.findViewById(R.id.tvBypassTimeMinutesVal);
        _tvBypassTimeMinutesLabel = v.findViewById(R.id.tvBypassMinutesLabel);

        TextView tvBypassCancelButton = v.findViewById(R.id.tvBypassCancelButton);
        tvBypassCancelButton.setOnClickListener(this);

        _rlRegeneration = v.findViewById(R.id.rlRegeneration);
        _rlDisconnected = v.findViewById(R.id.rlDisconnected);
        _tvDisconnectedTitle = v.findViewById(R.id.tvDisconnectedTitle);
        _tvDisconnectedMsg = v.findViewById(R.id.tvDisconnectedMessage);
        // Suppresses the switch listener until onResume clears the flag.
        _ignoreToggleUpdates = true;
        _tvAwayMonitor = v.findViewById(R.id.tvWaterUsageAwayMonitor);
        // The away monitor row is hidden for Evolife devices.
        v.findViewById(R.id.llAwayMonitor).setVisibility(_garbeliaDevice instanceof GarbeliaEvolifeDevice ? View.GONE : View.VISIBLE);

        _swAwayMonitor = v.findViewById(R.id.swWaterUsageAwayMonitor);
        // Acts only when the drawer is closed and updates are not suppressed. It records the time
        // and expected mode, sets the wait state and dialog text, updates the alert, starts the
        // wait (dialog and timeout), and only then sends the vacation mode to the device.
        _swAwayMonitor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isDrawerMenuOpen() && !_ignoreToggleUpdates) {
                GarbeliaReviewPromptDialogKt.cancelReviewPrompt();
                _lastToggleUpdateTime = System.currentTimeMillis();
                _expectedAwayMonitorMode = buttonView.isChecked();
                _waitingForCommand = WaitForCommands.WaitingForAwayMonitorSet; // Away mode
                _waitPopUpTitle = getString(R.string.water_usage_away_popup_title);
                _waitPopUpMsg = getString(isChecked ? R.string.water_usage_away_popup_message : R.string.water_usage_away_cancel_popup_message);

                if (isChecked) {
                    // Turning away mode on updates the away-mode water-use alert through the
                    // device and logs SetVacationMode; turning it off clears the water flow alert
                    // instead.
                    _garbeliaDevice.updateAlert("away_mode_water_use", true, true, getContext(), () -> null);
                    FirebaseFunctions.getInstance().logEvent("SetVacationMode");
                }
                // If turned off then update alert screen if water flow has occurred
                else {
                    _garbeliaDevice.clearWaterFlowAlert();
                }

                waitForCommandConfirmation(true);
                _garbeliaDevice.setVacationMode(buttonView.isChecked());
            }
        });
        return v;
    }

    /**
     * Ignored while the drawer menu is open.
     */
    @Override
    public void onClick(View view) {
        if (!isDrawerMenuOpen()) {
            int id = view.getId();
            if (id == R.id.refresh_button) {
                // Refresh shows a please-wait dialog that closes after 2 seconds (2000 ms), starts
                // the command timeout without the command dialog, then asks the device for a WiFi
                // report if a device is present.
                _waitingForCommand = WaitForCommands.WaitingForWifiReport; // Enter wait mode for confirmation from new wifi report
                showProgressView(true, 2);
                waitForCommandConfirmation(true);
                if (_garbeliaDevice != null) {
                    _garbeliaDevice.setWifiReport();
                }
            } else if (id == R.id.tvBypassCancelButton) {
                // The lockout flag comes from the last Bypass state seen in
                // checkCurrentStateUpdateUI.
                if (_dealerBypassLockout) {
                    GarbeliaDialog.showWarning(getContext(), R.string.dealer_bypass_mode_popup_title, R.string.dealer_bypass_mode_popup_msg);
                } else {
                    _waitingForCommand = WaitForCommands.WaitingForBypassCancel; // Bypass cancel
                    // Expects Bypass_Off and Service, and starts the unit-status wait (four poll
                    // intervals) rather than the command wait, so completion is detected by the
                    // unit-status branch of onDeviceChanged.
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service;
                    _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                    waitForUnitStatusChange(true);
                    GarbeliaByPassFragment.setBypassMode(_garbeliaDevice, _expectedBypassMode);
                }
            }
        }
    }

    /**
     * Reuses the disconnected panel with error strings and resyncs the switch to the device.
     */
    private void showFlowErrorView() {
        _rlBypass.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.VISIBLE);
        _tvDisconnectedTitle.setText(getString(R.string.water_usage_error_title));
        _tvDisconnectedMsg.setText(getString(R.string.water_usage_error_msg));
        setAwayModeToggleView();
    }

    /**
     * Same panel as the error view but with disconnected strings; the switch is left unchanged.
     */
    private void showFlowDisconnectedView() {
        _rlBypass.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.VISIBLE);
        _tvDisconnectedTitle.setText(getString(R.string.water_usage_disconnected_title));
        _tvDisconnectedMsg.setText(getString(R.string.water_usage_disconnected_msg));
    }

    /**
     * Wraps setChecked in suppression so that resyncing the switch does not fire a vacation-mode
     * command.
     */
    private void setAwayModeToggleView() {
        _ignoreToggleUpdates = true;
        _swAwayMonitor.setChecked(_garbeliaDevice.getVacationMode());
        _ignoreToggleUpdates = false;
    }

    /**
     * Raw Sets let one contains check test both GBE and GBX enum values. Any critical salt error
     * gives SALT_CRITICAL; otherwise any low-salt warning gives SALT_LOW; otherwise SALT_OK.
     */
    private GarbeliaCommons.SaltLevels checkSaltLevel() {
        Set gbeCurrentErrors = _garbeliaDevice.getErrors();
        Set gbeCurrentWarnings = _garbeliaDevice.getWarnings();
        if (gbeCurrentErrors.contains(GarbeliaGBEDevice.CriticalError.CriticalSaltLevel) ||
                gbeCurrentErrors.contains(GarbeliaGBEDevice.CriticalError.CriticalSaltLevelWithInstalledSBT) ||
                gbeCurrentErrors.contains(GarbeliaGBXDevice.CriticalError.CriticalSaltLevel)) {
            return GarbeliaCommons.SaltLevels.SALT_CRITICAL;
        } else if (!gbeCurrentWarnings.contains(GarbeliaGBEDevice.Warning.LowSaltLevel) &&
                !gbeCurrentWarnings.contains(GarbeliaGBEDevice.Warning.LowSaltLevelWithInstalledSBT) &&
                !gbeCurrentWarnings.contains(GarbeliaGBXDevice.Warning.LowSaltLevel)) {
            return GarbeliaCommons.SaltLevels.SALT_OK;
        } else {
            return GarbeliaCommons.SaltLevels.SALT_LOW;
        }
    }

    private void showFlowNowView() {
        _rlBypass.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.VISIBLE);
        // Formatted in the default locale: the volume as a whole number and the flow rate with one
        // decimal, both converted to the working unit.
        _tvGalsTreatedValue.setText(String.format(Locale.getDefault(), "%d", _garbeliaDevice.getTotalVolumeToday().convert(_dataModel.getWorkingWaterUnitOfMeasure())));
        _tvGpmValue.setText(String.format(Locale.getDefault(), "%.1f", _garbeliaDevice.getCurrentFlowRate().convert(_dataModel.getWorkingWaterUnitOfMeasure())));

        // A reading of 255 is the value checkForFirstTimeSetupAddSalt treats as not yet set, and
        // it fills the gauge to 100, as does a GBE device with a smart brine sensor. Otherwise 101
        // to 254 draws 0, 0 draws 1, and for example 42.6 rounds to 43.
        if (_garbeliaDevice.getPercentSaltRemaining() < 255 &&
                (!_garbeliaDevice.getHasSmartBrineSensor() || !(_garbeliaDevice instanceof GarbeliaGBEDevice))) {

            if (_garbeliaDevice.getPercentSaltRemaining() > MAX_SALT_REMAINING_PERCENT)
                _csbSaltLevel.setProgress(0);
            else if (_garbeliaDevice.getPercentSaltRemaining() == 0) {
                _csbSaltLevel.setProgress(1);
            } else {
                _csbSaltLevel.setProgress(Math.round(_garbeliaDevice.getPercentSaltRemaining()));
            }
        } else {
            _csbSaltLevel.setProgress(MAX_SALT_REMAINING_PERCENT);
        }

        // Colors the gauge red for critical salt, yellow for low and green otherwise.
        if (checkSaltLevel().equals(GarbeliaCommons.SaltLevels.SALT_CRITICAL)) {
            _csbSaltLevel.setProgressColor(R.color.error_red);
        } else if (checkSaltLevel().equals(GarbeliaCommons.SaltLevels.SALT_LOW)) {
            _csbSaltLevel.setProgressColor(R.color.warning_yellow);
        } else {
            _csbSaltLevel.setProgressColor(R.color.active_green);
        }

        setAwayModeToggleView();
    }

    /**
     * The remaining time in position is used both as the minutes text and as the progress bar
     * value.
     */
    private void showFlowBypassView() {
        _rlFlowNow.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlBypass.setVisibility(View.VISIBLE);
        _pbBypassTime.setVisibility(View.VISIBLE);
        _tvBypassTimeMinutesValue.setVisibility(View.VISIBLE);
        _tvBypassTimeMinutesLabel.setVisibility(View.VISIBLE);
        _tvBypassTimeMinutesValue.setText(String.format(Locale.getDefault(), "%d", _garbeliaDevice.getTimeRemainingInPosition()));
        _pbBypassTime.setProgress(_garbeliaDevice.getTimeRemainingInPosition());
        setAwayModeToggleView();
    }

    private void showFlowRegenView() {
        _rlBypass.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.VISIBLE);
    }

    /**
     * A permanent bypass uses the timed bypass panel with the countdown bar and minutes hidden.
     */
    private void showPermanentBypassView() {
        showFlowBypassView();
        _pbBypassTime.setVisibility(View.GONE);
        _tvBypassTimeMinutesValue.setVisibility(View.GONE);
        _tvBypassTimeMinutesLabel.setVisibility(View.GONE);
    }

    /**
     * Registration happens in onSelect and is undone in onPause.
     */
    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the suppression set in onCreateView, so user toggles now send commands.
        _ignoreToggleUpdates = false;
        // _appStopped starts out true, so the first resume of a selected tab runs onSelect. After
        // that, a return from onStop or from onPause re-selects.
        if ((_appStopped || _appPaused) && _tabSelected) {
            // Clearing stopped stops a later resume from selecting again unless onStop or onPause
            // set a flag again.
            _appStopped = false;
            onSelect();
        }
    }

    @Override
    public void setTabSelected(boolean selected) {
        // Stored for onResume, which only reselects a tab that is selected.
        _tabSelected = selected;
    }

    @Override
    public void onSelect() {
        // Clears paused so device callbacks and timeouts act again, then starts listening before
        // the device is fetched and drawn.
        _appPaused = false;
        startListening();

        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
        if (_garbeliaDevice != null) {
            setWaterUsageUI(_garbeliaDevice.isOnline());
            if (_garbeliaDevice.isOnline()) {
                if (!_garbeliaDevice.isInDealerBypassLockout()) {
                    checkForErrorCondition();
                }
                checkForFirstTimeSetupAddSalt();
            }
        } else {
            // With no current device, a toast is shown and the app returns to the home screen.
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    /**
     * Fires only in Service, with no smart brine sensor, at a salt reading of 255, and once; it
     * warns and then switches to the salt tab through onClickById.
     */
    private void checkForFirstTimeSetupAddSalt() {
        if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Service
                && !_garbeliaDevice.getHasSmartBrineSensor()
                && _garbeliaDevice.getPercentSaltRemaining() == 255
                && !hasPromptedToSetInitialSaltLevel) {
            hasPromptedToSetInitialSaltLevel = true;
            GarbeliaDialog.showWarning(getContext(), R.string.initial_salt_add_title, R.string.initial_salt_add_msg);
            onClickById(R.id.saltTab);
        }
    }

    /**
     * For Error status: a critical error shows the error view and turns the critical lockout on;
     * an action error shows the error view with the lockout off; any other error shows the normal
     * flow view and re-arms the dialog. Any status other than Error turns the lockout off and
     * re-arms the dialog.
     */
    private void checkForErrorCondition() {
        if (_garbeliaDevice.isOnline()) {
            if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Error) {
                if (_garbeliaDevice.getHasCriticalError()) {
                    showFlowErrorView();
                    setCriticalErrorLockout(true);
                    if (!hasShownErrorDialog) {
                        hasShownErrorDialog = true;
                        GarbeliaDialog.showWarning(getContext(), R.string.unit_status_error_msg);
                    }
                } else if (_garbeliaDevice.getHasActionError()) {
                    if (!hasShownErrorDialog) {
                        hasShownErrorDialog = true;
                        GarbeliaDialog.showWarning(getContext(), R.string.unit_status_error_msg);
                    }
                    setCriticalErrorLockout(false);
                    showFlowErrorView();
                } else {
                    showFlowNowView();
                    setCriticalErrorLockout(false);
                    hasShownErrorDialog = false;
                }
            } else {
                setCriticalErrorLockout(false);
                hasShownErrorDialog = false;
            }
        }
    }

    /**
     * Shared by every command. The dialog is shown or closed except for refresh. Removing
     * callbacks first makes a restart replace the pending timeout instead of adding a second one,
     * and a stop cancels it. The poll interval is used as milliseconds by postDelayed.
     */
    private void waitForCommandConfirmation(boolean start) {
        _waitingForCommandConfirmation = start;
        if (!_waitingForCommand.equals(WaitForCommands.WaitingForWifiReport)) {
            if (start) {
                showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
            } else {
                WaitDialogKt.WaitDialogClose();
            }
        }
        _waitForCommandConfirmationTimeoutRunning = start;
        _waitForCommandConfirmationHandler.removeCallbacks(_waitForCommandConfirmationTimeoutRunnable);
        if (start)
            _waitForCommandConfirmationHandler.postDelayed(_waitForCommandConfirmationTimeoutRunnable, DeviceService.getInstance().getPollInterval());
    }

    /**
     * Always shows or closes the wait dialog. Its timeout is four poll intervals, for example 4 ×
     * 5000 ms = 20000 ms, with the multiplication done in long.
     */
    private void waitForUnitStatusChange(boolean start) {
        _waitingForUnitStatusChange = start;

        if (start) {
            showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
        } else {
            WaitDialogKt.WaitDialogClose();
        }

        _waitForUnitStatusTimeoutRunning = start;
        _waitForUnitStatusHandler.removeCallbacks(_waitForUnitStatusTimeoutRunnable);
        if (start)
            _waitForUnitStatusHandler.postDelayed(_waitForUnitStatusTimeoutRunnable, DeviceService.getInstance().getPollInterval() * 4L);
    }

    /**
     * Showing schedules the close first, then opens the dialog; durationSeconds × 1000 in long
     * gives milliseconds, for example 2 gives 2000. Passing false closes the dialog at once.
     */
    private void showProgressView(Boolean show, int durationSeconds) {
        if (show) {
            _dismissProgressViewHandler.postDelayed(dismissRunnableCode, durationSeconds * 1000L);
            showWaitDialog(R.string.please_wait);
        } else {
            WaitDialogKt.WaitDialogClose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marking paused before the calls below makes any runnable still queued, and later device
        // callbacks, skip the UI.
        _appPaused = true;

        waitForCommandConfirmation(false);
        waitForUnitStatusChange(false);
        showProgressView(false, 0);

        stopListening();
    }

    @Override
    public void onStop() {
        // The next onResume of the selected tab runs onSelect again.
        _appStopped = true;
        super.onStop();
    }

    /**
     * Bypass and Regen disable the away switch; Bypass also records the dealer lockout and picks
     * the timed or permanent panel. Service and Initializing enable the switch and show the flow
     * panel. Any other status, such as Error, leaves the panels as they are.
     */
    private void checkCurrentStateUpdateUI() {
        GarbeliaCommons.SystemUnitStatus unitStatus = _garbeliaDevice.getUnitStatus();
        if (unitStatus == GarbeliaCommons.SystemUnitStatus.Bypass) {

            // Don't allow away toggle to be changed during bypass
            _dealerBypassLockout = _garbeliaDevice.isInDealerBypassLockout();
            _swAwayMonitor.setEnabled(false);
            _tvAwayMonitor.setEnabled(false);

            if (_garbeliaDevice.isInTimedBypass()) {
                showFlowBypassView();
            } else {
                showPermanentBypassView();
            }
        } else if (unitStatus == GarbeliaCommons.SystemUnitStatus.Regen) {
            // Don't allow away toggle to be changed during regen
            _dealerBypassLockout = false;
            _swAwayMonitor.setEnabled(false);
            _tvAwayMonitor.setEnabled(false);
            showFlowRegenView();
        } else if (unitStatus == GarbeliaCommons.SystemUnitStatus.Service ||
                unitStatus == GarbeliaCommons.SystemUnitStatus.Initializing) {
            _swAwayMonitor.setEnabled(true);
            _tvAwayMonitor.setEnabled(true);
            _dealerBypassLockout = false;
            showFlowNowView();
        }
    }

    /**
     * Offline disables the switch and shows the disconnected panel; online enables it, restores
     * label colors, sets salt gauge visibility and draws the panel for the unit status.
     */
    private void setWaterUsageUI(boolean isOnline) {
        if (!isOnline) {
            _swAwayMonitor.setEnabled(false);
            _tvAwayMonitor.setEnabled(false);
            showFlowDisconnectedView();
        } else {
            _swAwayMonitor.setEnabled(true);
            _tvAwayMonitor.setEnabled(true);
            _tvGalsTreatedValue.setEnabled(true);
            _tvGalsTreatedLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view, null));
            _tvSaltLevelLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view, null));
            GarbeliaGBXDevice gbxDev = GarbeliaDataModel.getInstance().getCurrentGBXDevice();
            // The salt gauge and label are hidden for a filter-only GBX device; INVISIBLE keeps
            // their layout space.
            int visibility = gbxDev != null && gbxDev.isFilterOnly() ? View.INVISIBLE : View.VISIBLE;
            _csbSaltLevel.setVisibility(visibility);
            _tvSaltLevelLabel.setVisibility(visibility);
            checkCurrentStateUpdateUI();
        }
    }


    // GarbeliaDeviceListener Implementation

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Handles updates only while attached, not paused, with an activity, and for the current
        // device. A pending command wait takes priority, then a unit-status wait, then a plain
        // redraw; an update that does not match leaves the wait to its timeout.
        if (!isDetached()) {
            if (!_appPaused && getActivity() != null) {
                if (device.equals(_garbeliaDevice)) {
                    if (_waitingForCommandConfirmation) {
                        // Updates within one poll interval of the last toggle are skipped, so they
                        // cannot decide the pending command.
                        if (System.currentTimeMillis() - _lastToggleUpdateTime > DeviceService.getInstance().getPollInterval()) {
                            if (_waitingForCommand.equals(WaitForCommands.WaitingForAwayMonitorSet)) {
                                if (_garbeliaDevice.getVacationMode() == _expectedAwayMonitorMode) {
                                    waitForCommandConfirmation(false);
                                    setAwayModeToggleView();
                                    GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(getChildFragmentManager());
                                }
                            } else if (_waitingForCommand.equals(WaitForCommands.WaitingForBypassCancel)) {
                                // As in the timeout runnable, an accepted bypass cancel whose unit
                                // status has not yet changed moves on to the longer unit-status
                                // wait.
                                if (_garbeliaDevice.getStandardBypassMode() == _expectedBypassMode) {
                                    waitForCommandConfirmation(false);
                                    if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service) {
                                            setWaterUsageUI(_garbeliaDevice.isOnline());
                                        }
                                    } else { // Waiting for valve go to home
                                        _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                                        _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);

                                        waitForUnitStatusChange(true);
                                    }
                                }
                            } else if (_waitingForCommand.equals(WaitForCommands.WaitingForWifiReport) && _garbeliaDevice.getWifiReport()) {
                                waitForCommandConfirmation(false);
                            }
                        }
                    } else if (_waitingForUnitStatusChange) {
                        // The wait ends once the unit status matches; the flow panel is redrawn
                        // only when the expected status is Service.
                        if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                            waitForUnitStatusChange(false);
                            if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service) {
                                setWaterUsageUI(_garbeliaDevice.isOnline());
                            }
                        }
                    } else {
                        // With no wait pending, the UI is redrawn the same way as in onSelect.
                        setWaterUsageUI(_garbeliaDevice.isOnline());
                        if (_garbeliaDevice.isOnline()) {
                            if (!_garbeliaDevice.isInDealerBypassLockout())
                                checkForErrorCondition();
                            checkForFirstTimeSetupAddSalt();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceListChanged() {
        // If the current device disappears while not paused, a toast is shown and the app returns
        // to the home screen.
        if (!isDetached()) {
            if (!_appPaused && _dataModel.getCurrentSoftenerDevice() == null) {
                GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
                gotoGarbeliaHomeScreen();
            }
        }
    }
}
