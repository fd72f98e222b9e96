/*
 * Shows the filter status of one purifier, picked by the device key held in MainActivity: filter
 * life as one of three progress bars, today's filtered usage, the TDS rejection state and a tab
 * that rotates through the error flags that are set. onSelect registers this fragment as a data
 * model listener, looks up the device and calls updateUI, which reads every property from the data
 * model. Later device and property callbacks rerun updateUI, but only for the matching DSN. The
 * device, its key, the pause and stop flags and the last connection state are static, so every
 * instance of this fragment shares them.
 */
package com.mitenia.agilelink.fragments;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Locale;

/**
 * Garbelia's Filter Status screen: remaining filter life, today's filtered usage,
 * TDS rejection state and a rotating display of the filter error flags
 * (error_filter, error_ro, error_lowbatt, error_leak).
 * The error_ro flag is only shown if the system has dip1_tds set.
 */
public class GarbeliaFilterStatusPageFrag extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-FilterStatusFrag";
    /**
     * Fetched again in onCreate; every property read in this fragment goes through this shared
     * data model instance.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static, so the device found by onSelect or onDeviceListChanged is shared by all instances;
     * callbacks compare its DSN with the event's DSN to filter events.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    /**
     * Static; set in onCreate from MainActivity and used as the key for every property read, and
     * left unchanged when MainActivity has no key.
     */
    private static String _deviceKey = null;
    /**
     * Holds the warning icon and error text; the rotation fades this layout's alpha, not its
     * visibility.
     */
    protected LinearLayout _llFilterErrorStatus;
    /**
     * Shown only when dip1_tds is set; onClick compares its text, set in updateUI, to choose a
     * dialog.
     */
    protected Button _btnTdsRejection;
    protected Button _btnReplaceFilter;
    /**
     * Normal bar, used when the rounded filter life is 10 or more.
     */
    protected ProgressBar _pbFilterLife;
    /**
     * Used when the rounded filter life is 1 to 9, and drawn at no less than
     * MINIMUM_FILTER_LIFE_PROGRESS.
     */
    protected ProgressBar _pbFilterLifeLow;
    /**
     * Used when the filter life rounds to 0, and always drawn at MINIMUM_FILTER_LIFE_PROGRESS.
     */
    protected ProgressBar _pbFilterLifeCritical;
    protected TextView _tvFilterUnitName;
    protected RelativeLayout _rlFilterErrorStatusTab;
    protected TextView _tvFilterErrorStatusValue;
    protected TextView _tvFilteredOuncesLabel;
    protected TextView _tvFilteredOuncesValue;
    /**
     * Takes the place of the usage label and value while the device reports low_power_mode.
     */
    protected TextView _tvNoUsageLowPowerModeMsg;
    protected TextView _tvTdsReductionLabel;

    private static final int MINIMUM_FILTER_LIFE_PROGRESS = 3; // smallest progress shown on a low or critical bar
    private static final int FADE_DURATION = 1000; // milliseconds
    /**
     * Each *_SCALE is a fraction of the screen width or height reported by MainActivity, turned
     * into pixels in onCreateView; for example 0.7947 of a 1080 pixel width gives (int) 858.276 =
     * 858.
     */
    private static final Double TRANS_BORDER_WIDTH_SCALE = 0.7947;
    private static final Double TRANS_BORDER_HEIGHT_SCALE = 0.447;
    private static final Double TRANS_BORDER_TOP_MARGIN_SCALE = 0.053;
    private static final Double FILTER_ERROR_STATUS_TAB_WIDTH_SCALE = 0.3889;
    private static final Double FILTER_ERROR_STATUS_TAB_HEIGHT_SCALE = 0.0353;
    private static final Double WARNING_ICON_WIDTH_SCALE = 0.038599999999999995;
    private static final Double WARNING_ICON_HEIGHT_SCALE = 0.0217;
    private static final Double FILTER_ERROR_STATUS_LEFT_MARGIN_SCALE = 0.014499999999999999;
    private static final Double WAVES_IMAGE_HEIGHT_SCALE = 0.3329;
    private static final Double WAVES_IMAGE_TOP_MARGIN_SCALE = 0.029900000000000003;
    private static final Double GAL_FILTERED_INFO_HEIGHT_SCALE = 0.1943;
    private static final Double GAL_FILTERED_INFO_TOP_MARGIN_SCALE = 0.044800000000000006;
    private static final Double TDS_REDUCT_LABEL_LEFT_MARGIN_SCALE = 0.038599999999999995;
    private static final Double TDS_REDUCT_BUTTON_HEIGHT_SCALE = 0.027200000000000002;
    private static final Double TDS_REDUCT_BUTTON_RIGHT_MARGIN_SCALE = 0.038599999999999995;
    private static final Double TDS_REDUCT_BUTTON_BOTTOM_MARGIN_SCALE = 0.0217;
    private static final Double FILTER_PROGRESS_BAR_HEIGHT_SCALE = 0.027200000000000002;
    private static final Double FILTER_PROGRESS_BAR_TOP_MARGIN_SCALE = 0.0163;
    private static final Double FILTER_NAME_HEIGHT_SCALE = 0.027200000000000002;
    private static final Double FILTER_PROGRESS_LABEL_TOP_MARGIN_SCALE = 0.0109;
    private static final Double REPLACE_FILTER_BUTTON_WIDTH_SCALE = 0.6884;
    private static final Double REPLACE_FILTER_BUTTON_HEIGHT_SCALE = 0.0408;
    private static final Double REPLACE_FILTER_BUTTON_TOP_MARGIN_SCALE = 0.07;
    /**
     * Width is the image height times this value, so a 639 pixel height gives (int) 745.5 = 745.
     */
    private static final Double WAVES_WIDTH_FROM_HEIGHT_RATIO = 1.166666667;

    // values of the "cap" property
    private static final int CAP_DIP_SWITCH_OPEN_60_SEC_OPEN_180_DAYS = 0;
    /**
     * Values 1 to 3 pair the 60000 or 120000 divisor with the 180 or 365 day divisor as in
     * updateUI's switch; any other value gets the same divisors as 0.
     */
    private static final int CAP_DIP_SWITCH_OPEN_60_SEC_CLOSED_365_DAYS = 1;
    private static final int CAP_DIP_SWITCH_CLOSED_120_SEC_OPEN_180_DAYS = 2;
    private static final int CAP_DIP_SWITCH_CLOSED_120_SEC_CLOSED_365_DAYS = 3;

    /**
     * One bit per error flag in _filterErrorStatus; the rotation visits them in rising bit order
     * (replace filter 0x01, low rejection 0x02, low battery 0x04, leak 0x08) and then wraps.
     */
    private static final int LOW_REJECTION_ERROR_SET = 0x02;
    private static final int LOW_BATTERY_ERROR_SET = 0x04;
    private static final int LEAK_DETECTED_ERROR_SET = 0x08;
    private static final int REPLACE_FILTER_ERROR_SET = 0x01;
    /**
     * Rebuilt from the four error properties on each updateUI; only the low four bits are ever
     * set, so the byte stays positive.
     */
    private byte _filterErrorStatus = 0;
    /**
     * Bit of the error to show next: 0 after stopFilterErrorRotateAnimation, 0x0F when only one
     * error is set so it never advances, and otherwise one of the four error bits.
     */
    private byte _filterErrorBitMask = 0;
    /**
     * Set by setTabSelected; onResume reruns onSelect only while this is true.
     */
    private boolean _tabSelected = false;
    /**
     * Static and package visible; set by onPause and cleared by onSelect, and while it is set
     * every listener callback returns early.
     */
    static boolean _appPaused = false;
    /**
     * Starts true so that the first onResume of a selected tab runs onSelect.
     */
    private static boolean _appStopped = true;
    /**
     * Compared in processDeviceOrPropertyChange so that a state change is logged and stored only
     * once.
     */
    private static String _lastConnectionState = GarbeliaCommons.UNKNOWN;
    private static final int FADE_COUNT_MAX = 3; // fades per error message before showing the next one
    /**
     * Keeps updateUI from restarting the rotation, and so from resetting the mask and fade count,
     * while a rotation is already running.
     */
    private boolean _animatingFilterErrorRotation = false;
    private AlphaAnimation _alphaAnimation;
    /**
     * Counts the fade-outs of the current message; stopFilterErrorRotateAnimation resets it to 0,
     * and it is set to 1 each time the rotation moves on.
     */
    private int _fadeCount = 0;
    /**
     * fgals divided by one of these two gives the used fraction of the filter's volume life; fdays
     * divided by one of the two day divisors below gives the fraction of its time life.
     */
    private static final Double DIVISOR_60K_SECONDS = 60000.0;
    private static final Double DIVISOR_120K_SECONDS = 120000.0;
    private static final Double DIVISOR_180_DAYS = 180.0;
    private static final Double DIVISOR_365_DAYS = 365.0;
    private static final Double FILTERED_SECS_TO_GALLONS_DIVISOR = 120.0;
    private static final Integer OUNCES_IN_A_GALLON = 128;

    /**
     * Takes no arguments; the device key comes from MainActivity in onCreate.
     */
    public static GarbeliaFilterStatusPageFrag newInstance() {
        return new GarbeliaFilterStatusPageFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks up the device key once per creation; because _deviceKey is static, a missing key
        // leaves in place any key stored by an earlier instance.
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.garbelia_filter_status, container, false);

        // Both fonts are loaded from the app's assets on every onCreateView and applied below to
        // the labels and buttons.
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        RelativeLayout transBorderLayout = (RelativeLayout) view.findViewById(R.id.rlTransBorder);
        RelativeLayout.LayoutParams transBorderParams = (RelativeLayout.LayoutParams) transBorderLayout.getLayoutParams();
        // Every size and margin below is a fraction of the screen size, cast to int so that
        // fractions of a pixel are dropped; for example 0.447 of a 1920 pixel height gives 858.
        transBorderParams.width = (int) (TRANS_BORDER_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        transBorderParams.height = (int) (TRANS_BORDER_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        transBorderParams.topMargin = (int) (TRANS_BORDER_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        transBorderLayout.setLayoutParams(transBorderParams);

        // The error tab's size is fixed here; updateUI only toggles its visibility.
        _rlFilterErrorStatusTab = (RelativeLayout)view.findViewById(R.id.rlFilterErrorTab);
        RelativeLayout.LayoutParams rlFilterErrorTabParams = (RelativeLayout.LayoutParams)_rlFilterErrorStatusTab.getLayoutParams();
        rlFilterErrorTabParams.width = (int)(FILTER_ERROR_STATUS_TAB_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        rlFilterErrorTabParams.height = (int)(FILTER_ERROR_STATUS_TAB_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        _rlFilterErrorStatusTab.setLayoutParams(rlFilterErrorTabParams);

        _llFilterErrorStatus = (LinearLayout)view.findViewById(R.id.llFilterErrorStatus);
        ImageView ivWarningIcon = (ImageView)view.findViewById(R.id.ivWarning);
        LinearLayout.LayoutParams llWarningParams = (LinearLayout.LayoutParams)ivWarningIcon.getLayoutParams();
        llWarningParams.width = (int)(WARNING_ICON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        llWarningParams.height = (int)(WARNING_ICON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        ivWarningIcon.setLayoutParams(llWarningParams);
        _tvFilterErrorStatusValue = (TextView) view.findViewById(R.id.tvFilterErrorStatusValue);
        _tvFilterErrorStatusValue.setTypeface(rubik_reg);
        LinearLayout.LayoutParams llTvErrorStatusValueParams = (LinearLayout.LayoutParams)_tvFilterErrorStatusValue.getLayoutParams();
        llTvErrorStatusValueParams.leftMargin = (int) (FILTER_ERROR_STATUS_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        _tvFilterErrorStatusValue.setLayoutParams(llTvErrorStatusValueParams);

        RelativeLayout rlGalFilteredInfo = (RelativeLayout)view.findViewById(R.id.rlGalFilteredInfo);
        RelativeLayout.LayoutParams rlGalFilteredInfoParams = (RelativeLayout.LayoutParams)rlGalFilteredInfo.getLayoutParams();
        rlGalFilteredInfoParams.height = (int)(GAL_FILTERED_INFO_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlGalFilteredInfoParams.topMargin = (int)(GAL_FILTERED_INFO_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        rlGalFilteredInfo.setLayoutParams(rlGalFilteredInfoParams);
        ImageView ivWaves = (ImageView)view.findViewById(R.id.ivWaves);
        RelativeLayout.LayoutParams ivWavesParams = (RelativeLayout.LayoutParams)ivWaves.getLayoutParams();
        ivWavesParams.height = (int)(WAVES_IMAGE_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        // Width is derived from the height just computed, not from the screen width, so the image
        // keeps its proportion on any screen shape.
        ivWavesParams.width = (int)(ivWavesParams.height * WAVES_WIDTH_FROM_HEIGHT_RATIO);
        ivWavesParams.topMargin = (int)(WAVES_IMAGE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        ivWaves.setLayoutParams(ivWavesParams);
        _tvFilteredOuncesLabel = (TextView)view.findViewById(R.id.tvOzFilteredLabel);
        _tvFilteredOuncesLabel.setTypeface(rubik_reg);
        _tvFilteredOuncesValue = (TextView)view.findViewById(R.id.tvOzFilteredValue);
        _tvFilteredOuncesValue.setTypeface(oswald_reg);
        _tvNoUsageLowPowerModeMsg = (TextView)view.findViewById(R.id.tvNoUsageLowPowerModeMsg);
        _tvNoUsageLowPowerModeMsg.setTypeface(rubik_reg);

        _tvTdsReductionLabel = (TextView)view.findViewById(R.id.tvTdsRejectionLabel);
        _tvTdsReductionLabel.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)_tvTdsReductionLabel.getLayoutParams();
        rlParams.leftMargin = (int)(TDS_REDUCT_LABEL_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        _tvTdsReductionLabel.setLayoutParams(rlParams);
        _btnTdsRejection = (Button)view.findViewById(R.id.btnTdsRejection);
        _btnTdsRejection.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams btnRejectionParams = (RelativeLayout.LayoutParams)_btnTdsRejection.getLayoutParams();
        btnRejectionParams.height = (int)(TDS_REDUCT_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnRejectionParams.rightMargin = (int)(TDS_REDUCT_BUTTON_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        btnRejectionParams.bottomMargin = (int)(TDS_REDUCT_BUTTON_BOTTOM_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _btnTdsRejection.setLayoutParams(btnRejectionParams);
        // Both buttons route to onClick, which tells them apart by view id.
        _btnTdsRejection.setOnClickListener(this);

        // All three bars get the same height and top margin, because updateUI shows exactly one of
        // them at a time in the same place.
        _pbFilterLife = (ProgressBar) view.findViewById(R.id.pbFilterLife);
        RelativeLayout.LayoutParams pbLifeParams = (RelativeLayout.LayoutParams)_pbFilterLife.getLayoutParams();
        pbLifeParams.height = (int)(FILTER_PROGRESS_BAR_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        pbLifeParams.topMargin = (int)(FILTER_PROGRESS_BAR_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _pbFilterLife.setLayoutParams(pbLifeParams);
        _pbFilterLifeLow = (ProgressBar) view.findViewById(R.id.pbFilterLifeLow);
        RelativeLayout.LayoutParams pbLifeLowParams = (RelativeLayout.LayoutParams)_pbFilterLifeLow.getLayoutParams();
        pbLifeLowParams.height = (int)(FILTER_PROGRESS_BAR_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        pbLifeLowParams.topMargin = (int)(FILTER_PROGRESS_BAR_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _pbFilterLifeLow.setLayoutParams(pbLifeLowParams);
        _pbFilterLifeCritical = (ProgressBar) view.findViewById(R.id.pbFilterLifeCritical);
        RelativeLayout.LayoutParams pbLifeCriticalParams = (RelativeLayout.LayoutParams)_pbFilterLifeCritical.getLayoutParams();
        pbLifeCriticalParams.height = (int)(FILTER_PROGRESS_BAR_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        pbLifeCriticalParams.topMargin = (int)(FILTER_PROGRESS_BAR_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _pbFilterLifeCritical.setLayoutParams(pbLifeCriticalParams);

        TextView tvFilterLifeLabel = (TextView) view.findViewById(R.id.tvFilterLifeLabel);
        tvFilterLifeLabel.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams filterProgressLabelParams = (RelativeLayout.LayoutParams)tvFilterLifeLabel.getLayoutParams();
        filterProgressLabelParams.topMargin = (int)(FILTER_PROGRESS_LABEL_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        tvFilterLifeLabel.setLayoutParams(filterProgressLabelParams);

        _btnReplaceFilter = (Button) view.findViewById(R.id.btnReplaceFilter);
        _btnReplaceFilter.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams btnReplaceFilterParams = (RelativeLayout.LayoutParams)_btnReplaceFilter.getLayoutParams();
        btnReplaceFilterParams.width = (int)(REPLACE_FILTER_BUTTON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        btnReplaceFilterParams.height = (int)(REPLACE_FILTER_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnReplaceFilterParams.topMargin = (int)(REPLACE_FILTER_BUTTON_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _btnReplaceFilter.setLayoutParams(btnReplaceFilterParams);
        _btnReplaceFilter.setOnClickListener(this);

        _tvFilterUnitName = (TextView) view.findViewById(R.id.tvUnitName);
        _tvFilterUnitName.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams filterUnitNameParams = (RelativeLayout.LayoutParams)_tvFilterUnitName.getLayoutParams();
        filterUnitNameParams.height = (int)(FILTER_NAME_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        _tvFilterUnitName.setLayoutParams(filterUnitNameParams);

        // The error tab, the replace button and the low and critical bars start hidden; updateUI
        // shows them once device data has been read.
        _llFilterErrorStatus.setAlpha(0.0f);

        _rlFilterErrorStatusTab.setVisibility(View.INVISIBLE);
        _btnReplaceFilter.setVisibility(View.INVISIBLE);
        _pbFilterLifeLow.setVisibility(View.INVISIBLE);
        _pbFilterLifeCritical.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Registers this fragment for data model callbacks; onSelect calls it on every selection,
     * pairing with the removal in onPause.
     */
    protected void startListening() {
        if (_dataModel != null) {
            Log.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(this);
        }
    }

    /**
     * Undoes startListening; it runs from onPause, and onSelect registers the listener again.
     */
    protected void stopListening() {
        if (_dataModel != null) {
            Log.i(LOG_TAG, "stopListening:");
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();
        // onSelect reruns on resume after an onStop or an onPause, and only for the selected tab,
        // so the listener removed in onPause is registered again.
        if ((_appStopped || _appPaused) && _tabSelected) {
            // Cleared here because onSelect clears only _appPaused.
            _appStopped = false;
            onSelect();
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        // Set together with removing the listener, so that any callback still delivered while
        // paused returns early.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // Marks a stop so the next onResume of the selected tab reruns onSelect.
        _appStopped = true;
        super.onStop();

        // Cancelling here also clears the bit mask and fade count, so the next updateUI starts the
        // rotation again from the lowest set error.
        stopFilterErrorRotateAnimation();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Runs when the tab is shown and again from onResume. It clears the pause flag, registers the
     * listener and refreshes the device from the data model. It then either draws the screen or,
     * with no device, marks MainActivity as having no device and shows an alert or opens the
     * drawer.
     */
    public void onSelect() {
        Log.i(LOG_TAG, "onSelect:");
        _appPaused = false;
        startListening();
        // With a null key, _garbeliaDevice keeps whatever an earlier call stored.
        if (_deviceKey != null && _dataModel != null)
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);

        if (_garbeliaDevice != null && _dataModel != null) {
            // The connection state is read from the data model entry for the same key; only ONLINE
            // and LAN_MODE are stored as the last state, and any other state leaves the stored one
            // as it was.
            String connectStatus = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
            Log.i(LOG_TAG, "onSelect: Connection Status: " + connectStatus);
            if (connectStatus.equals(GarbeliaCommons.ONLINE) || connectStatus.equals(GarbeliaCommons.LAN_MODE)) {
                _lastConnectionState = connectStatus;
            } else if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                Log.i(LOG_TAG, "onSelect: Garbelia device offline");
            }
            // updateUI runs whatever the connection state is, so the screen is drawn even when the
            // device is not online.
            updateUI();
        } else {
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            // An empty key list means no systems are left, so the add-system alert is shown;
            // otherwise a toast is shown and the drawer opens so another unit can be picked.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                Log.e(LOG_TAG, "onSelect: no longer have garbelia units");
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
            } else {
                Log.w(LOG_TAG, "onSelect: still have devices, goto select garbelia unit from drawer menu");
                MainActivity.showToast(getString(R.string.water_usage_garbelia_system_not_available_title));
                MainActivity.getInstance().openDrawerMenu();
            }
        }
    }

    /**
     * Reads every property for _deviceKey from the data model and sets all the views. It is called
     * from onSelect and for each matching device or property change, so each branch sets
     * visibility both ways rather than relying on what the last call left.
     */
    private void updateUI() {
        boolean dip1_TdsReduction = _dataModel.getBooleanProperty(_deviceKey, "dip1_tds");
        // Create and initialize the 4 bit field for the filter error status
        _filterErrorStatus  = (byte)
                (_dataModel.getBooleanProperty(_deviceKey, "error_filter") ? (_filterErrorStatus | REPLACE_FILTER_ERROR_SET)
                        : (_filterErrorStatus & ~REPLACE_FILTER_ERROR_SET));
        // Each flag sets or clears its own bit in the previous value, so a flag that turns false
        // clears its bit. error_ro counts only when dip1_tds is set and is otherwise forced off;
        // for example error_filter and error_leak true with the rest false gives 0x09.
        if (dip1_TdsReduction) {
            _filterErrorStatus  = (byte)
                    (_dataModel.getBooleanProperty(_deviceKey, "error_ro") ? (_filterErrorStatus | LOW_REJECTION_ERROR_SET)
                            : (_filterErrorStatus & ~LOW_REJECTION_ERROR_SET));
        } else {
            _filterErrorStatus &= ~LOW_REJECTION_ERROR_SET;
        }
        _filterErrorStatus  = (byte)
                (_dataModel.getBooleanProperty(_deviceKey, "error_lowbatt") ? (_filterErrorStatus | LOW_BATTERY_ERROR_SET)
                        : (_filterErrorStatus & ~LOW_BATTERY_ERROR_SET));
        _filterErrorStatus  = (byte)
                (_dataModel.getBooleanProperty(_deviceKey, "error_leak") ? (_filterErrorStatus | LEAK_DETECTED_ERROR_SET)
                        : (_filterErrorStatus & ~LEAK_DETECTED_ERROR_SET));
        Log.w(LOG_TAG, "updateUI: filter error status " + String.format(Locale.getDefault(), "0x%X", _filterErrorStatus));
        // Same test as countSetBits > 0 below, since the byte only holds the bits 0x01 to 0x08.
        if (_filterErrorStatus > 0) {
            _rlFilterErrorStatusTab.setVisibility(View.VISIBLE);
            _llFilterErrorStatus.setAlpha(1.0f);
        } else {
            _rlFilterErrorStatusTab.setVisibility(View.INVISIBLE);
            _llFilterErrorStatus.setAlpha(0.0f);
        }

        // The button text doubles as state: onClick compares it with these same strings to pick
        // the dialog, so the text set here and those comparisons must use the same resources.
        if (dip1_TdsReduction) {
            if ((_filterErrorStatus & LOW_REJECTION_ERROR_SET) == LOW_REJECTION_ERROR_SET) {
                _btnTdsRejection.setBackground(getResources().getDrawable(R.drawable.cul_carnation_button));
                _btnTdsRejection.setTextColor(getResources().getColor(R.color.grey_white_1000));
                _btnTdsRejection.setText(getResources().getString(R.string.filter_status_replace_button));
            } else {
                _btnTdsRejection.setBackground(getResources().getDrawable(R.drawable.cul_cyan_green_button));
                _btnTdsRejection.setTextColor(getResources().getColor(R.color.peacock_blue));
                _btnTdsRejection.setText(getResources().getString(R.string.filter_status_excellent_button));
            }
        }
        // Label and button are made invisible, not removed, when dip1_tds is off, so the layout
        // keeps their space.
        _tvTdsReductionLabel.setVisibility(dip1_TdsReduction ? View.VISIBLE : View.INVISIBLE);
        _btnTdsRejection.setVisibility(dip1_TdsReduction ? View.VISIBLE : View.INVISIBLE);

        // based on the capacity value, set seconds and days divisors
        Double filterLifeSecondsDivisor;
        Double filterLifeDaysDivisor;
        // For example cap 3 selects 120000 and 365, while cap 7 falls to the default of 60000 and
        // 180.
        final int cap_setting = _dataModel.getIntProperty(_deviceKey, "cap");
        switch (cap_setting) {
            case CAP_DIP_SWITCH_OPEN_60_SEC_OPEN_180_DAYS :
                filterLifeSecondsDivisor = DIVISOR_60K_SECONDS;
                filterLifeDaysDivisor = DIVISOR_180_DAYS;
                break;
            case CAP_DIP_SWITCH_OPEN_60_SEC_CLOSED_365_DAYS :
                filterLifeSecondsDivisor = DIVISOR_60K_SECONDS;
                filterLifeDaysDivisor = DIVISOR_365_DAYS;
                break;
            case CAP_DIP_SWITCH_CLOSED_120_SEC_OPEN_180_DAYS :
                filterLifeSecondsDivisor = DIVISOR_120K_SECONDS;
                filterLifeDaysDivisor = DIVISOR_180_DAYS;
                break;
            case CAP_DIP_SWITCH_CLOSED_120_SEC_CLOSED_365_DAYS :
                filterLifeSecondsDivisor = DIVISOR_120K_SECONDS;
                filterLifeDaysDivisor = DIVISOR_365_DAYS;
                break;
            default :
                filterLifeSecondsDivisor = DIVISOR_60K_SECONDS;
                filterLifeDaysDivisor = DIVISOR_180_DAYS;
        }
        // compute the percent of the two filter life values, use the lesser as the filter life
        final double secondsOfFilterLifePercent = _dataModel.getIntProperty(_deviceKey, "fgals") / filterLifeSecondsDivisor;
        // Both values are fractions, not percents: with cap 1, fgals 30000 gives 0.5 and fdays 73
        // gives 0.2.
        final double daysOfFilterLifePercent = _dataModel.getIntProperty(_deviceKey, "fdays") / filterLifeDaysDivisor;
        Log.w(LOG_TAG, "updateUI: seconds of filter life percent " + secondsOfFilterLifePercent
                + " days of filter life percent " + daysOfFilterLifePercent);
        // The lower fraction wins and is scaled by 100 with rounding, so 0.5 and 0.2 give a
        // progress of 20, and a fraction of 0.004 rounds to 0.
        int filterLifeProgress;
        if (secondsOfFilterLifePercent < daysOfFilterLifePercent)
            filterLifeProgress = (int) Math.round(100 * secondsOfFilterLifePercent);
        else
            filterLifeProgress = (int) Math.round(100 * daysOfFilterLifePercent);
        // show today's filtered usage
        final int filteredOutcesToday = _dataModel.getIntProperty(_deviceKey, "todays_usage");
        _tvFilteredOuncesValue.setText(String.format(Locale.getDefault(), "%d", filteredOutcesToday));

        // Low power mode swaps the usage label and value for the no-usage message; both are set to
        // GONE, so they take no space.
        boolean lowPowerMode = _dataModel.getBooleanProperty(_deviceKey, "low_power_mode");
        _tvFilteredOuncesLabel.setVisibility(lowPowerMode ? View.GONE : View.VISIBLE);
        _tvFilteredOuncesValue.setVisibility(lowPowerMode ? View.GONE : View.VISIBLE);
        _tvNoUsageLowPowerModeMsg.setVisibility(lowPowerMode ? View.VISIBLE : View.GONE);

        Log.w(LOG_TAG, "updateUI: filter life progress " + filterLifeProgress);
        // show only one of the normal, low or critical filter life bars
        if (filterLifeProgress == 0) {
            // A rounded progress of 0 shows the critical bar at the minimum of 3 so it stays
            // visible, together with the replace button.
            _pbFilterLife.setVisibility(View.INVISIBLE);
            _pbFilterLifeLow.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.VISIBLE);
            _btnReplaceFilter.setVisibility(View.VISIBLE);
            _pbFilterLifeCritical.setProgress(MINIMUM_FILTER_LIFE_PROGRESS);
        } else if (filterLifeProgress >= 1 && filterLifeProgress <= 9) {
            // Progress 1 to 9 shows the low bar raised to at least 3: a progress of 2 draws 3, and
            // a progress of 5 draws 5.
            _pbFilterLife.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.INVISIBLE);
            _pbFilterLifeLow.setVisibility(View.VISIBLE);
            _pbFilterLifeLow.setProgress(filterLifeProgress < MINIMUM_FILTER_LIFE_PROGRESS
                    ? MINIMUM_FILTER_LIFE_PROGRESS : filterLifeProgress);
            _btnReplaceFilter.setVisibility(View.VISIBLE);
        } else {
            // Progress of 10 and up, and also any negative value, shows the normal bar at its own
            // value and hides the replace button.
            _pbFilterLifeLow.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.INVISIBLE);
            _pbFilterLife.setVisibility(View.VISIBLE);
            _pbFilterLife.setProgress(filterLifeProgress);
            _btnReplaceFilter.setVisibility(View.INVISIBLE);
        }
        _tvFilterUnitName.setText(_dataModel.getDeviceProductName(_deviceKey));

        // show the error tab, rotating through the messages when more than one error is set
        if (countSetBits(_filterErrorStatus) > 0) {
            // Makes the tab fully visible for both the single-message and the rotating case.
            _rlFilterErrorStatusTab.setVisibility(View.VISIBLE);
            _llFilterErrorStatus.setAlpha(1.0f);
            // cycle through all set error conditions
            if (countSetBits(_filterErrorStatus) > 1) {
                // A rotation starts only if none is running. The mask is set to the lowest set
                // bit, that message is shown, and the mask moves on to the next set bit before the
                // fading begins.
                if (!_animatingFilterErrorRotation) {
                    initializeBitMask();
                    setFilterErrorAndBitMask(); // go to the next error status
                    startFilterErrorRotateAnimation();
                }
            } else {
                // A single error gets mask 0x0F, so its message is shown and the mask stays put.
                // Stopping afterwards cancels any running rotation, which resets the mask to 0 but
                // leaves the text in place.
                initializeBitMask();
                setFilterErrorAndBitMask();
                stopFilterErrorRotateAnimation(); // a single error message needs no rotation
            }
        } else {
            // no errors: hide the error tab
            stopFilterErrorRotateAnimation();
            _llFilterErrorStatus.setAlpha(0.0f);
            _rlFilterErrorStatusTab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts one bits by shifting right until the value is 0; for 0x0A it adds 0, 1, 0 and 1 and
     * returns 2. Only positive values are counted, so a negative value returns 0.
     */
    private int countSetBits(int value) {
        int count = 0;
        while (value > 0) {
            count += value & 1;
            value >>= 1;
        }
        return count;
    }

    /**
     * With two or more errors, scans upward from 0x01 for the first set bit; for status 0x0A it
     * skips 0x01 and stops at 0x02. Reaching the leak bit without a match wraps to the
     * replace-filter bit. With one error or none, it stores the 0x0F marker instead.
     */
    private void initializeBitMask() {
        if (countSetBits(_filterErrorStatus) > 1) {
            byte bitToTest = 0x01;
            // show the least significant error status first
            while ((_filterErrorStatus & bitToTest) == 0) {
                if (bitToTest == LEAK_DETECTED_ERROR_SET) {
                    bitToTest = REPLACE_FILTER_ERROR_SET;
                    break;
                }
                bitToTest <<= 1;
            }
            _filterErrorBitMask = bitToTest;
        } else {
            _filterErrorBitMask = 0x0F; // special initialization marker
        }
    }

    /**
     * Shows the message for the bit in _filterErrorBitMask, then moves the mask to the next set
     * bit in rising order, wrapping after the leak bit. Repeated calls therefore cycle through
     * every set error; for status 0x0A the mask goes 0x02, 0x08, 0x02 and so on.
     */
    private void setFilterErrorAndBitMask() {
        if (_filterErrorStatus == 0) {
            Log.e(LOG_TAG, "setFilterErrorAndBitMask: bailing out for empty filter error status");
        } else {
            Log.w(LOG_TAG, "setFilterErrorAndBitMask: entering with filter error status "
                    + String.format(Locale.getDefault(), "0x%X", _filterErrorStatus) + " and bit mask "
                    + String.format(Locale.getDefault(), "0x%X", _filterErrorBitMask));
            String errorMessage;
            // only display for an expected error flag
            switch (_filterErrorStatus & _filterErrorBitMask) {
                case REPLACE_FILTER_ERROR_SET :
                    errorMessage = getResources().getString(R.string.filter_status_error_replace_filter);
                    break;
                case LOW_REJECTION_ERROR_SET :
                    errorMessage = getResources().getString(R.string.filter_status_error_low_rejection);
                    break;
                case LOW_BATTERY_ERROR_SET :
                    errorMessage = getResources().getString(R.string.filter_status_error_low_battery);
                    break;
                case LEAK_DETECTED_ERROR_SET :
                    errorMessage = getResources().getString(R.string.filter_status_error_leak_detected);
                    break;
                // A mask that matches no set bit, such as the 0 left by
                // stopFilterErrorRotateAnimation, lands here. The mask is rebuilt and the text
                // left as it was, so the next call shows a message.
                default :
                    Log.e(LOG_TAG, "setFilterErrorAndBitMask: unexpected switch result "
                            + String.format(Locale.getDefault(), "0x%X", _filterErrorStatus & _filterErrorBitMask));
                    initializeBitMask();
                    return;
            }
            Log.w(LOG_TAG, "setFilterErrorAndBitMask: displaying next filter error " + errorMessage);
            _tvFilterErrorStatusValue.setText(errorMessage);

            // The 0x0F marker is never advanced, so a single error keeps showing its message.
            if (_filterErrorBitMask != 0x0F) {
                // The loop ends only on a set bit; the empty status was already handled at the top
                // of the method.
                do {
                    if (_filterErrorBitMask == 0 || _filterErrorBitMask == LEAK_DETECTED_ERROR_SET) {
                        _filterErrorBitMask = REPLACE_FILTER_ERROR_SET;
                    } else {
                        _filterErrorBitMask <<= 1;
                    }
                } while ((_filterErrorStatus & _filterErrorBitMask) == 0);
                Log.w(LOG_TAG, "setFilterErrorAndBitMask: setting bit mask to " + _filterErrorBitMask);
            }
        }
    }
    /**
     * Fades the error text out over FADE_DURATION and installs a listener that starts the opposite
     * fade at the end of each fade. view.animate() returns the same animator each time and the
     * listener stays set on it, so later fades also reach the listener. The cycle runs until
     * stopFilterErrorRotateAnimation cancels it.
     */
    private void startFilterErrorRotateAnimation() {
        _animatingFilterErrorRotation = true;
        _fadeCount++;
        _llFilterErrorStatus.animate().alpha(0.0f).setDuration(FADE_DURATION)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator whileAnimating) {
                        // Acts only on the update at or past the end of a fade, so each fade
                        // triggers one step.
                        if (whileAnimating.getCurrentPlayTime() >= whileAnimating.getDuration()) {
                            Log.w(LOG_TAG, "startFilterErrorRotateAnimation: fade duration reached, alpha "
                                    + _llFilterErrorStatus.getAlpha());
                            // Alpha below 1 means a fade-out has ended, so fade in and count it.
                            // Each message stays for three fade-outs: the count is 1 after the
                            // start, becomes 2 and then 3, and on the third the next error is
                            // shown and the count goes back to 1. The message changes while the
                            // text is fully faded out.
                            if (_llFilterErrorStatus.getAlpha() < 1.0f) {
                                _llFilterErrorStatus.setAlpha(0.0f); // before fade in
                                _llFilterErrorStatus.animate().alpha(1.0f).setDuration(1000).start();
                                if (_fadeCount >= FADE_COUNT_MAX) {
                                    Log.w(LOG_TAG, "startFilterErrorRotateAnimation: go to the next error");
                                    setFilterErrorAndBitMask();
                                    _fadeCount = 1;
                                } else {
                                    _fadeCount++;
                                }
                            } else { // fade back out
                                // Alpha at 1 means a fade-in has ended, so the next fade-out
                                // starts.
                                _llFilterErrorStatus.setAlpha(1.0f);
                                _llFilterErrorStatus.animate().alpha(0.0f).setDuration(FADE_DURATION).start();
                            }
                        }
                    }
                });
    }
    /**
     * Cancels the running fade and resets the mask, fade count and running flag, so the next
     * updateUI with several errors starts again from the lowest set bit. Alpha is left wherever
     * the fade stopped; the branches of updateUI set it themselves.
     */
    private void stopFilterErrorRotateAnimation() {
        _llFilterErrorStatus.animate().cancel();
        if ( _alphaAnimation != null ) {
            _alphaAnimation.cancel();
            _alphaAnimation = null;
        }
        _filterErrorBitMask = 0;
        _fadeCount = 0;
        _animatingFilterErrorRotation = false;
    }

    @Override
    public void onPropertyUpdated(String dsn, String propertyName, boolean success) {
        // Ignore updates if the fragment is not attached to an activity
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        // Only logs the result of a property write for this fragment's device; the screen is
        // redrawn by the change callbacks, not here.
        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
        } else {
            if (_garbeliaDevice != null && dsn.equals(_garbeliaDevice.getDevice().getDsn())) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + (success ? " updated successfully" : " failed to update"));
            }
        }
    }

    @Override
    public void onCurrentDeviceChanged(String deviceDsn) {
        // All three change callbacks share processDeviceOrPropertyChange; the tag names the caller
        // in its log lines.
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", deviceDsn);
    }

    @Override
    public void onPropertyChanged(String deviceDsn) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceDsn);
    }

    @Override
    public void onDeviceStatusChanged(String deviceDsn, boolean changed) {
        // A status callback that reports no change is ignored.
        if (changed) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceDsn);
        }
    }

    /**
     * Redraws only when the event's DSN matches the device found by onSelect, and skips the event
     * while paused or detached, or when the activity is missing or destroyed.
     */
    private void processDeviceOrPropertyChange(final String method_tag, final String device_key) {
        // Ignore updates if the fragment is not attached to an activity
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if (getActivity() == null || getActivity().isDestroyed()) {
            Log.e(LOG_TAG, "Bad activity");
            return;
        }
        if (_garbeliaDevice != null) {
            if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
                String connectStatus = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
                Log.i(LOG_TAG, method_tag + "Connect Status: " + connectStatus);
                // Only a change from the stored state is stored and checked for offline; updateUI
                // runs for every matching event.
                if (!_lastConnectionState.equals(connectStatus)) {
                    _lastConnectionState = connectStatus;
                    if (connectStatus.equals(GarbeliaCommons.OFFLINE) || connectStatus.equals(GarbeliaCommons.UNKNOWN))
                    {
                        Log.i(LOG_TAG, method_tag + "garbelia system has gone offline");
                    }
                }
                updateUI();
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring change for null garbelia device");
        }
    }

    @Override
    public void onDeviceLanStateChanged(String dsn, boolean lanModeEnabled) {
    }

    @Override
    public void onDeviceListChanged() {
        // Ignore updates if the fragment is not attached to an activity
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
            return;
        }

        // A key that is still registered only refreshes the stored device and returns early. The
        // clearing of the key at the end runs only when the key is gone or the list is empty.
        if (!_dataModel.getDeviceKeys().isEmpty()) {
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.water_usage_garbelia_system_not_available_title),
                        getString(R.string.water_usage_stale_message));
                MainActivity.getInstance().openDrawerMenu();
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // Guarded by NO_DEVICE, so repeated empty-list events show the alert once, until the
            // connection status changes.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
        MainActivity.clear_deviceKey();
        MainActivity.set_dealerBypassLockout(false);
    }

    @Override
    public void onLanModeResult(String dsn, boolean successful) {
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while the drawer menu is open.
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
            return;
        }
        switch (v.getId()) {
            case R.id.btnTdsRejection:
                // The rejection value is read before the branches, formatted as an integer and
                // shown with a percent sign added.
                String tds_rejection = String.format(Locale.getDefault(), "%d", _dataModel.getIntProperty(_deviceKey, "rejection"));
                // Both checks compare the button text set by updateUI; text that matches neither
                // string opens no dialog.
                if (_btnTdsRejection.getText().toString().equals(getString(R.string.filter_status_excellent_button))) {
                    Log.i(LOG_TAG, "onClick: TDS rejection excellent button");
                    MainActivity.getInstance().showAlertDialogCustom(
                            null, getString(R.string.filter_good_rejection_msg, tds_rejection) + "%",
                            null, true, MainActivity.AlertDialogButtons.ok, null, null, null);
                }
                if (_btnTdsRejection.getText().toString().equals(getString(R.string.filter_status_replace_button))) {
                    Log.i(LOG_TAG, "onClick: TDS rejection replace button");
                    MainActivity.getInstance().showAlertDialogCustom(
                            null, getString(R.string.filter_bad_rejection_title, ": " + tds_rejection) + "%",
                            getString(R.string.filter_bad_rejection_msg), true,
                            MainActivity.AlertDialogButtons.both,
                            getString(R.string.filter_bad_rejection_schedule_button),
                            getString(R.string.filter_bad_rejection_cancel_button),
                            new MainActivity.showAlertDialogCustomListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // The email draft is addressed to the support address from
                                    // resources; with no app to handle it, startActivity throws
                                    // ActivityNotFoundException and a toast is shown instead.
                                    String[] to = {getString(R.string.help_support_email_address)};
                                    String subject = getString(R.string.replace_membrane_alert_email_subject);
                                    String message = getString(R.string.replace_membrane_alert_email_body);
                                    Intent email = new Intent(Intent.ACTION_SEND);
                                    email.setType("plain/text");
                                    email.putExtra(Intent.EXTRA_EMAIL, to);
                                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    email.putExtra(Intent.EXTRA_TEXT, message);

                                    try {
                                        startActivity(email);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e(LOG_TAG, "No e-mail client found for sending logs");
                                        MainActivity.showToast(getResources().getString(R.string.sys_setup_no_email_clients));
                                    }
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            });
                }
                break;

            case R.id.btnReplaceFilter:
                Log.i(LOG_TAG, "onClick: replace filter button");
                // Same email flow as the membrane dialog, but with the replace-filter subject and
                // body.
                String to[] = {getString(R.string.help_support_email_address)};
                String subject = getString(R.string.replace_filter_alert_email_subject);
                String message = getString(R.string.replace_filter_alert_email_body);
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("plain/text");
                email.putExtra(Intent.EXTRA_EMAIL, to);
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, message);

                try {
                    startActivity(email);
                } catch (ActivityNotFoundException e)
                {
                    Log.e(LOG_TAG, "No e-mail client found for sending logs");
                    MainActivity.showToast(getResources().getString(R.string.sys_setup_no_email_clients));
                }
                break;

            default:
                Log.e(LOG_TAG, "onClick: unknown view control id " + v.getId());
                break;
        }
    }
}
