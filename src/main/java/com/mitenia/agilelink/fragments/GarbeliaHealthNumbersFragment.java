/*
 * Shows a purifier's contaminant-removal figures: how many gallons have been filtered, since when,
 * the amount removed per contaminant, and a total for "tds". onCreateView builds the views and
 * three per-model tables of contaminant names, reduction fractions and units. onResume resolves
 * the device and registers this fragment as a data-model listener, then updateUI picks the table
 * matching the device's "ro_system_type" property. getContaminantCalculatedValue converts each raw
 * property into a formatted amount. Listener callbacks re-run updateUI, but only while the
 * fragment is resumed and attached and only for the tracked device; onPause stops listening.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.fragments.adapters.PurifierContaminantsAdapter;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registered with the shared GarbeliaDataModel as a listener in onResume and removed in onPause,
 * so its callbacks only arrive between those two calls.
 */
public class GarbeliaHealthNumbersFragment extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-HealthNumbersFrag";
    /**
     * Factor applied to every calculated amount regardless of unit; for a raw property of 25 (2.5
     * after the divide by ten) it gives 2.5 × 3.78 = 9.45 before gallons and reduction are
     * applied.
     */
    private static final float COMMON_MULTIPLIER_VALUE = 3.78f;
    /**
     * Applied only in the GRAMS branch of getContaminantCalculatedValue, scaling the result down
     * by a thousand.
     */
    private static final float CONVERT_MILLIGRAMS_TO_GRAMS_MULTIPLIER = 0.001f;
    /**
     * Applied only in the MICRO_GRAMS branch; it has the same 0.001 value as the grams factor, so
     * both branches scale by a thousand.
     */
    private static final float CONVERT_TO_MICROGRAMS_MULTIPLIER = 0.001f;
    /**
     * Layout fractions of the screen size as reported by MainActivity; for example 0.0435 × 1920 =
     * 83.52, truncated to a 83 top margin by the int cast.
     */
    private static final Double TOTAL_CONTAMINANTS_VALUE_TOP_MARGIN_SCALE = 0.0435;
    private static final Double TOTAL_CONTAMINANTS_UNITS_LEFT_MARGIN_SCALE = 0.0072;
    private static final Double TOTAL_CONTAMINANTS_UNITS_BOTTOM_MARGIN_SCALE = 0.0177;
    private static final Double FROM_GALLONS_INFO_TOP_MARGIN_SCALE = 0.0489;
    private static final Double CONTAMINANTS_HEADER_HEIGHT_SCALE = 0.027200000000000002;
    /**
     * Passed to lighten as the brightening fraction, so each colour channel is raised by half its
     * value rather than made transparent.
     */
    private static final Float OPACITY = 0.5f;

    /**
     * Static, so the device, key and paused flag are shared by every instance of this fragment and
     * survive the fragment being recreated.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    private static String _deviceKey = null;
    /**
     * Set by onPause and cleared by onResume; the listener callbacks check it and drop updates
     * while it is true.
     */
    private static boolean _appPaused = false;

    protected TextView _tvTotalContaminantsValue;
    protected TextView _tvTotalContaminantsUnits;
    protected TextView _tvFromOverAllGallonsInfo;
    protected TextView _tvSinceDateInfo;
    protected ListView _lvContaminants;
    protected TextView _tvSolidsRemovedLabel;
    /**
     * Running sum that updateUI resets to zero and that each getContaminantCalculatedValue call
     * adds to.
     */
    float _totalContaminantsValue = 0;

    private GarbeliaDataModel _dataModel;
    /**
     * Filled in onCreateView; updateUI chooses one of these three lists by model type, and each
     * list ends with its "tds" entry.
     */
    private List<FilteredContaminantDetails> _listOfWaterPropertiesForAquaClearRoCarbon = new ArrayList<>();
    private List<FilteredContaminantDetails> _listOfWaterPropertiesForAquaClearRoTotal = new ArrayList<>();
    private List<FilteredContaminantDetails> _listOfWaterPropertiesForAC30GoodWaterMachine = new ArrayList<>();
    private FilteredContaminantDetails _filteredTdsDetails;


    // Enum to denote milligrams, micrograms or grams
    private enum MeasurementUnit {
        MICRO_GRAMS,
        MILLI_GRAMS,
        GRAMS
    }

    public GarbeliaHealthNumbersFragment() {
    }


    /**
     * Takes no arguments; the device key is read from MainActivity in onCreate instead of from a
     * bundle.
     */
    public static GarbeliaHealthNumbersFragment newInstance() {
        GarbeliaHealthNumbersFragment fragment = new GarbeliaHealthNumbersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device key is copied only when both the model and MainActivity's key exist;
        // otherwise the static _deviceKey keeps whatever value it held before.
        _dataModel = GarbeliaDataModel.getInstance();

        if (_dataModel != null) {
            if(MainActivity.have_deviceKey()) {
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.garbelia_health_numbers, container, false);
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // The three typefaces are loaded from the app's assets each time the view is created.
        Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        Typeface rubik_bold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Bold.ttf"));

        _tvTotalContaminantsValue = (TextView) view.findViewById(R.id.tvTotalContaminantsValue);
        _tvTotalContaminantsValue.setTypeface(oswald_reg);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _tvTotalContaminantsValue.getLayoutParams();
        // Margins and heights in this method are fixed fractions of the screen dimensions rather
        // than layout values, so they scale with the device screen.
        layoutParams.topMargin = (int) (TOTAL_CONTAMINANTS_VALUE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvTotalContaminantsValue.setLayoutParams(layoutParams);

        _tvTotalContaminantsUnits = (TextView) view.findViewById(R.id.tvTotalContaminantsValueUnits);
        _tvTotalContaminantsUnits.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) _tvTotalContaminantsUnits.getLayoutParams();
        layoutParams1.leftMargin = (int) (TOTAL_CONTAMINANTS_UNITS_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        layoutParams1.bottomMargin = (int) (TOTAL_CONTAMINANTS_UNITS_BOTTOM_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvTotalContaminantsUnits.setLayoutParams(layoutParams1);
        // The units label and since-date label use the resource colour brightened by OPACITY.
        _tvTotalContaminantsUnits.setTextColor(lighten(getResources().getColor(R.color.blue_marguerite), OPACITY.floatValue()));

        _tvSolidsRemovedLabel = (TextView) view.findViewById(R.id.tvSolidsRemovedLabel);

        TextView tvFromGallonInfoPrefix = (TextView) view.findViewById(R.id.tvFromGallonInfoPrefix);
        tvFromGallonInfoPrefix.setTypeface(rubik_reg);
        _tvFromOverAllGallonsInfo = (TextView) view.findViewById(R.id.tvFromGallonInfo);
        _tvFromOverAllGallonsInfo.setTypeface(rubik_bold);
        TextView tvFromGallonInfoSuffix = (TextView) view.findViewById(R.id.tvFromGallonInfoSuffix);
        tvFromGallonInfoSuffix.setTypeface(rubik_reg);

        // The gallons prefix, value and suffix sit in one container, so the top margin is set on
        // that container and not on the individual labels.
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)
                view.findViewById(R.id.llFromGallonInfo).getLayoutParams();
        layoutParams2.topMargin = (int) (FROM_GALLONS_INFO_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        view.findViewById(R.id.llFromGallonInfo).setLayoutParams(layoutParams2);

        _tvSinceDateInfo = (TextView) view.findViewById(R.id.tvSinceDate);
        _tvSinceDateInfo.setTypeface(rubik_reg);
        _tvSinceDateInfo.setTextColor(lighten(getResources().getColor(R.color.blue_marguerite), OPACITY.floatValue()));

        TextView tvContaminantsHeaderText = (TextView) view.findViewById(R.id.tvContaminantsHeader);
        tvContaminantsHeaderText.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) tvContaminantsHeaderText.getLayoutParams();
        layoutParams3.height = (int) (CONTAMINANTS_HEADER_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        tvContaminantsHeaderText.setLayoutParams(layoutParams3);


        _lvContaminants = (ListView) view.findViewById(R.id.lvContaminants);


        // Types of filter system models.Add the contaminant details to the list
        // based on filter system model type

        _listOfWaterPropertiesForAquaClearRoCarbon.clear();
        // The lists are instance fields that outlive the view, so they must be cleared here;
        // otherwise recreating the view would append duplicate entries.
        _listOfWaterPropertiesForAquaClearRoTotal.clear();
        _listOfWaterPropertiesForAC30GoodWaterMachine.clear();

        // AquaClear RO Carbon
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("arsenic", 0.976f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("chlorine", 0.974f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("chromium", 0.964f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("copper", 0.993f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("fluoride", 0.945f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("lead", 0.99f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("nitrates", 0.796f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("nitrites", 0.726f, MeasurementUnit.MILLI_GRAMS));
        // Kept last on purpose: updateUI shows the total by reading the last element of the chosen
        // list.
        _listOfWaterPropertiesForAquaClearRoCarbon.add(new FilteredContaminantDetails("tds", 0.960f, MeasurementUnit.GRAMS));

        // AquaClear RO Total
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("arsenic", 0.976f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("chlorine", 0.979f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("chloramine", 0.979f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("chromium", 0.964f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("copper", 0.993f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("fluoride", 0.945f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("lead", 0.993f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("nitrates", 0.796f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("nitrites", 0.726f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("voc", 0.996f, MeasurementUnit.MICRO_GRAMS));
        // The "tds" entry stays at the end of this list too, for the same last-element lookup in
        // updateUI.
        _listOfWaterPropertiesForAquaClearRoTotal.add(new FilteredContaminantDetails("tds", 0.960f, MeasurementUnit.GRAMS));

        // AC30 Good Water Machine
        _listOfWaterPropertiesForAC30GoodWaterMachine.add(new FilteredContaminantDetails("chromium", 0.925f, MeasurementUnit.MICRO_GRAMS));
        _listOfWaterPropertiesForAC30GoodWaterMachine.add(new FilteredContaminantDetails("copper", 0.853f, MeasurementUnit.MILLI_GRAMS));
        _listOfWaterPropertiesForAC30GoodWaterMachine.add(new FilteredContaminantDetails("lead", 0.984f, MeasurementUnit.MICRO_GRAMS));
        // The "tds" entry is again last; the other names in this list are property keys read from
        // the data model in updateUI.
        _listOfWaterPropertiesForAC30GoodWaterMachine.add(new FilteredContaminantDetails("tds", 0.873f, MeasurementUnit.GRAMS));
        _filteredTdsDetails = new FilteredContaminantDetails("tds", 0.873f, MeasurementUnit.GRAMS);

        return view;
    }

    /**
     * Brightens the red, green and blue channels separately and keeps alpha unchanged; with
     * fraction 0.5, a channel of 100 becomes 150 and a channel of 200 is capped at 255.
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
    /**
     * Adds fraction × value to the channel and clamps the result to 255, so a channel of 0 stays
     * at 0.
     */
    private static int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Does nothing when onCreate found no data model instance, so no callbacks will then arrive.
     */
    private void startListening() {
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    /**
     * Configures the activity's controller, logo, action bar and overflow icon for the health tab,
     * then resumes, starts listening and refreshes the view from the device's current state.
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");

        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llHealthTab);
        MainActivity.getInstance().setupOverflowIcon(MainActivity.overFlowIconType.info);

        super.onResume();
        // Cleared before startListening so that callbacks arriving right after registration are
        // not dropped as paused.
        _appPaused = false;

        startListening();

        if ((_deviceKey != null) && (_dataModel != null)) {
            // The device is looked up again on every resume, so a device that changed while paused
            // is picked up here.
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
        }

        if ((_garbeliaDevice != null) && (_dataModel != null)) {
            // Reads the state through getSoftenerDevice with the same key and compares it against
            // the GarbeliaCommons constants.
            String connectionStatus = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

            Log.i(LOG_TAG, "onResume: connect status: " + connectionStatus);

            // Both ONLINE and LAN_MODE count as connected, and either one replaces the
            // activity-wide status.
            if (connectionStatus.equals(GarbeliaCommons.ONLINE) || connectionStatus.equals(GarbeliaCommons.LAN_MODE)) {
                // garbelia device is online, all is well
                MainActivity.set_connectionStatus(connectionStatus);
            } else {
                // log a warning and carry on
                Log.w(LOG_TAG, "onResume: garbelia purifier offline");
                // An offline state only overwrites the shared status when that status is still
                // UNKNOWN, so an already known status is kept.
                if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                    MainActivity.set_connectionStatus(connectionStatus);
                }
            }

            updateUI();

        } else {
            // no purifier device, report the error
            Log.w(LOG_TAG, "onResume: do not have a garbelia purifier device");
            // Marks the activity as having no device and alerts the user; updateUI is not run on
            // this path.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            MainActivity.getInstance().showAlertDialog(
                    getString(R.string.salt_garbelia_system_not_available_title),
                    null);
        }

    }

    /**
     * Rebuilds every label and the contaminant list from current device properties. It assumes
     * _dataModel and _deviceKey are set, which the callers check through _garbeliaDevice.
     */
    private void updateUI() {

        List<FilteredContaminantDetails> selectedWaterProperties = new ArrayList<>();

        // The raw string check skips the integer read when "ro_system_type" is absent. If the type
        // matches none of the three ordinals, the list stays empty, so no contaminants or total
        // are shown.
        if (_dataModel.getStringPropertyRaw(_deviceKey, "ro_system_type") != null) {
            // Get the filter system model type. Based on it set the water properties list.
            int filterModelType = _dataModel.getIntProperty(_deviceKey, "ro_system_type");
            // Compares against enum ordinals from GarbeliaSelectFilterDialog, so reordering that
            // enum's constants changes which table is chosen here.
            if (filterModelType == GarbeliaSelectFilterDialog.FilterSystemModelType.AQUA_CLEAR_RO_CARBON.ordinal()) {
                selectedWaterProperties = _listOfWaterPropertiesForAquaClearRoCarbon;
            } else if (filterModelType == GarbeliaSelectFilterDialog.FilterSystemModelType.AQUA_CLEAR_RO_TOTAL.ordinal()) {
                selectedWaterProperties = _listOfWaterPropertiesForAquaClearRoTotal;
            } else if (filterModelType == GarbeliaSelectFilterDialog.FilterSystemModelType.AC30_GOOD_WATER_MACHINE.ordinal()) {
                selectedWaterProperties = _listOfWaterPropertiesForAC30GoodWaterMachine;

            }
        }
        // set values on labels
        String overAllGallons = String.format(Locale.getDefault(), " %d ", _dataModel.getIntProperty(_deviceKey, "flow_totalizer_all"));
        // The spaces around the number separate it from the prefix and suffix labels next to it.
        _tvFromOverAllGallonsInfo.setText(overAllGallons);

        // A missing or empty registration date hides the since-date label rather than showing an
        // empty one.
        if(_dataModel.getStringProperty(_deviceKey,"time_date_registration") == null ||
                _dataModel.getStringProperty(_deviceKey,"time_date_registration").isEmpty()){
            _tvSinceDateInfo.setVisibility(View.INVISIBLE);
        }
        else{
            // The "T" separator is replaced with a space so a timestamp in the form
            // "yyyy-MM-ddTHH:mm:ss" matches this pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateStr = _dataModel.getStringProperty(_deviceKey,"time_date_registration").replace("T", " ");
            Date date;
            try {
                date = sdf.parse(dateStr);
                // The same formatter is reused: after parsing, its pattern is switched to
                // month-day-year for display.
                sdf.applyPattern("MMM dd yyyy");
                String  date_formatted = sdf.format(date);
                _tvSinceDateInfo.setText(getString(R.string.health_since_date_text,date_formatted));
                _tvSinceDateInfo.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable date is reported with a toast and hides the label instead of
                // failing the whole refresh.
                MainActivity.showToast(getString(R.string.health_invalid_date_msg));
                _tvSinceDateInfo.setVisibility(View.INVISIBLE);
            }
        }

        // Must be reset before the loop below because each getContaminantCalculatedValue call adds
        // to it.
        _totalContaminantsValue = 0;


        // List to send list of formatted contaminants to PurifierContaminantsAdapter (contaminants list adapter)
        List<String> contaminants = new ArrayList<>();

        // filter out the tds value and add the rest of allowable contaminants to the list
        for (FilteredContaminantDetails contaminantDetails : selectedWaterProperties) {
            // "tds" is left out of the per-contaminant rows because it is shown separately as the
            // total. Properties that are zero or negative are skipped, and each row is encoded as
            // "name,value" for the adapter.
            if (!contaminantDetails.getName().equals("tds") && _dataModel.getIntProperty(_deviceKey, contaminantDetails.getName()) > 0) {
                contaminants.add(contaminantDetails.getName() + "," + getContaminantCalculatedValue(contaminantDetails));
            }
        }

        // If no properties are set on the given filter, show a warning dialog
        if(contaminants.size() == 0 && MainActivity.getInstance().showMessageIfWaterPropertiesNotSet()) {
            // Shows the warning only while MainActivity's flag is set and then clears the flag, so
            // it appears once until the activity sets the flag again.
            MainActivity.getInstance().showAlertDialogCustom(null, null,getString(R.string.health_water_properties_not_set_msg), false, MainActivity.AlertDialogButtons.ok, null, null, null);
            MainActivity.getInstance().set_showMessageIfWaterPropertiesNotSet(false);
        }

        // A new adapter is created on every refresh and replaces the previous one.
        PurifierContaminantsAdapter purifierContaminantsAdapter = new PurifierContaminantsAdapter(MainActivity.getInstance(), contaminants);
        _lvContaminants.setAdapter(purifierContaminantsAdapter);


        // The total needs a positive "tds" property and a chosen list. The last list element is
        // always the "tds" entry, so its calculated amount is displayed here.
        if (_dataModel.getIntProperty(_deviceKey, "tds") > 0 && !selectedWaterProperties.isEmpty()) {
            // Show the total contaminants value, units and some header text
            _tvTotalContaminantsValue.setVisibility(View.VISIBLE);
            _tvTotalContaminantsUnits.setVisibility(View.VISIBLE);
            _tvSolidsRemovedLabel.setVisibility(View.VISIBLE);

            _tvTotalContaminantsValue.setText(getContaminantCalculatedValue(selectedWaterProperties.get(selectedWaterProperties.size() - 1)));
        } else {
            // Hide total contaminants value, units and header text if the total tds value is 0
            _tvTotalContaminantsValue.setVisibility(View.GONE);
            _tvTotalContaminantsUnits.setVisibility(View.GONE);
            _tvSolidsRemovedLabel.setVisibility(View.GONE);
        }

    }

    // Returns the calculated water property value as a String (formatted with the format variable) and adds it to the total contaminants value
    private String getContaminantCalculatedValue(FilteredContaminantDetails contaminantDetails) {
        // The amount is the raw property ÷ 10 × 3.78 × total gallons × reduction fraction, with an
        // extra factor of 0.001 for micrograms and grams. The result is formatted to one decimal
        // and added to _totalContaminantsValue.
        String format = "%.1f";
        // The stored integer holds tenths, so a raw value of 25 becomes 2.5.
        float waterPropertyInput = (float) (_dataModel.getIntProperty(_deviceKey, contaminantDetails.getName()) / 10.0);
        float calculatedContaminantValue;
        int overallFilteredGallons = _dataModel.getIntProperty(_deviceKey, "flow_totalizer_all");
        // With 100 gallons: a milligram contaminant with raw 25 and reduction 0.974 gives 2.5 ×
        // 3.78 × 100 × 0.974 = 920.43, shown as "920.4"; a microgram contaminant with raw 150 and
        // reduction 0.99 gives 5.6133, shown as "5.6"; "tds" with raw 2000 and reduction 0.960
        // gives 72.576, shown as "72.6".
        if (contaminantDetails.getUnitType().equals(MeasurementUnit.MICRO_GRAMS)) {
            calculatedContaminantValue = waterPropertyInput * COMMON_MULTIPLIER_VALUE * CONVERT_TO_MICROGRAMS_MULTIPLIER * overallFilteredGallons * contaminantDetails.getAverageReductions();

        } else if (contaminantDetails.getUnitType().equals(MeasurementUnit.MILLI_GRAMS)) {
            calculatedContaminantValue = waterPropertyInput * COMMON_MULTIPLIER_VALUE * overallFilteredGallons * contaminantDetails.getAverageReductions();

        } else {
            calculatedContaminantValue = waterPropertyInput * COMMON_MULTIPLIER_VALUE * CONVERT_MILLIGRAMS_TO_GRAMS_MULTIPLIER * overallFilteredGallons * contaminantDetails.getAverageReductions();
        }
        // This also runs for the total display call, so the "tds" amount is added to the sum as
        // well.
        _totalContaminantsValue += calculatedContaminantValue;
        // Uses the default locale, so the decimal separator may be a comma on some devices.
        return String.format(Locale.getDefault(), format, calculatedContaminantValue);
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        // Set before stopListening so any callback still in flight is dropped.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }


    /**
     * The only handling here is the early return while the drawer is open; any other click falls
     * through with no action.
     */
    @Override
    public void onClick(View view) {
        // Return if the left drawer menu is open (we only want to catch clicks that dismiss the menu and do nothing else)
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
            return;
        }

    }

    /**
     * Only logs the outcome of a property write for the tracked device; it does not refresh the
     * views.
     */
    @Override
    public void onPropertyUpdated(String deviceKey, String propName, boolean success) {
        if ((this.isDetached()) || (_appPaused)) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
            return;
        }

        // Updates are matched by comparing the key against the tracked device's DSN.
        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
            Log.i(LOG_TAG, "onPropertyUpdated: " + propName + (success ? " updated successfully" : " failed to update"));
        }
    }

    /**
     * Device changes, property changes and online status changes all go through
     * processDeviceOrPropertyChange.
     */
    @Override
    public void onCurrentDeviceChanged(String DeviceKey) {
        String tag = "onCurrentDeviceChanged: ";
        processDeviceOrPropertyChange(tag, DeviceKey);
    }

    @Override
    public void onPropertyChanged(String device_key){
        String tag = "onPropertyChanged: ";
        processDeviceOrPropertyChange(tag, device_key);
    }

    /**
     * Going offline triggers no refresh here; only an online report reaches
     * processDeviceOrPropertyChange.
     */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean isOnline) {
        if (isOnline) {
            String tag = "onDeviceStatusChanged: ";
            processDeviceOrPropertyChange(tag, deviceKey);
        }
    }
    /**
     * Refreshes the views only when the fragment is resumed, attached to an activity and tracking
     * a device whose DSN equals the given key. Otherwise it logs and returns.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key){
        String connectionStatus;

        if ((this.isDetached()) || (_appPaused)) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, method_tag + "Bad activity");
            return;
        }

        // A null device passes this test but is then rejected by the inner check, so updates are
        // only acted on when a device is tracked.
        if (_garbeliaDevice == null || device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
            if (_garbeliaDevice != null) {
                connectionStatus = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                Log.i(LOG_TAG, method_tag + "connect status: " + connectionStatus);

                if (connectionStatus.equals(GarbeliaCommons.ONLINE) || connectionStatus.equals(GarbeliaCommons.LAN_MODE)) {
                    // The new state is compared with the activity's previous status before that
                    // status is overwritten below, which is how the back-online and gone-offline
                    // transitions are told apart.
                    if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) || MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        // we were already online, or in LAN-mode no need to act on the update
                    } else {
                        Log.i(LOG_TAG, method_tag + "garbelia device is back online");
                    }
                } else {
                    if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) || MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.i(LOG_TAG, method_tag + "garbelia device has gone offline");
                    }
                }

                // in any case update the health screen fields
                updateUI();
                // Stored only after the comparisons above, so they see the old value; the views
                // are refreshed whether or not the state changed.
                MainActivity.set_connectionStatus(connectionStatus);

            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia purifier device");
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    @Override
    public void onDeviceLanStateChanged(String device_key, boolean inLanMode) {
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean inLanMode) {
    }

    /**
     * Re-resolves the tracked device when its key is still registered. If the key is gone, it
     * alerts the user and opens the drawer menu. If no devices remain, it alerts once and sets the
     * status to NO_DEVICE.
     */
    @Override
    public void onDeviceListChanged() {
        // This reads _dataModel without a null check, unlike the other methods.
        if(!_dataModel.getDeviceKeys().isEmpty()) {
            if(_dataModel.getDeviceKeys().contains(_deviceKey) ){
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
            }
            else{
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
                MainActivity.getInstance().openDrawerMenu();
            }
        }
        else{
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // The NO_DEVICE check keeps repeated empty-list notifications from showing the alert
            // again.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
    }

    // Class to store the filteredContaminant details
    public static class FilteredContaminantDetails {
        /**
         * name doubles as the data model property key read by updateUI and
         * getContaminantCalculatedValue, and "tds" is treated as the total; averageReductions is
         * the multiplier applied to the calculated amount.
         */
        private String name;
        private float averageReductions;
        private MeasurementUnit unitType;

        String getName() {
            return name;
        }

        float getAverageReductions() {
            return averageReductions;
        }

        MeasurementUnit getUnitType() {
            return unitType;
        }

        /**
         * Entries are fixed once built; there are no setters, so changing a table means editing
         * the lists in onCreateView.
         */
        FilteredContaminantDetails(@NonNull String name, float averageReductions, MeasurementUnit unitType) {
            this.name = name;
            this.averageReductions = averageReductions;
            this.unitType = unitType;
        }
    }

}
