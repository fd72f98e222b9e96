/*
 * Draws a bar chart of daily water usage for the current purifier, from seven days ago through
 * today, with y-axis value labels, weekday captions and an average-usage band. onCreateView sizes
 * the bars, spacers and captions as fractions of the screen and writes the weekday captions.
 * updateUI reads eight daily values, rounds up a y-axis maximum, and then places the labels, the
 * average band and each bar height against that maximum. Lifecycle and data-model handling follow
 * the same pattern: onSelect registers, re-reads the current device and redraws, while onPause
 * unregisters and sets a static paused flag that silences the callbacks.
 */
package com.garbelia.connect.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.GarbeliaCommons;
import com.garbelia.connect.util.Measurement;
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.UnitOfMeasure;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Locale;

public class GarbeliaFilterWeekPageFrag extends MainActivityDelegateFragment implements GarbeliaDataModel.GarbeliaDeviceListener {

    /**
     * Widths are fractions of screen width and heights are fractions of screen height; for
     * example, a screen 1080 px wide gives bars of round(65.23) = 65 px, a left buffer of 112 px
     * and a right buffer of 136 px.
     */
    private static final Double CHART_BAR_WIDTH_SCALE = 0.0604;
    private static final Double DAYS_LABELS_HEIGHT_SCALE = 0.0408;
    private static final Double GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE = 0.0462;
    private static final Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.1039;
    private static final Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.12560000000000002;
    /**
     * Fraction of screen height used as the y-axis height; a screen 2000 px tall gives
     * round(1006.6) = 1007 px.
     */
    private static final Double MAX_CHART_BAR_SIZE_SCALE = 0.5033;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static, so all instances share the cached device; each onCreate and onSelect overwrites it.
     */
    private static GarbeliaPurifierDeviceBase _garbeliaDevice = null;
    private final GarbeliaCommons _cullCommon = GarbeliaCommons.Companion.getInstance();

    private LinearLayout _llChartBars;
    private RelativeLayout _rlOzPerDayLabels;
    private LinearLayout _llAverage;

    private boolean _tabSelected = false;
    static boolean _appPaused = false;
    private static boolean _appStopped = true;

    public GarbeliaFilterWeekPageFrag() {
        //Required empty constructor
    }

