/*
 * Shows and changes a water softener's bypass state, which is off, timed bypass or permanent
 * bypass. The seek bar, switch and cancel button each record an expected bypass mode and unit
 * status, open a wait dialog with a timeout, and send the command through setBypassMode. The wait
 * ends when onDeviceChanged sees the expected status or when the timeout runnable fires, and
 * either one redraws the tab through one of the three show methods. Most state is held in static
 * fields shared by all instances. _ignoreInternalChanges stops the widget listeners from reacting
 * to changes the code makes itself. Device callbacks arrive only between onResume and onPause.
 */
package com.garbelia.connect.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garbelia.connect.FirebaseConstants;
import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.presentation.WaitDialogKt;
import com.garbelia.connect.service.DeviceService;
import com.garbelia.connect.util.GarbeliaCommons;

/**
 * Fragment for Garbelia Bypass operations.
 */

public class GarbeliaByPassFragment extends MainActivityDelegateFragment
        implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * Time value drawn by the header, timer bar and seek bar; 0 means no timed bypass. It is set
     * to a seek bar bucket (30, 60, 90, 120 or 180) or to the device's
     * getTimeRemainingInPosition().
     */
    private static int _progressState;
    /**
     * Alpha applied to controls that are disabled because the device is offline or regenerating.
     */
    private static final Float DISABLED_OPACITY = 0.3f;
    /**
     * Read in onCreate and read again in onResume, where a null device sends the user home; the
     * show methods dereference it without a check.
     */
    private static GarbeliaSoftenerDeviceBase _garbeliaDevice = null;
    private TextView _tvBypassOffHeader, _tvBypassOffWaterTreating,_tvBypassOffSeekBar, _tvBypassTime2ndLabel, _tvBypassTime3rdLabel, _tvBypassTime5thLabel;
    private Switch _swPermBypass;
    private Button _btnCancelBypass;
    /**
     * Set to true around every setChecked/setProgress call made by the code, so that the switch
     * and seek bar listeners return early instead of sending a command.
     */
    private static boolean _ignoreInternalChanges = false;
    private ProgressBar _pbBypassTimer;
    private SeekBar  _sbBypassTime;
    private RelativeLayout _rlPermBypassBottomView,_rlBypassTopView,  _rlBypassTimeLabels;
    private ProgressBar _pbSetBypass;
    private TextView _tvPermBypassHeader, _tvPermBypassFooter,_tvBypassOffOfflineDescription,_tvBypassMinDesc,_tvBypassMin;
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * True from onPause until onResume; while it is true, device callbacks and the timeout
     * runnable do nothing.
     */
    private static boolean _appPaused = false;
    /**
     * Mode sent with the pending command, as a BypassModes ordinal or a value 1..5 derived from
     * the seek bar bucket.
     */
    private static int _expectedBypassMode;
    /**
     * Status that ends the wait: Bypass after an on request, Service after an off or cancel
     * request.
     */
    private static GarbeliaCommons.SystemUnitStatus _expectedUnitStatus;
    /**
     * While true, onDeviceChanged reacts only to an update whose unit status equals
     * _expectedUnitStatus.
     */
    private static boolean _waitingForUnitStatusChange = false;
    private String _waitPopUpTitle, _waitPopUpMsg;
    /**
     * Set and cleared together with the wait, so a timeout that was already posted does nothing
     * once the wait has ended.
     */
    private static boolean _waitForUnitStatusTimeoutRunning = false;
    /**
     * Created without a Looper, so it posts to the looper of the thread that builds the fragment,
     * which is where the UI widgets are touched.
     */
    private final Handler _waitForUnitStatusHandler = new Handler();
    /**
     * Fallback when no matching device update ends the wait in time. If the device has reached the
     * expected status the matching view is shown; otherwise a failure warning is shown and the view
     * matching the device's current status is redrawn from the device's remaining time.
     */
    private final Runnable _waitForUnitStatusTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the work if the wait was ended or cancelled after this runnable was posted.
            if (_waitForUnitStatusTimeoutRunning) {
                _waitForUnitStatusTimeoutRunning = false;
                if (!_appPaused) {
                    // Closes the dialog and cancels the wait before redrawing, so the redraw can
                    // restore the bottom view and the seek bar.
                    waitForUnitStatusChange(false);
                    if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                        _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Bypass) {
                            if (_garbeliaDevice.isInTimedBypass()) {
                                showBypassTimerView();
                            } else {
                                showPermanentBypassView();
                            }
                        } else {
                            // Service was the goal, so the time is cleared and showBypassOffView
                            // draws its default "off" header instead of a number.
                            _progressState = 0;
                            showBypassOffView();
                            // The review prompt timer starts only when a cancel request succeeds,
                            // which matches onDeviceChanged.
                            GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(getChildFragmentManager());
                        }
                    } else {
                        // The expected status never came, so the user is warned and the tab falls
                        // back to whatever state the device now reports.
                        GarbeliaDialog.showWarning(getContext(), R.string.bypass_command_failed_title, R.string.bypass_command_failed_message);
                        _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                        if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Bypass) {
                            if (_garbeliaDevice.isInTimedBypass()) {
                                showBypassTimerView();
                            } else {
                                showPermanentBypassView();
                            }
                        } else {
                            // _progressState can be nonzero here (the device's remaining time),
                            // which makes showBypassOffView take its numeric branch.
                            showBypassOffView();
                        }
                    }
                }
            }
        }
    };



    /**
     * Creates a new bypass fragment.
     * @return GarbeliaByPassFragment
     */

    public static GarbeliaByPassFragment newInstance() {
        return new GarbeliaByPassFragment();
    }

    /**
     * Sets the bypass mode of the softener device to bypassMode.
     * @param device GarbeliaDevice on which to set bypass mode.
     * @param bypassMode new desired bypass mode.
     */

    public static void setBypassMode(GarbeliaSoftenerDeviceBase device, int bypassMode){
        // The command is sent first and the analytics event logged after it. Bypass_Perm logs
        // "permanent", Bypass_Off logs nothing, and every other mode value, including the seek bar
        // values 1..5, logs "timed".
        device.setStandardBypassMode(bypassMode);
        if(bypassMode == GarbeliaCommons.BypassModes.Bypass_Perm.ordinal()) {
            logBypassOnEventInFirebase(FirebaseConstants.BypassOnType.permanent);
        } else if(bypassMode != GarbeliaCommons.BypassModes.Bypass_Off.ordinal()) {
            logBypassOnEventInFirebase(FirebaseConstants.BypassOnType.timed);
        }
    }

    private static void logBypassOnEventInFirebase(FirebaseConstants.BypassOnType type){
        // Event "BypassOn" carries a single "type" entry holding the enum constant's name.
        Bundle bundle = new Bundle();
        bundle.putString("type",type.toString());
        FirebaseFunctions.getInstance().logEvent("BypassOn",bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Can be null here; onResume checks again before any view is drawn.
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {

        // Log bypass tab view
        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-Bypass");

        // attachToRoot is false because the fragment manager adds the returned view to parent
        // itself.
        View view = inflater.inflate(R.layout.garbelia_bypass_tab, parent, false);
        _rlBypassTopView = (RelativeLayout) view.findViewById(R.id.rlBypassTop);
        _swPermBypass = (Switch) view.findViewById(R.id.swPermByPass);
        _tvBypassOffHeader = (TextView) view.findViewById(R.id.tvBypassOff);
        _tvBypassOffWaterTreating = (TextView) view.findViewById(R.id.tvBypassOffWaterTreated);
        _tvBypassOffSeekBar = (TextView) view.findViewById(R.id.tvActiviateBypassInstructions);
        _sbBypassTime = (SeekBar) view.findViewById(R.id.sbBypassTime);
        _tvBypassTime2ndLabel = (TextView) view.findViewById(R.id.tvBypassTimes2ndLabel);
        _tvBypassTime3rdLabel = (TextView) view.findViewById(R.id.tvBypassTimes3rdLabel);
        _tvBypassTime5thLabel = (TextView) view.findViewById(R.id.tvBypassTimes5thLabel);
        _rlBypassTimeLabels = (RelativeLayout) view.findViewById(R.id.rlSeekBarBypassTimes);
        // Posted so that it runs after layout, when measured widths are non-zero. The labels are
        // centred at 1/6, 2/6 and 4/6 of the container width. For a 600 px container and 40 px
        // labels, the margins are 100-20=80, 200-20=180 and 400-20=380.
        _rlBypassTimeLabels.post(() -> {

            android.widget.RelativeLayout.LayoutParams layoutParams2 = (android.widget.RelativeLayout.LayoutParams) _tvBypassTime2ndLabel.getLayoutParams();
            layoutParams2.leftMargin = (int) Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0) - (int) Math.round(_tvBypassTime2ndLabel.getMeasuredWidth() / 2.0);
            _tvBypassTime2ndLabel.setLayoutParams(layoutParams2);

            android.widget.RelativeLayout.LayoutParams layoutParams3 = (android.widget.RelativeLayout.LayoutParams) _tvBypassTime3rdLabel.getLayoutParams();
            layoutParams3.leftMargin = (((int) Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0)) * 2) - (int) Math.round(_tvBypassTime3rdLabel.getMeasuredWidth() / 2.0);
            _tvBypassTime3rdLabel.setLayoutParams(layoutParams3);

            android.widget.RelativeLayout.LayoutParams layoutParams5 = (android.widget.RelativeLayout.LayoutParams) _tvBypassTime5thLabel.getLayoutParams();
            layoutParams5.leftMargin = (((int) Math.round(_rlBypassTimeLabels.getMeasuredWidth() / 6.0)) * 4) - (int) Math.round(_tvBypassTime5thLabel.getMeasuredWidth() / 2.0);
            _tvBypassTime5thLabel.setLayoutParams(layoutParams5);
        });

        _rlPermBypassBottomView = (RelativeLayout) view.findViewById(R.id.rlPermBypassMode);
        _tvPermBypassHeader = (TextView) view.findViewById(R.id.tvPermBypassHeader);
        _tvPermBypassFooter = (TextView) view.findViewById(R.id.tvPermBypassFooter);
        _tvBypassOffOfflineDescription = (TextView) view.findViewById(R.id.tvBypassOfflineDescription);
        _tvBypassMinDesc = (TextView) view.findViewById(R.id.tvBypassMinDesc);
        _tvBypassMin = (TextView) view.findViewById(R.id.tvBypassMin);

        _btnCancelBypass = (Button) view.findViewById(R.id.btnCancelByPass);
        _pbBypassTimer = (ProgressBar) view.findViewById(R.id.pbBypassTime);
        _pbBypassTimer.setRotation(-90);

        // The bar starts at 0 with no thumb offset, so nothing is selected before the device state
        // is known.
        _sbBypassTime.setProgress(0);
        _sbBypassTime.setThumbOffset(0);

        // Left true until onResume clears it, so any listener events fired while the view is being
        // set up are ignored.
        _ignoreInternalChanges = true;
        _pbSetBypass = (ProgressBar) view.findViewById(R.id.pbProcessCommand);
        // Cancelling a timed bypass resets the bar, timer and header under the ignore flag, then
        // waits for Service status and sends Bypass_Off.
        _btnCancelBypass.setOnClickListener(v -> {
            if (isDrawerMenuOpen()) {
                return;
            }
            if(_garbeliaDevice != null) {
                _progressState = 0;
                // Keeps the setProgress calls below from reaching onProgressChanged, which would
                // otherwise put a bucket value back into _progressState.
                _ignoreInternalChanges = true;
                _sbBypassTime.setProgress(0);
                _sbBypassTime.setThumbOffset(0);
                _pbBypassTimer.setProgress(0);

                _tvBypassOffHeader.setText("0");
                _ignoreInternalChanges = false;
                _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service;
                _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                // The wait is set up before the command is sent, so a device update that arrives
                // in response is already checked against the expected status.
                waitForUnitStatusChange(true);
                setBypassMode(_garbeliaDevice, _expectedBypassMode);
            }
        });

        _swPermBypass.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The pending review prompt is cancelled on every toggle, even a programmatic one,
            // because this runs before the ignore check.
            GarbeliaReviewPromptDialogKt.cancelReviewPrompt();
            if (isDrawerMenuOpen() || _ignoreInternalChanges) {
                return;
            }
            // Checked asks for permanent bypass and waits for Bypass status; unchecked asks for
            // Bypass_Off and waits for Service.
            if (isChecked) {
                _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Perm.ordinal();
                _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Bypass;
                _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                waitForUnitStatusChange(true);
                setBypassMode(_garbeliaDevice, _expectedBypassMode);

            } else {
                _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service;
                _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                waitForUnitStatusChange(true);
                setBypassMode(_garbeliaDevice, _expectedBypassMode);
                // Cleared after the command is sent, so the off view that follows draws its
                // default header.
                _progressState = 0;
            }
        });

        _sbBypassTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                GarbeliaReviewPromptDialogKt.cancelReviewPrompt();
                if (isDrawerMenuOpen()) {
                    return;
                }
                if (_ignoreInternalChanges) {
                    return;
                }
                // Raw progress is stored here and then replaced by its bucket at the end of the
                // method. Only the bucket is read later by onStopTrackingTouch.
                _progressState = progress;
                _tvBypassOffHeader.setTextSize(55);
                _tvBypassOffHeader.setTextColor(getResources().getColor(R.color.heavy_blue, null));
                _tvBypassOffWaterTreating.setVisibility(View.GONE);
                _tvBypassMinDesc.setVisibility(View.VISIBLE);
                _tvBypassMin.setVisibility(View.VISIBLE);
                _pbBypassTimer.setVisibility(View.VISIBLE);
                int sec = 0;
                // Buckets: progress 0-1 gives 0, 2-45 gives 30, 46-75 gives 60, 76-105 gives 90,
                // 106-150 gives 120, and above 150 gives 180. For example, progress 80 gives 90 on
                // the header and on the timer bar.
                if (progress > 1 && progress <= 45) {
                    sec = 30;
                } else if (progress > 45 && progress <= 75) {
                    sec = 60;
                } else if (progress > 75 && progress <= 105) {
                    sec = 90;
                } else if (progress > 105 && progress <= 150) {
                    sec = 120;
                } else if (progress > 150) {
                    sec = 180;
                }
                _tvBypassOffHeader.setText(String.valueOf(sec));
                _pbBypassTimer.setProgress(sec);
                _progressState = sec;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                GarbeliaReviewPromptDialogKt.cancelReviewPrompt();
                if (isDrawerMenuOpen()) {
                    return;
                }
                // Shows the unit labels as soon as a drag starts, before any progress change
                // arrives.
                _tvBypassMinDesc.setVisibility(View.VISIBLE);
                _tvBypassMin.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isDrawerMenuOpen()) {
                    return;
                }
                // A bucket of 0 on release is treated as a request to turn bypass off. Any other
                // bucket requests a timed bypass.
                if (_progressState == 0) {
                    if (_garbeliaDevice != null) {
                        _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                        _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service;
                        _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                        _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                        waitForUnitStatusChange(true);
                        setBypassMode(_garbeliaDevice, _expectedBypassMode);
                    }
                } else {
                    _rlPermBypassBottomView.setVisibility(View.GONE);
                    _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_cancel));
                    // Locks the bar for the rest of the timed bypass; the cancel button is the way
                    // back out.
                    _sbBypassTime.setEnabled(false);
                    if (_garbeliaDevice != null) {
                        _ignoreInternalChanges = true;
                        // Same thumb offset rule as in the show methods: 20 for buckets 30, 60 and
                        // 120, and 0 for values under 7.
                        if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
                            _sbBypassTime.setThumbOffset(20);
                        }
                        if (_progressState < 7) {
                            if (_sbBypassTime.getThumbOffset() != 0) {
                                _sbBypassTime.setThumbOffset(0);
                            }
                        }
                        // Snaps the thumb to the bucket value, for example from raw 80 to 90. The
                        // ignore flag stops this from being handled as a new drag.
                        _sbBypassTime.setProgress(_progressState);
                        _sbBypassTime.refreshDrawableState();
                        _ignoreInternalChanges = false;
                        // Turns buckets into consecutive values: 30, 60, 90 and 120 divide to 1,
                        // 2, 3 and 4, and 180/30-1 gives 5.
                        if (_progressState > 120) {
                            _expectedBypassMode = _progressState / 30 - 1;
                        } else {
                            _expectedBypassMode = _progressState / 30;
                        }
                        _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Bypass;
                        _waitPopUpTitle = getString(R.string.bypass_request_wait_title);
                        _waitPopUpMsg = getString(R.string.bypass_request_wait_msg);
                        waitForUnitStatusChange(true);
                        setBypassMode(_garbeliaDevice, _expectedBypassMode);
                    }
                }
            }
        });
        return view;
    }


    /**
     * Initializes the Bypass View when bypass mode is off
     */


    public void showBypassOffView() {
        // Hides the command progress spinner and shows the controls that the permanent view hides.
        _pbSetBypass.setVisibility(View.GONE);
        _sbBypassTime.setVisibility(View.VISIBLE);
        _swPermBypass.setVisibility(View.VISIBLE);
        _tvBypassOffHeader.setVisibility(View.VISIBLE);
        // Unchecking under the flag stops the switch listener from sending a Bypass_Off command.
        _ignoreInternalChanges = true;
        _swPermBypass.setChecked(false);
        _ignoreInternalChanges = false;

        // Every caller passes 0 except the timeout runnable's failure branch, where the device's
        // remaining time takes the numeric branch below.
        if (_progressState == 0) {
            _tvBypassOffHeader.setTextSize(24);
            _tvBypassOffHeader.setTextColor(getResources().getColor(R.color.dark_text_color, null));
            _tvBypassOffHeader.setText(getResources().getString(R.string.bypass_off_header));

            _tvBypassOffWaterTreating.setVisibility(View.VISIBLE);
            _tvBypassOffWaterTreating.setText(getResources().getString(R.string.bypass_water_is_being_treated));
            _rlPermBypassBottomView.setVisibility(View.VISIBLE);
            _btnCancelBypass.setVisibility(View.GONE);
            _tvBypassMinDesc.setVisibility(View.INVISIBLE);
            _tvBypassMin.setVisibility(View.INVISIBLE);
            _pbBypassTimer.setVisibility(View.GONE);
            // The flag stays set through both branches and is cleared after them, covering every
            // setProgress call.
            _ignoreInternalChanges = true;
            _sbBypassTime.setProgress(0);
            _sbBypassTime.setThumbOffset(0);
        } else {
            _tvBypassOffHeader.setTextSize(55);
            _tvBypassOffHeader.setTextColor(getResources().getColor(R.color.heavy_blue, null));
            _tvBypassOffHeader.setText(String.valueOf(_progressState));
            _pbBypassTimer.setVisibility(View.VISIBLE);
            _tvBypassOffWaterTreating.setVisibility(View.GONE);
            _tvBypassMinDesc.setVisibility(View.VISIBLE);
            _tvBypassMin.setVisibility(View.VISIBLE);
            _rlPermBypassBottomView.setVisibility(View.GONE);
            _btnCancelBypass.setVisibility(View.VISIBLE);
            _pbBypassTimer.setProgress(_progressState);
            _ignoreInternalChanges = true;
            if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
                _sbBypassTime.setThumbOffset(20);
            }
            if (_progressState < 7) {
                if (_sbBypassTime.getThumbOffset() != 0) {
                    _sbBypassTime.setThumbOffset(0);
                }
            }
            _sbBypassTime.setProgress(_progressState);
            _sbBypassTime.refreshDrawableState();
        }
        _ignoreInternalChanges = false;
        _tvBypassOffSeekBar.setVisibility(View.VISIBLE);
        _rlBypassTimeLabels.setVisibility(View.VISIBLE);
        _tvBypassOffOfflineDescription.setVisibility(View.GONE);
        _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_off));
        _rlPermBypassBottomView.setBackgroundColor(getResources().getColor(R.color.footer_bar_color, null));
        _tvPermBypassHeader.setTextColor(getResources().getColor(R.color.dark_text_color, null));
        _tvPermBypassFooter.setTextColor(getResources().getColor(R.color.light_text_color, null));

        _rlPermBypassBottomView.bringToFront();
        // The bar and switch are usable only when the device is online and not regenerating;
        // otherwise both are disabled and their panels dimmed.
        if (_garbeliaDevice.isOnline() && ! _garbeliaDevice.isRegenerating()) {
            _sbBypassTime.setEnabled(true);
            _swPermBypass.setEnabled(true);
            _rlBypassTopView.setAlpha(1);
            _rlPermBypassBottomView.setAlpha(1);

        } else {
            _sbBypassTime.setEnabled(false);
            _swPermBypass.setEnabled(false);
            _rlBypassTopView.setAlpha(DISABLED_OPACITY);
            _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
        }
    }

    /**
     * Initializes Bypass View when timed bypass is active
     */

    public void showBypassTimerView() {
        // With no time left there is nothing to draw, so the current view stays as it is.
        if(_progressState == 0) {
            return;
        }

        _tvBypassOffHeader.setTextSize(55);
        _tvBypassOffHeader.setTextColor(getResources().getColor(R.color.heavy_blue, null));

        _tvBypassOffHeader.setText(String.valueOf(_progressState));
        _sbBypassTime.setEnabled(false);
        _sbBypassTime.setVisibility(View.VISIBLE);
        // Cancelling is allowed only while the device is online; offline, the button and top panel
        // are dimmed.
        if(_garbeliaDevice.isOnline()) {
            _btnCancelBypass.setEnabled(true);
            _btnCancelBypass.setAlpha(1);
            _rlBypassTopView.setAlpha(1);
        } else {
            _btnCancelBypass.setEnabled(false);
            _btnCancelBypass.setAlpha(DISABLED_OPACITY);
            _rlBypassTopView.setAlpha(DISABLED_OPACITY);
        }
        _pbBypassTimer.setVisibility(View.VISIBLE);
        _pbBypassTimer.setProgress(_progressState);
        _tvBypassOffWaterTreating.setVisibility(View.GONE);
        _tvBypassMinDesc.setVisibility(View.VISIBLE);
        _tvBypassMin.setVisibility(View.VISIBLE);
        // Guards the setProgress below so that onProgressChanged does not overwrite
        // _progressState.
        _ignoreInternalChanges = true;

        if (_progressState == 30 || _progressState == 60 || _progressState == 120) {
            _sbBypassTime.setThumbOffset(20);
        }
        if (_progressState < 7) {
            if (_sbBypassTime.getThumbOffset() != 0) {
                _sbBypassTime.setThumbOffset(0);
            }
        }
        _sbBypassTime.setProgress(_progressState);
        _sbBypassTime.refreshDrawableState();
        _ignoreInternalChanges = false;
        _rlBypassTimeLabels.setVisibility(View.VISIBLE);
        _rlPermBypassBottomView.setVisibility(View.GONE);
        if(_progressState == 0) {
            _btnCancelBypass.setVisibility(View.GONE);
        } else {
            _btnCancelBypass.setVisibility(View.VISIBLE);
        }
        _tvBypassOffOfflineDescription.setVisibility(View.GONE);
        _tvBypassOffSeekBar.setVisibility(View.VISIBLE);
        _tvBypassOffSeekBar.setText(getString(R.string.bypass_seekbar_description_cancel));
    }

    /**
     * Initializes Bypass View when permanent bypass is activated.
     */

    public void showPermanentBypassView() {
        // The timed bypass controls are hidden, because a permanent bypass has no duration.
        _sbBypassTime.setVisibility(View.GONE);
        _rlBypassTimeLabels.setVisibility(View.INVISIBLE);
        _tvBypassOffSeekBar.setVisibility(View.GONE);
        _tvBypassOffHeader.setTextSize(24);
        _tvBypassOffHeader.setTextColor(getResources().getColor(R.color.dark_text_color, null));
        _tvBypassOffWaterTreating.setVisibility(View.VISIBLE);
        _tvBypassOffWaterTreating.setText(getString(R.string.garbelia_water_not_treated));

        _rlPermBypassBottomView.setBackgroundColor(getResources().getColor(R.color.bypass_off_bottom_view_purple, null));
        _tvPermBypassHeader.setTextColor(getResources().getColor(android.R.color.white, null));
        _tvPermBypassFooter.setTextColor(getResources().getColor(android.R.color.white, null));

        // Checking under the flag keeps the switch listener from sending Bypass_Perm again.
        _ignoreInternalChanges = true;
        _swPermBypass.setChecked(true);
        _ignoreInternalChanges = false;
        _tvBypassOffOfflineDescription.setVisibility(View.VISIBLE);
        _tvBypassMinDesc.setVisibility(View.INVISIBLE);
        _tvBypassMin.setVisibility(View.INVISIBLE);
        _pbBypassTimer.setVisibility(View.GONE);
        _btnCancelBypass.setVisibility(View.GONE);
        _tvBypassOffHeader.setText(getResources().getString(R.string.dealer_bypass_mode_title));
        // In dealer lockout, the description shows the dealer title and message on two lines and
        // the permanent bypass bottom view is hidden. Otherwise the offline description is shown
        // and the bottom view stays visible.
        if(_garbeliaDevice.isInDealerBypassLockout()) {
            _tvBypassOffOfflineDescription.setText(String.format("%s.\n%s", getString(R.string.dealer_bypass_mode_popup_title),
                    getString(R.string.dealer_bypass_mode_popup_msg)));
            _rlPermBypassBottomView.setVisibility(View.GONE);
        } else {
            _tvBypassOffOfflineDescription.setText(getString(R.string.bypass_seekbar_description_offline));
            _rlPermBypassBottomView.setVisibility(View.VISIBLE);
        }

        // Offline, only the switch is disabled and the bottom view dimmed; the top panel's alpha
        // is left unchanged.
        if (_garbeliaDevice.isOnline()) {
            _swPermBypass.setEnabled(true);
            _rlBypassTopView.setAlpha(1);
            _rlPermBypassBottomView.setAlpha(1);

        } else {
            _swPermBypass.setEnabled(false);
            _rlPermBypassBottomView.setAlpha(DISABLED_OPACITY);
        }
    }

    private void startListening() {
        // Registered in onResume and removed in onPause, so onDeviceChanged and
        // onDeviceListChanged arrive only while the tab is resumed.
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that the device callbacks, which start with startListening below, are
        // not dropped.
        _appPaused = false;
        showTabController(true);
        setDefaultActionBarBackground();
        showActionBarTitle(null);
        // Clears the flag that onCreateView left set, so user input on the switch and seek bar is
        // handled from here on.
        _ignoreInternalChanges = false;
        startListening();
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
        // The show methods dereference _garbeliaDevice, so without a current softener device the
        // user is sent home instead.
        if(_garbeliaDevice == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
            return;
        }
        // Bypass status draws the timer or permanent view from the device's remaining time,
        // whether the device is online or not. Otherwise the off view is drawn, with a warning
        // while an online device is regenerating.
        if (_garbeliaDevice.isOnline()) {

            if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Bypass) {
                _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                if (_garbeliaDevice.isInTimedBypass()) {
                    showBypassTimerView();
                } else {
                    showPermanentBypassView();
                }
            } else if (_garbeliaDevice.isRegenerating()) {
                //disable bypass permanent switch if regenerating and notify user
                _swPermBypass.setEnabled(false);
                _sbBypassTime.setEnabled(false);
                _progressState = 0;
                showBypassOffView();
                // Shown each time the tab resumes while the device is regenerating.
                GarbeliaDialog.showWarning(getContext(), R.string.bypass_function_not_allowed_title, R.string.bypass_function_not_allowed_msg);
            } else {
                _progressState = 0;
                showBypassOffView();
            }
        } else {
            if(_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Bypass) {
                _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                if (_garbeliaDevice.isInTimedBypass()) {
                    showBypassTimerView();
                } else {
                    showPermanentBypassView();
                }
            } else {
                _progressState = 0;
                showBypassOffView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _appPaused = true;
        // Ends any pending wait, which closes the dialog and cancels the timeout. The command
        // result is not awaited again; onResume redraws from the device's reported state.
        waitForUnitStatusChange(false);
        stopListening();
    }

    private void waitForUnitStatusChange(boolean wait) {
        // wait=true expects _waitPopUpTitle and _waitPopUpMsg to be set already, because the
        // dialog uses them.
        _waitingForUnitStatusChange = wait;
        if (wait) {
            showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
        } else {
            WaitDialogKt.WaitDialogClose();
        }
        // While waiting, the seek bar is disabled and the bottom view hidden so a second command
        // cannot be sent. After the device callback or timeout ends the wait, the show method that
        // follows sets the final enabled state.
        _sbBypassTime.setEnabled(!wait);
        _rlPermBypassBottomView.setVisibility(wait ? View.GONE : View.VISIBLE);
        _waitForUnitStatusTimeoutRunning = wait;
        // Any earlier timeout is always removed, so starting a new wait restarts the clock and
        // ending a wait cancels it.
        _waitForUnitStatusHandler.removeCallbacks(_waitForUnitStatusTimeoutRunnable);
        if (wait) {
            // postDelayed takes milliseconds, so the timeout is four poll intervals read as
            // milliseconds. For example, a poll interval of 5000 fires the timeout after 20000 ms.
            _waitForUnitStatusHandler.postDelayed(_waitForUnitStatusTimeoutRunnable,
                    4L * DeviceService.getInstance().getPollInterval());
        }
    }

    private void setForOffline() {
        // Redraws from the last reported state using the same rules as the offline branch of
        // onResume.
        if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Bypass) {
            _progressState = _garbeliaDevice.getTimeRemainingInPosition();
            if (_garbeliaDevice.isInTimedBypass()) {
                showBypassTimerView();
            } else {
                showPermanentBypassView();
            }
        } else {
            _progressState = 0;
            showBypassOffView();
        }
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice currentDevice) {
        // Updates are ignored while the fragment is detached or paused, and when they are for a
        // device other than the one shown.
        if(isDetached() || _appPaused || !currentDevice.equals(_garbeliaDevice))  {
            return;
        }
        // While waiting, only an update with the expected status ends the wait. Any other update,
        // including going offline, is ignored until a match arrives or the timeout fires.
        if (_waitingForUnitStatusChange) {
            if (_garbeliaDevice.getUnitStatus() == _expectedUnitStatus) {
                _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Bypass) {
                    if (_garbeliaDevice.isInTimedBypass()) {
                        waitForUnitStatusChange(false);
                        showBypassTimerView();
                    } else {
                        waitForUnitStatusChange(false);
                        showPermanentBypassView();
                    }
                } else {
                    waitForUnitStatusChange(false);
                    _progressState = 0;
                    showBypassOffView();
                    GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(getChildFragmentManager());
                }
                return;
            }
        } else if (_garbeliaDevice.isOnline()) {
            if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Bypass) {
                _progressState = _garbeliaDevice.getTimeRemainingInPosition();
                if (_garbeliaDevice.isInTimedBypass()) {
                    showBypassTimerView();
                } else {
                    showPermanentBypassView();
                }
            } else if (_garbeliaDevice.getUnitStatus() == GarbeliaCommons.SystemUnitStatus.Service) {
                _progressState = 0;
                showBypassOffView();
            } else if (_garbeliaDevice.isRegenerating()) {
                _progressState = 0;
                // The warning is shown only while a control is still enabled. Disabling them here
                // means later updates during the same regeneration do not show the dialog again.
                if(_swPermBypass.isEnabled() || _sbBypassTime.isEnabled()) {
                    _swPermBypass.setEnabled(false);
                    _sbBypassTime.setEnabled(false);
                    showBypassOffView();
                    GarbeliaDialog.showWarning(getContext(), R.string.bypass_function_not_allowed_title, R.string.bypass_function_not_allowed_msg);
                }
            }
        } else {
            // An offline device, when no command is pending, is redrawn from its last reported
            // state.
            setForOffline();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Same guard as onDeviceChanged: nothing is done while paused or detached.
        if(isDetached() || _appPaused) {
            return;
        }
        // If the shown softener is no longer available, the user is told and sent to the home
        // screen.
        if(_dataModel.getCurrentSoftenerDevice() == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    @Override
    public void onClick(View view) {}
}
