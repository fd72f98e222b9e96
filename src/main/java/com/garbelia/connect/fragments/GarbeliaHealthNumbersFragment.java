/*
 * Displays how much of each contaminant the current purifier has removed, with a headline total
 * for dissolved solids and a sorted list for the rest. onCreate and onResume read the current
 * purifier from the data model singleton into a static field. onCreateView inflates the views and
 * applies fonts and screen-proportional sizes. onResume registers the fragment as a data model
 * listener, then either calls updateUI or, when no purifier exists, shows a toast and goes to the
 * home screen; onPause unregisters. updateUI picks the water-property attributes for the device's
 * system type and formats each amount through getContaminantCalculatedValue. Device callbacks
 * refresh the screen only for the current device while the fragment is active.
 */
package com.garbelia.connect.fragments;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.fragments.adapters.PurifierContaminantsAdapter;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FilterModel;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.UnitOfMeasure;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GarbeliaHealthNumbersFragment extends MainActivityDelegateFragment
        implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * The default unit multiplier in getContaminantCalculatedValue; only attributes whose unit is
     * MILLIGRAMS use 1.0 instead.
     */
    private static final float CONVERT_MICROGRAMS_TO_MILLIGRAMS_MULTIPLIER = 0.001f;
    private static final float CONVERT_MILLIGRAMS_TO_GRAMS_MULTIPLIER = 0.001f;
    private static final Double TOTAL_CONTAMINANTS_VALUE_TOP_MARGIN_SCALE = 0.0435;
    private static final Double TOTAL_CONTAMINANTS_UNITS_LEFT_MARGIN_SCALE = 0.0072;
    private static final Double TOTAL_CONTAMINANTS_UNITS_BOTTOM_MARGIN_SCALE = 0.0177;
    private static final Double FROM_GALLONS_INFO_TOP_MARGIN_SCALE = 0.0489;
    private static final Double CONTAMINANTS_HEADER_HEIGHT_SCALE = 0.027200000000000002;
    /**
     * Passed to lighten as the fraction, so each colour channel is raised by half, capped at 255.
     */
    private static final Float OPACITY = 0.5f;

    /**
     * Holds the DSN of the last device for which the water-properties dialog was shown. The field
     * is static, so it outlives fragment instances. Because only one DSN is kept, switching from
     * device A to B and back to A shows the dialog again for A.
     */
    private static String dsnToIgnoreForShowingMessageIfWaterPropertiesNotSet = "";

    protected TextView _tvTotalContaminantsValue;
    protected TextView _tvTotalContaminantsUnits;
    protected TextView _tvSolidsRemovedLabel;
    protected TextView _tvFromOverAllUsageInfo;
    protected TextView _tvSinceDateInfo;
    protected ListView _lvContaminants;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static and shared by all instances; reassigned in onCreate and again on every onResume.
     */
    private static GarbeliaPurifierDeviceBase _garbeliaDevice = null;

    /**
     * Read by onDeviceChanged to skip refreshes while paused.
     */
    private static boolean _appPaused = false;

    public static GarbeliaHealthNumbersFragment newInstance() {
        return new GarbeliaHealthNumbersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View garbeliaHealthNumbersView = inflater.inflate(R.layout.garbelia_health_numbers, container, false);

        AssetManager am = getResources().getAssets();
        final Typeface helveticaNeueRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        final Typeface robotoLight = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        final Typeface robotoBold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Bold.ttf"));
        int screenHeight = ScreenHelperKt.screenHeight();
        int screenWidth = ScreenHelperKt.screenWidth();

        _tvTotalContaminantsValue = garbeliaHealthNumbersView.findViewById(R.id.tvTotalContaminantsValue);
        _tvTotalContaminantsValue.setTypeface(helveticaNeueRegular);
        RelativeLayout.LayoutParams tvTotalContaminantValueParams = (RelativeLayout.LayoutParams) _tvTotalContaminantsValue.getLayoutParams();
        tvTotalContaminantValueParams.topMargin = (int) (TOTAL_CONTAMINANTS_VALUE_TOP_MARGIN_SCALE * screenHeight);
        _tvTotalContaminantsValue.setLayoutParams(tvTotalContaminantValueParams);

        _tvTotalContaminantsUnits = garbeliaHealthNumbersView.findViewById(R.id.tvTotalContaminantsValueUnits);
        _tvTotalContaminantsUnits.setTypeface(robotoLight);
        RelativeLayout.LayoutParams tvTotalContaminantsUnitsParams = (RelativeLayout.LayoutParams) _tvTotalContaminantsUnits.getLayoutParams();
        tvTotalContaminantsUnitsParams.leftMargin = (int) (TOTAL_CONTAMINANTS_UNITS_LEFT_MARGIN_SCALE * screenWidth);
        tvTotalContaminantsUnitsParams.bottomMargin = (int) (TOTAL_CONTAMINANTS_UNITS_BOTTOM_MARGIN_SCALE * screenHeight);
        _tvTotalContaminantsUnits.setLayoutParams(tvTotalContaminantsUnitsParams);
        // The units text uses the lightened form of the same colour resource, as does the
        // since-date text below.
        _tvTotalContaminantsUnits.setTextColor(lighten(getResources().getColor(R.color.blue_marguerite, null), OPACITY));

        _tvSolidsRemovedLabel = garbeliaHealthNumbersView.findViewById(R.id.tvSolidsRemovedLabel);

        TextView tvFromUsageInfoPrefix = garbeliaHealthNumbersView.findViewById(R.id.tvFromGallonInfoPrefix);
        tvFromUsageInfoPrefix.setTypeface(robotoLight);

        _tvFromOverAllUsageInfo = garbeliaHealthNumbersView.findViewById(R.id.tvFromGallonInfo);
        _tvFromOverAllUsageInfo.setTypeface(robotoBold);

        TextView tvFromUsageInfoSuffix = garbeliaHealthNumbersView.findViewById(R.id.tvFromUsageInfoSuffix);
        tvFromUsageInfoSuffix.setTypeface(robotoLight);
        // The suffix string follows the working unit: the gallons text for Gallons and the liters
        // text for any other unit.
        tvFromUsageInfoSuffix.setText(_dataModel.getWorkingWaterUnitOfMeasure() == UnitOfMeasure.Gallons
                ? R.string.health_from_gallons_info_text_suffix
                : R.string.health_from_liters_info_text_suffix);

        View llFromGallonsInfo = garbeliaHealthNumbersView.findViewById(R.id.llFromGallonInfo);
        RelativeLayout.LayoutParams llFromGallonsInfoParams = (RelativeLayout.LayoutParams) llFromGallonsInfo.getLayoutParams();
        llFromGallonsInfoParams.topMargin = (int) (FROM_GALLONS_INFO_TOP_MARGIN_SCALE * screenHeight);
        llFromGallonsInfo.setLayoutParams(llFromGallonsInfoParams);

        _tvSinceDateInfo = garbeliaHealthNumbersView.findViewById(R.id.tvSinceDate);
        _tvSinceDateInfo.setTypeface(robotoLight);
        _tvSinceDateInfo.setTextColor(lighten(getResources().getColor(R.color.blue_marguerite, null), OPACITY));

        TextView tvContaminantsHeader = garbeliaHealthNumbersView.findViewById(R.id.tvContaminantsHeader);
        tvContaminantsHeader.setTypeface(robotoLight);
        RelativeLayout.LayoutParams tvContaminantsHeaderParams = (RelativeLayout.LayoutParams) tvContaminantsHeader.getLayoutParams();
        tvContaminantsHeaderParams.height = (int) (CONTAMINANTS_HEADER_HEIGHT_SCALE * screenHeight);
        tvContaminantsHeader.setLayoutParams(tvContaminantsHeaderParams);

        _lvContaminants = garbeliaHealthNumbersView.findViewById(R.id.lvContaminants);

        return garbeliaHealthNumbersView;
    }

    /**
     * Lightens each RGB channel independently and keeps alpha unchanged, e.g. with fraction 0.5 a
     * channel of 100 becomes 150 and a channel of 200 is capped at 255.
     */
    private static int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    private static int lightenColor(int color, double fraction) {
        // The int cast truncates, e.g. 101 × 1.5 = 151.5 becomes 151.
        return (int) Math.min(color + (color * fraction), 255);
    }

    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        showTabController(true);
        setActionBarBackground(R.color.blue_marguerite);
        showActionBarTitle(null);
        setInfoOverflowIcon();

        super.onResume();
        _appPaused = false;

        // Registration is paired with stopListening in onPause, so callbacks arrive only while the
        // fragment is resumed.
        startListening();

        // Re-read on every resume because the current purifier may have changed or disappeared
        // while paused.
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        if (_garbeliaDevice != null) {
            updateUI();
        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    private void updateUI() {
        final int roSystemType = _garbeliaDevice.getRoSystemType();
        // The device's RO system type decides which attributes are listed and which one supplies
        // the total.
        final FilterModel.Attributes[] waterProperties = FilterModel.Companion.fromInt(roSystemType).getWaterProperties();

        // The volume is converted to the working unit and padded with a space on each side. %d
        // needs an integral value, otherwise String.format throws.
        _tvFromOverAllUsageInfo.setText(String.format(Locale.getDefault(), " %d ", _garbeliaDevice.getTotalVolumeFiltered().convert(_dataModel.getWorkingWaterUnitOfMeasure())));

        LocalDate deviceRegisteredAtDate = _garbeliaDevice.getDeviceRegisteredAtDate();
        if (deviceRegisteredAtDate != null) {
            // The month abbreviation comes from the default locale.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd yyyy");
            _tvSinceDateInfo.setText(getString(R.string.health_since_date_text, formatter.format(deviceRegisteredAtDate)));
            _tvSinceDateInfo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space, so the layout does not shift when no registration
            // date exists.
            _tvSinceDateInfo.setVisibility(View.INVISIBLE);
        }

        List<FilterModel.Attributes> filterAttributes = Arrays.asList(waterProperties);

        FilterModel.Attributes tdsFilterAttribute = null;
        List<String> contaminantDisplayNames = new ArrayList<>();
        Map<String, String> contaminantNameCalculatedValueMap = new HashMap<>();
        // The tds attribute is always captured, whatever its reading, for the headline total.
        // Other attributes are listed only when the device reports a positive value. Display names
        // are the map keys, so two attributes sharing a display name would appear twice in the
        // list while the map keeps only the last value.
        for(FilterModel.Attributes filterAttribute : filterAttributes) {
            if (filterAttribute.getName().equals("tds")) {
                tdsFilterAttribute = filterAttribute;
            } else if (_garbeliaDevice.getIntProperty(filterAttribute.getName()) > 0) {
                String contaminantDisplayName = getContext().getString(GarbeliaPurifierDeviceBase.Companion.getDisplayNameId(filterAttribute.getName()));
                contaminantDisplayNames.add(contaminantDisplayName);
                contaminantNameCalculatedValueMap.put(contaminantDisplayName, getContaminantCalculatedValue(filterAttribute));
            }
        }

        // With no positive readings the dialog is shown once for each device in a row, not on
        // every resume.
        if (contaminantDisplayNames.size() == 0) {
            if (!dsnToIgnoreForShowingMessageIfWaterPropertiesNotSet.equals(_garbeliaDevice.getDsn())) {
                GarbeliaDialog.show(getContext(), R.string.health_water_properties_not_set_msg);
                dsnToIgnoreForShowingMessageIfWaterPropertiesNotSet = _garbeliaDevice.getDsn();
            }
        }

        // Sorted in natural String order, which is case-sensitive, so the list order does not
        // follow the attribute array.
        Collections.sort(contaminantDisplayNames);
        PurifierContaminantsAdapter purifierContaminantsAdapter = new PurifierContaminantsAdapter(
                getContext(),
                contaminantDisplayNames,
                contaminantNameCalculatedValueMap
        );
        _lvContaminants.setAdapter(purifierContaminantsAdapter);

        // Both conditions are needed: a positive tds reading, and a tds attribute for this system
        // type.
        if (_garbeliaDevice.getIntProperty("tds") > 0 && tdsFilterAttribute != null) {
            _tvTotalContaminantsValue.setVisibility(View.VISIBLE);
            _tvTotalContaminantsUnits.setVisibility(View.VISIBLE);
            _tvSolidsRemovedLabel.setVisibility(View.VISIBLE);
            _tvTotalContaminantsValue.setText(getContaminantCalculatedValue(tdsFilterAttribute));
        } else {
            // GONE removes the headline block from the layout entirely, unlike the INVISIBLE date
            // above.
            _tvTotalContaminantsValue.setVisibility(View.GONE);
            _tvTotalContaminantsUnits.setVisibility(View.GONE);
            _tvSolidsRemovedLabel.setVisibility(View.GONE);
        }
    }

    private String getContaminantCalculatedValue(FilterModel.Attributes filterAttribute) {
        double fullCapacityRemoval;
        // the device reports the property in tenths
        float tds = _garbeliaDevice.getIntProperty(filterAttribute.getName()) / 10.0f;
        // The cast requires convert to return an Integer for Liters, otherwise a
        // ClassCastException is thrown.
        int totalGallonsFiltered = (Integer) _garbeliaDevice.getTotalVolumeFiltered().convert(UnitOfMeasure.Liters);
        double unitMultiplier = CONVERT_MICROGRAMS_TO_MILLIGRAMS_MULTIPLIER;
        switch (filterAttribute.getUnit()) {
            case MILLIGRAMS:
                unitMultiplier = 1.0;
                break;
            default:
                break;
        }
        // Example: a reading of 125 gives 12.5; with a MILLIGRAMS unit, a volume of 100 and an
        // average reduction of 0.9, the result is 12.5 × 1 × 100 × 0.9 = 1125.0. Any other unit
        // scales this by 0.001, giving 1.125, which is shown as "1.1".
        fullCapacityRemoval = tds * unitMultiplier * totalGallonsFiltered * filterAttribute.getAvgReduction();
        // The decimal separator follows the default locale, so some locales show a comma.
        return String.format(Locale.getDefault(), "%.1f", fullCapacityRemoval);
    }

    @Override
    public void onPause() {
        super.onPause();
        _appPaused = true;

        // Unregistering here keeps a paused fragment from receiving device callbacks.
        stopListening();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDeviceChanged(GarbeliaDevice garbeliaDevice) {
        // Refreshes only when the fragment is attached, not paused, still has an activity, and the
        // changed device equals the stored current purifier.
        if (!isDetached() && !_appPaused && getActivity() != null && garbeliaDevice.equals(_garbeliaDevice)) {
            updateUI();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // A list change matters here only when it leaves no current purifier; the response matches
        // onResume's no-device path.
        if (_dataModel.getCurrentPurifierDevice() == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
}
