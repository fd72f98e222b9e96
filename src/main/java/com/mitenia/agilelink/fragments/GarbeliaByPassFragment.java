/*
 * Drives a screen that puts a softener device's bypass into one of three states (off, timed or
 * permanent) and shows which state the device reports. The time slider, the cancel button and the
 * permanent-bypass toggle or switch each record an expected bypass mode and unit status, open a
 * wait dialog with a timeout, and send the mode through GarbeliaDataModel. Device updates arrive
 * through the data model's listener callbacks and processDeviceOrPropertyChange. That method
 * compares the report with the expected values and redraws through showBypassOffView,
 * showBypassTimerView or showPermanentBypassView. Most of the state is static and shared, and the
 * fragment listens for updates and polls the device from onResume until onPause.
 */
package com.mitenia.agilelink.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

/**
 * Fragment for the bypass tab that also registers itself as a GarbeliaDataModel device listener.
 * Its view fields are per instance, while progress, expected values, wait flags, device key and
 * device reference are static, so a newly created instance picks up the values left by the
 * previous one.
 */
public class GarbeliaByPassFragment extends Fragment implements
        View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {

    private TextView _tvBypassOffHeader;
    private TextView _tvBypassOffSeekBar;
    private Button _btnCancelBypass;
    private SeekBar _sbBypassTime;
    private LinearLayout _llBypassWaves;
    private ToggleButton _tbPermBypass;
    private Switch _swPermBypass;
    private RelativeLayout _rlPermBypassBottomView;
    private ProgressBar _pbBypassTimer;
    private ProgressBar _pbSetBypass;
    private RelativeLayout _rlBypassTopView;
    private RelativeLayout _rlParentLayout;
    private TextView _tvBypassOffOfflineDescription;
    private TextView _tvBypassOffWaterTreating;
    private TextView _tvBypassMinDesc;
    private TextView _tvBypassMin;
    private TextView _tvBypassTime2ndLabel;
    private TextView _tvBypassTime3rdLabel;
    private TextView _tvBypassTime5thLabel;
    private RelativeLayout _rlBypassTimeLabels;

    private String _waitPopUpTitle;
    private String _waitPopUpMsg;

    private final static String LOG_TAG = "Cul-ByPassFrag";
    /**
     * Ids passed to updateActionBarForByPass to choose the action bar colour: 1 for the
     * permanent-bypass view, 2 for the running timer and 3 for bypass off.
     */
    private final static int BLACK_GRADIENT_COLOR = 1;
    private final static int PURPLE_GRADIENT_COLOR = 2;
    private final static int BLUE_GRADIENT = 3;
    /**
     * Alpha applied to controls and panels that are disabled because the device is offline or
     * regenerating; 1 restores full opacity.
     */
    private final static Float DISABLED_OPACITY = .3f;

    private int _currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Minutes shown by the slider, timer bar and header. It holds 0 when bypass is off, a snapped
     * value (30, 60, 90, 120 or 180) after user input, or the device's remaining time after a
     * status report.
     */
    private static int _progressState;
    /**
     * Values that a pending request is waiting to see reported: the bypass mode sent to the device
     * and the unit status that should follow it. The timeouts and processDeviceOrPropertyChange
     * compare reports against these.
     */
    private static int _expectedBypassMode;
    private static int _expectedUnitStatus;
    /**
     * True only when the device reports remaining time 4095 together with actual dealer bypass
     * state 1. It hides the permanent-bypass panel and changes the description, and every redraw
     * path copies it to MainActivity.
     */
    private static boolean _dealerBypassLockout;
    /**
     * Time in milliseconds of the last bypass request. The command-confirmation branch accepts a
     * matching bypass mode only once more than one poll interval has passed since this time.
     */
    private static long _lastBypassUpdateTime;

    private static String _deviceKey = null;
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;
    /**
     * While true, the slider and both permanent-bypass listeners return early. It is raised around
     * programmatic setProgress and setChecked calls so that redrawing the view does not send
     * commands back to the device.
     */
    private static boolean _ignoreInternalChanges = false;
    /**
     * Set in onPause and cleared in onResume. Listener callbacks and the timeout runnables check
     * it, so they do nothing to the view while the fragment is paused.
     */
    private static boolean _appPaused = false;
    /**
     * Wait phases. The command-confirmation wait expects the bypass mode to change, and the
     * unit-status wait expects the unit status to change. processDeviceOrPropertyChange checks the
     * command-confirmation wait first.
     */
    private static boolean _waitingForCommandConfirmation = false;
    /**
     * Lets each timeout runnable tell a live wait from one that was cancelled. The runnable does
     * nothing when this flag was cleared before it ran.
     */
    private static boolean _waitForCommandConfirmationTimeoutRunning = false;
    private static boolean _waitingForUnitStatusChange = false;
    private static boolean _waitForUnitStatusTimeoutRunning = false;

    /**
     * Read once, when the class is initialized. It sets the timeouts: one interval for command
     * confirmation and four intervals for a unit status change.
     */
    private static final int DEVICE_STATUS_POLL_INTERVAL =
            AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval();

    /**
     * Singleton data model that holds device state and receives commands; onCreate reads it again.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    // Initialize a new Fragment instance
    public static GarbeliaByPassFragment newInstance() {
        GarbeliaByPassFragment fragment = new GarbeliaByPassFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copies the device key from MainActivity into the static _deviceKey, but only when a data
        // model exists and MainActivity has a key. Otherwise the key keeps its earlier value, and
        // onResume then finds no device.
        _dataModel = GarbeliaDataModel.getInstance();
        if (_dataModel != null) {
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView:");
        // Inflates the tab, looks up every view and attaches listeners. The listeners read the
        // static state, and the posted label layout runs after measurement.
        View view = inflater.inflate(R.layout.garbelia_bypass_tab, container, false);
        _llBypassWaves = (LinearLayout) view.findViewById(R.id.bypass_waves_ll);
        _rlBypassTopView = (RelativeLayout) view.findViewById(R.id.rlBypassTop);
        _tbPermBypass = (ToggleButton) view.findViewById(R.id.tbPermByPass);
        _swPermBypass = (Switch) view.findViewById(R.id.swPermByPass);
        _tvBypassOffHeader = (TextView) view.findViewById(R.id.tvBypassOff);
        _tvBypassOffWaterTreating = (TextView) view.findViewById(R.id.tvBypassOffWaterTreated);
        _tvBypassOffSeekBar = (TextView) view.findViewById(R.id.tvActiviateBypassInstructions);
        _sbBypassTime = (SeekBar) view.findViewById(R.id.sbBypassTime);

        _tvBypassTime2ndLabel = (TextView)view.findViewById(R.id.tvBypassTimes2ndLabel);
        _tvBypassTime3rdLabel = (TextView)view.findViewById(R.id.tvBypassTimes3rdLabel);
        _tvBypassTime5thLabel = (TextView)view.findViewById(R.id.tvBypassTimes5thLabel);
        _rlBypassTimeLabels = (RelativeLayout)view.findViewById(R.id.rlSeekBarBypassTimes);
        // Posted so that it runs after layout, when measured widths are known. The 2nd, 3rd and
        // 5th labels are centred at 1/6, 2/6 and 4/6 of the label row's width.
        _rlBypassTimeLabels.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlp =
                        (RelativeLayout.LayoutParams)_tvBypassTime2ndLabel.getLayoutParams();
                // Each margin is a multiple of a sixth of the row width minus half the label's
                // width. For example, a 600 px row and a 40 px label give 100 − 20 = 80, then 200
                // − 20 = 180 for the 3rd label and 400 − 20 = 380 for the 5th.
                rlp.leftMargin = (int)Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0) -
                        (int)Math.round(_tvBypassTime2ndLabel.getMeasuredWidth() / 2.0);
                Log.i(LOG_TAG, "onCreateView(rlBypassTimeLabels post): " +
                        "setting 2nd time label left margin to " + rlp.leftMargin);
                _tvBypassTime2ndLabel.setLayoutParams(rlp);

                rlp = (RelativeLayout.LayoutParams)_tvBypassTime3rdLabel.getLayoutParams();
                rlp.leftMargin = (int)Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0) * 2 -
                        (int)Math.round(_tvBypassTime3rdLabel.getMeasuredWidth() / 2.0);
                Log.i(LOG_TAG, "onCreateView(rlBypassTimeLabels post): " +
                        "setting 3rd time label left margin to " + rlp.leftMargin);
                _tvBypassTime3rdLabel.setLayoutParams(rlp);

                rlp = (RelativeLayout.LayoutParams)_tvBypassTime5thLabel.getLayoutParams();
                rlp.leftMargin = (int)Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0) * 4 -
                        (int)Math.round(_tvBypassTime5thLabel.getMeasuredWidth() / 2.0);
                Log.i(LOG_TAG, "onCreateView(rlBypassTimeLabels post): " +
                        "setting 5th time label left margin to " + rlp.leftMargin);
                _tvBypassTime5thLabel.setLayoutParams(rlp);
            }
        });
        _rlPermBypassBottomView = (RelativeLayout) view.findViewById(R.id.rlPermBypassMode);
        _rlParentLayout = (RelativeLayout) view.findViewById(R.id.rlBypassParent);
        _tvBypassOffOfflineDescription = (TextView) view.findViewById(R.id.tvBypassOfflineDescription);
        _tvBypassMinDesc = (TextView) view.findViewById(R.id.tvBypassMinDesc);
        _tvBypassMin = (TextView) view.findViewById(R.id.tvBypassMin);
        _btnCancelBypass = (Button) view.findViewById(R.id.btnCancelByPass);
        _pbBypassTimer = (ProgressBar) view.findViewById(R.id.pbBypassTime);
        // The timer progress bar is rotated a quarter turn counter-clockwise.
        _pbBypassTimer.setRotation(-90);

        // make sure the sliders thumb is at top of seek bar
        _sbBypassTime.setProgress(0);
        _sbBypassTime.setThumbOffset(0);
        // Left true so that slider events raised while views are being restored are ignored;
        // onResume clears it before any real interaction.
        _ignoreInternalChanges = true;

        _pbSetBypass = (ProgressBar) view.findViewById(R.id.pbProcessCommand);

        // Button to cancel bypass mode and turn it off
        _btnCancelBypass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the drawer menu is open, so touches meant for the drawer
                // do not send commands. Every listener here makes the same check.
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                if (_garbeliaDevice != null) {
                    // Reset the seek bar without triggering its change handler
                    _progressState = 0;
                    // The slider and timer are reset under the ignore flag, so setProgress(0) does
                    // not reach onProgressChanged and send a second bypass-off request.
                    _ignoreInternalChanges = true;
                    _sbBypassTime.setProgress(0);
                    _sbBypassTime.setThumbOffset(0);
                    _pbBypassTimer.setProgress(0);
                    _tvBypassOffHeader.setText("0");
                    _ignoreInternalChanges = false;

                    // Set bypass mode and unit status values
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                    // Cancelling expects the device to report bypass mode Bypass_Off and unit
                    // status Service. The wait dialog's title and message are set before
                    // waitForUnitStatusChange reads them.
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service.ordinal();
                    _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                    // The wait starts before the command is sent, so the dialog and the disabled
                    // slider are already in place when any update for this request arrives.
                    waitForUnitStatusChange(true);

                    // Request the new bypass mode
                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    // Records the request time that the command-confirmation branch of
                    // processDeviceOrPropertyChange compares against.
                    setLastBypassUpdateTime();

                    Log.i(LOG_TAG, "onClick(cancel): setting bypass mode - " + _expectedBypassMode);
                } else
                    Log.e(LOG_TAG, "onClick(cancel): ignoring, no device available");
            }
        });

        // Permanent-bypass toggle, visible below Lollipop. Checking it expects Bypass_Perm with
        // unit status StandbyBypass, and unchecking it expects Bypass_Off with Service. Both cases
        // send the mode and start the unit-status wait.
        _tbPermBypass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                // Redraws call setChecked with this flag raised, so only real user changes get
                // past here.
                if (_ignoreInternalChanges) {
                    Log.w(LOG_TAG, "onClick: ignoring internal updates");
                    return;
                }

                if (isChecked) {
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Perm.ordinal();
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal();
                    _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                    waitForUnitStatusChange(true);

                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    setLastBypassUpdateTime();

                    Log.i(LOG_TAG, "onCheckedChanged(perm bypass toggle): requesting permanent bypass");
                } else {
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service.ordinal();
                    _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                    waitForUnitStatusChange(true);

                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    setLastBypassUpdateTime();

                    Log.i(LOG_TAG, "onCheckedChanged(perm bypass toggle): canceling permanent bypass");

                    // Clears the displayed minutes so that the next showBypassOffView draws the
                    // plain bypass-off layout.
                    _progressState = 0;
                }
            }
        });

        // Switch version of the permanent-bypass control, shown from Lollipop on. Its logic
        // matches the toggle above.
        _swPermBypass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                if (_ignoreInternalChanges) {
                    Log.w(LOG_TAG, "onClick: ignoring internal updates");
                    return;
                }

                if (isChecked) {
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Perm.ordinal();
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal();
                    _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                    waitForUnitStatusChange(true);

                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    setLastBypassUpdateTime();

                    Log.i(LOG_TAG, "onCheckedChanged(perm bypass switch): requesting permanent bypass");
                } else {
                    _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service.ordinal();
                    _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                    _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                    waitForUnitStatusChange(true);

                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    setLastBypassUpdateTime();

                    Log.i(LOG_TAG, "onCheckedChanged(perm bypass switch): canceling permanent bypass");

                    _progressState = 0;
                }
            }
        });

        {
            // set initial settings appropriate for current Android API level
            Log.i(LOG_TAG, "onCreateView: version of Android: " + _currentApiVersion);
            // Below Lollipop the switch is hidden and the toggle is shown. showBypassOffView
            // repeats this choice each time it runs.
            if (_currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
                _swPermBypass.setVisibility(View.GONE);
                _tbPermBypass.setVisibility(View.VISIBLE);
            }
        }

        // The slider previews a duration while the user drags and sends a request only when the
        // drag ends. onProgressChanged snaps the value, onStartTrackingTouch shows the minutes
        // labels, and onStopTrackingTouch sends the mode.
        _sbBypassTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                // Programmatic setProgress calls made under the ignore flag stop here, so they
                // neither change _progressState nor redraw the header.
                if (_ignoreInternalChanges) {
                    Log.w(LOG_TAG, "onClick: ignoring internal updates");
                    return;
                }

                Log.i(LOG_TAG, "onProgressChanged(time seek bar): progress - " + progress + ", from user -  " +
                        fromUser);

                // keep track of progress as user interacts with seek bar
                _progressState = progress;
                // Any user movement switches the header to the large numeric style, including a
                // move back to 0.
                _tvBypassOffHeader.setTextSize(55);
                if (progress != 0) {
                    _tvBypassOffWaterTreating.setVisibility(View.GONE);
                    _tvBypassMinDesc.setVisibility(View.VISIBLE);
                    _tvBypassMin.setVisibility(View.VISIBLE);
                    _pbBypassTimer.setVisibility(View.VISIBLE);

                    // snap slider value to the nearest bypass time
                   int progress_snap_value = 0;
                    // Raw progress snaps to one of five durations. Values 2–45 give 30, 46–75 give
                    // 60, 76–105 give 90, 106–150 give 120 and above 150 give 180, so 50 becomes
                    // 60 and 160 becomes 180. A raw 1 matches no range and stays at 0.
                    if (progress > 1 && progress <= 45) {
                        progress_snap_value = 30;
                    } else if (progress > 45 && progress <= 75) {
                        progress_snap_value = 60;
                    } else if (progress > 75 && progress <= 105) {
                        progress_snap_value = 90;
                    } else if (progress > 105 && progress <= 150) {
                        progress_snap_value = 120;
                    } else if (progress > 150) {
                        progress_snap_value = 180;
                    }
                    _tvBypassOffHeader.setText(String.valueOf(progress_snap_value));
                    _pbBypassTimer.setProgress(progress_snap_value);
                    // Replaces the raw progress with the snapped minutes; onStopTrackingTouch uses
                    // this value to choose the bypass mode.
                    _progressState = progress_snap_value;
                } else {
                    // At 0 the circular timer is cleared and hidden, and the header keeps its last
                    // text.
                    _pbBypassTimer.setProgress(0);
                    _pbBypassTimer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                Log.i(LOG_TAG, "onStartTracking(time seek bar):");

                // make the 'minutes' statement visible when starting to set progress, to match final look
                _tvBypassMinDesc.setVisibility(View.VISIBLE);
                _tvBypassMin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                    return;
                }

                // A release at 0 asks for bypass off, but only when a device is known. Any other
                // value leads to a timed bypass request.
                if (_progressState == 0) {
                    if (_garbeliaDevice != null) {
                        // Request bypass off
                        _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                        _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service.ordinal();
                        Log.i(LOG_TAG, "onStopTracking(time seek bar): requesting bypass mode: " +
                                _expectedBypassMode);

                        _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                        _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                        waitForUnitStatusChange(true);

                        _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                        setLastBypassUpdateTime();
                    }
                } else {
                    // The UI switches to the running-timer layout before the request is sent: the
                    // permanent panel is hidden, the cancel description is shown and the slider is
                    // locked.
                    _rlPermBypassBottomView.setVisibility(View.GONE);
                    _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_cancel));
                    _sbBypassTime.setEnabled(false);

                    // With no device, the slider stays locked and no command is sent.
                    if (_garbeliaDevice != null) {
                        // disable further changes of the slider when timer is running
                        _ignoreInternalChanges = true;

                        // make sure the slider thumb is at top of seek bar
                        if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
                            // Thumb offset is 20 for 30, 60 and 120 minutes. Below 7 it is reset
                            // to 0, and other values keep their current offset. showBypassOffView
                            // and showBypassTimerView apply the same rule.
                            _sbBypassTime.setThumbOffset(20);
                            Log.i(LOG_TAG, "onStopTracking(time seek bar): " +
                                    "setting bypass time seek bar thumb offset to " +
                                    _sbBypassTime.getThumbOffset());
                        }else {
                            if (_progressState < 7) {
                                if( _sbBypassTime.getThumbOffset() != 0) {
                                    _sbBypassTime.setThumbOffset(0);
                                    Log.i(LOG_TAG, "onStopTracking(time seek bar): " +
                                            "setting bypass time seek bar thumb offset to " +
                                            _sbBypassTime.getThumbOffset());
                                }
                            }
                        }
                        Log.i(LOG_TAG, "onStopTracking(time seek bar): " +
                                "setting bypass time seek bar progress to " + _progressState);
                        // Moves the thumb to the snapped value under the ignore flag, so
                        // onProgressChanged does not run again for this change.
                        _sbBypassTime.setProgress(_progressState);
                        _sbBypassTime.refreshDrawableState();

                        _ignoreInternalChanges = false;

                        // Every value goes through the default branch. Snapped minutes divide by
                        // 30 to give the mode, and values above 120 are reduced by one more, so
                        // 30→1, 60→2, 90→3, 120→4 and 180→5.
                        switch (_progressState) {
                            default:
                                if (_progressState > 120)
                                    _expectedBypassMode = (_progressState / 30) - 1;
                                else
                                    _expectedBypassMode = _progressState / 30;
                                Log.i(LOG_TAG, "onStopTracking(time seek bar): progress - " + _progressState +
                                        ", requesting bypass mode - " + _expectedBypassMode);

                                {
                                    // A timed request expects unit status StandbyBypass. The wait
                                    // then runs until a report has that status and a positive
                                    // remaining time, or until the timeout.
                                    _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal();
                                    _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                                    _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                                    waitForUnitStatusChange(true);

                                    _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                                    setLastBypassUpdateTime();
                                }
                                break;
                        }
                    }
                }
            }
        });

        return view;
    }

    // Change view to Bypass Off
    public void showBypassOffView() {
        // Draws the bypass-off state, or the timer layout when _progressState is non-zero. It then
        // sets which controls are enabled from the device's connection state and unit status.
        _pbSetBypass.setVisibility(View.GONE);
        _sbBypassTime.setVisibility(View.VISIBLE);
        if(_currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            _tbPermBypass.setVisibility(View.VISIBLE);
        } else {
            _swPermBypass.setVisibility(View.VISIBLE);
        }
        _tvBypassOffHeader.setVisibility(View.VISIBLE);

        // Unchecks both permanent-bypass controls under the ignore flag, so drawing the view sends
        // no cancel command.
        _ignoreInternalChanges = true;
        _tbPermBypass.setChecked(false);
        _swPermBypass.setChecked(false);
        _ignoreInternalChanges = false;

        // At 0 the header shows the off text with wave graphics, a blue action bar and the
        // permanent panel. Otherwise it shows the remaining minutes with a purple action bar and
        // the cancel button.
        if (_progressState == 0) {
            _tvBypassOffHeader.setTextSize(36);
            _tvBypassOffHeader.setText(getResources().getString(R.string.bypass_off_header));
            _tvBypassOffWaterTreating.setVisibility(View.VISIBLE);
            _tvBypassOffWaterTreating.setText(getResources().getString(R.string.bypass_water_is_being_treated));
            _rlParentLayout.setBackground(getResources().getDrawable(R.drawable.cul_bypass_off_bg));
            updateActionBarForByPass(BLUE_GRADIENT);
            _llBypassWaves.setVisibility(View.VISIBLE);
            _rlPermBypassBottomView.setVisibility(View.VISIBLE);
            _btnCancelBypass.setVisibility(View.GONE);

            _tvBypassMinDesc.setVisibility(View.INVISIBLE);
            _tvBypassMin.setVisibility(View.INVISIBLE);
            _pbBypassTimer.setVisibility(View.GONE);
            // The slider is reset under the ignore flag so the thumb returns to the top without
            // the progress listener running.
            _ignoreInternalChanges = true;
            _sbBypassTime.setProgress(0);
            _sbBypassTime.setThumbOffset(0);
            _ignoreInternalChanges = false;
        } else {
            // A non-zero _progressState here comes from a failed request or a device report of
            // remaining time, and is shown as the timer layout.
            _tvBypassOffHeader.setTextSize(55);
            _tvBypassOffHeader.setText(String.valueOf(_progressState));
            _pbBypassTimer.setVisibility(View.VISIBLE);
            _tvBypassOffWaterTreating.setVisibility(View.GONE);
            _tvBypassMinDesc.setVisibility(View.VISIBLE);
            _tvBypassMin.setVisibility(View.VISIBLE);
            _rlParentLayout.setBackground(getResources().getDrawable(R.drawable.cul_bypass_cancel_bg));
            updateActionBarForByPass(PURPLE_GRADIENT_COLOR);
            _llBypassWaves.setVisibility(View.GONE);
            _rlPermBypassBottomView.setVisibility(View.GONE);
            _btnCancelBypass.setVisibility(View.VISIBLE);
            _pbBypassTimer.setProgress(_progressState);

            // make sure the slider thumb is at top of seek bar
            _ignoreInternalChanges = true;
            // Same thumb-offset rule as in onStopTrackingTouch: 20 for 30, 60 and 120, 0 below 7,
            // and unchanged otherwise.
            if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
                _sbBypassTime.setThumbOffset(20);
                Log.i(LOG_TAG, "showBypassOffView: " +
                        "setting bypass time seek bar thumb offset to " +
                        _sbBypassTime.getThumbOffset());
            }else {
                if (_progressState < 7) {
                    if( _sbBypassTime.getThumbOffset() != 0) {
                        _sbBypassTime.setThumbOffset(0);
                        Log.i(LOG_TAG, "showBypassOffView: " +
                                "setting bypass time seek bar thumb offset to " +
                                _sbBypassTime.getThumbOffset());
                    }
                }
            }
            Log.i(LOG_TAG, "showBypassOffView: " +
                    "setting bypass time seek bar progress to " + _progressState);
            _sbBypassTime.setProgress(_progressState);
            _sbBypassTime.refreshDrawableState();
            _ignoreInternalChanges = false;
        }
        // Drawn in both branches: slider instructions and time labels visible, offline description
        // hidden, and the permanent panel coloured for the off state and brought to the front.
        _tvBypassOffSeekBar.setVisibility(View.VISIBLE);
        _rlBypassTimeLabels.setVisibility(View.VISIBLE);
        _tvBypassOffOfflineDescription.setVisibility(View.GONE);
        _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_off));
        _rlPermBypassBottomView.setBackgroundColor(getResources().getColor(R.color.bypass_off_bottom_perm_off));
        _rlPermBypassBottomView.bringToFront();

        // Disable views, if Garbelia device offline
        if (_garbeliaDevice != null) {
            // Reads the device for _deviceKey from the data model rather than _garbeliaDevice, so
            // that device must exist there.
            if (!_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.online)) &&
                    !_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.lan_mode_enabled))) {
                // A device that reports neither online nor LAN mode gets all inputs disabled and
                // both panels dimmed.
                _sbBypassTime.setEnabled(false);
                _tbPermBypass.setEnabled(false);
                _swPermBypass.setEnabled(false);
                _rlBypassTopView.setAlpha(DISABLED_OPACITY);
                _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
            } else {
                // Disable views, if garbelia device is in Regen mode
                if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Regen.ordinal()) {
                    // While online and in Regen, bypass changes are blocked in the same way as
                    // when offline.
                    _sbBypassTime.setEnabled(false);
                    _tbPermBypass.setEnabled(false);
                    _swPermBypass.setEnabled(false);
                    _rlBypassTopView.setAlpha(DISABLED_OPACITY);
                    _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
                } else {
                    _sbBypassTime.setEnabled(true);
                    _tbPermBypass.setEnabled(true);
                    _swPermBypass.setEnabled(true);
                    _rlBypassTopView.setAlpha(1);
                    _rlPermBypassBottomView.setAlpha(1);
                }
            }
        } else {
            // With no device reference, every input is disabled and dimmed whatever the stored
            // state is.
            _sbBypassTime.setEnabled(false);
            _tbPermBypass.setEnabled(false);
            _swPermBypass.setEnabled(false);
            _rlBypassTopView.setAlpha(DISABLED_OPACITY);
            _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
        }
    }



    // Change view to timer
    public void showBypassTimerView() {
        // Draws the running-timer layout, but only when _progressState is non-zero; with 0 the
        // method leaves the view unchanged. The slider stays disabled, and only the cancel button
        // accepts input.
        if (_progressState != 0){
            _tvBypassOffHeader.setTextSize(55);
            _tvBypassOffHeader.setText(String.valueOf(_progressState));
            _sbBypassTime.setEnabled(false);
            _sbBypassTime.setVisibility(View.VISIBLE);

            // Cancel is available only when the device reports online or LAN mode. Otherwise the
            // button and the top panel are dimmed.
            if (_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.online)) ||
                    _dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.lan_mode_enabled))) {
                _btnCancelBypass.setEnabled(true);
                _btnCancelBypass.setAlpha(1);
                _rlBypassTopView.setAlpha(1);
            }else {
                _btnCancelBypass.setEnabled(false);
                _btnCancelBypass.setAlpha(DISABLED_OPACITY);
                _rlBypassTopView.setAlpha(DISABLED_OPACITY);
            }
            // The circular timer and the header both show the remaining minutes held in
            // _progressState.
            _pbBypassTimer.setVisibility(View.VISIBLE);
            _pbBypassTimer.setProgress(_progressState);
            _tvBypassOffWaterTreating.setVisibility(View.GONE);
            _tvBypassMinDesc.setVisibility(View.VISIBLE);
            _tvBypassMin.setVisibility(View.VISIBLE);
            _rlParentLayout.setBackground(getResources().getDrawable(R.drawable.cul_bypass_cancel_bg));
            _llBypassWaves.setVisibility(View.GONE);
            updateActionBarForByPass(PURPLE_GRADIENT_COLOR);

            // make sure the slider thumb is at top of seek bar
            _ignoreInternalChanges = true;
            if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
                _sbBypassTime.setThumbOffset(20);
                Log.i(LOG_TAG, "showBypassTimerView: " +
                        "setting bypass time seek bar thumb offset to " +
                        _sbBypassTime.getThumbOffset());
            }else {
                if (_progressState < 7) {
                    if( _sbBypassTime.getThumbOffset() != 0) {
                        _sbBypassTime.setThumbOffset(0);
                        Log.i(LOG_TAG, "showBypassTimerView: " +
                                "setting bypass time seek bar thumb offset to " +
                                _sbBypassTime.getThumbOffset());
                    }
                }
            }
            Log.i(LOG_TAG, "showBypassTimerView: " +
                    "setting bypass time seek bar progress to " + _progressState);
            _sbBypassTime.setProgress(_progressState);
            _sbBypassTime.refreshDrawableState();
            _ignoreInternalChanges = false;
            _rlBypassTimeLabels.setVisibility(View.VISIBLE);
            _rlPermBypassBottomView.setVisibility(View.GONE);

            if (_progressState == 0) {
                _btnCancelBypass.setVisibility(View.GONE);
            } else {
                _btnCancelBypass.setVisibility(View.VISIBLE);
            }
            _tvBypassOffOfflineDescription.setVisibility(View.GONE);
            _tvBypassOffSeekBar.setVisibility(View.VISIBLE);
            _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_cancel));
        }
    }

    // Change view to show permanent bypass mode is Enable
    public void showPermanentBypassView() {
        // Draws permanent bypass: the slider and its labels are hidden, a not-treated message is
        // shown, both permanent controls are checked, and the screen uses the black action bar.
        _sbBypassTime.setVisibility(View.GONE);
        _rlBypassTimeLabels.setVisibility(View.INVISIBLE);
        _tvBypassOffSeekBar.setVisibility(View.GONE);
        _tvBypassOffHeader.setTextSize(36);
        _tvBypassOffWaterTreating.setVisibility(View.VISIBLE);
        _tvBypassOffWaterTreating.setText(getString(R.string.garbelia_water_not_treated));
        _rlPermBypassBottomView.setBackgroundColor(getResources().getColor(R.color.bypass_off_bottom_view_purple));

        // Set Permanent Bypass mode On
        _ignoreInternalChanges = true;
        // Checked under the ignore flag, so this redraw does not send a second permanent-bypass
        // request.
        _tbPermBypass.setChecked(true);
        _swPermBypass.setChecked(true);
        _ignoreInternalChanges = false;

        _rlParentLayout.setBackground(getResources().getDrawable(R.drawable.cul_bypass_offline_bg));
        updateActionBarForByPass(BLACK_GRADIENT_COLOR);
        _llBypassWaves.setVisibility(View.GONE);
        _tvBypassOffOfflineDescription.setVisibility(View.VISIBLE);
        _tvBypassMinDesc.setVisibility(View.INVISIBLE);
        _tvBypassMin.setVisibility(View.INVISIBLE);
        _pbBypassTimer.setVisibility(View.GONE);
        _btnCancelBypass.setVisibility(View.GONE);
        updateActionBarForByPass(BLACK_GRADIENT_COLOR);
        _tvBypassOffHeader.setText(getResources().getString(R.string.dealer_bypass_mode_title));

        // Under dealer lockout, the description combines the dealer popup title and message, and
        // the permanent panel is hidden so the user cannot switch bypass off.
        if (_dealerBypassLockout) {
            _tvBypassOffOfflineDescription.setText(String.format("%s.\n%s", getString(R.string.dealer_bypass_mode_popup_title),
                    getString(R.string.dealer_bypass_mode_popup_msg)));
            _rlPermBypassBottomView.setVisibility(View.GONE);
        } else {
            _tvBypassOffOfflineDescription.setText(getString(R.string.bypass_seekbar_description_offline));
            _rlPermBypassBottomView.setVisibility(View.VISIBLE);
        }

        // Disable views, if Garbelia device offline
        if (!_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.online)) &&
                !_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.lan_mode_enabled))) {
            // Offline disables the permanent controls. Online or LAN mode enables them and
            // restores full opacity on both panels.
            _tbPermBypass.setEnabled(false);
            _swPermBypass.setEnabled(false);
            _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
        } else{
            _tbPermBypass.setEnabled(true);
            _swPermBypass.setEnabled(true);
            _rlBypassTopView.setAlpha(1);
            _rlPermBypassBottomView.setAlpha(1);
        }
    }

    /**
     * Sets the action bar background to a solid colour picked by id (1, 2 or 3). Another id
     * enables custom display but leaves the background as it is. Nothing happens when the fragment
     * has no activity.
     */
    public void updateActionBarForByPass(int id) {
        if (getActivity() != null) {
            ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowCustomEnabled(true);
                switch (id){
                    case BLACK_GRADIENT_COLOR:
                        ab.setBackgroundDrawable(new
                                ColorDrawable(getResources().getColor(R.color.bypass_off_offline_bg_start)));
                        break;
                    case PURPLE_GRADIENT_COLOR:
                        ab.setBackgroundDrawable(new
                                ColorDrawable(getResources().getColor(R.color.bypass_off_offline_purple)));
                        break;
                    case BLUE_GRADIENT:
                        ab.setBackgroundDrawable(new
                                ColorDrawable(getResources().getColor(R.color.bypass_off_action_bar)));
                        break;
                    default:
                        break;
                }
            } else {
                Log.e(LOG_TAG, "updateActionBarForByPass: Unable to update ActionBar");
            }
        }
    }

    /**
     * Registers this fragment with the data model so that the callbacks below start to run;
     * onResume calls it and onPause undoes it.
     */
    private void startListening() {
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        // Resumes listening, refreshes the device reference from the stored key and draws the view
        // that matches the device's unit status. When the device is online or in LAN mode, it also
        // starts the periodic update requests.
        super.onResume();
        _appPaused = false;
        Log.i(LOG_TAG, "onResume:");

        // make sure the Garbelia Parameter strip is visible
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llByPass);

        // Clears the ignore flag left raised by onCreateView, so user input is handled from this
        // point.
        _ignoreInternalChanges = false;
        startListening();

        // Fetches the device again on every resume, so the reference follows the data model's
        // current entry for the stored key.
        if (_deviceKey != null && _dataModel != null) {
            _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        }

        // With no device, it shows an alert, records NO_DEVICE as the connection status, clears
        // lockout and draws the disabled off view.
        if (_garbeliaDevice == null || _dataModel == null) {
            Log.e(LOG_TAG, "onResume: Do not have a garbelia device");
            MainActivity.getInstance().showAlertDialog(
                    getString(R.string.bypass_no_garbelia_system_title),
                    getString(R.string.bypass_command_failed_message));
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            _dealerBypassLockout = false;
            MainActivity.set_dealerBypassLockout(false);
            _progressState = 0;
            showBypassOffView();
        } else {
            String deviceState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
            Log.i(LOG_TAG, "onResume: Connect status: " + deviceState + ", Unit status: " +
                    _dataModel.getUnitStatus(_deviceKey) + ", time remaining: " +
                    _dataModel.getTimeRemainingInPosition(_deviceKey) +
                    ", bypass mode: " + _dataModel.getStandardBypassMode(_deviceKey) +
                    ", dealer bypass state: " + _dataModel.getActualDealerBypassState(_deviceKey));

            // Offline states still draw the last reported status. StandbyBypass with remaining
            // time 255 or 4095 draws the permanent view, another remaining time draws the timer,
            // and any other unit status draws bypass off.
            if(!deviceState.equals(getString(R.string.online)) &&
                    !deviceState.equals(getString(R.string.lan_mode_enabled))) {
                // device is offline or some other state not useful for us
                Log.w(LOG_TAG, "onResume: Garbelia device offline");
                // The 255/4095 remaining-time check recurs in every redraw path; only 4095
                // combined with dealer state 1 sets the lockout.
                if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                    _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);
                    if (_progressState == 255 || _progressState == 4095) {
                        _dealerBypassLockout = (_progressState == 4095) &&
                                (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                        showPermanentBypassView();
                    } else {
                        _dealerBypassLockout = false;
                        showBypassTimerView();
                    }
                } else {
                    _progressState = 0;
                    _dealerBypassLockout = false;
                    showBypassOffView();
                }
                MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
            } else {
                // Online or LAN mode is stored in MainActivity. processDeviceOrPropertyChange
                // later compares the stored value with new reports to decide whether an offline
                // redraw is needed.
                MainActivity.set_connectionStatus(deviceState);
                // make sure we get updates from the device (this fragment is current)
                _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
                // Removing callbacks first keeps only one periodic chain when the fragment resumes
                // more than once; the runnable reschedules itself after that.
                _periodicPropUpdateHandler.post(_periodicPropUpdateRunnable);

                // Show appropriate Bypass view
                if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                    _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);
                    if ((_progressState == 255) || (_progressState == 4095)) {
                        _dealerBypassLockout = (_progressState == 4095) &&
                                (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                        showPermanentBypassView();
                    } else {
                        _dealerBypassLockout = false;
                        showBypassTimerView();
                    }
                } else if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Regen.ordinal()) {
                    // In Regen, the controls are disabled before the off view is drawn, and an
                    // alert explains that bypass is not allowed at the moment.
                    _dealerBypassLockout = false;
                    _tbPermBypass.setEnabled(false); // Perm bypass mode disable while device is in regen
                    _swPermBypass.setEnabled(false); // Perm bypass mode disable while device is in regen
                    _sbBypassTime.setEnabled(false); // Bypass time slider disable while device is in regen
                    _progressState = 0;
                    showBypassOffView();

                    MainActivity.getInstance().showAlertDialog(
                            getString(R.string.bypass_function_not_allowed_title),
                            getString(R.string.bypass_function_not_allowed_msg));
                } else {
                    _dealerBypassLockout = false;
                    _progressState = 0;
                    showBypassOffView();
                }
                MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
            }
        }
    }

    @Override
    public void onPause() {
        // Marks the fragment paused, stops polling, ends both waits (dismissing the wait dialog
        // and cancelling their timeouts) and unregisters the listener. A later resume therefore
        // starts with no pending request.
        super.onPause();
        Log.i(LOG_TAG, "onPause:");
        _appPaused = true;

        // Must be removed here, because the runnable reposts itself every 30 seconds and would
        // otherwise keep sending report requests while the fragment is paused.
        _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
        waitForCommandConfirmation(false);
        waitForUnitStatusChange(false);

        stopListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop:");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(LOG_TAG, "onDetach:");
    }

    /**
     * Starts or ends the wait for a bypass mode change: it shows or dismisses the wait dialog,
     * locks the slider, hides the permanent panel and arms or cancels a timeout of one poll
     * interval.
     */
    private void waitForCommandConfirmation(boolean waiting) {
        _waitingForCommandConfirmation = waiting;

        if (waiting) {
            MainActivity.getInstance().showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }
        // Disable bypass seek bar
        _sbBypassTime.setEnabled(!waiting);

        // disable perm bypass view
        _rlPermBypassBottomView.setVisibility(waiting ? View.GONE : View.VISIBLE);

        // Set before the repost, so a timeout already queued and then cancelled still sees the
        // current flag value when it runs.
        _waitForCommandConfirmationTimeoutRunning = waiting;

        // Any earlier timeout is removed first, so each call leaves at most one pending timeout.
        _waitForCommandConfirmationHandler.removeCallbacks(_waitForCommandConfirmationTimeoutRunnable);
        if (waiting)
            _waitForCommandConfirmationHandler.postDelayed(_waitForCommandConfirmationTimeoutRunnable,
                    DEVICE_STATUS_POLL_INTERVAL);
    }

    /**
     * Handler and runnable for the command-confirmation timeout. The handler is tied to the looper
     * of the thread that constructs the fragment.
     */
    private Handler _waitForCommandConfirmationHandler = new Handler();
    private Runnable _waitForCommandConfirmationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A cleared flag means the wait ended before the timeout ran, so it only logs.
            if (_waitForCommandConfirmationTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: running");

                _waitForCommandConfirmationTimeoutRunning = false;

                // When paused, the flag is still cleared but the view is left alone; onResume
                // redraws from device state.
                if (!_appPaused) {
                    waitForCommandConfirmation(false);

                    // A matching bypass mode leads either to the matching view (when the unit
                    // status also matches) or to the unit-status wait. A different mode shows the
                    // failure alert.
                    if (_dataModel.getStandardBypassMode(_deviceKey) == _expectedBypassMode) {
                        if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                            _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);

                            if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                                if (_progressState == 255 || _progressState == 4095) {
                                    _dealerBypassLockout = (_progressState == 4095) &&
                                            (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                                    showPermanentBypassView();
                                } else {
                                    _dealerBypassLockout = false;
                                    showBypassTimerView();
                                }
                            } else {
                                _dealerBypassLockout = false;
                                _progressState = 0;
                                showBypassOffView();
                            }
                            MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                        } else {
                            // change pop-up message for cancel bypass mode
                            if (_expectedBypassMode == GarbeliaCommons.BypassModes.Bypass_Off.ordinal()) {
                                _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                                _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                            } else {
                                _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                                _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                            }
                            waitForUnitStatusChange(true);
                        }
                    } else {
                        // On failure, the off view is drawn with the device's remaining time. A
                        // non-zero remaining time therefore gives the timer layout.
                        MainActivity.getInstance().showAlertDialog(
                                getString(R.string.bypass_command_failed_title),
                                getString(R.string.bypass_command_failed_message));
                        _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);
                        _dealerBypassLockout = false;
                        showBypassOffView();
                        MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                    }
                }
            } else
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: canceled");
        }
    };

    /**
     * Counterpart of waitForCommandConfirmation for unit status changes. It uses the same dialog
     * and control locking, and its timeout is four poll intervals, since a status change can take
     * several polls to be reported.
     */
    private void waitForUnitStatusChange(boolean waiting) {

        _waitingForUnitStatusChange = waiting;

        if (waiting) {
            MainActivity.getInstance().showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }
        // Disable bypass seek bar
        _sbBypassTime.setEnabled(!waiting);

        // disable perm bypass view
        _rlPermBypassBottomView.setVisibility(waiting ? View.GONE : View.VISIBLE);

        _waitForUnitStatusTimeoutRunning = waiting;

        _waitForUnitStatusHandler.removeCallbacks(_waitForUnitStatusTimeoutRunnable);
        // Example: with a 15000 ms poll interval, the wait gives up after 60000 ms.
        if (waiting)
            _waitForUnitStatusHandler.postDelayed(_waitForUnitStatusTimeoutRunnable,
                    DEVICE_STATUS_POLL_INTERVAL * 4);
    }

    private Handler _waitForUnitStatusHandler = new Handler();
    private Runnable _waitForUnitStatusTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns early when the wait was cancelled first, for example by a matching device
            // update or by onPause.
            if (_waitForUnitStatusTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: running");

                _waitForUnitStatusTimeoutRunning = false;

                if (!_appPaused) {
                    // Dismisses the dialog and unlocks the slider before the final status check,
                    // so the redraw below decides which controls end up enabled.
                    waitForUnitStatusChange(false);

                    // On timeout the status is checked one last time. If it still differs, the
                    // failure alert is shown and the view matching the device's current status is
                    // redrawn, as setForOffline does.
                    if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                        _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);

                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                            if (_progressState == 255 || _progressState == 4095) {
                                _dealerBypassLockout = (_progressState == 4095) &&
                                        (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                                showPermanentBypassView();
                            } else {
                                _dealerBypassLockout = false;
                                showBypassTimerView();
                            }
                        } else {
                            _dealerBypassLockout = false;
                            _progressState = 0;
                            showBypassOffView();
                        }
                    } else {
                        MainActivity.getInstance().showAlertDialog(
                                getString(R.string.bypass_command_failed_title),
                                getString(R.string.bypass_command_failed_message));
                        setForOffline();
                    }
                    MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                }
            } else
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: canceled");
        }
    };

    /**
     * Stamps the request time. processDeviceOrPropertyChange compares it with its poll interval
     * before it trusts a reported bypass mode.
     */
    private void setLastBypassUpdateTime() {
        // use to prevent status changes from the cloud that we're told about before we receive a
        // confirmation of the new setting
        _lastBypassUpdateTime = System.currentTimeMillis();
    }

    /**
     * Read only by the command-confirmation branch of processDeviceOrPropertyChange.
     */
    private long getLastBypassUpdateTime() {
        return _lastBypassUpdateTime;
    }

    /**
     * Redraws from the unit status alone, without checking the connection state. The timeout
     * failure path and the offline branch of processDeviceOrPropertyChange use it.
     */
    private void setForOffline() {
        // update the view to the 'current' actual state of the unit while the device is offline
        if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
            _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);
            // StandbyBypass with remaining time 255 or 4095 gives the permanent view, other
            // remaining times give the timer, and any other status gives bypass off with
            // _progressState set to 0.
            if ((_progressState == 255) || (_progressState == 4095)) {
                _dealerBypassLockout = (_progressState == 4095) &&
                        (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                showPermanentBypassView();
            } else {
                _dealerBypassLockout = false;
                showBypassTimerView();
            }
        } else {
            _progressState = 0;
            _dealerBypassLockout = false;
            showBypassOffView();
        }
        MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
    }


    /**
     * Required by View.OnClickListener; its body is empty, and the cancel button uses its own
     * anonymous listener.
     */
    @Override
    public void onClick(View v) {

    }

    /*
        GarbeliaDataModel.GarbeliaDeviceListener implementation
         */

    /**
     * Called when a property on a Garbelia device has been changed.
     *
     * @param deviceKey    String containing the key of the device that changed
     * @param propertyName String containing the name of the property that changed
     * @param success      true if change was successful, false if failed/timeout
     */
    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
        // Ignored while paused or detached, so no resources are read or views touched after
        // onPause.
        if(isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }
        if(getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
        } else {
            // Logs only results that belong to this fragment's device, found by comparing the key
            // with the device's DSN. It changes no state.
            if(_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName +
                        (success ? " updated successfully" : " failed to update"));
            }
        }
    }

    /**
     * Called when a change is detected in the current device or if it was
     * changed.
     *
     * @param currentDeviceKey String containing the key of the current device
     */
    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        // A change of current device goes through the same device-key filter and state handling as
        // a property change.
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    /**
     * Called when the value of a property of a GarbeliaDevice has changed
     *
     * @param deviceKey String containing the key of the Device
     */
    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    /**
     * Called when the status of a device is reported.
     *
     * @param deviceKey String containing the key of the Device
     * @param changed   boolean, true if the status changed
     */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        // Reports with an unchanged status are dropped, which avoids redrawing the view on every
        // poll.
        if (changed)
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
    }


    /**
     * Each run calls setWifiReport(true) for the stored key and reposts itself. onResume starts it
     * only when the device is online or in LAN mode, and onPause removes it.
     */
    private Handler _periodicPropUpdateHandler = new Handler();
    private Runnable _periodicPropUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "_periodicPropUpdateRunnable: force update properties - toggle to 1");

            // Force updates from the device
            _dataModel.setWifiReport(_deviceKey, true);

            // Run again after 30 seconds.
            _periodicPropUpdateHandler.postDelayed(_periodicPropUpdateRunnable, 30000);
        }
    };

    /**
     * Handles all device updates in a fixed order: a pending command confirmation first, then a
     * pending unit-status wait, then the normal online or LAN redraw, and finally an offline
     * redraw when the connection status has changed.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        if(isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        // Without a device reference there is no DSN to compare, so the update is dropped.
        if(_garbeliaDevice == null) {
            Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia device");
            return;
        }
        // Updates are matched by comparing the reported key with the device's DSN; other devices'
        // keys are logged and ignored.
        if(device_key.equals(_garbeliaDevice.getDevice().getDsn())){
            // the update is for my _devicekey device. Process it
            Log.i(LOG_TAG, method_tag + "Connect status: " +
                    _dataModel.getSoftenerDevice(_deviceKey).getDeviceState() +
                    ", Unit status: " + _dataModel.getUnitStatus(_deviceKey) +
                    ", time remaining: " + _dataModel.getTimeRemainingInPosition(_deviceKey) +
                    ", bypass mode: " + _dataModel.getStandardBypassMode(_deviceKey) +
                    ", dealer bypass state: " + _dataModel.getActualDealerBypassState(_deviceKey));


            String connectionState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
            // The reported mode is accepted only when it matches _expectedBypassMode and more than
            // one poll interval has passed since the request. Until then, the wait dialog stays
            // open and the timeout remains armed.
            if (_waitingForCommandConfirmation) {
                // we are waiting for the bypass mode to switch to _expectedBypassMode
                if ((System.currentTimeMillis() - getLastBypassUpdateTime() >
                        AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval()) &&
                        (_dataModel.getStandardBypassMode(_deviceKey) == _expectedBypassMode)) {
                    // last command has come back successfully.
                    waitForCommandConfirmation(false);

                    // When the unit status already matches, the view is drawn at once. Otherwise
                    // the wait moves on to the unit-status phase, and the dialog text follows
                    // whether the request was bypass off or a bypass on.
                    if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                        _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);

                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                            if (_progressState == 255 || _progressState == 4095) {
                                _dealerBypassLockout = (_progressState == 4095) &&
                                        (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                                showPermanentBypassView();
                            } else {
                                _dealerBypassLockout = false;
                                showBypassTimerView();
                            }
                        } else {
                            _dealerBypassLockout = false;
                            _progressState = 0;
                            showBypassOffView();
                        }
                        MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                    } else {
                        // change pop-up message for cancel bypass mode
                        if (_expectedBypassMode == GarbeliaCommons.BypassModes.Bypass_Off.ordinal()) {
                            _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                            _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                        } else {
                            _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                            _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                        }
                        waitForUnitStatusChange(true);
                    }
                }
            } else if (_waitingForUnitStatusChange) {
                // we are waiting for _expectedUnitStatus
                if(_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                    // unit status has changed to the one we're waiting for
                    _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);

                    // A permanent result (255 or 4095) ends the wait at once. A timed result ends
                    // it only when the remaining time is above 0, so a first report of 0 keeps the
                    // dialog open.
                    if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                        if (_progressState == 255 || _progressState == 4095) {
                            _dealerBypassLockout = (_progressState == 4095) &&
                                    (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                            waitForUnitStatusChange(false);
                            showPermanentBypassView();
                        } else {
                            _dealerBypassLockout = false;

                            // only show the timer once a remaining time is reported
                            if (_progressState > 0) {
                                waitForUnitStatusChange(false);
                                showBypassTimerView();
                            }
                        }
                    } else {
                        waitForUnitStatusChange(false);
                        _dealerBypassLockout = false;
                        _progressState = 0;
                        showBypassOffView();
                    }
                }
                // The lockout is published even when the status has not matched yet, in which case
                // it keeps its earlier value.
                MainActivity.set_dealerBypassLockout(_dealerBypassLockout);

            } else if(_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.online)) ||
                    (_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(getString(R.string.lan_mode_enabled)))) {
                // With no wait pending, each online update redraws from the unit status. The
                // branches cover StandbyBypass, Service and Regen; any other status leaves the
                // view unchanged.
                MainActivity.set_connectionStatus(connectionState);
                if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
                    _progressState = _dataModel.getTimeRemainingInPosition(_deviceKey);
                    if ((_progressState == 255) || (_progressState == 4095)) {
                        _dealerBypassLockout = (_progressState == 4095) &&
                                (_dataModel.getActualDealerBypassState(_deviceKey) == 1);
                        showPermanentBypassView();
                    } else {
                        _dealerBypassLockout = false;
                        showBypassTimerView();
                    }
                } else if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Service.ordinal()) {
                    _dealerBypassLockout = false;
                    _progressState = 0;
                    showBypassOffView();
                } else if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Regen.ordinal()) {
                    _dealerBypassLockout = false;
                    _progressState = 0;

                    // The Regen handling runs only while at least one control is still enabled, so
                    // repeated Regen reports do not show the alert again while the controls stay
                    // disabled.
                    if (_tbPermBypass.isEnabled() | _swPermBypass.isEnabled() || _sbBypassTime.isEnabled()) {
                        _tbPermBypass.setEnabled(false); // Perm bypass mode disable while device is in regen
                        _swPermBypass.setEnabled(false); // Perm bypass mode disable while device is in regen
                        _sbBypassTime.setEnabled(false); // Bypass time slider disable while device is in regen
                        showBypassOffView();
                        MainActivity.getInstance().showAlertDialog(
                                getString(R.string.bypass_function_not_allowed_title),
                                getString(R.string.bypass_function_not_allowed_msg));
                    }
                }
                MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
            } else {
                // Offline reports trigger a redraw only when MainActivity's stored connection
                // status differs from the reported state.
                if(!MainActivity.get_connectionStatus().equals(connectionState)) {
                    setForOffline();
                }
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Skipped while paused or detached, so the device key and view state stay as they are
        // until the fragment is active again.
        if(isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
            return;
        }

        // When the stored key is still registered, only the device reference is refreshed, and the
        // method returns before the reset below.
        if(!_dataModel.getDeviceKeys().isEmpty()) {
            // there's still a device in the list... is it mine?
            if(_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey +
                        " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.bypass_garbelia_system_not_available_title),
                        getString(R.string.bypass_command_failed_message));
                MainActivity.getInstance().openDrawerMenu();
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // The no-device alert appears only on the change into NO_DEVICE, so repeated
            // empty-list updates do not show it again.
            if(!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                // dialog to show we no longer have a system to work with
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.bypass_no_garbelia_system_title),
                        getString(R.string.bypass_command_failed_message));
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
        // Reached when the key is no longer registered or when the list is empty. It clears the
        // key in MainActivity and here, drops the device, and draws the disabled bypass-off view
        // with lockout cleared.
        MainActivity.clear_deviceKey();
        _deviceKey = null;
        _garbeliaDevice = null;
        _sbBypassTime.setEnabled(false);
        _progressState = 0;
        _dealerBypassLockout = false;
        MainActivity.set_dealerBypassLockout(false);
        showBypassOffView();
    }

    /**
     * Empty: LAN state changes reach the view through device status and property updates, which
     * check for LAN mode along with online.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {

    }

    /**
     * LAN mode result callback
     *
     * @param deviceKey   String containing the key of the device
     * @param isInLanMode true if the device is in LAN mode
     */
    @Override
    public void onLanModeResult(String deviceKey, boolean isInLanMode) {

    }

}