    public static GarbeliaFilterWeekPageFrag newInstance() {
        return new GarbeliaFilterWeekPageFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
        firebaseFunctions.logScreenEvent("PurifierTabs-WeekFlow");

        // configure the display elements for the unit
        View view = inflater.inflate(R.layout.garbelia_filter_week, container, false);
        TextView tvOzDayLegendLabel = view.findViewById(R.id.tvOzDayLegendLabel);

        UnitOfMeasure uomVolume = _dataModel.getDrinkingWaterUnitOfMeasure();

        // The legend unit is set only here, when the view is created: the ounces string for ounces
        // and the milliliters string for any other unit.
        tvOzDayLegendLabel.setText(uomVolume == UnitOfMeasure.Ounces ? R.string.water_usage_ounces : R.string.water_usage_milliliters);

        _llChartBars = view.findViewById(R.id.llChartBars);
        LinearLayout linearLayoutDaysLabelsCaptions = view.findViewById(R.id.llDaysLabels);
        _rlOzPerDayLabels = view.findViewById(R.id.rlOzDayLabels);
        _llAverage = view.findViewById(R.id.llAverage);

        // The average band is raised first and the labels row later, so the labels end up drawn
        // above the band.
        _llAverage.bringToFront();

        int screenHeight = ScreenHelperKt.screenHeight();
        int screenWidth = ScreenHelperKt.screenWidth();

        // modify the layout params of some of the day labels
        RelativeLayout.LayoutParams lpRlOzPerDayLabels = (RelativeLayout.LayoutParams) linearLayoutDaysLabelsCaptions.getLayoutParams();
        // For example, a screen 2000 px tall gives a day-label row of round(81.6) = 82 px and a
        // legend top margin of round(92.4) = 92 px.
        int daysLabelsHeight = (int) Math.round(screenHeight * DAYS_LABELS_HEIGHT_SCALE);
        lpRlOzPerDayLabels.height = daysLabelsHeight;
        linearLayoutDaysLabelsCaptions.setLayoutParams(lpRlOzPerDayLabels);

        RelativeLayout.LayoutParams lpTvOzDayLegendLabel = (RelativeLayout.LayoutParams) tvOzDayLegendLabel.getLayoutParams();
        int margT = (int) Math.round(screenHeight * GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE);
        lpTvOzDayLegendLabel.topMargin = margT;
        tvOzDayLegendLabel.setLayoutParams(lpTvOzDayLegendLabel);

        // LinearLayout children are treated as bars, and the two spacers are matched by id; any
        // other child keeps its layout size.
        for (int i = 0; i < _llChartBars.getChildCount(); i++) {
            final View v = _llChartBars.getChildAt(i);
            if (v instanceof LinearLayout)
            {
                LinearLayout.LayoutParams lpllChartBar = (LinearLayout.LayoutParams) v.getLayoutParams();

                int size = (int) Math.round(screenWidth * CHART_BAR_WIDTH_SCALE);
                lpllChartBar.width = size;
                v.setLayoutParams(lpllChartBar);
            }
            else if (v.getId() == R.id.spBarsLeftBuffer) {
                LinearLayout.LayoutParams lpspBarsLeftBuffer = (LinearLayout.LayoutParams) v.getLayoutParams();

                int size = (int) Math.round(screenWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                lpspBarsLeftBuffer.width = size;
                v.setLayoutParams(lpspBarsLeftBuffer);
            }
            else if (v.getId() == R.id.spBarsRightBuffer) {
                LinearLayout.LayoutParams lpspBarsRightBuffer = (LinearLayout.LayoutParams) v.getLayoutParams();

                int size = (int) Math.round(screenWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                lpspBarsRightBuffer.width = size;
                v.setLayoutParams(lpspBarsRightBuffer);
            }
        }

        // Set the font for all the day labels.
        Typeface tfRubikRegular = Typeface.createFromAsset(getContext().getAssets(), String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // get the days labels
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // Captions start at today's ordinal, with Monday as 0, and advance modulo 7. The first bar
        // is seven days ago, which falls on today's weekday; for example, on a Wednesday the
        // captions get indexes 2, 3, 4 and so on, wrapping from 6 to 0.
        int dayIndex = today.ordinal();
        for (int i = 0; i < linearLayoutDaysLabelsCaptions.getChildCount(); i++) {
            final View v = linearLayoutDaysLabelsCaptions.getChildAt(i);
            if (v instanceof TextView)
            {
                LinearLayout.LayoutParams lpTvDayLabel = (LinearLayout.LayoutParams) v.getLayoutParams();

                // Captions take the bar width, and the caption row uses the same buffer widths, so
                // the two rows line up column for column.
                int size = (int) Math.round(screenWidth * CHART_BAR_WIDTH_SCALE);
                lpTvDayLabel.width = size;
                v.setLayoutParams(lpTvDayLabel);

                TextView tvDayLabel = (TextView) v;
                tvDayLabel.setTypeface(tfRubikRegular);
                tvDayLabel.setText("");
                tvDayLabel.setText(String.valueOf(_cullCommon.getDayOfWeekAbbreviation(dayIndex % 7, getResources())));
                dayIndex++;
            }
            else if (v.getId() == R.id.spDaysLabelsLeftBuffer) {
                LinearLayout.LayoutParams lpspBarsLeftBuffer = (LinearLayout.LayoutParams) v.getLayoutParams();

                int size = (int) Math.round(screenWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                lpspBarsLeftBuffer.width = size;
                v.setLayoutParams(lpspBarsLeftBuffer);
            }
            else if (v.getId() == R.id.spDaysLabelsRightBuffer) {
                LinearLayout.LayoutParams lpspBarsRightBuffer = (LinearLayout.LayoutParams) v.getLayoutParams();

                int size = (int) Math.round(screenWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                lpspBarsRightBuffer.width = size;
                v.setLayoutParams(lpspBarsRightBuffer);
            }
        }

        // get the units quantity labels in relative layout
        for (int i = 0; i < _rlOzPerDayLabels.getChildCount(); i++) {
            final View v = _rlOzPerDayLabels.getChildAt(i);
            if (v instanceof TextView)
                ((TextView) v).setTypeface(tfRubikRegular);
        }

        // Raises the value labels above the chart contents.
        _rlOzPerDayLabels.bringToFront();

        return view;
    }

    protected void startListening () {
        _dataModel.addGarbeliaListener(this);
    }

    protected void stopListening () {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        _appStopped = true;
        super.onStop();
    }

    public void setTabSelected (boolean selected) {
        _tabSelected = selected;
    }

    public void onSelect() {
        _appPaused = false;
        startListening();

        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        if (_garbeliaDevice != null) {
            updateUI();
        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    private void updateUI() {

        Measurement<Integer> mesVolume;
        int valUsage;
        // Index 0 holds seven days ago and index 7 holds today; a null measurement leaves its slot
        // at 0 but still counts toward the sum and max.
        long[] oneWeekUsages = new long[8];
        long maxUsageValue = 0,
                weeklyUsagesSum = 0,
                weeklyUsageYAxisMaxUnits;

        for (int i = 0; i < 8; i++) {
            oneWeekUsages[i] = 0;
            mesVolume = _garbeliaDevice.getWaterUsageFromNDaysAgo(7 - i);
            if (mesVolume != null)
                oneWeekUsages[i] = mesVolume.convert(_dataModel.getDrinkingWaterUnitOfMeasure()).intValue();

            weeklyUsagesSum += oneWeekUsages[i];
            if (oneWeekUsages[i] > maxUsageValue)
                maxUsageValue = oneWeekUsages[i];
        }

        // round the y axis maximum up to a readable value
        weeklyUsageYAxisMaxUnits = 10;
        // Rounds up with a step that depends on size: 12345 becomes 13000, 2345 becomes 2400, 345
        // becomes 350, 45 stays 45, and anything up to 10, including an all-zero week, becomes 10.
        // With a minimum of 10, the divisions below never divide by zero.
        if (maxUsageValue > 10000)
            weeklyUsageYAxisMaxUnits = 1000 * (long) Math.ceil(maxUsageValue / 1000.0);
        else if (maxUsageValue > 1000)
            weeklyUsageYAxisMaxUnits = 100 * (long) Math.ceil(maxUsageValue / 100.0);
        else if (maxUsageValue > 100)
            weeklyUsageYAxisMaxUnits = 10 * (long) Math.ceil(maxUsageValue / 10.0);
        else if (maxUsageValue > 10)
            weeklyUsageYAxisMaxUnits = (long) Math.ceil(maxUsageValue);

        int screenHeight = ScreenHelperKt.screenHeight();
        int yAxisHeight = (int) Math.round(MAX_CHART_BAR_SIZE_SCALE * screenHeight);

        // j runs down from 6, so the first TextView child gets the maximum and each later one a
        // sixth less; with a maximum of 350 the labels read 350, 292, 233, 175, 117, 58 and 0.
        for (int i = 0, j = 6; i < _rlOzPerDayLabels.getChildCount(); i++) {
            final View v = _rlOzPerDayLabels.getChildAt(i);
            if (v instanceof TextView) {
                double qty = weeklyUsageYAxisMaxUnits * (( j * 1.0) / 6);
                valUsage = (int) Math.round(qty);

                TextView tvNum = (TextView) v;
                tvNum.setText(String.format(Locale.getDefault(), "%d", valUsage));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // The bottom margin puts each label at the height of its rounded value, less an
                // offset based on text size (textSize/1.5 normally, textSize/3.5 for the zero
                // label); for example, 175 of 350 on a 1007 px axis gives round(503.5) = 504 px
                // before the offset.
                if (valUsage > 0) {
                    layoutParams.bottomMargin = (int) Math.round(yAxisHeight * (valUsage * 1.00 / (weeklyUsageYAxisMaxUnits * 1.00 / 1.0))) - ((int) Math.round(tvNum.getTextSize() / 1.5));
                } else {
                    layoutParams.bottomMargin = (int) Math.round(yAxisHeight * (valUsage * 1.00 / (weeklyUsageYAxisMaxUnits * 1.00 / 1.0))) - ((int) Math.round(tvNum.getTextSize() / 3.5));
                }
                v.setLayoutParams(layoutParams);
                j--;
            }
        }

        RelativeLayout.LayoutParams lpAverage = (RelativeLayout.LayoutParams) _llAverage.getLayoutParams();
        // The last entry (today, 0 days ago) has no per-day property and reads 0, so the sum covers
        // the seven past days and is divided by 7 in floating point before scaling. For example, a
        // sum of 700, a max of 200 and a 2000 px screen give 100 / 200 * 0.5033 * 2000 = 503 px.
        int barAverageUseHeight = (int) Math.round((weeklyUsagesSum / 7.0) / (weeklyUsageYAxisMaxUnits / 1.0) * MAX_CHART_BAR_SIZE_SCALE * screenHeight);

        lpAverage.height = barAverageUseHeight;
        _llAverage.setLayoutParams(lpAverage);

        int barHeight;
        // k counts only bar children, so bars in layout order map to usage slots from seven days
        // ago through today.
        for (int i = 0, k = 0; i < _llChartBars.getChildCount(); i++) {
            final View v = _llChartBars.getChildAt(i);
            if (v instanceof LinearLayout)
            {
                LinearLayout.LayoutParams lpllChartBar = (LinearLayout.LayoutParams) v.getLayoutParams();

                // A day with no usage gets a 2.25 dp stub so it still shows a mark; other days
                // scale, so 175 of 350 on a 1007 px axis gives 504 px.
                if (oneWeekUsages[k] == 0)
                    barHeight = ScreenHelperKt.screenDpToPx(2.25f);
                else {
                    barHeight = (int) Math.round((oneWeekUsages[k] * 1.00) / (weeklyUsageYAxisMaxUnits / 1.0) * yAxisHeight);
                }
                lpllChartBar.height = barHeight;
                v.setLayoutParams(lpllChartBar);
                k++;
            }
        }

        // Raised again after the bar heights change, so the labels stay above the bars.
        _rlOzPerDayLabels.bringToFront();
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Skips the update when the fragment is detached or paused, or when the activity is
        // missing or destroyed; only a change to the cached device triggers a redraw.
        if (!isDetached() && !_appPaused && this.getActivity() != null && !this.getActivity().isDestroyed()) {
            if (device.equals(_garbeliaDevice))
                updateUI();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Acts only when no device is current any more, sending the user home with a toast;
        // otherwise the list change is ignored here.
        if (!isDetached() && !_appPaused) {
            if (_dataModel.getCurrentPurifierDevice() == null) {
                GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
                gotoGarbeliaHomeScreen();
            }
        }
    }
}
