/*
 * Draws a 24-hour water-usage bar chart for the selected softener device and keeps it current
 * while its tab is shown. onCreateView sizes the views from fractions of the screen size and sets
 * the hour labels. updateUI reads 24 stored hourly values from the shared data model, derives the
 * in-progress hour, picks a rounded axis top, and sets the heights of the axis labels, average
 * marker and bars. onSelect runs when the tab is selected or the fragment resumes; it registers
 * this fragment as a data-model listener, starts a five-minute repeating report request for online
 * or LAN devices, and draws the chart, while onPause removes both the listener and the request.
 * The device, key, pause, stop and last-connection-state fields are static, so every instance
 * shares them, and the listener callbacks redraw only while not paused and only for the device
 * whose DSN matches.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Calendar;
import java.util.Locale;

/**
 * Implements the data-model listener so that device, property and device-list changes reach
 * processDeviceOrPropertyChange and onDeviceListChanged; it is registered only from onSelect until
 * onPause.
 */
public class GarbeliaFlow24HourPageFrag
    extends Fragment
    implements GarbeliaDataModel.GarbeliaDeviceListener  {
    private final static String LOG_TAG = "Cul-Flow24hourFrag";
    /**
     * Count of bar slots: the first 24 chart_bar views take stored hours and the 25th takes the
     * current hour, and the same number divides the day's usage for the average marker.
     */
    private static final int MAX_NUM_HOUR_BARS = 25;

    // Scaling of bar graph as a percentage of screen resolution
    private final static Double CHART_BAR_WIDTH_SCALE = 0.02170;
    private final static Double HOUR_LABELS_HEIGHT_SCALE = 0.04080;
    private final static Double GAL_HOURS_LEGEND_SPACE_HEIGHT_SCALE = 0.04620;
    private final static Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.08210;
    private final static Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.08449999999999999;
    private final static Double HOURS_LEGEND_RIGHT_SPACE_WIDTH_SCALE = 0.02420;
    /**
     * Full bar height for a value equal to the axis top: 0.4633 of a 1920-pixel screen height
     * rounds to 890 pixels.
     */
    private final static Double MAX_CHART_BAR_SIZE_SCALE = 0.46330;

    /**
     * Static, so shared by every instance: onSelect and onDeviceListChanged set the device and
     * key, and the periodic runnable reads the key.
     */
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;
    private static String _deviceKey = null;
    /**
     * _appPaused is set in onPause and cleared only in onSelect, and while it is set every
     * listener callback returns early. _appStopped starts true, so the first onResume with the tab
     * selected runs onSelect.
     */
    static boolean _appPaused = false;
    private static boolean _appStopped = true;
    /**
     * Last connection state seen, starting at UNKNOWN; onSelect records online or LAN states and
     * processDeviceOrPropertyChange records any change.
     */
    private static String _lastConnectionState = GarbeliaCommons.UNKNOWN;

    private GarbeliaDataModel _dataModel;
    private View                  mView;
    /**
     * Set from outside through setTabSelected; onResume reruns onSelect only when it is true.
     */
    private boolean _tabSelected = false;

    private LinearLayout _chartBars;
    private LinearLayout _hourLabels;
    private RelativeLayout _galPerHourLabels;
    private LinearLayout _average;

    private TextView _firstHourLabel;
    private TextView _secondHourLabel;
    private TextView _thirdHourLabel;
    private TextView _fourthHourLabel;
    private TextView _fifthHourLabel;
    /**
     * Pixel height of the hour-label row, saved in onCreateView and added to every axis label's
     * bottom margin so the labels sit above that row.
     */
    private int _bottom_legend_height;

    private Handler _periodicPropUpdateHandler;
    /**
     * Once started it reposts itself every 300000 ms (five minutes); onSelect, onPause and
     * onDeviceListChanged remove it.
     */
    private Runnable runnableCode;

    /**
     * One slot per stored hour, refilled from the data model at the start of each updateUI.
     */
    long[] gal_hour_values;

    public static GarbeliaFlow24HourPageFrag newInstance() {
        return new GarbeliaFlow24HourPageFrag();
    }

    public GarbeliaFlow24HourPageFrag () {
        _dataModel = GarbeliaDataModel.getInstance();
        // Handler() binds to the looper of the constructing thread, so the runnable runs on that
        // thread.
        _periodicPropUpdateHandler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                // Do something here on the main thread
                Log.w(LOG_TAG, "Periodic runnable called on main thread, force update properties - toggle to 1");
                // Asks the data model to turn the wifi report on for the shared device key, read
                // at each run so it follows a later change of key.
                _dataModel.setWifiReport(_deviceKey, true);

                //Assuming this runnableCode needs to run every 5 min
                //We need to call again if we want it to run again after specified time
                _periodicPropUpdateHandler.postDelayed(this, 300000L);
            }
        };

        gal_hour_values = new long[24];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the device key is taken here; the device object is looked up later in onSelect.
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
        Log.i(LOG_TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.garbelia_flow_24hour, container, false);

        TextView gal_hour_legend_tv = (TextView) mView.findViewById(R.id.tvGalHourLegendLabel);

        _chartBars = (LinearLayout) mView.findViewById(R.id.llChartBars);
        _galPerHourLabels = (RelativeLayout) mView.findViewById(R.id.rlGalHourLabels);
        _average = (LinearLayout) mView.findViewById(R.id.llAverage);
        // Raised above its siblings so the average marker is drawn over them.
        _average.bringToFront();

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) gal_hour_legend_tv.getLayoutParams();
        // Top margin as a fraction of screen height, e.g. 0.0462 × 1920 = 88.7, rounded to 89
        // pixels.
        rlp.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * GAL_HOURS_LEGEND_SPACE_HEIGHT_SCALE);
        gal_hour_legend_tv.setLayoutParams(rlp);

        // Set up the chart bars to have the correct percentage of space for bars, lead out
        // and lead in space.
        for (int childIndex = 0; childIndex < _chartBars.getChildCount(); childIndex++) {
            // Direct children are either frames holding a chart_bar-tagged view or the left and
            // right spacers; only the tagged grandchildren and the two spacers matched by id get a
            // new width.
            View v = _chartBars.getChildAt(childIndex);
            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    View sv = ((ViewGroup) v).getChildAt(j);
                    // for child of chart_bar frame layout
                    if (sv.getTag() != null) {
                        if (sv.getTag().equals("chart_bar")) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sv.getLayoutParams();
                            // Set the width of the bars to scale based on the width of the device screen
                            lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_BAR_WIDTH_SCALE);
                            sv.setLayoutParams(lp);
                        }
                    }
                }
            } else if(v.getId() == R.id.spBarsLeftBuffer) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            } else if(v.getId() == R.id.spBarsRightBuffer){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            }
        }

        // Set up the number labels for 24 hour clock clock based on the current time.
        Calendar rightNow = Calendar.getInstance();
        // HOUR_OF_DAY runs 0..23.
        int hr_of_day = rightNow.get(Calendar.HOUR_OF_DAY);

        int prev_hr;
        String time_period_label;

        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        _fifthHourLabel = (TextView) mView.findViewById(R.id.tvFifthHourLabel);
        _fifthHourLabel.setTypeface(rubik_reg);
        // measure(0,0) asks for an unconstrained size so the width is known before layout; the
        // fifth label's text comes from the layout, since nothing here sets it.
        _fifthHourLabel.measure(0,0);
        int fifth_hour_label_width = _fifthHourLabel.getMeasuredWidth();

        _fourthHourLabel = (TextView) mView.findViewById(R.id.tvFourthHourLabel);
        _fourthHourLabel.setTypeface(rubik_reg);
        // Steps back six hours and wraps through 24 when the result is zero or less, so an exact 0
        // becomes 24, which prints as 12AM. At 14:xx the labels come out fourth 8AM, third 2AM,
        // second 8PM and first 2PM.
        prev_hr = (hr_of_day - 6) > 0 ? (hr_of_day - 6) : (hr_of_day - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        // prev_hr % 12 maps 0, 12 and 24 to 12; for example 20 becomes 8 with PM.
        _fourthHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));

        _thirdHourLabel = (TextView) mView.findViewById(R.id.tvThirdHourLabel);
        _thirdHourLabel.setTypeface(rubik_reg);
        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _thirdHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));

        _secondHourLabel = (TextView) mView.findViewById(R.id.tvSecondHourLabel);
        _secondHourLabel.setTypeface(rubik_reg);
        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _secondHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));


        _firstHourLabel = (TextView) mView.findViewById(R.id.tvFirstHourLabel);
        _firstHourLabel.setTypeface(rubik_reg);
        // After four six-hour steps the value has gone round a full day, so the first label shows
        // the current clock hour, the text updateUI expects.
        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _firstHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));
        // Measured after its text is set, so the margin below uses the real label width.
        _firstHourLabel.measure(0,0);
        int first_hour_label_width = _firstHourLabel.getMeasuredWidth();

        // Set up the margins/spacing for the number labels for each hours
        // Compensate for the width of the number label
        _hourLabels = (LinearLayout) mView.findViewById(R.id.llHourLabels);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _hourLabels.getLayoutParams();
        // Row height as a fraction of screen height, e.g. 0.0408 × 1920 = 78.3, rounded to 78
        // pixels, and kept for the axis-label margins in updateUI.
        lp.height = (int) Math.round(MainActivity.get_deviceScreenHeight() * HOUR_LABELS_HEIGHT_SCALE);
        _bottom_legend_height = lp.height;

        // On phones the row margins are pulled in by a sixth of the end labels' widths: a 90-pixel
        // first label on a 1080-pixel screen gives 89 − 15 = 74 pixels of left margin.
        if (MainActivity.getInstance().isTablet()) {
            lp.leftMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
            lp.rightMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
        } else {
            lp.leftMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE)
                    - (int) Math.round(first_hour_label_width/6.0);
            lp.rightMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE)
                    - (int) Math.round(fifth_hour_label_width/6.0);
        }

        return mView;
    }

    /**
     * Repeats the label-text and row-margin steps of onCreateView for the current hour, without
     * the typeface and height setup, and applies the params; updateUI calls it on the first draw
     * and whenever the first label no longer matches the current hour.
     */
    private void setBottomLegend(){
        // Set up the number labels for 24 hour clock clock based on the current time.
        Calendar rightNow = Calendar.getInstance();
        int hr_of_day = rightNow.get(Calendar.HOUR_OF_DAY);

        int prev_hr;
        String time_period_label;

        _fifthHourLabel.measure(0,0);
        int fifth_hour_label_width = _fifthHourLabel.getMeasuredWidth();

        prev_hr = (hr_of_day - 6) > 0 ? (hr_of_day - 6) : (hr_of_day - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _fourthHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));

        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _thirdHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));

        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _secondHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));

        prev_hr = (prev_hr - 6) > 0 ? (prev_hr - 6) : (prev_hr - 6 + 24);
        time_period_label = "AM";
        if (prev_hr >= 12 && prev_hr < 24) {
            time_period_label = "PM";
        }
        _firstHourLabel.setText(String.format(Locale.getDefault(), "%d%s", prev_hr%12 == 0 ? 12 : prev_hr%12, time_period_label));
        _firstHourLabel.measure(0,0);
        int first_hour_label_width = _firstHourLabel.getMeasuredWidth();

        // Set up the margins/spacing for the number labels for each hours
        // Compensate for the width of the number label
        _hourLabels = (LinearLayout) mView.findViewById(R.id.llHourLabels);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _hourLabels.getLayoutParams();

        if (MainActivity.getInstance().isTablet()) {
            lp.leftMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
            lp.rightMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
        } else {
            lp.leftMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE)
                    - (int) Math.round(first_hour_label_width/6.0);
            lp.rightMargin = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE)
                    - (int) Math.round(fifth_hour_label_width/6.0);
        }

        _hourLabels.setLayoutParams(lp);
    }

    /**
     * Adds this fragment to the data model's listeners; onSelect calls it and onPause undoes it
     * through stopListening, and both do nothing when no data model instance exists.
     */
    protected void startListening() {
        if (_dataModel != null)
        {
            Log.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(this);
        }
    }

    protected void stopListening() {
        if (_dataModel != null)
        {
            Log.i(LOG_TAG, "stopListening:");
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "onResume:");

        // This runs after an onStop or an onPause, so the listener and runnable stopped in
        // onPause start again.
        if (_appStopped || _appPaused) {
            // Redo the selection setup when coming back from a stop while this tab is selected
            if (_tabSelected) {
                // The stop flag is cleared only on this path, so it stays set until a resume with
                // the tab selected.
                _appStopped = false;
                onSelect();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        // Set first, so listener callbacks that arrive during the pause return early.
        _appPaused = true;

        // Stops the repeating report request; onSelect posts it again.
        _periodicPropUpdateHandler.removeCallbacks(runnableCode);

        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // Read by onResume to decide whether onSelect must run again.
        _appStopped = true;
        super.onStop();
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
     * Starts listening even when no device is found, so onDeviceListChanged can still react; the
     * chart is drawn only when a device object exists.
     */
    public void onSelect() {
        Log.i(LOG_TAG, "onSelect:");

        _appPaused = false;

        // UI initialization
        startListening();

        // Refreshes the shared device object; when the key is null, the object from an earlier
        // call stays in place.
        if (_deviceKey != null && _dataModel != null) {
            _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null) {
            String deviceState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

            Log.i(LOG_TAG, "onSelect: Connection Status: " + deviceState);
            // Only online or LAN-mode devices get the repeating request; removing it first stops a
            // second selection from starting a second five-minute chain, and post runs the first
            // request at once.
            if (deviceState.equals(GarbeliaCommons.ONLINE) || deviceState.equals(GarbeliaCommons.LAN_MODE)) {
                _lastConnectionState = deviceState;
                //Clear runnable in main thread if already running and post periodic runnable
                _periodicPropUpdateHandler.removeCallbacks(runnableCode);
                _periodicPropUpdateHandler.post(runnableCode);
            } else {
                if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                    Log.i(LOG_TAG, "onSelect: Garbelia device offline firs time");
                }
            }
            // The true argument forces setBottomLegend, so the hour labels are rebuilt on each
            // selection.
            updateUI(true);
        } else {
            // The NO_DEVICE status is what onDeviceListChanged checks so that its empty-list alert
            // is shown once.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            // An empty key list means no units at all, so an alert offers to add one; otherwise
            // the key names a unit that is gone, so a toast is shown and the drawer opened for a
            // new choice.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                Log.e(LOG_TAG, "onSelect: no longer have garbelia units");
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
            } else {
                Log.w(LOG_TAG, "onSelect: garbelia unit no longer available");
                MainActivity.showToast(getString(R.string.water_usage_garbelia_system_not_available_title));
                MainActivity.getInstance().openDrawerMenu();
            }

        }
    }

    /**
     * Derives every chart height from the data model for the current key, so it needs _deviceKey
     * set and the views from onCreateView; first_call forces the hour labels to be rebuilt.
     */
    private void updateUI(boolean first_call)
    {
        long gal_hour_day_total = 0;
        long gal_hour_max_value = 0;
        long gal_hour_avg_value = 0;
        // The axis top stays 10 when the largest value is 10 or less, so the later divisions by it
        // never divide by zero.
        long gal_hour_top_label = 10;
        long calculated_hour_total_now = 0;
        int max_bar_height = 0;
        int bar_updated = 0;
        // Starts at 6 and drops by one per axis label, placing labels at 6/6, 5/6 and so on of the
        // axis top.
        int label_multiplier = 6;
        int top_gal_hr_label_width = 0;

        // Slots 0..23 hold the data model's hour 1 to hour 24 values.
        gal_hour_values[0] = _dataModel.getHour1Usage(_deviceKey);
        gal_hour_values[1] = _dataModel.getHour2Usage(_deviceKey);
        gal_hour_values[2] = _dataModel.getHour3Usage(_deviceKey);
        gal_hour_values[3] = _dataModel.getHour4Usage(_deviceKey);
        gal_hour_values[4] = _dataModel.getHour5Usage(_deviceKey);
        gal_hour_values[5] = _dataModel.getHour6Usage(_deviceKey);
        gal_hour_values[6] = _dataModel.getHour7Usage(_deviceKey);
        gal_hour_values[7] = _dataModel.getHour8Usage(_deviceKey);
        gal_hour_values[8] = _dataModel.getHour9Usage(_deviceKey);
        gal_hour_values[9] = _dataModel.getHour10Usage(_deviceKey);
        gal_hour_values[10] = _dataModel.getHour11Usage(_deviceKey);
        gal_hour_values[11] = _dataModel.getHour12Usage(_deviceKey);
        gal_hour_values[12] = _dataModel.getHour13Usage(_deviceKey);
        gal_hour_values[13] = _dataModel.getHour14Usage(_deviceKey);
        gal_hour_values[14] = _dataModel.getHour15Usage(_deviceKey);
        gal_hour_values[15] = _dataModel.getHour16Usage(_deviceKey);
        gal_hour_values[16] = _dataModel.getHour17Usage(_deviceKey);
        gal_hour_values[17] = _dataModel.getHour18Usage(_deviceKey);
        gal_hour_values[18] = _dataModel.getHour19Usage(_deviceKey);
        gal_hour_values[19] = _dataModel.getHour20Usage(_deviceKey);
        gal_hour_values[20] = _dataModel.getHour21Usage(_deviceKey);
        gal_hour_values[21] = _dataModel.getHour22Usage(_deviceKey);
        gal_hour_values[22] = _dataModel.getHour23Usage(_deviceKey);
        gal_hour_values[23] = _dataModel.getHour24Usage(_deviceKey);

        Calendar rightNow = Calendar.getInstance();
        int hour_now = rightNow.get(Calendar.HOUR);
        // Calendar.HOUR runs 0..11, so 0 is shown as 12; at 14:xx this gives 2, and with AM_PM 1
        // the expected text is 2PM, the form setBottomLegend writes into the first label.
        hour_now = (hour_now == 0) ? 12 : rightNow.get(Calendar.HOUR);

        int hour_24_now = rightNow.get(Calendar.HOUR_OF_DAY);
        // The bar loop starts reading stored hours at this slot and wraps after 23.
        int hour_usage_index = hour_24_now;

        String expected_first_hour_label = (hour_now) + (rightNow.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
        // Rebuilds the hour labels only on the first call or once the hour has moved on since they
        // were last set.
        if (first_call || !_firstHourLabel.getText().toString().equals(expected_first_hour_label)) {
            setBottomLegend();
        }

        // hour_index is 1-based. When it equals the current 24-hour value, the running total
        // covers the first hour_24_now stored hours. At 0:xx no index matches, so the current-hour
        // usage is set after the loop to today's whole total.
        int hour_index = 1;
        for (long hour_total : gal_hour_values) {
            gal_hour_day_total += hour_total;
            if (hour_total > gal_hour_max_value) gal_hour_max_value = hour_total;

            if (hour_index == hour_24_now) {
                // At 14:xx, once slots 0..13 sum to 120 and the day's total is 150, the current
                // hour is 30; a negative difference is clamped to 0. The loop then keeps adding
                // the remaining slots to the day total and the maximum.
                calculated_hour_total_now = _dataModel.getTotalGallonsToday(_deviceKey) - gal_hour_day_total;
                if (calculated_hour_total_now < 0) calculated_hour_total_now = 0;
                if (calculated_hour_total_now > gal_hour_max_value) gal_hour_max_value = calculated_hour_total_now;
            }
            hour_index += 1;
        }
        if (hour_24_now == 0) {
            calculated_hour_total_now = _dataModel.getTotalGallonsToday(_deviceKey);
            if (calculated_hour_total_now > gal_hour_max_value) gal_hour_max_value = calculated_hour_total_now;
        }

        // Both operands are integers, so the division truncates before Math.round: 240 stored plus
        // 30 current is 270, and 270 / 25 gives 10.
        gal_hour_avg_value = Math.round( (gal_hour_day_total + calculated_hour_total_now)/MAX_NUM_HOUR_BARS );
        Log.i(LOG_TAG, "updateUI: Calculated hour usage now - " + calculated_hour_total_now + ", hour usage max - " + gal_hour_max_value +
            ", hour usage avg - " + gal_hour_avg_value);

        // Calculate the max number of gallons to display at the top of the graph rounded up to the next 1000's, 100's, or 10's
        if (gal_hour_max_value > 10000) {
            gal_hour_top_label = ((long) Math.ceil((double) gal_hour_max_value / 1000.0)) * 1000;
        } else if (gal_hour_max_value > 1000) {
            gal_hour_top_label = ((long) Math.ceil((double) gal_hour_max_value / 100.0)) * 100;
        } else if (gal_hour_max_value > 100) {
            gal_hour_top_label = ((long) Math.ceil((double) gal_hour_max_value / 10.0)) * 10;
        } else if (gal_hour_max_value > 10) {
            gal_hour_top_label = (long) Math.ceil((double) gal_hour_max_value);
        }

        // Calculate the maximum size of the data bars in the chart to correspond to a bar that would match the
        // maximum number of gallons rounded up to the next 1000, 100, or 10.
        max_bar_height = (int) Math.round(MainActivity.get_deviceScreenHeight() * MAX_CHART_BAR_SIZE_SCALE);

        // Start at the top of the graph and then calculate each line's position based on the
        // maximum number of gallons that is to be represented by a data bar of MAX_CHART_BAR_SIZE.
        for (int index = 0; index < _galPerHourLabels.getChildCount(); index++) {
            View v = _galPerHourLabels.getChildAt(index);
            // Only TextView children are axis labels; with an axis top of 350, successive labels
            // read 350, 292, 233, 175, 117, 58 and 0.
            if (v instanceof TextView) {
                int label_value = (int) Math.round(gal_hour_top_label * (label_multiplier/6.0));

                ((TextView) v).setText(String.format(Locale.getDefault(), "%d", label_value));
                // Child 0 is measured after its text is set, and its width later centres the label
                // column in the right-hand space.
                if (index == 0) {
                    v.measure(0,0);
                    top_gal_hr_label_width = v.getMeasuredWidth();
                }

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // A positive label sits at its value's bar height above the hour-label row,
                // lowered by a third of its text size: 175 of 350 with an 890-pixel bar and a
                // 78-pixel row gives 445 + 78, less that offset.
                if(label_value > 0) {
                    rlp.bottomMargin = (int) Math.round((label_value / ((double) gal_hour_top_label / 1.0)) * max_bar_height)
                            - (int) Math.round(((TextView) v).getTextSize() / 3.0) + _bottom_legend_height;
                } else {
                    // A label of zero or below uses the smaller one-fifth text-size offset from
                    // the hour-label row.
                    int bar_pixels = (int) Math.round((label_value / ((double) gal_hour_top_label / 1.0)) * max_bar_height);
                    rlp.bottomMargin = _bottom_legend_height + bar_pixels
                                    - (int) Math.round(((TextView) v).getTextSize() / 5.0);
                }
                v.setLayoutParams(rlp);

                label_multiplier -=  1;
            }
        }

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) _average.getLayoutParams();
        // The average marker uses the unrounded bar scale: an average of 10 against an axis top of
        // 350 on a 1920-pixel screen is 25.4, rounded to 25 pixels.
        rlp.height = (int) Math.round((gal_hour_avg_value / (((double) gal_hour_top_label) / 1.0)) * MAX_CHART_BAR_SIZE_SCALE
                        * MainActivity.get_deviceScreenHeight());
        _average.setLayoutParams(rlp);

        // Bars are visited in child order, skipping anything not tagged chart_bar, and each tagged
        // view advances both the bar count and the stored-hour slot.
        for (int index = 0; index < _chartBars.getChildCount(); index++) {
            View v = _chartBars.getChildAt(index);

            if (v instanceof ViewGroup) {
                for (int child_index = 0; child_index < ((ViewGroup) v).getChildCount(); child_index++) {
                    View sv = ((ViewGroup) v).getChildAt(child_index);
                    // for child of chart_bar frame layout
                    if (sv.getTag() != null) {
                        if (sv.getTag().equals("chart_bar")) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sv.getLayoutParams();

                            // The first 24 tagged bars take stored slots starting at the current
                            // 24-hour slot, so at 14:xx they show slots 14..23 then 0..13; the
                            // 25th takes the derived current-hour usage.
                            if (++bar_updated < MAX_NUM_HOUR_BARS) {
                                lp.height = (int) Math.round((gal_hour_values[hour_usage_index] / (((double) gal_hour_top_label) / 1.0)) * max_bar_height);
                            } else {
                                if (hour_24_now == 24) {
                                    lp.height = (int) Math.round((_dataModel.getTotalGallonsToday(_deviceKey) / ((double) gal_hour_top_label / 1.0)) * max_bar_height);
                                } else {
                                    lp.height = (int) Math.round((calculated_hour_total_now / ((double) gal_hour_top_label / 1.0)) * max_bar_height);

                                }
                            }
                            // A zero height is raised to 2.25 dp so the bar for an hour with no
                            // usage stays visible.
                            if(lp.height == 0){
                                lp.height = MainActivity.getInstance().dp_to_px((float) 2.25);
                            }
                            sv.setLayoutParams(lp);

                            hour_usage_index += 1;
                            // Wraps from slot 23 back to 0.
                            if (hour_usage_index > 23) hour_usage_index = 0;
                        }
                    }
                }
            }
        }

        rlp = (RelativeLayout.LayoutParams) _galPerHourLabels.getLayoutParams();
        // Centres the label column in the right-hand chart space: for a 40-pixel top label on a
        // 1080-pixel screen, (91.26 − 40) / 2 = 25.6, rounded to 26 pixels.
        rlp.rightMargin =(int) Math.round((MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE
                            - top_gal_hr_label_width)/2.0);
        _galPerHourLabels.setLayoutParams(rlp);
        // Raised above its siblings once its sizes are set.
        _galPerHourLabels.bringToFront();
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
        // Property results are only logged, and only for the shown device while the fragment is
        // attached and not paused.
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
            return;
        }

        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn()))
        {
            Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + ((success == true) ? " updated successfully" : " failed to update"));
        }
    }

    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey)
    {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        // Only a reported change leads to a redraw.
        if (changed)
        {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    /**
     * Shared path for device, property and status callbacks: after the pause, detach and activity
     * checks it redraws only when the key matches the shown device's DSN, passing false so the
     * hour labels are rebuilt only when the hour has changed.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key)
    {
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
                // The state is read through the shared _deviceKey, not the key passed in.
                String connectionState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                Log.i(LOG_TAG, method_tag + "Connect Status: " + connectionState +
                        ", Unit status: " + _dataModel.getUnitStatus(_deviceKey));
                // Records a new connection state, so the next callback compares against it.
                if (!_lastConnectionState.equals(connectionState)) {
                    _lastConnectionState = connectionState;

                    if (connectionState.equals(GarbeliaCommons.OFFLINE)) {
                    } else {
                        if (connectionState.equals(GarbeliaCommons.UNKNOWN)) {
                        } else {
                        }
                    }
                }
                updateUI(false);
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring change for null garbelia device");
        }
    }

    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {

    }

    @Override
    public void onDeviceListChanged() {
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
            return;
        }

        // An empty list shows the add-a-system alert only when the status is not already
        // NO_DEVICE, then sets it, so repeated empty updates alert once; either way it goes on to
        // clear the current device below.
        if (_dataModel.getDeviceKeys().isEmpty()) {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        } else {
            // If the current key is still registered, the device object is refreshed and nothing
            // is cleared.
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_garbelia_system_not_available_title),
                        getString(R.string.water_usage_stale_message));
                MainActivity.getInstance().openDrawerMenu();
            }

        }
        // Reached when the list is empty or the key was removed: the key is cleared here and in
        // MainActivity, the repeating request is stopped and the dealer bypass lockout is turned
        // off, so later change callbacks are ignored until a device is selected again.
        MainActivity.clear_deviceKey();
        _deviceKey = null;
        _garbeliaDevice = null;
        _periodicPropUpdateHandler.removeCallbacks(runnableCode);
        MainActivity.set_dealerBypassLockout(false);
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean isInLanMode) {
    }
}
