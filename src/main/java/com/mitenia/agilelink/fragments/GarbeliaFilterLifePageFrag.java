/*
 * Draws a twelve-month water usage bar chart for the device whose key MainActivity holds when the
 * fragment is created. onCreateView sizes the bars, spacers and month labels as fractions of
 * MainActivity's screen width and height, sets the font, and labels the months from right to left,
 * ending at the current month. onSelect registers the fragment as a data model listener, looks up
 * the device and calls updateUI. updateUI reads the monthly usage properties, picks a rounded top
 * value for the y-axis, and scales the axis labels, the average line and each bar against it; it
 * needs the views that onCreateView stored. Device key, device, pause, stop and connection-state
 * fields are static, so every instance shares them, and listener callbacks only redraw while the
 * fragment is not paused or detached.
 */
package com.mitenia.agilelink.fragments;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Calendar;
import java.util.Locale;

// Garbelia Water Filter Life Fragment

public class GarbeliaFilterLifePageFrag extends Fragment implements GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-FilterLifeFrag";

    // Minimum Chart Space Scaled Sizes
    private static final Double CHART_BAR_WIDTH_SCALE = 0.0453;
    /**
     * Each scale is a fraction of MainActivity's screen height or width, rounded to whole pixels;
     * for example, a 1920-pixel screen height times 0.0408 gives month labels 78 pixels tall.
     */
    private static final Double MONTH_LABELS_HEIGHT_SCALE = 0.0408;
    private static final Double GAL_MONTHS_LEGEND_SPACE_HEIGHT_SCALE = 0.0462;
    private static final Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.026000000000000002;
    private static final Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.0754;
    /**
     * Height of a bar whose value equals the y-axis top value; a 1920-pixel screen gives 966
     * pixels.
     */
    private static final Double MAX_CHART_BAR_SIZE_SCALE = 0.5033;

    /**
     * Static, so the values outlive a single fragment instance: _deviceKey is copied from
     * MainActivity in onCreate, and _garbeliaDevice is looked up in onSelect and
     * onDeviceListChanged.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    private static String _deviceKey = null;

    /**
     * While _appPaused is true, every listener callback is ignored. _appStopped starts true, so
     * the first onResume with the tab selected runs the full onSelect.
     */
    static boolean _appPaused = false;
    private static boolean _appStopped = true;

    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    private GarbeliaCommons _cullCommon = GarbeliaCommons.getInstance();

    /**
     * onSelect only ever stores ONLINE or LAN_MODE here, while processDeviceOrPropertyChange
     * stores any state that differs from the last one.
     */
    private static String _lastConnectionState = GarbeliaCommons.UNKNOWN;
    /**
     * Set only through setTabSelected; onResume reselects or listens again only when it is true.
     */
    private boolean _tabSelected = false;

    /**
     * Assigned in onCreateView and read by updateUI, so updateUI must not run before the view
     * exists.
     */
    private LinearLayout _llAverage;
    private RelativeLayout _rlGalPerMonthLabels;
    private LinearLayout _llChartBars;

    public GarbeliaFilterLifePageFrag() {
    }

    /**
     * No argument bundle is set; the device comes from MainActivity in onCreate.
     */
    public static GarbeliaFilterLifePageFrag newInstance() {
        GarbeliaFilterLifePageFrag fragment = new GarbeliaFilterLifePageFrag();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If MainActivity has no key, the static _deviceKey keeps whatever value an earlier
        // instance stored.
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
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView:");

        View v = inflater.inflate(R.layout.garbelia_filter_life, container, false);

        TextView tvGalMonthLegend = (TextView) v.findViewById(R.id.tvGalMonthLegendLabel);
        _llChartBars = (LinearLayout) v.findViewById(R.id.llChartBars);
        LinearLayout llMonthLabels = (LinearLayout) v.findViewById(R.id.llMonthLabels);
        _rlGalPerMonthLabels = (RelativeLayout) v.findViewById(R.id.rlGalMonthLabels);
        _llAverage = (LinearLayout) v.findViewById(R.id.llAverage);
        // Ensure average value is displayed on top of all other items
        _llAverage.bringToFront();

        // The cast requires the month label row's parent to be a RelativeLayout; any other parent
        // would throw a ClassCastException.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)llMonthLabels.getLayoutParams();
        // Adjust layout height to reflect the scaled size of the current Android device screen
        rlp.height = (int) Math.round(MainActivity.get_deviceScreenHeight() * MONTH_LABELS_HEIGHT_SCALE);
        llMonthLabels.setLayoutParams(rlp);

        RelativeLayout.LayoutParams rlpLegend = (RelativeLayout.LayoutParams)tvGalMonthLegend.getLayoutParams();
        // Adjust label top margin to reflect the scaled size of the current Android device screen
        rlpLegend.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * GAL_MONTHS_LEGEND_SPACE_HEIGHT_SCALE);
        tvGalMonthLegend.setLayoutParams(rlpLegend);

        // Scale bars to review annual usage levels
        for (int i = 0; i < _llChartBars.getChildCount(); i++) {
            // Any LinearLayout child counts as a bar; other children are resized only if they
            // carry one of the two buffer ids, and the rest keep their layout sizes. For example,
            // a 1080-pixel width gives bars 49 pixels wide.
            View barView = _llChartBars.getChildAt(i);
            if (barView instanceof LinearLayout) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust bar size to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_BAR_WIDTH_SCALE);
                barView.setLayoutParams(lp);
            } else if (barView.getId() == R.id.spBarsLeftBuffer) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust chart left buffer to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
                barView.setLayoutParams(lp);
            } else if (barView.getId() == R.id.spBarsRightBuffer) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust chart right buffer to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
                barView.setLayoutParams(lp);
            }
        }

        // Map Rubik regular font from app assets
        AssetManager assets = MainActivity.getInstance().getApplicationContext().getAssets();
        // The font is loaded once from the app's assets and shared by the month labels and the
        // y-axis labels.
        Typeface rubikRegularFont = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // Scale month labels to review annual usage levels
        Calendar now = Calendar.getInstance();
        int monthLabelIndex = 0;
        // Calendar.MONTH counts from zero, January being 0 and December 11. For months 1 to 10, %
        // 11 leaves the value unchanged, so in every case the index is the current month; March
        // gives 2 % 11 = 2.
        if (now.get(Calendar.MONTH) == Calendar.JANUARY || now.get(Calendar.MONTH) == Calendar.DECEMBER)  {
            monthLabelIndex = now.get(Calendar.MONTH);
        } else {
            monthLabelIndex = now.get(Calendar.MONTH) % 11;
        }
        // When the index falls below 0 it wraps to 11, which stands for December.
        int maxChartBars = 12;
        // Parse bars for labels to review annual usage levels
        for (int i = llMonthLabels.getChildCount() - 1; i >= 0; i--) {
            // Children are walked from last to first, so the rightmost TextView gets the current
            // month and each label to its left is one month earlier; in March that reads Mar, Feb,
            // Jan, Dec, Nov and so on. Only TextViews use up a month, so the buffer spacers don't
            // shift the labels.
            View barView = llMonthLabels.getChildAt(i);
            if (barView instanceof TextView) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust bar width to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_BAR_WIDTH_SCALE);
                barView.setLayoutParams(lp);
                ((TextView) barView).setTypeface(rubikRegularFont);
                ((TextView) barView).setText("");
                ((TextView) barView).setText(String.valueOf(_cullCommon.getMonthOfYear(monthLabelIndex)));
                if (--monthLabelIndex < 0) monthLabelIndex = maxChartBars - 1;
            } else if (barView.getId() == R.id.spMonthLabelsLeftBuffer) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust month labels left buffer to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
                barView.setLayoutParams(lp);
            } else if (barView.getId() == R.id.spMonthLabelsRightBuffer) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Adjust month labels right buffer to reflect the scaled size of the current Android device screen
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
                barView.setLayoutParams(lp);
            }
        }

        // Parse through labels to skip spaces and set typeface
        for (int i = 0; i < _rlGalPerMonthLabels.getChildCount(); i++) {
            // Space is not a TextView, so the first check only logs, and the font is applied just
            // to the TextView children of the y-axis label container.
            View label = _rlGalPerMonthLabels.getChildAt(i);
            if (label instanceof Space) {
                Log.i(LOG_TAG, "onCreateView: skipping set typeface for space instance");
            } else if (label instanceof TextView) {
                // Set rubik regular typeface to scaled labels
                ((TextView) label).setTypeface(rubikRegularFont);
            }
        }

        // Ensure labels are in front of the scaled chart bars
        _rlGalPerMonthLabels.bringToFront();

        return v;
    }

    // Start device listener
    protected void startListening() {
        // onPause removes this listener again, so callbacks arrive only between a select or resume
        // and the next pause.
        if (null != _dataModel) {
            Log.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(this);
        }
    }

    // Stop device listener
    protected void stopListening() {
        if (null != _dataModel) {
            Log.i(LOG_TAG, "stopListening:");
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();
        // Re-selects only after an onStop and only when this tab is the one showing. A plain pause
        // and resume doesn't run onSelect, so it only clears the paused flag and listens again.
        if (_appStopped && _tabSelected) {
            _appStopped = false;
            onSelect();
        } else if (_appPaused && _tabSelected) {
            _appPaused = false;
            startListening();
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        // Setting the flag makes every callback handler ignore events. onResume clears it only
        // when this tab is selected.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // Marks the fragment as stopped, so the next onResume with the tab selected runs onSelect
        // again, which finds the device once more and redraws the chart.
        _appStopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    /**
     * Only records the flag; the caller still has to call onSelect to draw anything.
     */
    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Clears the paused flag before listening so the callbacks are handled, then finds the device
     * for the stored key and either redraws the chart or tells the user that no device is
     * available.
     */
    public void onSelect() {
        Log.i(LOG_TAG, "onSelect:");

        // Start listening for device property changes and updates
        _appPaused = false;
        startListening();

        // set up _garbeliaDevice and display device info
        if (_deviceKey != null && _dataModel != null) {
            // If _deviceKey is null, the static _garbeliaDevice keeps whatever device an earlier
            // call stored.
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
        }
        if (_garbeliaDevice != null && _dataModel != null) {
            // The connection state is read from the data model's softener device entry for the
            // same key.
            String connectstatus = (_dataModel.getSoftenerDevice(_deviceKey)).getDeviceState();
            Log.i(LOG_TAG, "onSelect: Connection Status: " + connectstatus);
            // Only online and LAN-mode states are stored as the last state; the chart is redrawn
            // whatever the state is.
            if (connectstatus.equals(GarbeliaCommons.ONLINE) || connectstatus.equals(GarbeliaCommons.LAN_MODE)) {
                _lastConnectionState = connectstatus;
            } else if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                Log.i(LOG_TAG, "onSelect: Garbelia device offline");
            }
            updateUI();

        } else {
            // onDeviceListChanged checks this NO_DEVICE status before showing its own no-system
            // alert. An empty device list brings the add-system alert here; otherwise a toast
            // appears and the drawer opens so the user can pick another unit.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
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
     * The twelve properties are stored January first, so array index 0 to 11 matches
     * Calendar.MONTH. From them the method derives the yearly total, the largest month and the
     * average, then scales every chart element against the rounded top value.
     */
    private void updateUI() {
        int i;
        long galMonthTopValue;


        // Calculate yearly total and max month from monthly usage properties
        long galMonthYearTotal = 0;
        long galMonthMaxValue = 0;
        long galMonthAvgValue = 0;
        long[] galMonthValues = new long[] {
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_jan"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_feb"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_mar"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_apr"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_may"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_jun"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_jul"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_aug"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_sep"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_oct"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_nov"),
                _dataModel.getIntProperty(_deviceKey, "monthly_usage_dec")};
        // Because the maximum starts at 0, a year of all zero or negative values leaves it at 0.
        // With every month at 100, the total is 1200 and the maximum 100.
        for (long month : galMonthValues) {
            galMonthYearTotal = galMonthYearTotal + month;
            if (month > galMonthMaxValue) galMonthMaxValue = month;
        }
        // Integer division drops the fraction; a total of 1000 gives an average of 83.
        galMonthAvgValue = galMonthYearTotal / galMonthValues.length;

        // Round up top y-axis value to based on significant digits of yearly max month value
        if (galMonthMaxValue > 10000) {
            // The maximum is rounded up at a step set by its size: 12345 becomes 13000, 1234
            // becomes 1300, 123 becomes 130, 57 stays 57, and anything of 10 or less becomes 10.
            // The top value is therefore never below 10, so the divisions by it below never divide
            // by zero.
            galMonthTopValue = (long)Math.ceil(galMonthMaxValue/1000.0) * 1000;
        } else if (galMonthMaxValue > 1000) {
            galMonthTopValue = (long)Math.ceil(galMonthMaxValue/100.0) * 100;
        } else if (galMonthMaxValue > 100) {
            galMonthTopValue = (long)Math.ceil(galMonthMaxValue/10.0) * 10;
        } else if (galMonthMaxValue > 10) {
            galMonthTopValue = (long)Math.ceil(galMonthMaxValue);
        } else {
            // Set 10 as the minimum top scale value for the y-axis gallon month adjusted labels and scaled chart bars
            galMonthTopValue = 10;
        }

        // Despite its name, this is the pixel height of a bar at the top value, not the screen
        // height.
        int screenHeight = (int)Math.round(MainActivity.get_deviceScreenHeight() * MAX_CHART_BAR_SIZE_SCALE);
        int maxPositionMultiplier = 6;
        // Parse through labels to adjust the y-axis gallon month values for review
        for (i = 0; i < _rlGalPerMonthLabels.getChildCount(); i++) {
            View barLabel = _rlGalPerMonthLabels.getChildAt(i);
            if (barLabel instanceof TextView) {
                // The first TextView child gets the full top value, and each later one is a sixth
                // lower. With a top of 1300 the labels read 1300, 1083, 867, 650, 433, 217 and 0.
                double position = maxPositionMultiplier / 6.0;
                int maxPositionValue = (int)Math.round(galMonthTopValue * position);
                ((TextView) barLabel).setText(String.format(Locale.getDefault(), "%d", maxPositionValue));
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) barLabel.getLayoutParams();
                // The margin lifts each label to the height of a bar with the same value, minus
                // part of the text size so the text sits on that level. For example, 650 of 1300
                // on a 966-pixel chart with 30-pixel text gives 483 - 20 = 463; the zero label
                // uses 30 / 3.5, giving a margin of -9.
                if (maxPositionValue > 0) {
                    rlp.bottomMargin = (int)Math.round(maxPositionValue/(galMonthTopValue/1.0) * screenHeight) - (int)Math.round(((TextView) barLabel).getTextSize()/1.5);
                } else {
                    rlp.bottomMargin = (int)Math.round(maxPositionValue/(galMonthTopValue/1.0) * screenHeight) - (int)Math.round(((TextView) barLabel).getTextSize()/3.5);
                }
                barLabel.setLayoutParams(rlp);
                maxPositionMultiplier--;
            }
        }

        // Adjust horizontal bar indicating average usage level for review
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_llAverage.getLayoutParams();
        // Adjust average bar height to reflect the scaled size of the current Android device screen
        rlp.height = (int)Math.round((galMonthAvgValue/(galMonthTopValue/1.0)) * MAX_CHART_BAR_SIZE_SCALE * MainActivity.get_deviceScreenHeight());
        // An average of 83 against a top of 130 on a 1920-pixel screen gives about 617 pixels,
        // which matches what a bar of 83 gets from the rounded 966-pixel chart height.
        _llAverage.setLayoutParams(rlp);

        // Scale bars to review annual usage levels
        Calendar now = Calendar.getInstance();
        // The same month index as in onCreateView, so each bar sits under the label for its month.
        int monthIndex = 0;
        if (now.get(Calendar.MONTH) == Calendar.JANUARY || now.get(Calendar.MONTH) == Calendar.DECEMBER)  {
            monthIndex = now.get(Calendar.MONTH);
        } else {
            monthIndex = now.get(Calendar.MONTH) % 11;
        }
        // Walking from the last child, the rightmost bar shows the current month; the index moves
        // back only for LinearLayout children.
        for (i = _llChartBars.getChildCount() - 1; i >= 0; i--) {
            View barView = _llChartBars.getChildAt(i);
            if (barView instanceof LinearLayout) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)barView.getLayoutParams();
                // Use a minimum chart bar display height for months with zero gallon month usage values
                if (galMonthValues[monthIndex] == 0) {
                    lp.height = MainActivity.getInstance().dp_to_px((float) 2.25);
                } else {
                    // For example, 650 of a 1300 top on a 966-pixel chart gives a bar 483 pixels
                    // tall.
                    lp.height = (int) Math.round(galMonthValues[monthIndex] / (galMonthTopValue / 1.0) * screenHeight);
                }
                barView.setLayoutParams(lp);
                // Wraps from January back to December, index 11.
                if (--monthIndex < 0) monthIndex = 11;
            }
        }

        // Ensure labels are in front of the scaled chart bars
        _rlGalPerMonthLabels.bringToFront();
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propName, boolean status) {
        // Only logs whether a property write succeeded for the tracked device; it never redraws
        // the chart.
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
        } else {
            if (getActivity() == null) {
                Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
            } else {
                // The incoming key is matched against the tracked device's DSN.
                if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
                    Log.i(LOG_TAG, "onPropertyUpdated: " + propName + (status ? " updated successfully" : " failed to update"));
                }
            }
        }
    }

    // Process device changes for device selection from MainActivity
    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        // The three change callbacks all go through processDeviceOrPropertyChange, and the tag
        // starts each of their log lines.
        String method_tag = "onCurrentDeviceChanged: ";
        processDeviceOrPropertyChange(method_tag, currentDeviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        String method_tag = "onPropertyChanged: ";
        processDeviceOrPropertyChange(method_tag, deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean success) {
        // Failed status changes are dropped without a redraw.
        if (success) {
            String method_tag = "onDeviceStatusChanged: ";
            processDeviceOrPropertyChange(method_tag, deviceKey);
        }
    }

    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
        } else {
            // The null check runs first, so isDestroyed is never called on a missing activity.
            if (getActivity() == null || /* API >= 17 */ getActivity().isDestroyed()) {
                Log.e(LOG_TAG, "Bad activity");
            } else {
                if (_garbeliaDevice != null) {
                    // Only events for the tracked device's DSN cause a redraw; events for other
                    // devices are ignored.
                    if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
                        String connectstatus = (_dataModel.getSoftenerDevice(_deviceKey)).getDeviceState();
                        Log.i(LOG_TAG, method_tag + "Connect Status: " + connectstatus);
                        // The offline message is logged only when the state changes, but updateUI
                        // runs on every matching event, even when the state is the same.
                        if (!_lastConnectionState.equals(connectstatus)) {
                            _lastConnectionState = connectstatus;
                            if (connectstatus.equals(GarbeliaCommons.OFFLINE) || connectstatus.equals(GarbeliaCommons.UNKNOWN)) {
                                Log.i(LOG_TAG, method_tag + "garbelia system has gone offline");
                            }

                        }
                        updateUI();
                    }
                } else {
                    Log.w(LOG_TAG, method_tag + "ignoring change for null garbelia device");
                }
            }
        }
    }

    @Override
    public void onDeviceListChanged() {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
        } else {
            // Checking for NO_DEVICE keeps this alert from appearing again after onSelect or an
            // earlier call has already set that status.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
                // Attempt to prevent multiple "No Garbelia systems found" alert popups
                if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                    MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                            getString(R.string.add_garbelia_system_message));
                    MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
                }
            } else if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                // The key is still registered, so the device reference is refreshed and the method
                // returns before the key and lockout are cleared below.
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_garbelia_system_not_available_title),
                        getString(R.string.water_usage_stale_message));
                MainActivity.getInstance().openDrawerMenu();
            }
            // Reached when the list is empty or the key has gone. This clears MainActivity's key
            // and turns off the dealer bypass lockout, while this fragment's static _deviceKey
            // keeps its old value until the next onCreate.
            MainActivity.clear_deviceKey();
            MainActivity.set_dealerBypassLockout(false);
        }
    }

    /**
     * LAN state changes and LAN mode results need no change to the chart, so both handlers do
     * nothing.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean success) {
    }

    @Override
    public void onLanModeResult(String deviceName, boolean success) {
    }

}
