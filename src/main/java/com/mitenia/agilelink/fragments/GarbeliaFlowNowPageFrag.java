/*
 * Drives the water usage tab for one softener unit. It builds and sizes the status panels, shows
 * exactly one of them based on the connection state and unit status from GarbeliaDataModel, and
 * sends away-monitor, bypass-cancel and wifi-report commands. When the tab is selected, onResume
 * calls onSelect, which registers this fragment as a model listener, refreshes the UI and starts a
 * 30 second wifi-report loop; onPause undoes all of that. Model callbacks funnel into
 * processDeviceOrPropertyChange, which either checks a pending command against the expected values
 * or does a full refresh through setWaterUsageUI, checkCurrentStateUpdateUI and
 * checkForErrorCondition. Each command arms a wait dialog and a Handler timeout; a matching update
 * ends the wait early, otherwise the timeout runnable makes a final check. The wait flags,
 * expected values and lockout flag are static, so every instance of the fragment shares them.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.CircularSeekBar;
import com.mitenia.agilelink.util.GarbeliaCommons;
import com.mitenia.agilelink.util.GarbeliaNotificationsHelper;

import java.util.Locale;

/**
 * Water Usage page showing the current status of the Garbelia unit. The status views available are
 * Flow Now, Bypass, Not In Service (dealer bypass), Regeneration and Disconnected. The Away Monitor
 * toggle is also handled by this page.
 */
