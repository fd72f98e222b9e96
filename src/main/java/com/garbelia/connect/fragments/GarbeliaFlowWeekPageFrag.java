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
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.GarbeliaCommons;
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.UnitOfMeasure;

import java.time.LocalDate;
import java.util.Locale;

public class GarbeliaFlowWeekPageFrag extends FlowTabFragment implements GarbeliaDataModel.GarbeliaDeviceListener {
    
    /**
     * Fractions of screen width or height. On a 1080 px wide screen a bar is round(1080*0.0604)=65
     * px, the left gap 112 px and the right gap 136 px.
     */
    private final static Double CHART_BAR_WIDTH_SCALE = 0.0604;
    private final static Double DAYS_LABELS_HEIGHT_SCALE = 0.0408;
    private final static Double GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE = 0.0462;
    private final static Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.1039;
    private final static Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.12560000000000002;
    private final static Double MAX_CHART_BAR_SIZE_SCALE = 0.4633;
    
    /**
     * Static, so shared by every instance of this page; it is reloaded from the data model in
     * onCreate and onSelect.
     */
    private static GarbeliaSoftenerDeviceBase _garbeliaDevice = null;
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    private final GarbeliaCommons _cullCommon = GarbeliaCommons.Companion.getInstance();

    private boolean _tabSelected = false;
    
    private LinearLayout _llChartBars;
    private LinearLayout _llAverage;
    private RelativeLayout _rlGalPerDayLabels;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-WeekFlow");
        View view = inflater.inflate(R.layout.garbelia_flow_week, container, false);

        TextView tvWaterUsage = view.findViewById(R.id.tvGalDayLegendLabel);
        tvWaterUsage.setText(_dataModel.getWorkingWaterUnitOfMeasure() == UnitOfMeasure.Gallons ?
                R.string.water_usage_gallons : R.string.water_usage_liters);

        _llChartBars = view.findViewById(R.id.llChartBars);

        LinearLayout llDaysLabels = view.findViewById(R.id.llDaysLabels);
        _rlGalPerDayLabels = view.findViewById(R.id.rlGalDayLabels);
        _llAverage = view.findViewById(R.id.llAverage);
        // Brought to front before the gal/day labels are at the end of this method, so the labels
        // still draw above the average line.
        _llAverage.bringToFront();
        
        // Flow chart dimension should be static so set once here with scaling
        int deviceWidth = ScreenHelperKt.screenWidth();
        int deviceHeight = ScreenHelperKt.screenHeight();

