package com.mitenia.agilelink.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;
import com.mitenia.agilelink.util.GarbeliaCommons.RegenModes;
import com.mitenia.agilelink.util.GarbeliaCommons.SystemUnitStatus;

import java.util.Locale;

/**
 * Remote regeneration screen. It sends regen mode commands, waits for the device to report the
 * matching mode or unit status, and switches between the start layout and the regen layout.
 */
public class GarbeliaRemoteRegenFragment extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private final static String LOG_TAG = "Cul-RegenFrag";

    // Update time interval in ms for regen status polling
    private static final int DEVICE_STATUS_POLL_INTERVAL = AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval();

    // Fragment Layouts
    private LinearLayout    _regenStartLayout;
    private LinearLayout    _regenLayout;

    // Views
    private Button          _regenOvernight;
    private Button          _regenImmediately;
    private Button          _cancelRegen;
    private ImageView       _regenIcon;
    private TextView        _regenTitle;
    private TextView        _regenSubTitle;
    private ProgressBar     _regenProgress;
    private TextView        _regenMessage;

    /**
     * These fields are static, so they are shared by every instance and keep their values when the
     * fragment is recreated. newInstance does not reset them.
     */
    private static String                   _deviceKey = null;
    private static GarbeliaSoftenerDevice   _garbeliaDevice = null;
    private static int _totalExpectedRegenTime = 0;
    /**
     * This is the progress bar max, used when the summed expected regen time is zero or less.
     */
    private static final int MAX_REGEN_TIME = 60;

    // scale the dimensions to device screen size
    private static final Double REGEN_ICON_TOP_MARGIN_SCALE = 0.0761;
    private static final Double REGEN_PROGRESS_TOP_MARGIN_SCALE = 0.054299999999999994;
    private static final Double REGEN_MESSAGE_TOP_MARGIN_SCALE = 0.10869999999999999;
    private static final Double REGEN_CANCEL_TOP_MARGIN_SCALE = 0.0978;
    /**
     * This opacity is applied to the whole start layout whenever its buttons are disabled.
     */
    private static final Float DISABLED_OPACITY = 0.3f;

    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();


    /**
     * This is static, so it is shared by all instances. It is set in onPause and cleared in
     * onResume, and it gates every listener callback and timeout runnable.
     */
    private static boolean _appPaused = false;

    // if we send a regen command to the device, wait for confirmation
    private static boolean _waitingForCommandConfirmation = false;
    private static boolean _waitForCommandConfirmationTimeoutRunning = false;

    // wait for the specified change in device unit status
    private static boolean _waitingForUnitStatusChange = false;
    private static boolean _waitForUnitStatusTimeoutRunning = false;

    private static RegenModes _regenCommandSent;
    private static SystemUnitStatus _expectedUnitStatus;


    // periodically request a property report from the device
    private Handler _periodicPropUpdateHandler = new Handler();
    private Runnable _periodicPropUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "_periodicPropUpdateRunnable: force update properties");
            _dataModel.setWifiReport(_deviceKey, true);
            // The runnable reposts itself every 30000 ms, independent of the device manager poll
            // interval. Only removeCallbacks in onPause ends the chain.
            _periodicPropUpdateHandler.postDelayed(_periodicPropUpdateRunnable, 30000);
        }
    };

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs the
     * fragment, and both timeout runnables run there.
     */
    private Handler _waitForCommandConfirmationHandler = new Handler();
    private Runnable _waitForCommandConfirmationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on top of removeCallbacks so that a run which was cancelled
            // after being queued does nothing. It is cleared before any other step so the result
            // is handled only once.
            if (_waitForCommandConfirmationTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: running");
                _waitForCommandConfirmationTimeoutRunning = false;

                if (!_appPaused) {
                    // This dismisses the wait dialog and cancels any further timeout before the
                    // final result or failure alert is shown.
                    waitForCommandConfirmation(false);

                    // Make sure the mode matches what we sent
                    if (_dataModel.getRegenMode(_deviceKey) == _regenCommandSent.ordinal()) {

                        // if user selected regen now, make sure the unit status is actually in regen
                        if ( _regenCommandSent.equals(RegenModes.Regen_Now) ) {

                            // if unit status is already in regen, go to regen screen
                            if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus.ordinal()) {
                                showRegenLayout(_regenCommandSent);
                            } else {
                                // Regen mode is confirmed but the unit is not yet in regen, so a
                                // second, longer wait for the unit status change begins here.
                                waitForUnitStatusChange(true);
                            }

                            // if user selected regen tonight, go the regen tonight screen
                        } else if ( _regenCommandSent.equals(RegenModes.Regen_Tonight) ) {
                            showRegenLayout(_regenCommandSent);

                            // else user selected to cancel regen, go back to the start screen
                        } else {
                            showStartLayout();
                        }

                    } else {
                        // On failure only the alert is shown and the current layout is left as it
                        // was.
                        MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_command_failed_title),
                                getString(R.string.remote_regen_command_failed_message));
                    }
                }
            } else {
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: canceled");
            }
        }
    };

    private Handler _waitForUnitStatusHandler = new Handler();
    private Runnable _waitForUnitStatusTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (_waitForUnitStatusTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: running");
                _waitForUnitStatusTimeoutRunning = false;

                if (!_appPaused) {
                    waitForUnitStatusChange(false);

                    // Make sure the unit status matches what we expected
                    if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus.ordinal()) {

                        // unit is expected to be in service (regen cancelled or scheduled for tonight)
                        if (_expectedUnitStatus.equals(SystemUnitStatus.Service)) {

                            // request to schedule regen tonight, check that trigger was set correctly
                            if (_regenCommandSent.equals(RegenModes.Regen_Tonight)) {
                                // if regen tonight is pending, go to regen tonight screen
                                if (_dataModel.getRegenTonightPending(_deviceKey)) {
                                    showRegenLayout(_regenCommandSent);
                                } else {
                                    MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_command_failed_title),
                                            getString(R.string.remote_regen_command_failed_message));
                                    showStartLayout();
                                }

                                // anything else, go back to start
                            } else {
                                // If cancel was sent but regen tonight is still pending, the
                                // failure alert is shown and the layout is left as it was.
                                if (!_dataModel.getRegenTonightPending(_deviceKey)) {
                                    showStartLayout();
                                } else {
                                    MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_command_failed_title),
                                            getString(R.string.remote_regen_command_failed_message));
                                }
                            }

                            // if unit status is in regen, show regen screen
                        } else {
                            showRegenLayout(_regenCommandSent);
                        }

                    } else {
                        MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_command_failed_title),
                                getString(R.string.remote_regen_command_failed_message));
                    }
                }
            } else {
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: canceled");
            }
        }
    };

    public static GarbeliaRemoteRegenFragment newInstance() {
        GarbeliaRemoteRegenFragment fragment = new GarbeliaRemoteRegenFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This replaces the instance taken at construction. If the model is null, the listener
        // helpers skip registration.
        _dataModel = GarbeliaDataModel.getInstance();
        if (_dataModel != null) {
            // When no key is available, the static _deviceKey keeps whatever value it held before.
            if (MainActivity.have_deviceKey()) {
                _deviceKey = MainActivity.get_deviceKey();
                Log.i(LOG_TAG, "onCreate: set my device to " + _deviceKey);
            } else {
                Log.e(LOG_TAG, "onCreate: current device key not set");
            }
        } else {
            Log.e(LOG_TAG, "onCreate: no data model instance available");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.garbelia_remote_regen, container, false);
        AssetManager assets = MainActivity.getInstance().getApplicationContext().getAssets();
        final Typeface rubik_regular = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        final Typeface oswald_regular = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

        TextView startTitleText = v.findViewById(R.id.tvStartTitle);         // Regen title
        startTitleText.setTypeface(rubik_regular);
        TextView startInstructionsText = v.findViewById(R.id.tvStartInstructions);// Regen instructions
        startInstructionsText.setTypeface(rubik_regular);

        _regenStartLayout = v.findViewById(R.id.llRemoteRegenStart);    // layout for regen options
        _regenOvernight = v.findViewById(R.id.btnRegenOvernight);       // layout for regen options
        _regenOvernight.setTypeface(rubik_regular);
        _regenOvernight.setOnClickListener(this);
        _regenImmediately = v.findViewById(R.id.btnRegenImmediately);   // layout for regen options
        _regenImmediately.setTypeface(rubik_regular);
        _regenImmediately.setOnClickListener(this);

        _regenLayout = v.findViewById(R.id.llRemoteRegen);              // the layout for regen-in-progress and regen scheduled
        _regenTitle = v.findViewById(R.id.tvRemoteRegenTitle);           // title for regen-in-progress and regen scheduled
        _regenTitle.setTypeface(oswald_regular);
        _regenSubTitle = v.findViewById(R.id.tvRemoteRegenSubTitle);    // subtitle for regen-in-progress and regen scheduled
        _regenSubTitle.setTypeface(rubik_regular);

        _regenIcon = v.findViewById(R.id.ivRegen);                      // icon for regen scheduled or regen in progress
        // scale the top margin of the regen title and texts so that they're in the same position on all devices
        LinearLayout.LayoutParams regenIconLayoutParams = (LinearLayout.LayoutParams) _regenIcon.getLayoutParams();
        // Margins scale with screen height. For example, a 1920 px height gives round(1920 ×
        // 0.0761) = 146 px.
        regenIconLayoutParams.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * REGEN_ICON_TOP_MARGIN_SCALE);
        _regenIcon.setLayoutParams(regenIconLayoutParams);

        _regenProgress = v.findViewById(R.id.pbRegenTimeRemaining);     // progress bar for regen in progress
        // scale the top margin of the regen title and texts so that they're in the same position on all devices
        LinearLayout.LayoutParams regenProgressLayoutParams = (LinearLayout.LayoutParams) _regenProgress.getLayoutParams();
        // For example, a 1920 px height gives round(1920 × 0.0543) = 104 px.
        regenProgressLayoutParams.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * REGEN_PROGRESS_TOP_MARGIN_SCALE);
        _regenProgress.setLayoutParams(regenProgressLayoutParams);

        _regenMessage = v.findViewById(R.id.tvRemoteRegenMessage);      // message during regen scheduled or regen in progress
        _regenMessage.setTypeface(rubik_regular);
        // scale the top margin of the regen title and texts so that they're in the same position on all devices
        LinearLayout.LayoutParams regenMessageLayoutParams = (LinearLayout.LayoutParams) _regenMessage.getLayoutParams();
        // For example, a 1920 px height gives round(1920 × 0.1087) = 209 px.
        regenMessageLayoutParams.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * REGEN_MESSAGE_TOP_MARGIN_SCALE);
        _regenMessage.setLayoutParams(regenMessageLayoutParams);

        _cancelRegen = v.findViewById(R.id.btnCancelRegen);              // cancel regen scheduled or in progress
        _cancelRegen.setTypeface(rubik_regular);
        // scale the top margin of the regen title and texts so that they're in the same position on all devices
        LinearLayout.LayoutParams cancelRegenLayoutParams = (LinearLayout.LayoutParams) _cancelRegen.getLayoutParams();
        // For example, a 1920 px height gives round(1920 × 0.0978) = 188 px.
        cancelRegenLayoutParams.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * REGEN_CANCEL_TOP_MARGIN_SCALE);
        _cancelRegen.setLayoutParams(cancelRegenLayoutParams);
        _cancelRegen.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while the drawer menu is open, so no dialog or command starts.
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
        } else {
            switch (v.getId()) {

                // schedule a regeneration for overnight
                case R.id.btnRegenOvernight:
                    Log.i(LOG_TAG, "onClick: regen overnight");
                    showConfirmDialog(RegenModes.Regen_Tonight);
                    break;

                // start regeneration immediately
                case R.id.btnRegenImmediately:
                    Log.i(LOG_TAG, "onClick: regen immediately");
                    showConfirmDialog(RegenModes.Regen_Now);

                    break;

                // cancel scheduled or regenerating in progress
                case R.id.btnCancelRegen:

                    // same label for two different functions depending on whether it's regen in progress or regen scheduled
                    // if cancel button is labelled 'Regen Now', user wants to override regen scheduled with regen in progress
                    if (_cancelRegen.getText().toString().equals(getString(R.string.remote_regen_immediately_button_label))){
                        Log.i(LOG_TAG, "onClick: override with regen now");
                        _regenCommandSent = RegenModes.Regen_Now;
                        _expectedUnitStatus = SystemUnitStatus.Regen;

                        // if button is labelled 'cancel', they want to cancel regen scheduled
                    } else if (_cancelRegen.getText().toString().equals(getString(R.string.remote_regen_cancel_button_label))){
                        Log.i(LOG_TAG, "onClick: cancel regen");
                        _regenCommandSent = RegenModes.Regen_Off;
                        _expectedUnitStatus = SystemUnitStatus.Service;

                    }
                    // wait for the device to report the expected status
                    waitForUnitStatusChange(true);

                    // Send command to set regen mode
                    _dataModel.setRegenControl(_deviceKey, _regenCommandSent.ordinal());

                    break;

                    // unknown control, just log it
                default:
                    Log.e(LOG_TAG, "onClick: unknown view control id");
                    break;

            }
        }
    }


    // shows the regen scheduled or regen in progress layout
    private void showRegenLayout(RegenModes command) {

        _regenStartLayout.setVisibility(View.GONE);
        _regenLayout.setVisibility(View.VISIBLE);


        // show regen scheduled layout
        if (command.equals(RegenModes.Regen_Tonight)) {
            _regenTitle.setText(getString(R.string.remote_regen_scheduled_title));
            _regenSubTitle.setText(getString(R.string.remote_regen_scheduled_subtitle));

            // Progress bar settings
            _regenProgress.setProgress(0);
            _regenIcon.setAlpha(DISABLED_OPACITY);
            _regenProgress.setAlpha(DISABLED_OPACITY);
            // INVISIBLE keeps the bar's space so the cancel button stays in the same position.
            _regenProgress.setVisibility(View.INVISIBLE);   // invisible but takes the place of the gone objects, so the cancel button does not move around

            // If regen command is from the system regen algorithm, not the user.
            if (_dataModel.getLastRegenTrigger(_deviceKey) > 1) {
                _regenMessage.setText(getString(R.string.remote_regen_sys_schedule_msg));
                _cancelRegen.setText(getString(R.string.remote_regen_immediately_button_label));

                // If regen command is from the user via this app.
            } else {
                _regenMessage.setText(getString(R.string.remote_regen_user_schedule_msg));
                _cancelRegen.setText(getString(R.string.remote_regen_cancel_button_label));
            }

            _cancelRegen.setVisibility(View.VISIBLE);


            // show regen in progress layout
        } else if (command.equals(RegenModes.Regen_Now)) {
            _regenTitle.setText(getString(R.string.remote_regen_regenerating_title));
            _regenSubTitle.setText(getString(R.string.remote_regen_regenerating_subtitle));

            // Progress bar settings
            _regenIcon.setAlpha(1.0f);
            _regenProgress.setAlpha(1.0f);
            _regenProgress.setVisibility(View.VISIBLE);

            // Set progress bar max to max expected regen time, or if an error, max regen value.
            if (_totalExpectedRegenTime > 0) {
                _regenProgress.setMax(_totalExpectedRegenTime);
            } else {
                _regenProgress.setMax(MAX_REGEN_TIME);
            }
            // The bar shows time remaining, so it empties as regen proceeds. With max 26 and 13
            // remaining it is half full. A value above max is clamped by ProgressBar.
            _regenProgress.setProgress(_dataModel.getTimeRemainingInPosition(_deviceKey));

            _regenMessage.setText(getString(R.string.remote_regen_now_message));

            // The cancel button is hidden during a regen in progress, so a running regen cannot be
            // cancelled from this screen.
            _cancelRegen.setVisibility(View.GONE);

        }
    }
    // Create and display a warning about regeneration requests.
    public void showConfirmDialog(final RegenModes command) {
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(getActivity());
        infoDialogBuilder.setTitle(getString(R.string.remote_regen_dialog_warning_title));
        infoDialogBuilder.setIcon(R.drawable.ic_icon_warning);
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose
        // Continue or Cancel.
        infoDialogBuilder
                .setMessage(getString(R.string.remote_regen_dialog_warning_message))
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // update expected status based on user request
                        if (command.equals(RegenModes.Regen_Now)){
                            // Both Regen_Tonight and Regen_Off expect the unit to stay in Service.
                            _expectedUnitStatus = SystemUnitStatus.Regen;
                        } else {
                            _expectedUnitStatus = SystemUnitStatus.Service;
                        }

                        // This must be assigned before waitForUnitStatusChange(true), which reads
                        // it to pick the wait dialog text.
                        _regenCommandSent = command;

                        // wait for the device to report the expected status
                        waitForUnitStatusChange(true);

                        // Send command to set regen mode
                        _dataModel.setRegenControl(_deviceKey, command.ordinal());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog infoDialog = infoDialogBuilder.create();
        infoDialog.show();
    }

    private void showStartLayout() {
        // show regen options
        _regenLayout.setVisibility(View.GONE);
        _regenStartLayout.setVisibility(View.VISIBLE);
    }


    ///////////////////////////////////////////////////////////////////////
    ///
    ///  Property listening helper methods
    ///
    ///////////////////////////////////////////////////////////////////////
    private void startListening() {
        if (_dataModel != null)
            _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        if (_dataModel != null)
            _dataModel.removeGarbeliaListener(this);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////
    ////      Event handling
    ////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume:");
        _appPaused = false;
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarTitle(getString(R.string.remote_regen_toolbar_title), true);
        MainActivity.getInstance().setActionBarBackground(R.color.system_setup_tool_bar);
        MainActivity.getInstance().enableDrawerMenu(false);
        startListening();
        String connectionStatus = null;

        //    Lookup softener device
        if ((_deviceKey != null) && (_dataModel != null)) {
            _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        }

        // The device is looked up again because a stale static _garbeliaDevice may still be set
        // from an earlier instance.
        if ((_garbeliaDevice == null) || (_dataModel == null) || (_dataModel.getSoftenerDevice(_deviceKey) == null)) {
            Log.e(LOG_TAG, "onResume: Do not have a garbelia device");
            showStartLayout();
            MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_no_garbelia_system_title),
                    getString(R.string.remote_regen_command_failed_message));

            connectionStatus = GarbeliaCommons.NO_DEVICE;
            MainActivity.set_connectionStatus(connectionStatus);

            _regenImmediately.setEnabled(false);
            _regenOvernight.setEnabled(false);
            _regenStartLayout.setAlpha(DISABLED_OPACITY);
            // Returning early skips starting the poll loop, but the listener registered above
            // stays active until onPause.
            return;

        } else {
            connectionStatus = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

            // Calculate the total expected regeneration time for use by progress bar.
            _totalExpectedRegenTime = _dataModel.getBwTimeMinutes(_deviceKey) +
                    _dataModel.getBdRinseMinutes(_deviceKey) +
                    _dataModel.getFRinseMinutes(_deviceKey) +
                    (_dataModel.getFillTimeSeconds(_deviceKey) / 60);
            Log.i(LOG_TAG, "onResume: " +
                    "Connect status: " +
                    connectionStatus +
                    ", unit status: " +
                    _dataModel.getUnitStatus(_deviceKey) +
                    ", regen tonight pending: " +
                    _dataModel.getRegenTonightPending(_deviceKey) +
                    ", regen mode: " +
                    _dataModel.getRegenMode(_deviceKey) +
                    ", dealer bypass: " +
                    _dataModel.getActualDealerBypassState(_deviceKey) +
                    ", expected regen time: " +
                    _totalExpectedRegenTime +
                    ", time remaining: " +
                    _dataModel.getTimeRemainingInPosition(_deviceKey));


            // Check device online - disable regen start controls if offline
            if (!connectionStatus.equals(getString(R.string.online)) &&
                    (!connectionStatus.equals(getString(R.string.lan_mode_enabled)))) {
                Log.w(LOG_TAG, "onResume: Garbelia device offline");

                showStartLayout();

                _regenImmediately.setEnabled(false);
                _regenOvernight.setEnabled(false);
                _regenStartLayout.setAlpha(DISABLED_OPACITY);

                // if device is connected, update current unit status
            } else {
                MainActivity.set_connectionStatus(connectionStatus);

                // Start polling for updates
                _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
                // The first property report request runs at once, then every 30 s until onPause
                // removes it.
                _periodicPropUpdateHandler.post(_periodicPropUpdateRunnable);

                // Display the regen layout, showing regen in progress/regen tonight/regen option view.
                if (_dataModel.getUnitStatus(_deviceKey) == SystemUnitStatus.StandbyBypass.ordinal()) {

                    showStartLayout();
                    _regenImmediately.setEnabled(false);
                    _regenOvernight.setEnabled(false);
                    _regenStartLayout.setAlpha(DISABLED_OPACITY);

                    // If dealer bypass has not been accessed, display 'not allowed'
                    if (_dataModel.getActualDealerBypassState(_deviceKey) == 0){
                        MainActivity.getInstance().showAlertDialog(getString(R.string.regen_function_not_allowed_title),
                                getString(R.string.regen_function_not_allowed_msg));
                        // The lockout flag records whether the dealer bypass popup has been shown.
                        // processDeviceOrPropertyChange reads it to avoid showing the popup twice.
                        MainActivity.set_dealerBypassLockout(false);

                        // Dealer bypass state 1, display 'dealer-bypass-mode'
                    } else if (_dataModel.getActualDealerBypassState(_deviceKey) == 1){
                        MainActivity.getInstance().showAlertDialog(getString(R.string.dealer_bypass_mode_popup_title),
                                getString(R.string.dealer_bypass_mode_popup_msg));
                        MainActivity.set_dealerBypassLockout(true);

                        // Other unknown condition display 'not allowed'
                    } else {
                        // In this branch the lockout flag is left as it was.
                        MainActivity.getInstance().showAlertDialog(getString(R.string.regen_function_not_allowed_title),
                                getString(R.string.regen_function_not_allowed_msg));
                    }

                    // if unit status is in regen, update _regenLayout
                } else if (_dataModel.getUnitStatus(_deviceKey) == SystemUnitStatus.Regen.ordinal()) {
                    MainActivity.set_dealerBypassLockout(false);
                    _regenStartLayout.setAlpha(1.0f);
                    showRegenLayout(RegenModes.Regen_Now);

                } else {
                    // regeneration is scheduled, update _regenLayout and buttons
                    if (_dataModel.getRegenTonightPending(_deviceKey)) {
                        MainActivity.set_dealerBypassLockout(false);
                        _regenStartLayout.setAlpha(1.0f);
                        showRegenLayout(RegenModes.Regen_Tonight);

                    } else {
                        // Regeneration option screen
                        MainActivity.set_dealerBypassLockout(false);
                        _regenStartLayout.setAlpha(1.0f);
                        showStartLayout();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        // The pause flag is set first so that callbacks arriving during teardown are ignored. The
        // timers and wait dialogs are then cleared.
        _appPaused = true;
        _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
        waitForCommandConfirmation(false);
        waitForUnitStatusChange(false);
        stopListening();
        super.onPause();
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "onDetach:");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        // This re-enables the drawer menu that onResume disabled.
        MainActivity.getInstance().enableDrawerMenu(true);
        super.onDestroy();
    }


    /**
     * The command confirmation timeout is one poll interval. Calling this with false dismisses the
     * shared wait dialog and cancels the timer.
     */
    private void waitForCommandConfirmation(boolean waitIfTrue) {
        // Wait for confirmation request received
        _waitingForCommandConfirmation = waitIfTrue;
        if (waitIfTrue) {
            MainActivity.getInstance().showWaitDialog(getString(R.string.regen_request_wait_title),
                    getString(R.string.regen_request_wait_msg));
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }

        // Same restart rule as the unit status wait: the flag is set and any earlier timer is
        // removed before a new one is posted.
        _waitForCommandConfirmationTimeoutRunning = waitIfTrue;
        _waitForCommandConfirmationHandler.removeCallbacks(_waitForCommandConfirmationTimeoutRunnable);
        if (waitIfTrue)
            _waitForCommandConfirmationHandler.postDelayed(_waitForCommandConfirmationTimeoutRunnable,
                    DEVICE_STATUS_POLL_INTERVAL);
    }

    /**
     * The unit status timeout is four poll intervals. For example, a 5000 ms interval gives 20000
     * ms. Passing false never reads _regenCommandSent.
     */
    private void waitForUnitStatusChange(boolean waitIfTrue) {
        // Wait for unit status confirmation request received
        _waitingForUnitStatusChange = waitIfTrue;
        if (waitIfTrue) {
            // With true, _regenCommandSent must already be set. Off and Tonight have their own
            // dialog text, and anything else uses the generic request text.
            if (_regenCommandSent.equals(RegenModes.Regen_Off)) {
                MainActivity.getInstance().showWaitDialog(getString(R.string.regen_cancel_wait_title),
                        getString(R.string.regen_cancel_wait_msg));

            } else if (_regenCommandSent.equals(RegenModes.Regen_Tonight)) {
                MainActivity.getInstance().showWaitDialog(getString(R.string.regen_schedule_wait_title),
                        getString(R.string.regen_schedule_wait_msg));

            } else {
                MainActivity.getInstance().showWaitDialog(getString(R.string.regen_request_wait_title),
                        getString(R.string.regen_request_wait_msg));
            }
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }

        // The flag is kept in step with the posted runnable. Removing before posting restarts the
        // timer instead of stacking a second one.
        _waitForUnitStatusTimeoutRunning = waitIfTrue;
        _waitForUnitStatusHandler.removeCallbacks(_waitForUnitStatusTimeoutRunnable);
        if (waitIfTrue)
            _waitForUnitStatusHandler.postDelayed(_waitForUnitStatusTimeoutRunnable,
                    DEVICE_STATUS_POLL_INTERVAL * 4);
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
            return;
        }

        // Property write results are only logged and never change the screen.
        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
            if (success) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + " updated successfully");

            } else {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + " failed to update");
            }
        }
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean inLanMode) {

    }

    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {

    }

    @Override
    public void onCurrentDeviceChanged(final String deviceKey) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", deviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(final String deviceKey, final boolean changed) {
        // Only status reports that mark a change trigger a refresh.
        if (changed)
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }

    /**
     * Order of checks: a pending command confirmation comes first, then a pending unit status
     * wait, and only when neither is pending is the screen refreshed from the current device
     * state.
     */
    private void processDeviceOrPropertyChange(final String method_tag, final String device_key) {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");

        } else {
            if (_garbeliaDevice != null) {
                // The incoming key is compared with the device DSN, while all model lookups use
                // the stored _deviceKey.
                if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {

                    Log.i(LOG_TAG, method_tag +
                            "Connect status: " +
                            _dataModel.getSoftenerDevice(_deviceKey).getDeviceState() +
                            ", unit status: " +
                            _dataModel.getUnitStatus(_deviceKey) +
                            ", regen tonight pending: " +
                            _dataModel.getRegenTonightPending(_deviceKey) +
                            ", regen mode: " +
                            _dataModel.getRegenMode(_deviceKey) +
                            ", dealer bypass state: " +
                            _dataModel.getActualDealerBypassState(_deviceKey) +
                            ", time remaining: " +
                            _dataModel.getTimeRemainingInPosition(_deviceKey));

                    // The state is captured once here and compared with the stored connection
                    // status further down.
                    String connectionState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                    //  Want to wait for confirmation device has received command sent?
                    if (_waitingForCommandConfirmation) {
                        // Make sure the mode matches what we sent, if it does, wait for the expected unit status
                        if ( _dataModel.getRegenMode(_deviceKey) == _regenCommandSent.ordinal() ) {

                            // stop waiting for confirmation, we know the regen mode command was received
                            waitForCommandConfirmation(false);

                            // if user selected regen now and regen mode was set, make sure the unit status is actually in regen
                            if ( _regenCommandSent.equals(RegenModes.Regen_Now) ) {

                                // if unit status is already in regen, go to regen screen
                                if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus.ordinal()) {
                                    showRegenLayout(_regenCommandSent);
                                } else {
                                    waitForUnitStatusChange(true);
                                }

                                // if user selected regen tonight and the regen mode was set, go to the regen tonight screen
                            } else if ( _regenCommandSent.equals(RegenModes.Regen_Tonight) ) {
                                showRegenLayout(_regenCommandSent);

                                // else user selected to cancel regen
                            } else {
                                // go back to the start screen and wait for regen request selection
                                showStartLayout();
                            }
                        }

                        // waiting for the unit status to change
                    } else if (_waitingForUnitStatusChange) {
                        // does the unit status match the one we're waiting for?
                        if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus.ordinal()) {

                            // unit is expected to be in service (regen cancelled or scheduled for tonight)
                            if (_expectedUnitStatus.equals(SystemUnitStatus.Service)) {

                                // request to schedule regen tonight, wait for trigger to be set correctly
                                if (_regenCommandSent.equals(RegenModes.Regen_Tonight)) {
                                    // Once regen tonight is pending, go to regen tonight screen
                                    if (_dataModel.getRegenTonightPending(_deviceKey)) {
                                        // Stopping the wait before switching layout dismisses the
                                        // wait dialog and cancels the timeout, so the timeout
                                        // cannot later raise a failure alert.
                                        waitForUnitStatusChange(false);
                                        showRegenLayout(_regenCommandSent);
                                    }
                                    // anything else, go back to start
                                } else {
                                    // For cancel, waiting continues until the device clears the
                                    // pending regen tonight flag. If the flag never clears, the
                                    // timeout runnable handles it.
                                    if (!_dataModel.getRegenTonightPending(_deviceKey)) {
                                        waitForUnitStatusChange(false);

                                        showStartLayout();
                                    }
                                }
                                // if unit status is in regen, show regen screen
                            } else {
                                waitForUnitStatusChange(false);
                                showRegenLayout(_regenCommandSent);
                            }
                        }
                    } else {
                        // Not waiting for any specific change, we may have completed a regen cycle,
                        // therefore the unit status will change without any prompting.
                        //  Update connection status and unit status as we may have been offline.
                        if (!_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.online)) &&
                                (!_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.lan_mode_enabled)))) {
                            // Controls are disabled and the lockout flag updated only when the
                            // connection status actually changes, so repeated offline updates do
                            // nothing.
                            if (!MainActivity.get_connectionStatus().equals(connectionState)) {
                                MainActivity.set_connectionStatus(connectionState);
                                if (_dataModel.getActualDealerBypassState(_deviceKey) == 0) {
                                    MainActivity.set_dealerBypassLockout(false);
                                } else if (_dataModel.getActualDealerBypassState(_deviceKey) == 1) {
                                    MainActivity.set_dealerBypassLockout(true);
                                }

                                _regenImmediately.setEnabled(false);
                                _regenOvernight.setEnabled(false);
                                _regenStartLayout.setAlpha(DISABLED_OPACITY);

                            }
                        } else {
                            MainActivity.set_connectionStatus(connectionState);
                            // Update unit status.
                            if (_dataModel.getUnitStatus(_deviceKey) == SystemUnitStatus.StandbyBypass.ordinal()) {
                                showStartLayout();

                                _regenStartLayout.setAlpha(DISABLED_OPACITY);
                                // If we're in bypass and we're not allowed, dis-able controls and show 'no-allow' popup.
                                if (_regenImmediately.isEnabled() || _regenOvernight.isEnabled()) {
                                    _regenImmediately.setEnabled(false);
                                    _regenOvernight.setEnabled(false);

                                    if (_dataModel.getActualDealerBypassState(_deviceKey) == 0) {
                                        MainActivity.set_dealerBypassLockout(false);
                                        MainActivity.getInstance().showAlertDialog(getString(R.string.regen_function_not_allowed_title),
                                                getString(R.string.regen_function_not_allowed_msg));

                                    } else if (_dataModel.getActualDealerBypassState(_deviceKey) == 1) {
                                        MainActivity.set_dealerBypassLockout(true);
                                        MainActivity.getInstance().showAlertDialog(getString(R.string.dealer_bypass_mode_popup_title),
                                                getString(R.string.dealer_bypass_mode_popup_msg));

                                    } else {

                                        MainActivity.getInstance().showAlertDialog(getString(R.string.regen_function_not_allowed_title),
                                                getString(R.string.regen_function_not_allowed_msg));

                                    }
                                }

                                // Show dealer bypass popup if not already shown.
                                if (_dataModel.getActualDealerBypassState(_deviceKey) == 1) {
                                    // Show warning popup if it's not already shown.
                                    if(!(MainActivity.is_dealerBypassLockout())) {
                                        MainActivity.set_dealerBypassLockout(true);
                                        MainActivity.getInstance().showAlertDialog(getString(R.string.dealer_bypass_mode_popup_title),
                                                getString(R.string.dealer_bypass_mode_popup_msg));
                                    }
                                }

                            } else {
                                // Leaving bypass always re-enables the start controls, whatever
                                // screen is shown next.
                                MainActivity.set_dealerBypassLockout(false);
                                _regenImmediately.setEnabled(true);
                                _regenOvernight.setEnabled(true);
                                _regenStartLayout.setAlpha(1.0f);

                                if (_dataModel.getUnitStatus(_deviceKey) == SystemUnitStatus.Regen.ordinal()) {
                                    showRegenLayout(RegenModes.Regen_Now);
                                } else if (_dataModel.getRegenTonightPending(_deviceKey)) {
                                    showRegenLayout(RegenModes.Regen_Tonight);
                                } else {
                                    showStartLayout();
                                }
                            }
                        }
                    }
                } else {
                    Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
                }
            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update null garbelia device");
            }
        }
    }

    @Override
    public void onDeviceListChanged() {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
        } else {

            // An empty list alerts once per change to NO_DEVICE, because the status set below
            // suppresses repeat alerts.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

                if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                    MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_no_garbelia_system_title),
                            getString(R.string.remote_regen_command_failed_message));
                    MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
                }
            } else if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                // The device is still registered, so only the reference is refreshed and the
                // controls are left as they are.
                _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");

                MainActivity.getInstance().showAlertDialog(getString(R.string.remote_regen_garbelia_system_not_available_title),
                        getString(R.string.remote_regen_command_failed_message));

            }

            // This is reached when the list is empty or the stored device has gone, and it
            // disables the start controls.
            _regenImmediately.setEnabled(false);
            _regenOvernight.setEnabled(false);
            _regenStartLayout.setAlpha(DISABLED_OPACITY);
        }
    }


}
