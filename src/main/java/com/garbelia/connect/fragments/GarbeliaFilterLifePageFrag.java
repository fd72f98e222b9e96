/*
 * Draws a monthly bar chart of the current purifier's water usage, with value labels on the axis
 * and an average marker, in the data model's working unit. onCreateView sizes the bars, spacers
 * and month labels as fractions of the screen and names the months, ending at the current one. Bar
 * heights wait until onSelect, which the host tab fragment or onResume calls. onSelect subscribes
 * to the data model, takes the current device and redraws through updateUI; later device events
 * either redraw the chart or leave for the home screen. The pause state, the stop state and the
 * last device are static fields, so every instance of this class shares them.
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
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.UnitOfMeasure;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class GarbeliaFilterLifePageFrag extends MainActivityDelegateFragment implements GarbeliaDataModel.GarbeliaDeviceListener
{
    /**
     * Chart geometry as fractions of the screen size. Bar and spacer widths scale with screen
     * width; label heights and the tallest bar scale with screen height. On a screen 1080 px wide,
     * a bar is round(1080 × 0.0453) = 49 px wide.
     */
    private static final Double         CHART_BAR_WIDTH_SCALE                    = 0.0453d;
    private static final Double         MONTH_LABELS_HEIGHT_SCALE                = 0.0408d;
    private static final Double         GAL_MONTHS_LEGEND_SPACE_HEIGHT_SCALE     = 0.0462d;
    private static final Double         CHART_LEFT_SPACE_WIDTH_SCALE             = 0.026000000000000002d;
    private static final Double         CHART_RIGHT_SPACE_WIDTH_SCALE            = 0.0754d;
    /**
     * Height of a bar whose value equals the chart top. On a screen 2400 px high this is
     * round(2400 × 0.5033) = 1208 px.
     */
    private static final Double         MAX_CHART_BAR_SIZE_SCALE                 = 0.5033d;

    private final GarbeliaDataModel _dataModel  = GarbeliaDataModel.getInstance();
    private final GarbeliaCommons _cullCommon = GarbeliaCommons.Companion.getInstance();

    /**
     * Static, so all instances share it. onSelect replaces it, and onDeviceChanged redraws only
     * for events about this device.
     */
    private static GarbeliaPurifierDeviceBase   _garbeliaDevice = null;  // last device this UI was updated with

    private LinearLayout        _llChartBars;
    private RelativeLayout      _rlGalPerMonthLabels;
    private LinearLayout        _llAverage;
	
	/**
	 * Set by the host tab fragment. onResume reloads data only when this page is the selected tab.
	 */
	private boolean             _tabSelected            = false;

    public static GarbeliaFilterLifePageFrag newInstance() {
        return new GarbeliaFilterLifePageFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FirebaseFunctions.getInstance().logScreenEvent("PurifierTabs-MonthFlow");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.garbelia_filter_life, container, false);
        TextView galMonthLegendLabel = view.findViewById(R.id.tvGalMonthLegendLabel);
        galMonthLegendLabel.setText(_dataModel.getWorkingWaterUnitOfMeasure() == UnitOfMeasure.Gallons ? R.string.water_usage_gallons : R.string.water_usage_liters);
        _llChartBars            = view.findViewById(R.id.llChartBars);
        LinearLayout llChartLabels    = view.findViewById(R.id.llMonthLabels);
        _rlGalPerMonthLabels    = view.findViewById(R.id.rlGalMonthLabels);
        _llAverage              = view.findViewById(R.id.llAverage);
        // Raised above the bars so the average marker draws over them.
        _llAverage.bringToFront();

        // adjust all widths according to screen width.
        int chartHeight = ScreenHelperKt.screenHeight();
        int chartWidth = ScreenHelperKt.screenWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)llChartLabels.getLayoutParams();
        // On a screen 2400 px high, this gives a month-label row round(97.92) = 98 px high and a
        // legend top margin of round(110.88) = 111 px.
        params.height = (int)Math.round(chartHeight * MONTH_LABELS_HEIGHT_SCALE);
        llChartLabels.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams)galMonthLegendLabel.getLayoutParams();
        params.topMargin = (int)Math.round(chartHeight * GAL_MONTHS_LEGEND_SPACE_HEIGHT_SCALE);
        galMonthLegendLabel.setLayoutParams(params);
        // Bar containers are the LinearLayout children, and the two spacers are told apart by id.
        // On a screen 1080 px wide, the left spacer gets round(28.08) = 28 px and the right one
        // round(81.43) = 81 px.
        for (int i=0; i < _llChartBars.getChildCount(); i++) {
            View child = _llChartBars.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_BAR_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
            }
            else if (child.getId() == R.id.spBarsLeftBuffer) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
            }
            else if (child.getId() == R.id.spBarsRightBuffer) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
            }
        }
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        Calendar cal = Calendar.getInstance();
        int calendarMonthIndex;
        // For every MONTH value 0–11 this gives the month itself, because %11 leaves 1–10
        // unchanged. The index is 0-based, with January as 0.
        if (cal.get(Calendar.MONTH) == Calendar.JANUARY || cal.get(Calendar.MONTH) == Calendar.DECEMBER)
            calendarMonthIndex = cal.get(Calendar.MONTH);
        else
            calendarMonthIndex = cal.get(Calendar.MONTH)%11;
        // Walks the labels right to left, giving the rightmost label the current month and each
        // label to its left the month before. The index wraps from January (0) to December (11),
        // so in March the labels read Mar, Feb, Jan, Dec, Nov from the right. Each label gets the
        // same width as a bar, so it lines up under its bar.
        for (int i = llChartLabels.getChildCount()-1; i >= 0; i--) {
            View child = llChartLabels.getChildAt(i);
            if (child instanceof TextView) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_BAR_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
                ((TextView)child).setTypeface(tf);

                ((TextView) child).setText("");
                ((TextView) child).setText(_cullCommon.getMonthOfYear(calendarMonthIndex, getResources()));
                calendarMonthIndex -= 1;
                if (calendarMonthIndex < 0)
                    calendarMonthIndex = 11;
            }
            else if (child.getId() == R.id.spMonthLabelsLeftBuffer) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
            }
            else if (child.getId() == R.id.spMonthLabelsRightBuffer) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                paramsLL.width = (int)Math.round(chartWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                child.setLayoutParams(paramsLL);
            }
        }

        for (int i = 0; i < _rlGalPerMonthLabels.getChildCount(); i++) {
            View child = _rlGalPerMonthLabels.getChildAt(i);
            if (child instanceof TextView)
                ((TextView)child).setTypeface(tf);
        }
        _rlGalPerMonthLabels.bringToFront();
        return view;
    }

    protected void startListening() {
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    protected void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // _appStopped starts as true, so the first resume of a selected page loads data. Later
        // resumes reload only after a pause or a stop. This line clears only _appStopped; onSelect
        // clears _appPaused.
        if ((_appStopped || _appPaused) && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    /**
     * Static and shared by all instances. A pause in any instance makes both device handlers in
     * every instance ignore events until some instance calls onSelect.
     */
    static boolean  _appPaused          = false;
    private static boolean _appStopped         = true;
    @Override
    public void onPause() {
        super.onPause();
        // Marks the page as paused, which both device handlers check, before it stops listening to
        // the data model.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        _appStopped = true;
        super.onStop();
    }

    public void setTabSelected(boolean isSelected) {
        _tabSelected = isSelected;
    }
    /**
     * Runs when the page becomes the visible tab. It clears the pause flag, starts listening and
     * takes the data model's current purifier. If there is none, it shows a toast and goes to the
     * home screen instead of drawing.
     */
    public void onSelect() {
        _appPaused = false;
        startListening();
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        if (_garbeliaDevice != null)
            updateUI();
        else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    private void updateUI() {
        // Converts each month's usage to the working unit and truncates it to a whole number,
        // keeping the model's order. The bar loop below indexes this array by calendar month, with
        // 0 for January.
        long[] arrayMonthlyGallons = _garbeliaDevice.getMonthlyWaterUsage().stream().mapToLong((item) -> {
            return item.convert(_dataModel.getWorkingWaterUnitOfMeasure()).intValue();
        }).toArray();
        // Largest monthly value. It stays 0 when no month is positive.
        long maxWidth = 0;

        for (long value : arrayMonthlyGallons) {
            if (value > maxWidth)
                maxWidth = value;
        }

        // top of the chart scale, rounded up according to the largest month
        long stepCount = 10;

        // Rounds the largest month up to a readable chart top: 12345 becomes 13000, 2345 becomes
        // 2400 and 345 becomes 350. From 11 to 100 the top is the maximum itself (57 stays 57). At
        // 10 or less, all zeros included, the top stays 10, so the divisions below never divide by
        // zero.
        if (maxWidth > 10000) {
            stepCount = (long)Math.ceil(maxWidth/1000d)*1000;
        }
        else if (maxWidth > 1000) {
            stepCount = (long)Math.ceil(maxWidth/100d)*100;
        }
        else if (maxWidth > 100) {
            stepCount = 10*(long)Math.ceil(maxWidth/10d);
        }
        else if (maxWidth > 10) {
            stepCount = maxWidth;
        }

        int chartHeight = ScreenHelperKt.screenHeight();
        int barHeightMax = (int)Math.round(chartHeight * MAX_CHART_BAR_SIZE_SCALE);

        // Axis labels are filled in child order with 6/6, 5/6 and so on of the chart top. With a
        // top of 350 they read 350, 292, 233, 175, 117, 58 and 0.
        int iNumber = 6;
        for (int i = 0; i < _rlGalPerMonthLabels.getChildCount(); i++) {
            View child = _rlGalPerMonthLabels.getChildAt(i);
            if (child instanceof TextView) {
                int value = (int)Math.round((double)iNumber/6f*(double)stepCount);
                ((TextView)child).setText(String.format(Locale.getDefault(), "%d", value));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)child.getLayoutParams();
                // The bottom margin places each label at the height of a bar with that value, then
                // lowers it by part of its text size. For value 175 of a 350 top and a 1208 px
                // maximum, this is 604 px minus textSize/1.5. A zero label is lowered by
                // textSize/3.5 instead.
                if (value > 0)
                    params.bottomMargin = (int)Math.round((double)value/(double)stepCount*(double)barHeightMax) - (int)Math.round(((TextView)child).getTextSize()/1.5d);
                else
                    params.bottomMargin = (int)Math.round((double)value/(double)stepCount*(double)barHeightMax) - (int)Math.round(((TextView)child).getTextSize()/3.5d);
                child.setLayoutParams(params);
                iNumber -= 1;
            }
        }

        // Integer mean over all months, zero months included, truncated by the long division; the
        // usage list must not be empty. The marker uses the same scale as the bars: an average of
        // 175 against a top of 350 on a screen 2400 px high gives round(0.5 × 0.5033 × 2400) = 604
        // px.
        long avgGal = Arrays.stream(arrayMonthlyGallons).sum() / arrayMonthlyGallons.length;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_llAverage.getLayoutParams();
        params.height = (int)Math.round((avgGal/(double)stepCount)*(double)MAX_CHART_BAR_SIZE_SCALE*chartHeight);
        _llAverage.setLayoutParams(params);

        Calendar cal = Calendar.getInstance();
        int calendarMonthIndex;
        if (cal.get(Calendar.MONTH) == Calendar.JANUARY || cal.get(Calendar.MONTH) == Calendar.DECEMBER)
            calendarMonthIndex = cal.get(Calendar.MONTH);
        else
            calendarMonthIndex = cal.get(Calendar.MONTH)%11;
        // Walks the bars right to left in step with the month labels, so the rightmost bar shows
        // the current month. The usage array needs an entry for every month index from 0 to 11
        // that the walk reaches.
        for (int i = _llChartBars.getChildCount()-1; i >= 0; i--) {
            View child = _llChartBars.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams)child.getLayoutParams();
                // A month with zero usage still gets a 2.25 dp sliver so its bar does not vanish.
                // Any other month's height is value / top × barHeightMax; for example, 175 of 350
                // gives 604 px.
                if (arrayMonthlyGallons[calendarMonthIndex] == 0) {
                    paramsLL.height = ScreenHelperKt.screenDpToPx(2.25F);
                }
                else {
                    paramsLL.height = (int)Math.round(((double) arrayMonthlyGallons[calendarMonthIndex] / (double) stepCount) * (double) barHeightMax);
                }
                child.setLayoutParams(paramsLL);
                calendarMonthIndex -= 1;
                if (calendarMonthIndex < 0)
                    calendarMonthIndex = 11;
            }
        }
        // Keeps the axis labels above the resized bars.
        _rlGalPerMonthLabels.bringToFront();
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Ignores events while paused, while detached or when there is no live activity. Otherwise
        // it redraws only for the device this page last loaded in onSelect.
        if (!isDetached() && !_appPaused && getActivity() != null && !getActivity().isDestroyed()) {
            if ((device.equals(_garbeliaDevice)))
                updateUI();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // If a device-list change removed the current purifier, this shows the same toast as
        // onSelect and goes to the home screen.
        if (!isDetached() && !_appPaused) {
            if (_dataModel.getCurrentPurifierDevice() == null) {
                GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
                gotoGarbeliaHomeScreen();
            }
        }
    }
}