public class GarbeliaFlowNowPageFrag extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-FlowNowFrag";

    /**
     * Single-bit masks for the error flag word returned by getErrorFlags; for example 1 << 4 is
     * 0x10. checkForErrorCondition tests them only through the two combined masks below.
     */
    private static final int REPLACE_MEDIA_FILTER = 1 << 4;
    private static final int REPLACE_EXT_FILTER = 1 << 5;
    private static final int BRINE_OVERFILL = 1 << 3;
    private static final int SALT_BRIDGING = 1 << 1;
    private static final int BRINE_LINE_BLOCKED = 1 << 2;
    private static final int MOTOR_HOME_ERR = 1 << 8;
    private static final int POS_SENSOR_ERR = 1 << 9;
    private static final int BAD_AQUA_SENSOR = 1 << 13;
    private static final int AUXILIARY_ALARM = 1 << 11;
    private static final int AQUA_SALT_ERR = 1 << 7;
    private static final int CHEM_FEED_ALARM = 1 << 21;
    private static final int LOW_BATTERY = 1 << 20;
    private static final int CHECK_SBT_SENSOR = 1 << 19;
    private static final int FEW_DAYS_SALT = 1 << 14;
    /**
     * Motor-home and position-sensor bits: 1 << 8 | 1 << 9 = 0x300. If either is set while the
     * unit reports Error status, the page shows the error variant of the disconnected panel. This
     * test runs before the non-critical one, so it wins when both kinds of bit are set.
     */
    private static final int CRITICAL_ERR_BITS = (MOTOR_HOME_ERR | POS_SENSOR_ERR);

    /**
     * Twelve bits that OR to 0x3868BE. This mask shares no bit with the critical one. Flags
     * outside both masks, such as bit 10 (0x400, which checkSaltLevel reads on its own), fall
     * through to the plain flow-now branch in checkForErrorCondition.
     */
    private static final int NON_CRITICAL_ERR_BITS =
            (REPLACE_MEDIA_FILTER | REPLACE_EXT_FILTER | BRINE_OVERFILL | SALT_BRIDGING | BRINE_LINE_BLOCKED |
                    AUXILIARY_ALARM | AQUA_SALT_ERR | BAD_AQUA_SENSOR | FEW_DAYS_SALT | CHECK_SBT_SENSOR |
                    LOW_BATTERY | CHEM_FEED_ALARM);

    /**
     * Read once through the AMAPCore singleton when the class loads, so a later change to the poll
     * interval does not reach the two wait timers. processDeviceOrPropertyChange reads the
     * interval again on each call. The value is the command-confirmation timeout in milliseconds,
     * and four times it is the unit-status timeout.
     */
    private static final int DEVICE_STATUS_POLL_INTERVAL = AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval();

    /**
     * Fractions of the screen width and height from MainActivity, used to size the meter image and
     * every panel icon. For a 1080 x 1920 screen the meter params become round(1080*0.8744)=944 by
     * round(1920*0.4918)=944.
     */
    private static final Double METER_WIDTH_SCALE = 0.8744;
    private static final Double METER_HEIGHT_SCALE = 0.4918;

    /**
     * Top space above each status panel and bottom margin under the panel buttons, as fractions of
     * screen height; a 1920 tall screen gets round(1920*0.0555)=107 on top.
     */
    private static final Double METER_TOP_SPACE_SCALE = 0.0555;
    private static final Double METER_BOTTOM_MARGIN_SCALE = 0.057999999999999996;
    private static final Double METER_TOP_MARGIN_SCALE = 0.0965;
    /**
     * Size of the bypass countdown bar as screen fractions. The bar is then rotated by -90
     * degrees, so on screen its width and height are swapped.
     */
    private static final Double METER_BYPASS_PROG_WIDTH_SCALE = 0.3467;
    private static final Double METER_BYPASS_PROG_HEIGHT_SCALE = 0.1949;

    /**
     * Refresh icon size and default top margin as screen fractions; 1080 x 1920 gives a 78 x 60
     * icon placed 96 down.
     */
    private static final Double REFRESH_ICON_WIDTH_SCALE = 0.0725;
    private static final Double REFRESH_ICON_HEIGHT_SCALE = 0.0313;
    private static final Double REFRESH_ICON_TOP_MARGIN_SCALE = 0.05;

    /**
     * Static, so the key and device picked by one instance stay in place for the next. onCreate
     * overwrites the key only when MainActivity has one, and onSelect reloads the device from it.
     */
    private static String _deviceKey = null;
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;
    /**
     * Fetched again in onCreate. Listener registration and all model reads go through this
     * instance.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Compared with LOLLIPOP to choose between the ToggleButton and the Switch, both for which one
     * is visible and for which one's checked state is read.
     */
    private int _currentApiVersion = android.os.Build.VERSION.SDK_INT;

    private static final int MAX_SALT_REMAINING_PERCENT = 100;

    /**
     * Wall-clock time of the last user change to the away monitor. processDeviceOrPropertyChange
     * skips confirmation checks until one poll interval has passed since this time.
     */
    private static long _lastToggleUpdateTime;
    /**
     * Which command the confirmation timeout and the update handler should verify. It is set
     * before a wait starts, and only the confirmation timeout runnable resets it to NotWaiting.
     */
    private static WaitForCommands _waitingForCommand = WaitForCommands.NotWaiting;
    /**
     * Raised around every programmatic setChecked so that the Switch listener and the ToggleButton
     * click handler do not treat the change as user input and send a vacation-mode command.
     */
    static boolean _ignoreToggleUpdates = false;
    /**
     * True between waitForCommandConfirmation(true) and waitForCommandConfirmation(false). While
     * true, model updates go to the confirmation branch of processDeviceOrPropertyChange.
     */
    private static boolean _waitingForCommandConfirmation = false;
    /**
     * Read by the confirmation runnable; when it is false, the runnable only logs that it was
     * canceled.
     */
    private static boolean _waitForCommandConfirmationTimeoutRunning = false;
    /**
     * Same pair of flags for the longer wait after a bypass cancel, which lasts until the unit
     * status reaches _expectedUnitStatus.
     */
    private static boolean _waitingForUnitStatusChange = false;
    private static  boolean _waitForUnitStatusTimeoutRunning = false;
    /**
     * Set in onPause and cleared in onSelect. While true, model callbacks and both timeout
     * runnables do nothing beyond logging.
     */
    private static boolean _appPaused = false;
    /**
     * This starts as true, so the first onResume with the tab selected runs onSelect. After that
     * it runs again after an onStop or an onPause.
     */
    private static boolean _appStopped = true;
    /**
     * Set by checkCurrentStateUpdateUI when a standby bypass has time remaining 0xFFF and dealer
     * bypass state 1, and mirrored to MainActivity. While set, the bypass-cancel and turn-on
     * buttons only show the dealer bypass dialog.
     */
    private static boolean _dealerBypassLockout;
    /**
     * Bit 0x80 of the config register, read again on every full refresh. It selects the
     * days-remaining salt logic in checkSaltLevel instead of the manual percentage.
     */
    private static boolean _hasSbtSensor;
    /**
     * Latches after the away-mode water-use alert is cleared while the monitor is on, so each
     * alert is cleared only once. It resets when the monitor is seen off, and in onPause.
     */
    private static boolean _awayModeMonitorAlertDetected = false;
    /**
     * Instance field set through setTabSelected; onResume runs onSelect only when it is true.
     */
    private boolean _tabSelected = false;
    /**
     * Values a pending command should produce. The timeout runnables and
     * processDeviceOrPropertyChange compare them with the model values.
     */
    private static boolean _expectedAwayMonitorMode;
    private static int _expectedBypassMode;
    private static int _expectedUnitStatus;

    /**
     * Timer for the away-monitor and wifi-report waits, armed by waitForCommandConfirmation for
     * DEVICE_STATUS_POLL_INTERVAL.
     */
    private Handler _waitForCommandConfirmationHandler = new Handler();
    /**
     * Runs when no matching update arrived in time. It first ends the wait, then checks the model
     * once more for the pending command. A matching away setting syncs the toggles and a mismatch
     * shows a failure dialog. A bypass that took effect while the unit is not yet in service moves
     * on to the longer unit-status wait. A wifi report is only logged. The pending command is then
     * cleared.
     */
    private Runnable _waitForCommandConfirmationTimeoutRunnable = new Runnable() {
        public void run() {
            if (_waitForCommandConfirmationTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: running");
                _waitForCommandConfirmationTimeoutRunning = false;

                // When the fragment is paused, onPause has already dismissed the dialogs, so the
                // checks are skipped and _waitingForCommand keeps its value.
                if (!_appPaused) {
                    // ignore any other pending toggle updates
                    waitForCommandConfirmation(false);

                    if (_waitingForCommand.equals(WaitForCommands.WaitingForAwayMonitorSet)) {
                        // Check current value of setVacationMode - if the set value equals
                        // the current value, then go ahead and update the UI
                        boolean currentAwayMonitorSetting = _dataModel.getBooleanProperty(
                                _deviceKey, "set_vacation_mode");
                        Log.i(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: Current Away Monitor Status: " +
                                currentAwayMonitorSetting);

                        // Both controls are set because which of them is visible depends on the
                        // API level.
                        if (currentAwayMonitorSetting == _expectedAwayMonitorMode) {
                            _ignoreToggleUpdates = true;
                            _tbAwayMonitor.setChecked(currentAwayMonitorSetting);
                            _swAwayMonitor.setChecked(currentAwayMonitorSetting);
                            _ignoreToggleUpdates = false;
                        } else {
                            // Show message that the command was not processed
                            MainActivity.getInstance().showAlertDialog(
                                    getString(R.string.water_usage_command_failed_title),
                                    getString(R.string.water_usage_command_failed_message));
                        }
                    } else if (_waitingForCommand.equals(WaitForCommands.WaitingForBypassCancel)) {
                        // Check current bypass mode setting to see if the value got the set value
                        if (_dataModel.getStandardBypassMode(_deviceKey) == _expectedBypassMode) {
                            // If the unit is already in service, then go ahead and update the UI
                            if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                                // Only the Service status triggers a refresh. setWaterUsageUI
                                // returns true only for online or LAN mode, and only then is the
                                // panel chosen again.
                                if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service.ordinal()) {
                                    if (setWaterUsageUI(_dataModel.getSoftenerDevice(_deviceKey).getDeviceState())) {
                                        checkCurrentStateUpdateUI();
                                    }
                                }
                            } else {
                                // If the bypass mode has been set, but the unit is not yet out of standby bypass
                                // then wait a little longer for the unit to come out of bypass.
                                _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                                _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                                // Moves on to the unit-status wait, four poll intervals long, with
                                // the same pop-up text. Either the unit-status branch of
                                // processDeviceOrPropertyChange or that wait's own timeout
                                // finishes it.
                                waitForUnitStatusChange(true);
                            }
                        } else {
                            // Show message that the command was not processed
                            MainActivity.getInstance().showAlertDialog(
                                    getString(R.string.water_usage_bypass_cancel_failed_title),
                                    getString(R.string.water_usage_bypass_cancel_failed_message));
                        }
                    } else if (_waitingForCommand.equals(GarbeliaFlowNowPageFrag.WaitForCommands.WaitingForWifiReport)) {
                        // Check that the wifi report command was properly set to 1
                        if (_dataModel.getIntProperty(_deviceKey, "wifi_report") == 1) {
                            Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable:  Wifi report accepted");
                        } else {
                            Log.e(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable:  Wifi report not accepted");
                        }
                    }
                    _waitingForCommand = WaitForCommands.NotWaiting;
                }
            } else {
                Log.w(LOG_TAG, "_waitForCommandConfirmationTimeoutRunnable: canceled");
            }
        }
    };

    private Handler _waitForUnitStatusHandler = new Handler();
    /**
     * Final check after the bypass-cancel unit-status wait. If the unit reached the expected
     * status the UI is refreshed; otherwise the bypass-cancel failure dialog is shown.
     */
    private Runnable _waitForUnitStatusTimeoutRunnable = new Runnable() {
        public void run() {
            if (_waitForUnitStatusTimeoutRunning) {
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: running");
                _waitForUnitStatusTimeoutRunning = false;

                if (!_appPaused) {
                    // Dismisses the wait dialog before any refresh or failure dialog appears.
                    waitForUnitStatusChange(false);
                    // The unit status should be updated
                    if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service.ordinal()) {
                            if (setWaterUsageUI(_dataModel.getSoftenerDevice(_deviceKey).getDeviceState())) {
                                checkCurrentStateUpdateUI();
                            }
                        }
                    } else {
                        // Show message that the command was not processed
                        MainActivity.getInstance().showAlertDialog(
                                getString(R.string.water_usage_bypass_cancel_failed_title),
                                getString(R.string.water_usage_bypass_cancel_failed_message));
                    }
                }
            } else {
                Log.w(LOG_TAG, "_waitForUnitStatusTimeoutRunnable: canceled");
            }
        }
    };

    private Handler _periodicPropUpdateHandler = new Handler();
    /**
     * Self-rescheduling loop: each run asks the unit for a wifi report and posts itself again
     * 30000 ms later on the same Handler. onSelect removes any pending post and posts it again, so
     * only one chain runs; onPause removes it.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Request a wifi report and repeat every 30 secs
            Log.w(LOG_TAG, "Periodic runnable called on main thread, force update properties - toggle to 1");
            _dataModel.setWifiReport(_deviceKey, true);
            // Posting from inside run keeps the loop going until removeCallbacks is called. The
            // first run happens as soon as onSelect posts it.
            _periodicPropUpdateHandler.postDelayed(runnableCode, 30*1000);
        }
    };

    /**
     * Holds whatever getId returns for the refresh icon, which is created in code. onClick
     * compares against it after its switch.
     */
    private int _refreshIconImageResId;
    private ToggleButton _tbAwayMonitor;
    private Switch _swAwayMonitor;
    private TextView _tvAwayMonitor;
    private RelativeLayout _rlFlowNow;
    private RelativeLayout _rlBypass;
    private RelativeLayout _rlNotInService;
    private RelativeLayout _rlRegeneration;
    private RelativeLayout _rlDisconnected;
    private RelativeLayout _rlProcessCommand;
    private TextView _tvDisconnectedTitle;
    private TextView _tvDisconnectedMsg;
    private TextView _tvNotInServiceTitle;
    private TextView _tvGalsTreatedValue;
    private TextView _tvGalsTreatedLabel;
    private TextView _tvGpmValue;
    private CircularSeekBar _csbSaltLevel;
    private TextView _tvBypassTimeMinutesValue;
    private TextView _tvSaltLevelLabel;
    private TextView _tvBypassCancelButton;
    private ImageView _ivFlowNowActiveMeter;
    private ImageView _ivFlowNowInactiveMeter;
    private ProgressBar _pbBypassTime;

    /**
     * Title and message for the next wait dialog. Set them before calling
     * waitForCommandConfirmation or waitForUnitStatusChange with true, because both read them.
     */
    private String _waitPopUpTitle;
    private String _waitPopUpMsg;

    /**
     * Kinds of pending command. NotWaiting is the idle value. WaitingForWifiReport suppresses the
     * wait dialog in waitForCommandConfirmation.
     */
    public enum WaitForCommands {
        NotWaiting,
        WaitingForAwayMonitorSet,
        WaitingForBypassCancel,
        WaitingForWifiReport,
        ;
    }

    /**
     * Creates the fragment with no arguments bundle; onCreate takes the device key from
     * MainActivity.
     */
    public static GarbeliaFlowNowPageFrag newInstance() {
        GarbeliaFlowNowPageFrag frag = new GarbeliaFlowNowPageFrag();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetches the singleton again. If it or the MainActivity key is missing, only an error is
        // logged and the static key keeps its previous value, which may be null.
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

    /**
     * Inflates the layout, then sizes every panel from the screen dimensions reported by
     * MainActivity. Density-specific values are applied to the gallons-per-minute row and the salt
     * gauge. It also wires the click listeners and the away-monitor Switch listener.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.garbelia_flow_now, container, false);

        int screen_layout = MainActivity.get_screenLayout();
        int screen_density = MainActivity.get_deviceDensity();
        int screen_width = MainActivity.get_deviceScreenWidth();
        int screen_height = MainActivity.get_deviceScreenHeight();
        boolean is_device_tablet = MainActivity.getInstance().isTablet();

        Log.w(LOG_TAG, "onCreateView: device dpi density " + screen_density +
                ", device dim " + screen_width + "x" + screen_height +
                ", device screen layout " + screen_layout);

        AssetManager asset_manager = MainActivity.getInstance().getApplicationContext().getAssets();
        // Both fonts are loaded from the app assets each time the view is created and shared by
        // the text views below.
        Typeface oswald_reg = Typeface.createFromAsset(asset_manager, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubik_reg = Typeface.createFromAsset(asset_manager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // The progress overlay lives in the activity layout
        View rootView = MainActivity.getInstance().findViewById(android.R.id.content);
        // Found through the activity's content view. showProgressView and dismissRunnableCode
        // change its visibility.
        _rlProcessCommand = (RelativeLayout) rootView.findViewById(R.id.rlProcessCommand);

        _rlFlowNow = (RelativeLayout) mView.findViewById(R.id.rlFlowNow);
        RelativeLayout.LayoutParams flow_now_params = (RelativeLayout.LayoutParams) _rlFlowNow.getLayoutParams();
        // All five status panels get this same top margin, so switching panels by visibility keeps
        // the content in one place.
        flow_now_params.topMargin = (int) Math.round(screen_height*METER_TOP_SPACE_SCALE);
        _rlFlowNow.setLayoutParams(flow_now_params);

        _ivFlowNowActiveMeter = (ImageView) mView.findViewById(R.id.ivFlowNowActiveUsage);
        _ivFlowNowInactiveMeter = (ImageView) mView.findViewById(R.id.ivFlowNowInactiveUsage);
        RelativeLayout.LayoutParams meter_params = (RelativeLayout.LayoutParams) _ivFlowNowActiveMeter.getLayoutParams();
        meter_params.width = (int) Math.round(screen_width*METER_WIDTH_SCALE);
        meter_params.height = (int) Math.round(screen_height*METER_HEIGHT_SCALE);
        _ivFlowNowActiveMeter.setLayoutParams(meter_params);
        // The active and inactive meter images share one params object, so they overlap exactly;
        // showFlowNowView decides which one is visible.
        _ivFlowNowInactiveMeter.setLayoutParams(meter_params);

        _tvGalsTreatedLabel = (TextView) mView.findViewById(R.id.tvFlowNowGalsTreatedLabel);
        _tvGalsTreatedLabel.setTypeface(rubik_reg);

        _tvGalsTreatedValue = (TextView) mView.findViewById(R.id.tvFlowNowGalsTreatedVal);
        _tvGalsTreatedValue.setTypeface(oswald_reg);
        // Fixed at 87 sp, unlike the screen-scaled sizes around it.
        _tvGalsTreatedValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 87);

        LinearLayout flow_now_gpm_ll = (LinearLayout) mView.findViewById(R.id.llFlowNowGallonsTreated);
        RelativeLayout.LayoutParams gallons_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll.getLayoutParams();
        gallons_params.topMargin = (int) Math.round(screen_height*METER_TOP_MARGIN_SCALE);
        flow_now_gpm_ll.setLayoutParams(gallons_params);

        _tvGpmValue = (TextView) mView.findViewById(R.id.tvFlowNowGpmVal);
        _tvGpmValue.setTypeface(oswald_reg);
        TextView gpm_label = (TextView) mView.findViewById(R.id.tvFlowNowGpmLabel);
        gpm_label.setTypeface(rubik_reg);
        TextView gpm_unit_label = (TextView) mView.findViewById(R.id.tvFlowNowGpmUnitLabel);
        gpm_unit_label.setTypeface(rubik_reg);

        // Created in code and added to the flow-now panel, so the icon shows only with that panel.
        // getLayoutParams works right after addView because the RelativeLayout parent supplies
        // default RelativeLayout params.
        ImageView refresh_icon = new ImageView(this.getActivity());
        refresh_icon.setImageResource(R.drawable.cul_icon_blue_refresh);
        _rlFlowNow.addView(refresh_icon);
        RelativeLayout.LayoutParams icon_params = (RelativeLayout.LayoutParams) refresh_icon.getLayoutParams();
        icon_params.width = (int) Math.round(screen_width*REFRESH_ICON_WIDTH_SCALE);
        icon_params.height = (int) Math.round(screen_height*REFRESH_ICON_HEIGHT_SCALE);

        // Tablets and screens up to 2000 tall use 5% of the height and others use 6%: a 1920 tall
        // phone gets 96, a 2400 tall one gets round(14400/100.0)=144.
        if (is_device_tablet || screen_height <= 2000) {
            icon_params.topMargin = (int) Math.round(screen_height*REFRESH_ICON_TOP_MARGIN_SCALE);
        } else {
            icon_params.topMargin = (int) Math.round((screen_height*6)/(double)100);
        }

        icon_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        refresh_icon.setLayoutParams(icon_params);
        _refreshIconImageResId = refresh_icon.getId();
        refresh_icon.setOnClickListener(this);

        LinearLayout flow_now_gpm_ll1 = (LinearLayout) mView.findViewById(R.id.llFlowNowGpm);
        RelativeLayout.LayoutParams gpm_bottom_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
        // Default bottom margin of the gallons-per-minute row is 8.5% of the meter height; for
        // example 944.256*0.085 rounds to 80. The density branches below may replace it.
        gpm_bottom_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*0.085);
        Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_bottom_params.bottomMargin);
        flow_now_gpm_ll1.setLayoutParams(gpm_bottom_params);

        _tvSaltLevelLabel = (TextView) mView.findViewById(R.id.tvFlowNowSaltLevelLabel);
        _tvSaltLevelLabel.setTypeface(rubik_reg);
        _csbSaltLevel = (CircularSeekBar) mView.findViewById(R.id.csbFlowNowSaltLevel);
        _csbSaltLevel.bringToFront();

        // Only one of the density branches below can apply, since each tests the same single
        // density value. Densities not listed keep the layout's label position and gauge radius.
        // Each radius is half the meter width times a factor; for example 1080*0.4372*0.835 is
        // about 394.
        if (screen_density == DisplayMetrics.DENSITY_DEFAULT) {
            RelativeLayout.LayoutParams gpm_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
            gpm_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*0.1);
            Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_params.bottomMargin);
            flow_now_gpm_ll1.setLayoutParams(gpm_params);

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*0.77);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*0.1475);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*0.835));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*0.835));
            Log.i(LOG_TAG, "onCreateView: Adjusted salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        if (screen_density == DisplayMetrics.DENSITY_TV) {
            RelativeLayout.LayoutParams gpm_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
            gpm_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*0.09);
            Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_params.bottomMargin);
            flow_now_gpm_ll1.setLayoutParams(gpm_params);

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*0.75);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*0.13);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*0.835));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*0.835));
            Log.i(LOG_TAG, "onCreateView: Adjusted salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Later checks override earlier ones. On a 720 x 1280 screen the narrow-width values are
        // replaced by the height > 1184 set, so the width rule only survives on screens at most
        // 1184 tall.
        if (screen_density == DisplayMetrics.DENSITY_XHIGH) {
            double gpm_bottom_margin_adjustment = 0.08;
            double salt_top_margin_adjustment = 0.730;
            double salt_left_margin_adjustment = 0.125;
            double salt_circle_radius_adjustment = 0.805;

            if (screen_width < 768) {
                gpm_bottom_margin_adjustment = 0.095;
                salt_top_margin_adjustment = 0.735;
                salt_left_margin_adjustment = 0.105;
                salt_circle_radius_adjustment = 0.855;
            }
            if (screen_height > 1184) {
                gpm_bottom_margin_adjustment = 0.095;
                salt_top_margin_adjustment = 0.755;
                salt_left_margin_adjustment = 0.155;
                salt_circle_radius_adjustment = 0.795;
            }
            if (screen_height > 1824) {
                gpm_bottom_margin_adjustment = 0.100;
                salt_top_margin_adjustment = 0.770;
                salt_left_margin_adjustment = 0.160;
                salt_circle_radius_adjustment = 0.806250;
            }
            RelativeLayout.LayoutParams gpm_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
            gpm_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*gpm_bottom_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_params.bottomMargin);
            flow_now_gpm_ll1.setLayoutParams(gpm_params);

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Only this branch writes the label params back with setLayoutParams; the other branches
        // change the label's existing params object in place.
        if (screen_density == DisplayMetrics.DENSITY_420) {
            double gpm_bottom_margin_adjustment = 0.08;
            double salt_top_margin_adjustment = 0.7375;
            double salt_left_margin_adjustment = 0.105;
            double salt_circle_radius_adjustment = 0.865;

            if (screen_height > 1794) {
                gpm_bottom_margin_adjustment = 0.125;
                salt_top_margin_adjustment = 0.725;
                salt_left_margin_adjustment = 0.085;
                salt_circle_radius_adjustment = 0.925;
            }
            RelativeLayout.LayoutParams gpm_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
            gpm_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*gpm_bottom_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_params.bottomMargin);
            flow_now_gpm_ll1.setLayoutParams(gpm_params);

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);
            _tvSaltLevelLabel.setLayoutParams(label_params);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Here the larger values are the default, and screens under 1920 tall switch to smaller
        // label offsets and radius factor. This branch leaves the gallons-per-minute margin at the
        // 8.5% default.
        if (screen_density == DisplayMetrics.DENSITY_XXHIGH) {
            double salt_top_margin_adjustment = 0.735;
            double salt_left_margin_adjustment = 0.075;
            double salt_circle_radius_adjustment = 0.925;

            if (screen_height < 1920) {
                salt_top_margin_adjustment = 0.730;
                salt_left_margin_adjustment = 0.1025;
                salt_circle_radius_adjustment = 0.855;
            }
            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Densities strictly between 480 and 560 share one set of values.
        if (screen_density > DisplayMetrics.DENSITY_XXHIGH && screen_density < DisplayMetrics.DENSITY_560) {
            double salt_top_margin_adjustment = 0.74;
            double salt_left_margin_adjustment = 0.105;
            double salt_circle_radius_adjustment = 0.865;

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        if (screen_density == DisplayMetrics.DENSITY_560) {
            double salt_top_margin_adjustment = 0.745;
            double salt_left_margin_adjustment = 0.11;
            double salt_circle_radius_adjustment = 0.865;

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Above 2392 tall, the radius factor grows to 0.925 and the label moves up and left.
        if (screen_density == DisplayMetrics.DENSITY_XXXHIGH) {
            double gpm_bottom_margin_adjustment = 0.08;
            double salt_top_margin_adjustment = 0.730;
            double salt_left_margin_adjustment = 0.1;
            double salt_circle_radius_adjustment = 0.865;

            if (screen_height > 2392) {
                gpm_bottom_margin_adjustment = 0.1125;
                salt_top_margin_adjustment = 0.720;
                salt_left_margin_adjustment = 0.075;
                salt_circle_radius_adjustment = 0.925;
            }

            RelativeLayout.LayoutParams gpm_params = (RelativeLayout.LayoutParams) flow_now_gpm_ll1.getLayoutParams();
            gpm_params.bottomMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*gpm_bottom_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting flow gpm bottom margin to " + gpm_params.bottomMargin);
            flow_now_gpm_ll1.setLayoutParams(gpm_params);

            RelativeLayout.LayoutParams label_params = (RelativeLayout.LayoutParams) _tvSaltLevelLabel.getLayoutParams();
            label_params.topMargin = (int) Math.round((screen_height*METER_HEIGHT_SCALE)*salt_top_margin_adjustment);
            label_params.leftMargin = (int) Math.round((screen_width*METER_WIDTH_SCALE)*salt_left_margin_adjustment);
            Log.i(LOG_TAG, "onCreateView: Adjusting salt progress bar label top margin " + label_params.topMargin + ", left margin " + label_params.leftMargin);

            _csbSaltLevel.setCircleXRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            _csbSaltLevel.setCircleYRadius((float) ((screen_width*(METER_WIDTH_SCALE*0.5))*salt_circle_radius_adjustment));
            Log.i(LOG_TAG, "onCreateView: Adjusted salt progress bar xRadius - " +
                    _csbSaltLevel.getCircleXRadius() + ", yRadius - " + _csbSaltLevel.getCircleYRadius());
        }

        // Touch input on the gauge is switched off, and its maximum is set to
        // MAX_SALT_REMAINING_PERCENT, the scale that showFlowNowView and setWaterUsageUI write
        // progress in.
        _csbSaltLevel.setIsTouchEnabled(false);

        _csbSaltLevel.setMax(MAX_SALT_REMAINING_PERCENT);

        _rlBypass = (RelativeLayout) mView.findViewById(R.id.rlBypass);
        RelativeLayout.LayoutParams bypass_params = (RelativeLayout.LayoutParams) _rlBypass.getLayoutParams();
        bypass_params.topMargin = (int) Math.round(screen_height*METER_TOP_SPACE_SCALE);
        _rlBypass.setLayoutParams(bypass_params);

        ImageView bypass_icon = (ImageView) mView.findViewById(R.id.ivBypass);
        RelativeLayout.LayoutParams bypass_icon_params = (RelativeLayout.LayoutParams) bypass_icon.getLayoutParams();
        bypass_icon_params.width = (int) Math.round(screen_width*METER_WIDTH_SCALE);
        bypass_icon_params.height = (int) Math.round(screen_height*METER_HEIGHT_SCALE);
        // The bypass, regeneration, not-in-service and disconnected images all take the meter's
        // size, so the image on every panel matches.
        bypass_icon.setLayoutParams(bypass_icon_params);

        _pbBypassTime = (ProgressBar) mView.findViewById(R.id.pbBypassTime);
        // Rotated so the bar reads vertically; showFlowBypassView sets its progress to the minutes
        // remaining.
        _pbBypassTime.setRotation(-90);
        RelativeLayout.LayoutParams bypass_progress_params = (RelativeLayout.LayoutParams) _pbBypassTime.getLayoutParams();
        bypass_progress_params.width = (int) Math.round(screen_width*METER_BYPASS_PROG_WIDTH_SCALE);
        bypass_progress_params.height = (int) Math.round(screen_height*METER_BYPASS_PROG_HEIGHT_SCALE);
        _pbBypassTime.setLayoutParams(bypass_progress_params);

        _tvBypassTimeMinutesValue = (TextView) mView.findViewById(R.id.tvBypassTimeMinutesVal);
        _tvBypassTimeMinutesValue.setTypeface(oswald_reg);
        TextView bypass_label = (TextView) mView.findViewById(R.id.tvBypassLabel);
        bypass_label.setTypeface(rubik_reg);
        TextView bypass_minutes_label = (TextView) mView.findViewById(R.id.tvBypassMinutesLabel);
        bypass_minutes_label.setTypeface(rubik_reg);

        _tvBypassCancelButton = (TextView) mView.findViewById(R.id.tvBypassCancelButton);
        _tvBypassCancelButton.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams cancel_params = (RelativeLayout.LayoutParams) _tvBypassCancelButton.getLayoutParams();
        // The bypass-cancel, learn-more and turn-on buttons all sit 5.8% of the screen height
        // above the panel bottom.
        cancel_params.bottomMargin = (int) Math.round(screen_height*METER_BOTTOM_MARGIN_SCALE);
        _tvBypassCancelButton.setLayoutParams(cancel_params);
        _tvBypassCancelButton.setOnClickListener(this);

        _rlRegeneration = (RelativeLayout) mView.findViewById(R.id.rlRegeneration);
        RelativeLayout.LayoutParams regen_params = (RelativeLayout.LayoutParams) _rlRegeneration.getLayoutParams();
        regen_params.topMargin = (int) Math.round(screen_height*METER_TOP_SPACE_SCALE);
        _rlRegeneration.setLayoutParams(regen_params);

        ImageView regen_icon = (ImageView) mView.findViewById(R.id.ivRegeneration);
        RelativeLayout.LayoutParams regen_icon_params = (RelativeLayout.LayoutParams) regen_icon.getLayoutParams();
        regen_icon_params.width = (int) Math.round(screen_width*METER_WIDTH_SCALE);
        regen_icon_params.height = (int) Math.round(screen_height*METER_HEIGHT_SCALE);
        regen_icon.setLayoutParams(regen_icon_params);

        TextView regen_title = (TextView) mView.findViewById(R.id.tvRegenerationTitle);
        regen_title.setTypeface(oswald_reg);
        TextView regen_message = (TextView) mView.findViewById(R.id.tvRegenerationMessage);
        regen_message.setTypeface(rubik_reg);

        TextView regen_learn_more = (TextView) mView.findViewById(R.id.tvRegenerationLearnLink);
        RelativeLayout.LayoutParams learn_more_params = (RelativeLayout.LayoutParams) regen_learn_more.getLayoutParams();
        learn_more_params.bottomMargin = (int) Math.round(screen_height*METER_BOTTOM_MARGIN_SCALE);
        regen_learn_more.setLayoutParams(learn_more_params);
        // The listener is set, but the link is then disabled and removed from layout, and onClick
        // only logs for its id.
        regen_learn_more.setOnClickListener(this);
        // The learn more link is disabled and hidden
        regen_learn_more.setEnabled(false);
        regen_learn_more.setVisibility(View.GONE);

        _rlNotInService = (RelativeLayout) mView.findViewById(R.id.rlHibernate);
        RelativeLayout.LayoutParams not_in_service_params = (RelativeLayout.LayoutParams) _rlNotInService.getLayoutParams();
        not_in_service_params.topMargin = (int) Math.round(screen_height*METER_TOP_SPACE_SCALE);
        _rlNotInService.setLayoutParams(not_in_service_params);

        ImageView hibernate_icon = (ImageView) mView.findViewById(R.id.ivHibernate);
        RelativeLayout.LayoutParams hibernate_icon_params = (RelativeLayout.LayoutParams) hibernate_icon.getLayoutParams();
        hibernate_icon_params.width = (int) Math.round(screen_width*METER_WIDTH_SCALE);
        hibernate_icon_params.height = (int) Math.round(screen_height*METER_HEIGHT_SCALE);
        hibernate_icon.setLayoutParams(hibernate_icon_params);

        _tvNotInServiceTitle = (TextView) mView.findViewById(R.id.tvHibernateTitle);
        _tvNotInServiceTitle.setTypeface(oswald_reg);
        TextView hibernate_message = (TextView) mView.findViewById(R.id.tvHibernateMessage);
        hibernate_message.setTypeface(rubik_reg);

        TextView hibernate_turn_on_button = (TextView) mView.findViewById(R.id.tvHibernateTurnOnButton);
        RelativeLayout.LayoutParams turn_on_params = (RelativeLayout.LayoutParams) hibernate_turn_on_button.getLayoutParams();
        turn_on_params.bottomMargin = (int) Math.round(screen_height*METER_BOTTOM_MARGIN_SCALE);
        hibernate_turn_on_button.setLayoutParams(turn_on_params);
        // Shares the bypass-cancel path in onClick, including the dealer lockout check.
        hibernate_turn_on_button.setOnClickListener(this);

        _rlDisconnected = (RelativeLayout) mView.findViewById(R.id.rlDisconnected);
        RelativeLayout.LayoutParams disconnected_params = (RelativeLayout.LayoutParams) _rlDisconnected.getLayoutParams();
        disconnected_params.topMargin = (int) Math.round(screen_height*METER_TOP_SPACE_SCALE);
        _rlDisconnected.setLayoutParams(disconnected_params);

        ImageView disconnected_iv = (ImageView) mView.findViewById(R.id.ivDisconnected);
        // Reuses the icon_params variable, which now holds the disconnected image's own params.
        icon_params = (RelativeLayout.LayoutParams) disconnected_iv.getLayoutParams();
        icon_params.width = (int) Math.round(screen_width*METER_WIDTH_SCALE);
        icon_params.height = (int) Math.round(screen_height*METER_HEIGHT_SCALE);
        disconnected_iv.setLayoutParams(icon_params);

        _tvDisconnectedTitle = (TextView) mView.findViewById(R.id.tvDisconnectedTitle);
        _tvDisconnectedTitle.setTypeface(oswald_reg);
        _tvDisconnectedMsg = (TextView) mView.findViewById(R.id.tvDisconnectedMessage);
        _tvDisconnectedMsg.setTypeface(rubik_reg);

        // Stays true until onResume clears it, so checked-state changes applied to the away
        // controls before the fragment resumes are not sent as commands.
        _ignoreToggleUpdates = true;
        _tvAwayMonitor = (TextView) mView.findViewById(R.id.tvWaterUsageAwayMonitor);
        _tvAwayMonitor.setTypeface(rubik_reg);
        _tbAwayMonitor = (ToggleButton) mView.findViewById(R.id.tbWaterUsageAwayMonitor);
        _tbAwayMonitor.setOnClickListener(this);
        _swAwayMonitor = (Switch) mView.findViewById(R.id.swWaterUsageAwayMonitor);

        // Away-monitor path for the Switch, mirroring the ToggleButton case in onClick. It records
        // the time and expected value, picks the pop-up text and starts the confirmation wait; it
        // also clears the water flow alert. Only then does it send the vacation mode, so an early
        // update is already compared with _expectedAwayMonitorMode.
        _swAwayMonitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onCheckedChanged: ignoring while left drawer menu is open");
                } else {
                    if (_ignoreToggleUpdates) {
                        Log.i(LOG_TAG, "onCheckedChanged: ignoring toggle updates");
                    } else {
                        Log.i(LOG_TAG, "onCheckedChanged: Setting Away monitor to: " + buttonView.isChecked());
                        _lastToggleUpdateTime = System.currentTimeMillis();
                        _expectedAwayMonitorMode = buttonView.isChecked();

                        _waitingForCommand = WaitForCommands.WaitingForAwayMonitorSet;
                        _waitPopUpTitle = getString(R.string.water_usage_away_popup_title);
                        if (buttonView.isChecked()) {
                            _waitPopUpMsg = getString(R.string.water_usage_away_popup_message);
                            GarbeliaNotificationsHelper.AppTriggerType[] triggerTypes = {
                                    GarbeliaNotificationsHelper.AppTriggerType.SMS,
                                    GarbeliaNotificationsHelper.AppTriggerType.PUSH,
                            };

                            // The notification update runs only when the monitor is turned on. Its
                            // result is only logged, and the command is sent whether or not it
                            // succeeds.
                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                    _garbeliaDevice.getProperty("away_mode_water_use"), true, triggerTypes,
                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                        @Override
                                        public void onNotificationsUpdated(boolean allNotificationsLoaded, boolean enabled) {
                                            Log.i(LOG_TAG, ((allNotificationsLoaded) ? "onNotificationsUpdated: successfully updated away mode notification to " :
                                                    "onNotificationsUpdated: failed to update away mode notification to ") + ((enabled) ? "active" : "inactive"));
                                        }
                                    });
                        } else {
                            _waitPopUpMsg = getString(R.string.water_usage_away_cancel_popup_message);
                        }
                        waitForCommandConfirmation(true);

                        _dataModel.clearWaterFlowAlert(_deviceKey, true);
                        _dataModel.setVacationMode(_deviceKey, buttonView.isChecked());
                    }
                }
            }
        });

        Log.i(LOG_TAG, "onCreateView: Your version of Android: " + _currentApiVersion);
        // Below Lollipop the ToggleButton replaces the Switch; otherwise the visibilities set in
        // the layout stay.
        if (_currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            _tbAwayMonitor.setVisibility(View.VISIBLE);
            _swAwayMonitor.setVisibility(View.GONE);
        }
        return mView;
    }

    /**
     * Handles the bypass-cancel and turn-on buttons, the disabled learn-more link, the away
     * ToggleButton and the refresh icon. Every click is ignored while the drawer menu is open.
     */
    @Override
    public void onClick(View v) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
        } else {
            switch (v.getId()) {
                case R.id.tvHibernateTurnOnButton:
                case R.id.tvBypassCancelButton:
                    // A dealer lockout blocks the cancel and shows the reason instead of sending
                    // anything.
                    if (_dealerBypassLockout) {
                        Log.w(LOG_TAG, "onClick: ignoring bypass canceling for dealer bypass lockout");
                        MainActivity.getInstance().showAlertDialog(getString(R.string.dealer_bypass_mode_popup_title),
                                getString(R.string.dealer_bypass_mode_popup_msg));
                    } else {
                        Log.i(LOG_TAG, "onClick: Canceling Bypass");

                        // The expected values and the four-poll-interval unit-status wait are set
                        // up before setStandardByPassMode, so a fast update is already compared
                        // with the Service status.
                        _waitingForCommand = WaitForCommands.WaitingForBypassCancel;
                        _expectedBypassMode = GarbeliaCommons.BypassModes.Bypass_Off.ordinal();
                        _expectedUnitStatus = GarbeliaCommons.SystemUnitStatus.Service.ordinal();

                        _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                        _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                        waitForUnitStatusChange(true);

                        _dataModel.setStandardByPassMode(_deviceKey, _expectedBypassMode);
                    }
                    break;
                case R.id.tvRegenerationLearnLink:
                    Log.w(LOG_TAG, "onClick: regeneration learn link not supported");
                    break;
                case R.id.tbWaterUsageAwayMonitor:
                    // Same sequence as the Switch listener in onCreateView, reading the checked
                    // state from the clicked ToggleButton.
                    if (_ignoreToggleUpdates) {
                        Log.i(LOG_TAG, "onClick: ignoring toggle updates");
                    } else {
                        Log.i(LOG_TAG, "onClick: Setting Away monitor to: " + ((ToggleButton) v).isChecked());
                        _lastToggleUpdateTime = System.currentTimeMillis();
                        _expectedAwayMonitorMode = ((ToggleButton) v).isChecked();

                        _waitingForCommand = WaitForCommands.WaitingForAwayMonitorSet;
                        _waitPopUpTitle = getString(R.string.water_usage_away_popup_title);
                        if (((ToggleButton) v).isChecked()) {
                            _waitPopUpMsg = getString(R.string.water_usage_away_popup_message);
                            GarbeliaNotificationsHelper.AppTriggerType[] triggerTypes = {
                                    GarbeliaNotificationsHelper.AppTriggerType.SMS,
                                    GarbeliaNotificationsHelper.AppTriggerType.PUSH,
                            };

                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                    _garbeliaDevice.getProperty("away_mode_water_use"), true, triggerTypes,
                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                        @Override
                                        public void onNotificationsUpdated(boolean allNotificationsLoaded, boolean enabled) {
                                            Log.i(LOG_TAG, ((allNotificationsLoaded) ? "onNotificationsUpdated: successfully updated away mode notification to " :
                                                    "onNotificationsUpdated: failed to update away mode notification to ") + ((enabled) ? "active" : "inactive"));
                                        }
                                    });
                        } else {
                            _waitPopUpMsg = getString(R.string.water_usage_away_cancel_popup_message);
                        }
                        waitForCommandConfirmation(true);

                        _dataModel.clearWaterFlowAlert(_deviceKey, true);
                        _dataModel.setVacationMode(_deviceKey, ((ToggleButton) v).isChecked());
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "onClick: unknown view control id");
                    break;
            }

            // Checked after the switch because the icon's id is a runtime value and cannot be a
            // case label; its clicks also pass through the default case. It shows the overlay for
            // 2 seconds, starts a confirmation wait with no dialog, then requests a wifi report.
            if (v.getId() == _refreshIconImageResId) {
                _waitingForCommand = WaitForCommands.WaitingForWifiReport;
                showProgressView(true, 2);
                waitForCommandConfirmation(true);

                _dataModel.setWifiReport(_deviceKey, true);
            }
        }
    }

    /**
     * Hides every other panel. error_condition selects the unit-error wording, used for critical
     * errors, instead of the offline wording.
     */
    private void showFlowDisconnectedView(boolean error_condition) {
        _rlBypass.setVisibility(View.GONE);
        _rlNotInService.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.GONE);

        _rlDisconnected.setVisibility(View.VISIBLE);

        if (error_condition) {
            _tvDisconnectedTitle.setText(getString(R.string.water_usage_error_title));
            _tvDisconnectedMsg.setText(getString(R.string.water_usage_error_msg));
        } else {
            _tvDisconnectedTitle.setText(getString(R.string.water_usage_disconnected_title));
            _tvDisconnectedMsg.setText(getString(R.string.water_usage_disconnected_msg));
        }
    }

    /**
     * With an SBT sensor: 0 days remaining counts as OK, a positive count is CRITICAL when flag
     * bit 0x400 is set and LOW otherwise, and a negative count stays UNKNOWN. Without the sensor,
     * the manual value maps 25 and up to OK, 10 to under 25 to LOW, and under 10 to CRITICAL; for
     * example 17 gives LOW.
     */
    private GarbeliaCommons.SaltLevels checkSaltLevel() {
        GarbeliaCommons.SaltLevels level = GarbeliaCommons.SaltLevels.SALT_UNKNOWN;

        if (_hasSbtSensor) {
            if (_dataModel.getDaysSaltRemaining(_deviceKey) == 0) {
                level = GarbeliaCommons.SaltLevels.SALT_OK;
            } else if (_dataModel.getDaysSaltRemaining(_deviceKey) > 0) {
                if ((_dataModel.getErrorFlags(_deviceKey) & 0x400) == 0x400) {
                    level = GarbeliaCommons.SaltLevels.SALT_CRITICAL;
                } else {
                    level = GarbeliaCommons.SaltLevels.SALT_LOW;
                }
            }
        } else {
            if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) >= 25) {
                level = GarbeliaCommons.SaltLevels.SALT_OK;
            } else if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) < 25 &&
                    _dataModel.getManualSaltLevelRemCalc(_deviceKey) >= 10) {
                level = GarbeliaCommons.SaltLevels.SALT_LOW;
            } else if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) < 10){
                level = GarbeliaCommons.SaltLevels.SALT_CRITICAL;
            }
        }
        return level;
    }

    /**
     * Shows the flow-now panel and fills it. The meter is active if the flow rate is positive,
     * inactive otherwise. It also shows today's gallons, the flow rate in tenths (25 shows as
     * 2.5), the salt gauge and its colour from checkSaltLevel. The away-monitor controls are
     * synced from set_vacation_mode.
     */
    private void showFlowNowView() {
        _rlBypass.setVisibility(View.GONE);
        _rlNotInService.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.VISIBLE);

        if (_dataModel.getCurrentFlowRate(_deviceKey) > 0) {
            _ivFlowNowActiveMeter.setVisibility(View.VISIBLE);
            _ivFlowNowInactiveMeter.setVisibility(View.INVISIBLE);
        } else {
            _ivFlowNowActiveMeter.setVisibility(View.INVISIBLE);
            _ivFlowNowInactiveMeter.setVisibility(View.VISIBLE);
        }
        _tvGalsTreatedValue.setText(String.format(Locale.getDefault(), "%d", _dataModel.getTotalGallonsToday(_deviceKey)));
        _tvGpmValue.setText(String.valueOf(_dataModel.getCurrentFlowRate(_deviceKey)/10f));

        // With an SBT sensor the gauge is set to 0. Without one, a value of 255 or more fills it,
        // 101 to 254 empties it, and anything else is inverted; for example 30 gives 100 - 30 =
        // 70.
        if (MainActivity.is_unitWithSbtSensor()) {
            _csbSaltLevel.setProgress(0);
        } else {
            if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) >= 255) {
                _csbSaltLevel.setProgress(MAX_SALT_REMAINING_PERCENT);
            } else if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) > MAX_SALT_REMAINING_PERCENT) {
                _csbSaltLevel.setProgress(0);
            } else {
                _csbSaltLevel.setProgress(MAX_SALT_REMAINING_PERCENT - Math.round(_dataModel.getManualSaltLevelRemCalc(_deviceKey)));
            }
        }

        // The critical and low colours are a bitwise OR of a transparency colour and a base
        // colour. checkSaltLevel is evaluated again for the second test.
        if (checkSaltLevel().equals(GarbeliaCommons.SaltLevels.SALT_CRITICAL)) {
            _csbSaltLevel.setCircleColor(getResources().getColor(R.color.salt_record_transparency) |
                    getResources().getColor(R.color.salt_critical_red_bg_end));
        } else if (checkSaltLevel().equals(GarbeliaCommons.SaltLevels.SALT_LOW)) {
            _csbSaltLevel.setCircleColor(getResources().getColor(R.color.salt_record_transparency) |
                    getResources().getColor(R.color.salt_low_yellow_bg_end));
        } else {
            _csbSaltLevel.setCircleColor(getResources().getColor(R.color.cul_mint_green));
        }

        boolean awayMonitorAlert = _dataModel.getAwayModeWaterUse(_deviceKey);
        boolean awayMonitorSetting = _dataModel.getBooleanProperty(_deviceKey, "set_vacation_mode");

        _ignoreToggleUpdates = true;
        _tbAwayMonitor.setChecked(awayMonitorSetting);
        _swAwayMonitor.setChecked(awayMonitorSetting);
        _ignoreToggleUpdates = false;

        // Clears the away-mode water-use alert once per detection. The checks below reset the
        // latch when the visible control is off, so a new alert after re-enabling is cleared
        // again.
        if (awayMonitorSetting && awayMonitorAlert && !_awayModeMonitorAlertDetected) {
            _awayModeMonitorAlertDetected = true;
            _dataModel.clearWaterFlowAlert(_deviceKey,true);
        }

        // Reads whichever control is visible at this API level.
        if (_currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            if (!_tbAwayMonitor.isChecked()) {
                _awayModeMonitorAlertDetected = false;
            }
        } else {
            if (!_swAwayMonitor.isChecked()) {
                _awayModeMonitorAlertDetected = false;
            }
        }
    }

    /**
     * Bypass panel showing the minutes remaining as text and as the bar's progress, with the same
     * away-monitor sync and alert handling as showFlowNowView.
     */
    private void showFlowBypassView() {
        _rlFlowNow.setVisibility(View.GONE);
        _rlNotInService.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlBypass.setVisibility(View.VISIBLE);

        _tvBypassTimeMinutesValue.setText(String.format(Locale.getDefault(), "%d", _dataModel.getTimeRemainingInPosition(_deviceKey)));
        _pbBypassTime.setProgress( _dataModel.getTimeRemainingInPosition(_deviceKey));

        boolean awayMonitorAlert = _dataModel.getAwayModeWaterUse(_deviceKey);
        boolean awayMonitorSetting = _dataModel.getBooleanProperty(_deviceKey, "set_vacation_mode");

        _ignoreToggleUpdates = true;
        _tbAwayMonitor.setChecked(awayMonitorSetting);
        _swAwayMonitor.setChecked(awayMonitorSetting);
        _ignoreToggleUpdates = false;

        if (awayMonitorSetting && awayMonitorAlert && !_awayModeMonitorAlertDetected) {
            _awayModeMonitorAlertDetected = true;
            _dataModel.clearWaterFlowAlert(_deviceKey,true);
        }

        if (_currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            if (!_tbAwayMonitor.isChecked()) {
                _awayModeMonitorAlertDetected = false;
            }
        } else {
            if (!_swAwayMonitor.isChecked()) {
                _awayModeMonitorAlertDetected = false;
            }
        }
    }

    /**
     * The regeneration panel has no live values, so only visibility changes.
     */
    private void showFlowRegenView() {
        _rlBypass.setVisibility(View.GONE);
        _rlFlowNow.setVisibility(View.GONE);
        _rlNotInService.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.VISIBLE);
    }

    /**
     * Not-in-service panel, used for a standby bypass without a countdown;
     * checkCurrentStateUpdateUI sets its title to the dealer bypass text before calling this.
     */
    private void showFlowHibernateView() {
        _rlFlowNow.setVisibility(View.GONE);
        _rlBypass.setVisibility(View.GONE);
        _rlRegeneration.setVisibility(View.GONE);
        _rlDisconnected.setVisibility(View.GONE);
        _rlNotInService.setVisibility(View.VISIBLE);
    }

    /**
     * Registers for model callbacks. onSelect calls this each time; onPause removes the
     * registration through stopListening.
     */
    private void startListening() {
        if (_dataModel != null) {
            Log.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(GarbeliaFlowNowPageFrag.this);
        }
    }

    private void stopListening() {
        if (_dataModel != null) {
            Log.i(LOG_TAG, "stopListening:");
            _dataModel.removeGarbeliaListener(GarbeliaFlowNowPageFrag.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume:");
        // Ends the suppression that onCreateView turned on, so user changes to the away controls
        // are sent from now on.
        _ignoreToggleUpdates = false;

        // onSelect runs here when coming back from onStop or onPause with this tab selected.
        if ((_appStopped || _appPaused) && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    /**
     * Only records the flag for onResume; it does not call onSelect itself.
     */
    public void setTabSelected(boolean tabSelected) {
        _tabSelected = tabSelected;
    }

    /**
     * Entry point for showing the tab. It clears _appPaused, registers the listener and reloads
     * the device from the static key. Without a device it shows the no-device state, then either
     * asks the user to add a unit or opens the drawer.
     */
    public void onSelect() {
        Log.i(LOG_TAG, "onSelect:");
        _appPaused = false;
        startListening();

        if (_deviceKey != null && _dataModel != null) {
            _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null) {
            String deviceState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

            Log.i(LOG_TAG, "onSelect: " +
                    "Connect status: " + _dataModel.getSoftenerDevice(_deviceKey).getDeviceState() +
                    ", unit status: " + _dataModel.getUnitStatus(_deviceKey) +
                    ", time remaining: " + _dataModel.getTimeRemainingInPosition(_deviceKey) +
                    ", bypass mode: " + _dataModel.getStandardBypassMode(_deviceKey) +
                    ", dealer bypass mode: " +  _dataModel.getActualDealerBypassState(_deviceKey) +
                    ", dealer id: " + _dataModel.getDealerIdNumber(_deviceKey));

            // A status panel is chosen only when setWaterUsageUI reports online or LAN mode.
            if (setWaterUsageUI(deviceState)) {
                checkCurrentStateUpdateUI();
            }

            if (deviceState.equals(GarbeliaCommons.ONLINE) ||
                    deviceState.equals(GarbeliaCommons.LAN_MODE)) {
                MainActivity.set_connectionStatus(deviceState);

                // Bit 0x80 of the config register marks a unit with an SBT sensor
                _hasSbtSensor = ((_dataModel.getConfigRegister(_deviceKey) & 0x80) == 0x80);
                MainActivity.set_unitWithSbtSensor(_hasSbtSensor);

                // Kick off the periodic wifi report stuff
                _periodicPropUpdateHandler.removeCallbacks(runnableCode);
                _periodicPropUpdateHandler.post(runnableCode);

                // The error check is skipped under dealer bypass lockout, which
                // checkCurrentStateUpdateUI has just published to MainActivity.
                if (!MainActivity.is_dealerBypassLockout()) {
                    checkForErrorCondition();
                }

                checkForFirstTimeSetupAddSalt();
            } else {
                Log.i(LOG_TAG, "onSelect: Garbelia device offline");
                // Every other state, including unrecognised strings, ends on the disconnected view
                // through the OFFLINE path.
                setWaterUsageUI(GarbeliaCommons.OFFLINE);
            }

            // Runs for online and offline units alike.
            MainActivity.set_dealerId(_dataModel.getDealerIdNumber(_deviceKey));
        } else {
            setWaterUsageUI(GarbeliaCommons.NO_DEVICE);
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            // An empty key list means no unit is registered; a non-empty list means the selected
            // key is no longer among them.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                // Put up a message dialog indicating that the user needs to add devices
                Log.e(LOG_TAG, "onSelect: no garbelia units available");
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
            } else {
                Log.e(LOG_TAG, "onSelect: garbelia unit no longer available");
                MainActivity.showToast(getString(R.string.water_usage_garbelia_system_not_available_title));
                MainActivity.getInstance().openDrawerMenu();
            }
        }
    }

    /**
     * Applies only to an in-service unit without an SBT sensor whose manual salt value is exactly
     * 255. The activity flag limits the prompt to once, after which the salt screen is opened
     * through its menu id.
     */
    private void checkForFirstTimeSetupAddSalt() {
        if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Service.ordinal() &&
                !MainActivity.is_unitWithSbtSensor()) {
            if (_dataModel.getManualSaltLevelRemCalc(_deviceKey) == 255 && !MainActivity.getInstance().is_addFirstTimeSetupSalt()) {
                MainActivity.getInstance().set_addFirstTimeSetupSalt(true);
                MainActivity.getInstance().showAlertDialog(getString(R.string.initial_salt_add_title),
                        getString(R.string.initial_salt_add_msg));
                MainActivity.getInstance().onClickById(R.id.llSalt);
            }
        }
    }

    /**
     * Does nothing unless the unit is online or in LAN mode. For an Error status, critical bits
     * disable the away controls, show the error panel and set the activity's critical lockout.
     * Non-critical bits show a one-time dialog and the flow-now panel. For example, flags 0x300
     * take the critical path, 0x4000 the non-critical one, and 0x400 the last branch.
     */
    private void checkForErrorCondition() {
        // Is the unit in Error status
        // If the error flags are set for motor i.e. critical error
        // then show Disconnected page
        int errorFlags = _dataModel.getErrorFlags(_deviceKey);

        if (_dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(GarbeliaCommons.ONLINE) ||
                _dataModel.getSoftenerDevice(_deviceKey).getDeviceState().equals(GarbeliaCommons.LAN_MODE)) {
            if (_dataModel.getUnitStatus(_deviceKey) == GarbeliaCommons.SystemUnitStatus.Error.ordinal()) {
                // Tests the masked value with > 0; both masks fit within the low 22 bits, so the
                // sign bit cannot affect the result.
                boolean showCriticalErrorConditionDialog = ((errorFlags & CRITICAL_ERR_BITS) > 0);
                boolean showNonCriticalErrorConditionDialog = ((errorFlags & NON_CRITICAL_ERR_BITS) > 0);

                if (showCriticalErrorConditionDialog) {
                    enableToggleButton(_tbAwayMonitor, false);
                    enableToggleButton(_swAwayMonitor, false);

                    showFlowDisconnectedView(true);
                    MainActivity.set_criticalErrorLockout(true);
                    // Clearing the shown flag lets the non-critical dialog appear again once the
                    // critical bits are gone.
                    MainActivity.set_errorConditionShown(false);
                } else if (showNonCriticalErrorConditionDialog) {
                    // Show the page but give the user a non-critical error message once
                    if (!MainActivity.is_errorConditionShown()) {
                        MainActivity.set_errorConditionShown(true);
                        MainActivity.getInstance().showAlertDialog("",
                                getString(R.string.unit_status_error_msg));
                    }
                    showFlowNowView();
                    MainActivity.set_criticalErrorLockout(false);
                } else {
                    showFlowNowView();
                    MainActivity.set_criticalErrorLockout(false);
                    MainActivity.set_errorConditionShown(false);
                }
            } else {
                // Leaving Error status resets both flags, so a later error shows its dialog again.
                MainActivity.set_criticalErrorLockout(false);
                MainActivity.set_errorConditionShown(false);
            }
        }
    }

    /**
     * Sets the confirmation flag and shows or hides the wait dialog, unless the pending command is
     * a wifi report. It then rearms the timeout: the earlier post is always removed first, so true
     * restarts the full interval and false cancels it. _waitingForCommand and the pop-up strings
     * must already be set.
     */
    private void waitForCommandConfirmation(boolean waitForConfirmation) {
        _waitingForCommandConfirmation = waitForConfirmation;

        if (_waitingForCommand.equals(WaitForCommands.WaitingForWifiReport)) {
            Log.w(LOG_TAG, "waitForCommandConfirmation: not processing wifi report updates");
        } else {
            if (waitForConfirmation) {
                MainActivity.getInstance().showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
            } else {
                MainActivity.getInstance().dismissWaitDialog();
            }
        }

        _waitForCommandConfirmationTimeoutRunning = waitForConfirmation;
        _waitForCommandConfirmationHandler.removeCallbacks(_waitForCommandConfirmationTimeoutRunnable);

        if (waitForConfirmation) {
            _waitForCommandConfirmationHandler.postDelayed(_waitForCommandConfirmationTimeoutRunnable, DEVICE_STATUS_POLL_INTERVAL);
        }
    }

    /**
     * Same pattern for the unit-status wait, except that the dialog is always shown or dismissed
     * and the timeout is four poll intervals.
     */
    private void waitForUnitStatusChange(boolean waitForConfirmation) {
        _waitingForUnitStatusChange = waitForConfirmation;

        if (waitForConfirmation) {
            MainActivity.getInstance().showWaitDialog(_waitPopUpTitle, _waitPopUpMsg);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }

        _waitForUnitStatusTimeoutRunning = waitForConfirmation;
        _waitForUnitStatusHandler.removeCallbacks(_waitForUnitStatusTimeoutRunnable);

        if (waitForConfirmation) {
            _waitForUnitStatusHandler.postDelayed(_waitForUnitStatusTimeoutRunnable, DEVICE_STATUS_POLL_INTERVAL*4);
        }
    }

    /**
     * Shows the activity's overlay at half opacity and posts a dismissal after the given seconds;
     * 2 gives 2000 ms. Hiding sets it gone without removing a pending dismissal, which would only
     * hide it again.
     */
    private void showProgressView(Boolean showProgressDialog, int seconds) {
        if (showProgressDialog) {
            _rlProcessCommand.setVisibility(View.VISIBLE);
            _rlProcessCommand.bringToFront();
            _rlProcessCommand.setAlpha(0.5f);
            _dismissProgressViewHandler.postDelayed(dismissRunnableCode, seconds * 1000);
        } else {
            _rlProcessCommand.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes onSelect. It records the dealer id and marks the page paused so callbacks and
     * timeouts do nothing. It cancels both waits, dismissing their dialogs, and stops the
     * wifi-report loop. It also resets the alert latch, hides the overlay and unregisters the
     * listener.
     */
    @Override
    public void onPause() {
        super.onPause();

        MainActivity.set_dealerId(_dataModel.getDealerIdNumber(_deviceKey));
        Log.i(LOG_TAG, "onPause: dealer id - " + MainActivity.get_dealerId());

        _appPaused = true;
        waitForCommandConfirmation(false);
        waitForUnitStatusChange(false);
        _periodicPropUpdateHandler.removeCallbacks(runnableCode);
        _awayModeMonitorAlertDetected = false;
        showProgressView(false, 0);
        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        _appStopped = true;
        super.onStop();
    }

    /**
     * Used only by showProgressView; its runnable hides the overlay.
     */
    private Handler _dismissProgressViewHandler = new Handler();
    private Runnable dismissRunnableCode = new Runnable() {
        @Override
        public void run() {
            _rlProcessCommand.setVisibility(View.GONE);
        }
    };

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "onDestroyView:");
        super.onDestroyView();
    }

    /**
     * Chooses the panel and the away-control state from the unit status. Standby bypass with a
     * positive countdown shows the bypass panel, and a countdown of 0 leaves the current panel in
     * place. Standby bypass with time 0xFF or 0xFFF shows the not-in-service panel and may set the
     * dealer lockout. Regeneration shows its panel, and service or initializing shows flow now.
     * Any other status, such as Error, leaves the panel alone, but the lockout is still published.
     */
    private void checkCurrentStateUpdateUI() {
        int sysUnitStatus = _dataModel.getUnitStatus(_deviceKey);

        if (sysUnitStatus == GarbeliaCommons.SystemUnitStatus.StandbyBypass.ordinal()) {
            enableToggleButton(_tbAwayMonitor, false);
            enableToggleButton(_swAwayMonitor, false);

            // 0xFF and 0xFFF time remaining values mark a bypass without a countdown
            if (_dataModel.getTimeRemainingInPosition(_deviceKey) != 0xFF &&
                    _dataModel.getTimeRemainingInPosition(_deviceKey) != 0xFFF) {
                _dealerBypassLockout = false;
                if (_dataModel.getTimeRemainingInPosition(_deviceKey) > 0) {
                    showFlowBypassView();
                }
            } else {
                // Only 0xFFF with dealer bypass state 1 locks out. 0xFF, or 0xFFF with any other
                // state, shows the same panel without the lockout.
                _dealerBypassLockout = ((_dataModel.getTimeRemainingInPosition(_deviceKey) == 0xFFF) &&
                        (_dataModel.getActualDealerBypassState(_deviceKey) == 1));
                MainActivity.set_dealerBypassLockout(_dealerBypassLockout);

                _tvNotInServiceTitle.setText(getString(R.string.dealer_bypass_mode_title));

                showFlowHibernateView();
            }
        } else if (sysUnitStatus == GarbeliaCommons.SystemUnitStatus.Regen.ordinal()) {
            _dealerBypassLockout = false;
            enableToggleButton(_tbAwayMonitor, false);
            enableToggleButton(_swAwayMonitor, false);

            showFlowRegenView();
        } else if (sysUnitStatus == GarbeliaCommons.SystemUnitStatus.Service.ordinal() ||
                sysUnitStatus == GarbeliaCommons.SystemUnitStatus.Initializing.ordinal()) {
            enableToggleButton(_tbAwayMonitor, true);
            enableToggleButton(_swAwayMonitor, true);

            _dealerBypassLockout = false;
            showFlowNowView();
        }
        MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
    }

    /**
     * Returns true only for ONLINE and LAN_MODE, telling callers they may go on to choose a status
     * panel. NO_DEVICE greys the labels, shows N/A and ? and fills the gauge without changing
     * panels. OFFLINE and UNKNOWN show the disconnected panel; any other value is only logged.
     */
    private boolean setWaterUsageUI(String connectStatus) {
        boolean condition = true;

        if (connectStatus.equals(GarbeliaCommons.NO_DEVICE)) {
            enableToggleButton(_tbAwayMonitor, false);
            enableToggleButton(_swAwayMonitor, false);

            _tvGalsTreatedValue.setTextColor(getResources().getColor(R.color.water_usage_now_text_view_disabled));
            _tvGalsTreatedValue.setText("N/A");
            _tvGalsTreatedLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view_disabled));
            _tvSaltLevelLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view_disabled));

            _tvGpmValue.setText("?");

            _csbSaltLevel.setProgress(MAX_SALT_REMAINING_PERCENT);
            condition = false;
        } else if (connectStatus.equals(GarbeliaCommons.OFFLINE) ||
                connectStatus.equals(GarbeliaCommons.UNKNOWN)) {
            enableToggleButton(_tbAwayMonitor, false);
            enableToggleButton(_swAwayMonitor, false);

            showFlowDisconnectedView(false);
            condition = false;
        } else if (connectStatus.equals(GarbeliaCommons.ONLINE) ||
                connectStatus.equals(GarbeliaCommons.LAN_MODE)){
            enableToggleButton(_tbAwayMonitor, true);
            enableToggleButton(_swAwayMonitor, true);

            _tvGalsTreatedValue.setTextColor(getResources().getColor(R.color.water_usage_now_text_view));
            _tvGalsTreatedLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view));
            _tvSaltLevelLabel.setTextColor(getResources().getColor(R.color.water_usage_now_text_view));
        } else {
            Log.e(LOG_TAG, "setWaterUsageUI: unknown status");
            condition = false;
        }
        return condition;
    }

    /**
     * Callers always pass the ToggleButton and the Switch in pairs with the same flag. Each call
     * enables or disables its button and sets the ToggleButton background and label alpha, so both
     * calls set the same look.
     */
    private void enableToggleButton(Button button, boolean enable) {
        button.setEnabled(enable);
        if (enable) {
            _tbAwayMonitor.setBackground(getResources().getDrawable(R.drawable.cul_toggle_selector));
            _tvAwayMonitor.setAlpha(1.0f);
        } else {
            _tbAwayMonitor.setBackground(getResources().getDrawable(R.drawable.cul_icon_toggle_disabled));
            _tvAwayMonitor.setAlpha(0.3f);
        }
    }

    @Override
    public void onLanModeResult(String dsn, boolean accepted) {
    }

    /**
     * Only logs the result for the current device; the UI is refreshed through the change
     * callbacks instead.
     */
    @Override
    public void onPropertyUpdated(String dsn, String propertyName, boolean success) {

        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
        } else {
            if (getActivity() == null) {
                Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
                return;
            }

            if (_garbeliaDevice != null && dsn.equals(_garbeliaDevice.getDevice().getDsn())) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName +
                        (success ? " updated successfully" : " failed to update"));
            }
        }
    }

    @Override
    public void onCurrentDeviceChanged(@Nullable String newCurrentDeviceDsn) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", newCurrentDeviceDsn);
    }

    @Override
    public void onPropertyChanged(String deviceDsn) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceDsn);
    }

    @Override
    public void onDeviceStatusChanged(String deviceDsn, boolean isOnline) {
        // Only online transitions go on to processing; an offline notice is ignored by this
        // callback.
        if (isOnline) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceDsn);
        }
    }

    /**
     * Shared handler for device, property and online changes. It ignores paused, detached or
     * activity-less states and updates for other devices. Otherwise it checks a pending command,
     * checks a pending unit-status change, or does a full refresh. In every case it then starts
     * the notification setup if that has not run yet.
     */
    private void processDeviceOrPropertyChange(String tagLabel, String deviceDsn) {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, tagLabel + "inactive fragment, ignoring device or property changes");
        } else {
            if (getActivity() == null) {
                Log.e(LOG_TAG, tagLabel + "bad activity");
                return;
            }

            if (_garbeliaDevice != null) {
                if (deviceDsn != null && deviceDsn.equals(_garbeliaDevice.getDevice().getDsn())) {
                    String deviceState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                    Log.i(LOG_TAG, tagLabel +
                            "Connect status: " + deviceState + ", " +
                            "unit status: " + _dataModel.getUnitStatus(_deviceKey) +
                            ", time remaining: " + _dataModel.getTimeRemainingInPosition(_deviceKey) +
                            ", bypass mode: " + _dataModel.getStandardBypassMode(_deviceKey) +
                            ", dealer bypass mode: " + _dataModel.getActualDealerBypassState(_deviceKey));

                    // Elapsed time is measured from _lastToggleUpdateTime, which only the
                    // away-monitor handlers set. For example, with a 10000 ms poll interval, an
                    // update 4 s after a toggle is skipped and one 12 s after it is checked.
                    if (_waitingForCommandConfirmation) {
                        int pollInterval = AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval();

                        // Only check once a poll interval has passed since the last toggle
                        if ((System.currentTimeMillis()-_lastToggleUpdateTime) > pollInterval) {
                            if (_waitingForCommand.equals(WaitForCommands.WaitingForAwayMonitorSet)) {
                                // Check current value of setVacationMode - if the set value equals
                                // the current value, then go ahead and update the UI
                                boolean currentAwayMonitorSetting = _dataModel.getBooleanProperty(
                                        _deviceKey, "set_vacation_mode");
                                Log.i(LOG_TAG, tagLabel + "Current Away Monitor Status: " +
                                        currentAwayMonitorSetting);

                                // On a mismatch the wait continues, and the confirmation timeout
                                // makes the final decision.
                                if (currentAwayMonitorSetting == _expectedAwayMonitorMode) {
                                    waitForCommandConfirmation(false);

                                    _ignoreToggleUpdates = true;
                                    _tbAwayMonitor.setChecked(currentAwayMonitorSetting);
                                    _swAwayMonitor.setChecked(currentAwayMonitorSetting);
                                    _ignoreToggleUpdates = false;

                                    if (_currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
                                        if (!_tbAwayMonitor.isChecked()) {
                                            _awayModeMonitorAlertDetected = false;
                                        }
                                    } else {
                                        if (!_swAwayMonitor.isChecked()) {
                                            _awayModeMonitorAlertDetected = false;
                                        }
                                    }
                                }
                            } else if (_waitingForCommand.equals(WaitForCommands.WaitingForBypassCancel)) {
                                // Check current bypass mode setting to see if the value got the set value
                                if (_dataModel.getStandardBypassMode(_deviceKey) == _expectedBypassMode) {
                                    // Ends the short wait as soon as the bypass mode matches, then
                                    // either refreshes or moves on to the unit-status wait.
                                    waitForCommandConfirmation(false);
                                    // If the unit is already in service, then go ahead and update the UI
                                    if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                                        if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service.ordinal()) {
                                            if (setWaterUsageUI(_dataModel.getSoftenerDevice(_deviceKey).getDeviceState())) {
                                                checkCurrentStateUpdateUI();
                                            }
                                        }
                                    } else {
                                        // If the bypass mode has been set, but the unit is not yet out of standby bypass
                                        // then wait a little longer for the unit to come out of bypass.
                                        _waitPopUpTitle = getString(R.string.bypass_cancel_request_wait_title);
                                        _waitPopUpMsg = getString(R.string.bypass_cancel_request_wait_msg);
                                        waitForUnitStatusChange(true);
                                    }
                                }
                            } else if (_waitingForCommand.equals(GarbeliaFlowNowPageFrag.WaitForCommands.WaitingForWifiReport)) {
                                // A wifi report has no dialog to dismiss, so this only stops its
                                // timer.
                                if (_dataModel.getIntProperty(_deviceKey, "wifi_report") == 1) {
                                    Log.w(LOG_TAG, tagLabel + "Wifi report accepted");
                                    waitForCommandConfirmation(false);
                                }
                            }
                        }
                    } else if (_waitingForUnitStatusChange) {
                        // Check that the unit status has gone out of standby bypass
                        if (_dataModel.getUnitStatus(_deviceKey) == _expectedUnitStatus) {
                            // Ends the wait only once the status matches; until then, updates in
                            // this mode do not refresh the panel.
                            waitForUnitStatusChange(false);
                            if (_expectedUnitStatus == GarbeliaCommons.SystemUnitStatus.Service.ordinal()) {
                                if (setWaterUsageUI(_dataModel.getSoftenerDevice(_deviceKey).getDeviceState())) {
                                    checkCurrentStateUpdateUI();
                                }
                            }
                        }
                    } else {
                        // Full refresh path. The activity's connection status is written only when
                        // it differs from the current state.
                        if (!MainActivity.get_connectionStatus().equals(deviceState)) {
                            MainActivity.set_connectionStatus(deviceState);

                            if (deviceState.equals(GarbeliaCommons.OFFLINE) ||
                                    deviceState.equals(GarbeliaCommons.UNKNOWN)) {
                                Log.i(LOG_TAG, tagLabel + "garbelia system has gone offline");
                            }
                        }

                        if (setWaterUsageUI(deviceState)) {
                            // The SBT flag is read again from the latest config register on every
                            // refresh.
                            _hasSbtSensor = ((_dataModel.getConfigRegister(_deviceKey) & 0x80) == 0x80);
                            MainActivity.set_unitWithSbtSensor(_hasSbtSensor);

                            checkCurrentStateUpdateUI();

                            // checkCurrentStateUpdateUI has just published the dealer lockout, so
                            // its new value decides whether the error check runs.
                            if (!MainActivity.is_dealerBypassLockout()) {
                                checkForErrorCondition();
                            }

                            checkForFirstTimeSetupAddSalt();
                        }
                    }

                    // Starts the notification setup once the device has more than one property.
                    // Both flags are instance fields, so a new fragment instance starts the setup
                    // again. A NullPointerException from the device chain is logged and the rest
                    // of the update still stands.
                    try {
                        if (_garbeliaDevice.getDevice().getProperties().size() > 1 &&
                                !_notificationsHaveBeenFetched && !_notificationsBeingFetched) {
                            Log.w(LOG_TAG, tagLabel + "we have device properties");
                            // Raised before the chain starts so that updates arriving while it
                            // runs do not start a second one.
                            _notificationsBeingFetched = true;
                            buildThePropertyNotifications(_garbeliaDevice);
                        }
                    } catch(NullPointerException e) {
                        Log.e(LOG_TAG, tagLabel + "error while trying get device properties");
                        e.printStackTrace();
                    }
                } else {
                    Log.w(LOG_TAG, tagLabel + "ignoring device [" + deviceDsn + "] update");
                }
            } else {
                Log.w(LOG_TAG, tagLabel + "ignoring update for null garbelia device");
            }
        }
    }

    private boolean _notificationsHaveBeenFetched = false;
    private boolean _notificationsBeingFetched = false;

    /**
     * Chained asynchronous setup: contacts first, then notifications. If any notifications are
     * missing they are created before the owner contact is configured; otherwise only the owner
     * contact is configured. Each step starts from the previous step's callback, and every result
     * is only logged.
     */
    private void buildThePropertyNotifications(GarbeliaSoftenerDevice device) {
        GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
            @Override
            public void onContactsFetched() {

                // Go through and update all needed notifications - this should make sure all
                // notifications are correctly setup for the device
                if (!_notificationsHaveBeenFetched) {
                    // Checked again in the callback because a fetch may have finished after the
                    // contacts request began.
                    GarbeliaNotificationsHelper.fetchNotifications(_garbeliaDevice,
                            new GarbeliaNotificationsHelper.fetchNotificationsListener() {
                                @Override
                                public void onAllNotificationsFetched(boolean allNotificationsLoadedIntoCache) {

                                    // Set whether or not every notification was found, so the
                                    // fetch is not repeated.
                                    _notificationsHaveBeenFetched = true;

                                    Log.i(LOG_TAG,(allNotificationsLoadedIntoCache ? "onAllNotificationsFetched: all notifications have been found" :
                                            "onAllNotificationsFetched: some or all notifications are missing"));

                                    if (!allNotificationsLoadedIntoCache) {
                                        // Go through and create any needed notifications - this should make sure all
                                        // notifications are correctly setup for the device
                                        GarbeliaNotificationsHelper.createAllNotifications(_garbeliaDevice, true,
                                                new GarbeliaNotificationsHelper.createNotificationsListener() {
                                                    @Override
                                                    public void onAllNotificationsCreated(boolean allNotificationsCreated) {
                                                        Log.w(LOG_TAG,(allNotificationsCreated ? "onAllNotificationsCreated: all property notifications created" :
                                                                "onAllNotificationsCreated: not all property notifications were created"));

                                                        GarbeliaNotificationsHelper.configureOwnerContactForNotifications(
                                                                new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                                                    @Override
                                                                    public void onOwnerContactUpdated(boolean successfullyUpdatedContact) {
                                                                        Log.e(LOG_TAG,(successfullyUpdatedContact ? "onOwnerContactUpdated: properly configured" :
                                                                                "onOwnerContactUpdated: may not be configured for sms notifications"));
                                                                    }
                                                                });
                                                    }
                                                });
                                    } else {
                                        GarbeliaNotificationsHelper.configureOwnerContactForNotifications(
                                                new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                                    @Override
                                                    public void onOwnerContactUpdated(boolean successfullyUpdatedContact) {
                                                        Log.e(LOG_TAG,(successfullyUpdatedContact ? "onOwnerContactUpdated: properly configured" :
                                                                "onOwnerContactUpdated: may not be configured for sms notifications"));
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onDeviceLanStateChanged(String deviceDsn, boolean lanMode) {
    }

    /**
     * If the selected key is still registered, this only reloads the static device and returns.
     * Otherwise it shows the no-device state and clears the activity's device key and dealer
     * lockout.
     */
    @Override
    public void onDeviceListChanged() {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
        } else {
            if (!_dataModel.getDeviceKeys().isEmpty()) {
                if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                    _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
                    return;
                } else {
                    Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");

                    MainActivity.showToast(getString(R.string.water_usage_garbelia_system_not_available_title));
                    setWaterUsageUI(GarbeliaCommons.NO_DEVICE);

                    MainActivity.getInstance().openDrawerMenu();
                }
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

                // The dialog appears only on the change into NO_DEVICE, so repeated empty-list
                // notices do not stack dialogs.
                if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                    MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                            getString(R.string.add_garbelia_system_message));

                    setWaterUsageUI(GarbeliaCommons.NO_DEVICE);
                    MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
                }
            }
            MainActivity.clear_deviceKey();
            _dealerBypassLockout = false;
            MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
        }
    }
}
