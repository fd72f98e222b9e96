/*
 * Draws a seven-day bar chart of daily filtered ounces for the current device, with value labels
 * on the y axis, a line for the weekly average and one-letter day labels under the bars.
 * onCreateView sizes every column, spacer and label as a fraction of the screen size reported by
 * MainActivity. It also loads the label font. onSelect, called directly or from onResume for the
 * selected tab, registers the fragment as a data-model listener and fetches the device. It then
 * calls updateUI, which reads seven daily properties and turns them into bar heights and label
 * positions. Later change callbacks rerun updateUI, but only while the fragment is attached and
 * not paused; the static fields hold this state for every instance of the class.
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

public class GarbeliaFilterWeekPageFrag extends Fragment implements
        GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-FilterWeekFrag";

    /**
     * Layout factors, each a fraction of the screen width or height; on a 1080-pixel-wide screen a
     * bar column gets round(1080 * 0.0604) = 65 px.
     */
    private static final Double CHART_BAR_WIDTH_SCALE = 0.0604;
    private static final Double DAYS_LABELS_HEIGHT_SCALE = 0.0408;
    private static final Double GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE = 0.0462;
    private static final Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.1039;
    private static final Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.12560000000000002;

    /**
     * Fraction of the screen height given to a bar whose value equals the top axis label; no bar
     * or label is placed higher.
     */
    private static final Double MAX_CHART_BAR_SIZE_SCALE = 0.5033;

    /**
     * Static, so the device and its key are shared by every instance of this fragment and outlive
     * any one view.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    private static String _deviceKey = null;

    /**
     * Set in onPause and cleared only in onSelect; while it is true, every change callback returns
     * without touching the views.
     */
    static boolean _appPaused = false;
    /**
     * Starts true, so the first onResume of a selected tab goes on to onSelect.
     */
    private static boolean _appStopped = true;

    /**
     * Last state seen, compared in processDeviceOrPropertyChange to spot a change; onSelect stores
     * only the online or LAN-mode states.
     */
    private static String _lastConnectionState = GarbeliaCommons.UNKNOWN;

    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    private GarbeliaCommons _cullCommon = GarbeliaCommons.getInstance();

    private LinearLayout _llAverage;
    private LinearLayout _llChartBars;
    private RelativeLayout _rlOzPerDayLabels;

    /**
     * Set from outside through setTabSelected and read only in onResume, to decide whether
     * listening restarts.
     */
    private boolean _tabSelected = false;


    /**
     * Builds a fragment with no arguments; the device key comes from MainActivity in onCreate.
     */
    public static GarbeliaFilterWeekPageFrag newInstance() {
        GarbeliaFilterWeekPageFrag tab = new GarbeliaFilterWeekPageFrag();

        return tab;
    }

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment.
     */
    public GarbeliaFilterWeekPageFrag() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dataModel = GarbeliaDataModel.getInstance();

        if (_dataModel != null) {

			/* retrieve the current garbelia device */

            if (MainActivity.have_deviceKey()) {
                // The key is copied into a static field, so it stays in place if MainActivity
                // later clears its own key.
                _deviceKey = MainActivity.get_deviceKey();
                Log.i(LOG_TAG, "onCreate: set my device to "
                        + _deviceKey);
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

        View view = inflater.inflate(R.layout.garbelia_filter_week, container, false);

        TextView oz_day_legend_tv =
                (TextView) view.findViewById(R.id.tvOzDayLegendLabel);

        _llChartBars =
                (LinearLayout) view.findViewById(R.id.llChartBars);

        LinearLayout days_labels_ll =
                (LinearLayout) view.findViewById(R.id.llDaysLabels);

        _rlOzPerDayLabels =
                (RelativeLayout) view.findViewById(R.id.rlOzDayLabels);

        _llAverage = (LinearLayout) view.findViewById(R.id.llAverage);
        // bringToFront moves the average line to the end of its parent's children, so it draws
        // over its siblings.
        _llAverage.bringToFront();

		/* set the layout heights for the per-day and legend labels */

        RelativeLayout.LayoutParams rlp =
                (RelativeLayout.LayoutParams) days_labels_ll.getLayoutParams();
        // Label row height from screen height, e.g. round(2000 * 0.0408) = 82 px.
        rlp.height = (int) Math.round(MainActivity.get_deviceScreenHeight() *
                DAYS_LABELS_HEIGHT_SCALE);
        days_labels_ll.setLayoutParams(rlp);

        RelativeLayout.LayoutParams legend_rlp =
                (RelativeLayout.LayoutParams) oz_day_legend_tv.getLayoutParams();
        // Gap above the legend, e.g. round(2000 * 0.0462) = 92 px on a 2000 px screen.
        legend_rlp.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() *
                GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE);
        oz_day_legend_tv.setLayoutParams(legend_rlp);

		/* set the layout width for the chart columns */

        for (int i = 0; i < _llChartBars.getChildCount(); i++) {
            View v = _llChartBars.getChildAt(i);

            // Each LinearLayout child is a bar column, and all of them get the same width;
            // updateUI later sets their heights.
            if (v instanceof LinearLayout) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_BAR_WIDTH_SCALE);
                v.setLayoutParams(lp);
            } else if (v.getId() == R.id.spBarsLeftBuffer) {
                // The left spacer is round(1080 * 0.1039) = 112 px on a 1080 px screen and the
                // right one round(1080 * 0.1256) = 136 px, which sets the chart's margins.
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_LEFT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            } else if (v.getId() == R.id.spBarsRightBuffer) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_RIGHT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            }
        }

		/* format the text font for day labels */
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // The font is loaded once from the app assets and applied to both the day and the axis
        // labels.
        Typeface typeface = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        int day_label_index;


		/* set the day on each column - start with the current day */
        Calendar calendar = Calendar.getInstance();

        // DAY_OF_WEEK runs 1 to 7. For 7, the modulus gives 0 and the counter starts at 7, but 7 %
        // 7 is 0 again, so the first label asks for entry 0 either way.
        if ((calendar.get(Calendar.DAY_OF_WEEK) % 7) == 0) {
            day_label_index = 7;
        } else {
            day_label_index = calendar.get(Calendar.DAY_OF_WEEK) % 7;
        }

        // Each TextView takes the next entry, modulo 7; starting at 4, the labels ask for entries
        // 4, 5, 6, 0, 1, 2, 3.
        for (int i = 0; i < days_labels_ll.getChildCount(); i++) {
            View v = days_labels_ll.getChildAt(i);

            if (v instanceof TextView) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                // Labels get the same width factor as the bar columns, so each letter sits under
                // its bar.
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_BAR_WIDTH_SCALE);
                v.setLayoutParams(lp);

                ((TextView) v).setTypeface(typeface);

                // clear it out and re-set
                ((TextView) v).setText("");
                ((TextView) v).setText(String.valueOf(_cullCommon.getDayOfWeek(day_label_index % 7).charAt(0)));

                // Only TextViews advance the counter; the spacers do not use up a day.
                day_label_index++;
            } else if (v.getId() == R.id.spDaysLabelsLeftBuffer) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_LEFT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            } else if (v.getId() == R.id.spDaysLabelsRightBuffer) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = (int) Math.round(MainActivity.get_deviceScreenWidth() *
                        CHART_RIGHT_SPACE_WIDTH_SCALE);
                v.setLayoutParams(lp);
            }
        }

		/* format the axis labels for font */
        for (int i = 0; i < _rlOzPerDayLabels.getChildCount(); i++) {
            View v = _rlOzPerDayLabels.getChildAt(i);

            // Space is not a TextView, so this branch only adds a log line; other children fall
            // through to the typeface.
            if (v instanceof Space) {
                Log.i(LOG_TAG, "onCreateView: skipping set typeface for space instance");
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            }
        }

        // bring axis labels forward to overlay vertical bars
        _rlOzPerDayLabels.bringToFront();

        // Bar heights and label values are not set here; they wait for updateUI, which is reached
        // through onSelect.
        return view;

    }

    /* *******************************************************************
        GARBELIA DATA MODEL - helper method to start Garbelia listener
       ******************************************************************* */
    protected void startListening() {
        // Registers this fragment for data-model callbacks; onSelect calls it each time, and
        // onPause removes it again.
        if (_dataModel != null) {
            Log.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(this);
        }
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - helper method to stop Garbelia listener
       ******************************************************************* */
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
        // Listening restarts here after a stop or a pause, and only for the selected tab, since
        // onPause always stops listening.
        if (_appStopped || _appPaused) {
            if (_tabSelected) {
                _appStopped = false;
                onSelect();
            }
        }
    }

    /**
     * Marks the fragment paused before removing it as a listener, so a callback that still arrives
     * is ignored.
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // The flag is set before super.onStop; onResume clears it again, but only when the tab is
        // selected.
        _appStopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    /**
     * Recording the flag changes nothing at once; it only takes effect at the next onResume.
     */
    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Reattaches to the data model and refreshes the chart. It is the only place that clears
     * _appPaused, so updates stay blocked until it runs.
     */
    public void onSelect() {
        Log.i(LOG_TAG, "onSelect:");
        String current_connection_state;

        _appPaused = false;
        startListening();

		/* there should always be a device key - sanity check */
        if ((null != _deviceKey) && (_dataModel != null)) {
            // The device is fetched only when there is a key; otherwise whatever device the static
            // field already holds is kept.
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null) {

			/* 
             * update the UI now that we're visible, based on the
			 * current garbelia device's properties
			 */

            current_connection_state = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

            Log.i(LOG_TAG, "onSelect: Connection Status: " +
                    current_connection_state);

            // Only the online and LAN-mode states are stored, so a later change away from them is
            // caught in processDeviceOrPropertyChange.
            if (current_connection_state.equals(GarbeliaCommons.ONLINE) ||
                    current_connection_state.equals(GarbeliaCommons.LAN_MODE)) {
                _lastConnectionState = current_connection_state;
            } else {
                if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                    Log.i(LOG_TAG, "onSelect: Garbelia device offline");
                }
            }

            updateUI();

        } else {

			/* no garbelia system available */

            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            // With no devices at all, the user is asked to add one; if other devices exist, a
            // toast shows and the drawer opens so another can be picked.
            if (_dataModel.getDeviceKeys().isEmpty()) {
                Log.e(LOG_TAG, "onSelect: no longer have garbelia units");
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
            } else {
                Log.w(LOG_TAG, "onSelect: still have devices, " +
                        "goto select garbelia unit from drawer menu");
                MainActivity.showToast(
                        getString(R.string.water_usage_garbelia_system_not_available_title));
                MainActivity.getInstance().openDrawerMenu();
            }
        }
    }

    /**
     * Needs _dataModel and _deviceKey set; onSelect and processDeviceOrPropertyChange call it only
     * after checking the device.
     */
    private void updateUI() {
        long oz_day_value, oz_day_max_value = 0, oz_day_avg_value, oz_day_week_total = 0;
        // Index 0 holds filtered_oz_7 and index 6 holds filtered_oz_1, so the first bar shows the
        // oldest day. Index 7 is never set and stays 0.
        long[] oz_day_week_values = new long[8];
        long oz_day_top_label;
        int max_bar_height;

        int i, j;

        // build the values from weekly properties
        oz_day_week_values[0] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_7");
        oz_day_week_values[1] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_6");
        oz_day_week_values[2] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_5");
        oz_day_week_values[3] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_4");
        oz_day_week_values[4] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_3");
        oz_day_week_values[5] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_2");
        oz_day_week_values[6] = _dataModel.getIntProperty(_deviceKey, "filtered_oz_1");
		
		/* the height of a chart bar is determined by the percentage of the maximum value */

		/* The Y labels divide the maximum value to put the math off using the procentage technique.
         * To create integer values which make sense for display purposes, the maximum value needs to be a produce of 10.
		 * 10 oz is the practical minimum we're going to use.
		 */
        for (i = 0; i < oz_day_week_values.length; i++) {
            // The eighth entry is 0, so it adds nothing to the total and does not raise the
            // maximum, which starts at 0.
            oz_day_value = oz_day_week_values[i];
            oz_day_week_total += oz_day_value;
            oz_day_max_value = (oz_day_value > oz_day_max_value) ? oz_day_value : oz_day_max_value;
        }

        // The total is divided as a double, so Math.round rounds to the nearest whole value: a
        // total of 20 gives 3.
        oz_day_avg_value = Math.round(oz_day_week_total / 7.0);

        // Rounds the maximum up to a neat top value: 12345 becomes 13000, 1234 becomes 1300, 123
        // becomes 130 and 37 stays 37.
        if (oz_day_max_value > 10000) {
            oz_day_top_label = (long) Math.ceil(oz_day_max_value / 1000.0) * 1000;
        } else if (oz_day_max_value > 1000) {
            oz_day_top_label = (long) Math.ceil(oz_day_max_value / 100.0) * 100;
        } else if (oz_day_max_value > 100) {
            oz_day_top_label = (long) Math.ceil(oz_day_max_value / 10.0) * 10;
        } else if (oz_day_max_value > 10) {
            oz_day_top_label = (long) Math.ceil(oz_day_max_value);
        } else {
            // A maximum of 10 or less uses 10, which keeps the top label from being 0 in the
            // divisions below.
            oz_day_top_label = 10;
        }

        // Pixel height of a bar at the top label value, e.g. round(2000 * 0.5033) = 1007.
        max_bar_height = (int) Math.round(MainActivity.get_deviceScreenHeight() *
                MAX_CHART_BAR_SIZE_SCALE);

		/* 
		 * since we want labels for 6 (0, 1, 2, 3, 4, 5, and 6) and we have 7 days, we 
		 * can interpolate the linear relationship for each label. max_bar_height is the length 
		 * of a rectangle covering the entire max_bar_height.  First, what's X cups for a given percentage 
		 * of 1.00 (the value of the highest percentage)? BAR_X_CUPS = MAX_OZ * (index/6.0)
		 * Then, how much height equals that percentage?  (BAR_X_CUPS/MAX_OZ)*MAX_HEIGHT
		 */
        j = 6;

        for (i = 0; i < _rlOzPerDayLabels.getChildCount(); i++) {
            View v = _rlOzPerDayLabels.getChildAt(i);

            if (v instanceof TextView) {

                // Labels count down from the top: with a top of 130, the seven TextViews read 130,
                // 108, 87, 65, 43, 22 and 0.
                int label_value = (int) Math.round(oz_day_top_label * (j / 6.0));

                ((TextView) v).setText(String.format(Locale.getDefault(), "%d", label_value));

                RelativeLayout.LayoutParams rlp =
                        (RelativeLayout.LayoutParams) v.getLayoutParams();

                if (label_value > 0) {
                    // Dividing by (top / 1.0) makes this floating-point division; integer division
                    // would give 0 below the top label. The margin puts the label at its value's
                    // height and then lowers it by two-thirds of the text size.
                    rlp.bottomMargin = (int) Math.round(label_value / (oz_day_top_label / 1.0) *
                            max_bar_height) -
                            (int) Math.round(((TextView) v).getTextSize() / 1.5);
                } else {
                    // Only the 0 label reaches this branch, so its margin is just minus the text
                    // size / 3.5, which lifts its text less below the baseline.
                    rlp.bottomMargin = (int) Math.round(label_value / (oz_day_top_label / 1.0) *
                            max_bar_height) -
                            (int) Math.round(((TextView) v).getTextSize() / 3.5);
                }

                v.setLayoutParams(rlp);

                // Only TextViews step the value down, so spacers in the label layout do not use up
                // a step.
                j--;
            }
        }

        /* calculate weekly average for line graph */

        // recall that the y chart labels are distributed at equal intervals from 0 to oz_day_top_label

        RelativeLayout.LayoutParams rlp =
                (RelativeLayout.LayoutParams) _llAverage.getLayoutParams();
        // The average line uses the same scale as the bars: an average of 3 on a top of 10 at 2000
        // px gives round(0.3 * 0.5033 * 2000) = 302.
        rlp.height = (int) Math.round(oz_day_avg_value / (oz_day_top_label / 1.0) *
                MAX_CHART_BAR_SIZE_SCALE * MainActivity.get_deviceScreenHeight());
        _llAverage.setLayoutParams(rlp);


        // j counts only bar columns, so column j shows oz_day_week_values[j] even when spacers sit
        // between the columns.
        for (i = 0, j = 0; i < _llChartBars.getChildCount(); i++) {
            View v = _llChartBars.getChildAt(i);

            if (v instanceof LinearLayout) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) v.getLayoutParams();

                // A day with no usage still gets a 2.25 dp stub, so its column stays visible.
                if (oz_day_week_values[j] == 0) {
                    lp.height = MainActivity.getInstance().dp_to_px(2.25f);
                } else {
                    // The top label is at least the maximum, so no bar is taller than
                    // max_bar_height; 65 of 130 gives half of it.
                    lp.height = (int) Math.round(oz_day_week_values[j] / (oz_day_top_label / 1.0) *
                            max_bar_height);
                }

                v.setLayoutParams(lp);

                j++;
            }

        }

        // bring axis labels forward to our vertical bars
        _rlOzPerDayLabels.bringToFront();


    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle property update
       ******************************************************************* */
    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
		/* see if we can safely update the fragment */
        if (isDetached() || _appPaused) {
            // Same gate as the other callbacks: no work while detached or while paused between
            // onPause and onSelect.
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
            return;
        }

        // Only logs the result for the current device's DSN; the chart is not redrawn here.
        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
            Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName +
                    (success ? " updated successfully" : " failed to update"));
        }
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle current device change
       ******************************************************************* */
    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    /**
     * Left empty: LAN-mode results do not affect this chart.
     */
    @Override
    public void onLanModeResult(String deviceKey, boolean isInLanMode) {
		/* n/a for purifiers */
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle property change
       ******************************************************************* */
    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle device and property change
       ******************************************************************* */
    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
		/* see if we can safely update the fragment */
        if (isDetached() || _appPaused) {
            // Change handler shared by the device, property and status callbacks; method_tag only
            // prefixes its log lines.
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        // A destroyed activity can still be returned after detaching, so it is checked separately
        // from null.
        if (getActivity() == null || getActivity().isDestroyed()) {
            Log.e(LOG_TAG, "Bad activity");
            return;
        }

        // Events for other devices are ignored by comparing the key with the fetched device's DSN.
        if (_garbeliaDevice != null) {
            if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
                String connectionState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                Log.i(LOG_TAG, method_tag + "Connect Status: " + connectionState);

				/* check for connection change */
                if (!_lastConnectionState.equals(connectionState)) {
                    // The new state is stored before the offline check, so an offline state is
                    // logged once and not on every update.
                    _lastConnectionState = connectionState;
                    if (connectionState.equals(GarbeliaCommons.OFFLINE) ||
                            connectionState.equals(GarbeliaCommons.UNKNOWN)) {
                        Log.i(LOG_TAG, method_tag + "garbelia system has gone offline");
                    }
                }

                // The chart is redrawn for any matching event, whether or not the connection state
                // changed.
                updateUI();
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring change for null garbelia device");
        }
    }

    /* ************************************************************************
        GARBELIA DATA MODEL - handle device status change
       ************************************************************************ */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {

        // Status callbacks with an unchanged status are dropped before reaching the shared
        // handler.
        if (changed) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle change in device LAN state
       ******************************************************************* */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {
		/* n/a for purifiers */
    }

    /* *******************************************************************
        GARBELIA DATA MODEL - handle change in list of devices
       ******************************************************************* */
    @Override
    public void onDeviceListChanged() {
		/* see if we can safely update the fragment */
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
            return;
        }

        // If the key is still registered, the device object is refreshed and the method returns
        // before the key is cleared below.
        if (!_dataModel.getDeviceKeys().isEmpty()) {

			/* the device list changed - make sure our system is in the list */

            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
                return;
            } else {
				/* our device is gone - change garbelia unit */
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey +
                        " no longer in the list of registered devices");
                // The current device is gone: the user is warned and the drawer is opened to
                // choose another unit.
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.water_usage_garbelia_system_not_available_title),
                        getString(R.string.water_usage_stale_message));
                // bring up drawer menu
                MainActivity.getInstance().openDrawerMenu();
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // Checking for NO_DEVICE and then setting it means the empty-list alert shows once,
            // not on each repeated callback.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.water_usage_no_garbelia_system_title),
                        getString(R.string.add_garbelia_system_message));
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }

        // Reached only when the device is gone or the list is empty. This clears MainActivity's
        // key, while the static _deviceKey here keeps its old value.
        MainActivity.clear_deviceKey();
        MainActivity.set_dealerBypassLockout(false);
    }
}