        // Set chart days labels height relative to screen
        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) llDaysLabels.getLayoutParams();
        rlLayoutParams.height = (int)Math.round(deviceHeight * DAYS_LABELS_HEIGHT_SCALE);
        llDaysLabels.setLayoutParams(rlLayoutParams);

        // Set gal/day label top margin relative to screen
        rlLayoutParams = (RelativeLayout.LayoutParams) tvWaterUsage.getLayoutParams();
        rlLayoutParams.topMargin = (int)Math.round(deviceHeight * GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE);
        tvWaterUsage.setLayoutParams(rlLayoutParams);
        
        // Resolve spacing and bar widths
        View childChartView;
        LinearLayout.LayoutParams llLayoutParams;
        // Only LinearLayout children count as bars; the two buffer spaces are matched by id, and
        // any other child keeps its layout width.
        for(int i = 0; i < _llChartBars.getChildCount(); i++) {
            childChartView = _llChartBars.getChildAt(i);
            
            if(childChartView instanceof LinearLayout) {
                // Get chart bar here dynamically
                // chart bar width at specified percentage of screen.
                llLayoutParams = (LinearLayout.LayoutParams) childChartView.getLayoutParams();
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_BAR_WIDTH_SCALE);
                childChartView.setLayoutParams(llLayoutParams);
                
            } else if(childChartView.getId() == R.id.spBarsLeftBuffer) {
                // Get left offset here dynamically
                // Space is separate LinearLayout
                // Left offset at specified percentage of screen.
                llLayoutParams = (LinearLayout.LayoutParams) childChartView.getLayoutParams();
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                childChartView.setLayoutParams(llLayoutParams);
                
            } else if(childChartView.getId() == R.id.spBarsRightBuffer) {
                // Get right offset a dynamically
                // Space is separate LinearLayout
                // Right offset at specified percentage of screen.
                llLayoutParams = (LinearLayout.LayoutParams) childChartView.getLayoutParams();
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                childChartView.setLayoutParams(llLayoutParams);
            }
        }
        
        final Typeface tfRegular = Typeface.createFromAsset(
                getContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        
        // Get day of weeks buffer spaces and set day of week label width
        View childDayLabel;
        
        // Day labels should start with today's date
        int dayOfWeekOrd =  LocalDate.now().getDayOfWeek().ordinal() + 1;
        //java.time.DayOfWeek requires API level 26 and above
        for(int i = 0; i < llDaysLabels.getChildCount(); i++) {
            // dayOfWeekOrd starts at today's DayOfWeek ordinal (Monday 0) plus one and is taken
            // mod 7 for each label. On a Friday (ordinal 4) the labels get 5, 6, 0, 1, 2, 3, 4.
            childDayLabel = llDaysLabels.getChildAt(i);

            if(childDayLabel instanceof TextView) {
                // Set day of week label width to match chart bar width
                llLayoutParams = (LinearLayout.LayoutParams) childDayLabel.getLayoutParams();
                // Same width as a chart bar so each label sits under its bar.
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_BAR_WIDTH_SCALE);
                childDayLabel.setLayoutParams(llLayoutParams);
                //set text style
                ((TextView) childDayLabel).setTypeface(tfRegular);
                ((TextView) childDayLabel).setText("");

                ((TextView) childDayLabel).setText(_cullCommon.getDayOfWeekAbbreviation(dayOfWeekOrd % 7, getResources()));
                dayOfWeekOrd++;

            } else if(childDayLabel.getId() == R.id.spDaysLabelsLeftBuffer) {
                // Set spacing at beginning to match _llChartBars
                //left offset at specified percentage of screen.
                llLayoutParams = (LinearLayout.LayoutParams) childDayLabel.getLayoutParams();
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_LEFT_SPACE_WIDTH_SCALE);
                childDayLabel.setLayoutParams(llLayoutParams);
                
            } else if(childDayLabel.getId() == R.id.spDaysLabelsRightBuffer) {
                // Set spacing at end to match _llChartBars
                // Right offset at specified percentage of screen.
                llLayoutParams = (LinearLayout.LayoutParams) childDayLabel.getLayoutParams();
                llLayoutParams.width = (int)Math.round(deviceWidth * CHART_RIGHT_SPACE_WIDTH_SCALE);
                childDayLabel.setLayoutParams(llLayoutParams);
            }
        }
        
        for(int i = 0; i < _rlGalPerDayLabels.getChildCount(); i++) {
            View childGalDayLabel = _rlGalPerDayLabels.getChildAt(i);
            
            if(childGalDayLabel instanceof TextView) {
                //set text style
                ((TextView) childGalDayLabel).setTypeface(tfRegular);
            }
        }
        
        // Ensure the gal/day labels are on top
        _rlGalPerDayLabels.bringToFront();

        return view;
    }

    protected void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    protected void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    /**
     * Static like _appStopped below, so both flags are shared by every instance of this page.
     */
    static boolean _appPaused = false;

    // Set when the fragment is stopped; onResume re-selects the tab
    // and restarts listening if the tab is selected.
    private static boolean _appStopped = true;

    @Override
    public void onResume() {
        super.onResume();

        // _appStopped starts true, so the first resume of a selected tab calls onSelect. Later
        // resumes do so after onStop or onPause.
        if((_appStopped || _appPaused) && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    // This is called when this nested fragment, tab is being replaced.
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

    @Override
    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    @Override
    public void onSelect() {
        // Listening starts before the device is read, so updates from here on reach
        // onDeviceChanged. With no current softener this shows a toast and leaves for the home
        // screen.
        _appPaused = false;
        startListening();

        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
        if (_garbeliaDevice != null) {
            updateUI();
        }
        else {
            // No device is not good
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    private void updateUI() {
        // Prepare device data
        final int MAX_DATA_SIZE = 8;  // Really SIZE = 7, but zero element is skipped
        // Index 0 holds usage from 7 days ago, 1 to 6 hold 6 down to 1 days ago, and 7 holds
        // today. Only indices 1 to 7 are charted and counted.
        long[] flowData = new long[MAX_DATA_SIZE];

        UnitOfMeasure waterUOM = _dataModel.getWorkingWaterUnitOfMeasure();

        int dayNindex = 0;
        for(int daysAgo = 7; daysAgo > 0; daysAgo--) {
            Object tmpInt = _garbeliaDevice.getWaterUsageFromNDaysAgo(daysAgo).convert(waterUOM);
            // The cast needs convert() to return an Integer; any other boxed type throws
            // ClassCastException.
            flowData[dayNindex++] = (int) tmpInt;
        }
        // Fill in today's usage
        Object tmpInt = _garbeliaDevice.getTotalVolumeToday().convert(waterUOM);
        flowData[MAX_DATA_SIZE-1] = (int) tmpInt;

        // Statistics for sizing charts
        long avgUsage, maxUsage = 0, totalUsage = 0;
        for(int index = 1; index < MAX_DATA_SIZE; index++) {
            totalUsage += flowData[index];

            // Find max usage to know the chart chartScaleLimit to use
            if(flowData[index] > maxUsage) {
                maxUsage = flowData[index];
            }
        }

        // Averaged over the 7 charted days and rounded: a total of 50 gives 7.
        avgUsage = Math.round(totalUsage/(double)(MAX_DATA_SIZE-1));

        // The limit is maxUsage rounded up to a step that grows with its size. 12345 gives 13000,
        // 1234 gives 1300, 123 gives 130, 57 stays 57, and anything up to 10, all-zero data
        // included, uses 10. The limit is therefore never zero as a divisor.
        long chartScaleLimit, scaleInterval;
        // Set chart parameters to use
        if(maxUsage > 10000) {
            // xxxx
            scaleInterval = 1000;
            chartScaleLimit = ((long)Math.ceil(maxUsage/(double)scaleInterval)) * scaleInterval;
        } else if(maxUsage > 1000) {
            // xxx
            scaleInterval = 100;
            chartScaleLimit = ((long)Math.ceil(maxUsage/(double)scaleInterval)) * scaleInterval;
        } else if(maxUsage > 100) {
            // xx
            scaleInterval = 10;
            chartScaleLimit = ((long)Math.ceil(maxUsage/(double)scaleInterval)) * scaleInterval;
        } else if(maxUsage > 10) {
            //  x
            // Nice clean round numbers are known to be greater than 10
            scaleInterval = 1;
            chartScaleLimit = ((long)Math.ceil(maxUsage/scaleInterval)) * scaleInterval;
        } else {
            //  xx < 10 use 10
            // Avoid getting 1 or 0 as chart bar limit depending on data. Use at least 10 for chart scale
            scaleInterval = 1;
            chartScaleLimit = 10;
        }

        // Use screenHeight for chart sizing

        int deviceHeight = ScreenHelperKt.screenHeight();
        // Height of a bar whose value equals the limit: on a 2000 px tall screen
        // round(2000*0.4633)=927 px.
        int maxChartSize = (int)Math.round(deviceHeight * MAX_CHART_BAR_SIZE_SCALE);

        // Set gal/day labels, from the top label (full scale) down in sixths
        int galLabelStep = 6;
        View childView;
        // Labels must be ordered top first. With seven labels and a limit of 1300 they read 1300,
        // 1083, 867, 650, 433, 217, 0; an eighth TextView would get a negative value.
        for(int i = 0; i < _rlGalPerDayLabels.getChildCount(); i++) {
            childView = _rlGalPerDayLabels.getChildAt(i);

            if(childView instanceof TextView) {
                int labelVal = (int) Math.round(galLabelStep / 6.0 * chartScaleLimit);
                //for text view with larger text size, bottom margin with larger value needs to be set.
                ((TextView) childView).setText(String.format(Locale.getDefault(), "%d", labelVal));
                RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();

                double textSize = ((TextView) childView).getTextSize();
                // The bottom margin places each label at its value's bar height, lowered by part
                // of the text height. The zero label is lowered less, which gives it a small
                // negative margin.
                if(labelVal > 0){
                    rlLayoutParams.bottomMargin = (int) Math.round((labelVal/(chartScaleLimit/1.0)) * maxChartSize) -
                            (int)(Math.round(textSize/1.5));
                }else {
                    rlLayoutParams.bottomMargin = (int) Math.round((labelVal/(chartScaleLimit/1.0)) * maxChartSize) -
                            (int)(Math.round(textSize/3.5));
                }
                childView.setLayoutParams(rlLayoutParams);
                galLabelStep--;
            }
        }

        // Set average line
        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) _llAverage.getLayoutParams();
        // Same proportion as the bars, but scaled from the unrounded chart height.
        rlLayoutParams.height = (int)Math.round((avgUsage/(chartScaleLimit/1.0)) * MAX_CHART_BAR_SIZE_SCALE * deviceHeight);
        _llAverage.setLayoutParams(rlLayoutParams);

        // Set charts
        int usageIndex = 1;
        LinearLayout.LayoutParams llLayoutParams;
        // Bars take flowData[1] to flowData[7] in child order; more than seven LinearLayout
        // children would run past the array.
        for(int i = 0; i < _llChartBars.getChildCount(); i++) {
            childView = _llChartBars.getChildAt(i);

            if(childView instanceof LinearLayout) {
                llLayoutParams = (LinearLayout.LayoutParams) childView.getLayoutParams();
                // Zero usage still draws a 2.25 dp stub so that day's bar stays visible.
                if(flowData[usageIndex] == 0) {
                    // Render min of 2.25 dp if should be not used that day
                   llLayoutParams.height = ScreenHelperKt.screenDpToPx(2.25f);
                } else {
                    llLayoutParams.height = (int)Math.round((flowData[usageIndex]/(chartScaleLimit/1.0)) * maxChartSize);
                }

                childView.setLayoutParams(llLayoutParams);
                usageIndex++;
           }
        }

        // Make sure the gal/day labels are on top
        _rlGalPerDayLabels.bringToFront();
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice garbeliaDevice) {
        // Don't do anything if fragment is not on screen
        if(isDetached() || _appPaused || getActivity() == null || getActivity().isDestroyed()) {
            return;
        }

        // Only do something if the device was updated that matters
        if(garbeliaDevice.equals(_garbeliaDevice)) {
            updateUI();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Don't do anything if fragment is not on screen
        if(isDetached() || _appPaused) {
            return;
        }

        // No softener is not good
        if(null == _dataModel.getCurrentSoftenerDevice()) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
}
