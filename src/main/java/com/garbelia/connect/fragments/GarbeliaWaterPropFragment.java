/*
 * Shows the current purifier's water properties as a sorted list and lets the user pick a filter
 * system model. onCreate caches the current device, and onCreateView inflates the layout and sizes
 * the header from the screen dimensions. Each onResume re-reads the device and either leaves for
 * the home screen when there is none or rebuilds the list. It then shows a disclosure dialog and
 * subscribes to the data model. onPause sets the shared paused flag and unsubscribes, and
 * onDeviceChanged uses that flag to drop updates while the screen is in the background.
 */
package com.garbelia.connect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.fragments.adapters.WaterPropertiesAdapter;
import com.garbelia.connect.fragments.adapters.WaterPropertyViewModel;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FilterModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GarbeliaWaterPropFragment extends MainActivityDelegateFragment implements View.OnClickListener,
        GarbeliaSelectFilterDialog.OnFilterModelSelectedListener, AdapterView.OnItemClickListener,
        GarbeliaDataModel.GarbeliaDeviceListener {

    // System model area sizing, relative to the screen.
    private static final Double SYSTEM_MODEL_AREA_HEIGHT_SCALE = 0.10869999999999999;
    /**
     * Used both as the button's right margin and as the model label's left margin, so both sides
     * get the same inset; 1080 px wide gives 52 px.
     */
    private static final Double SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE = 0.0483;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static, so every instance of this fragment shares it; it is re-read in onCreate and on each
     * onResume, and onDeviceChanged compares incoming devices against it.
     */
    private static GarbeliaPurifierDeviceBase _garbeliaDevice = null;
    /**
     * Static flag cleared in onResume and set in onPause; while it is set, onDeviceChanged ignores
     * updates.
     */
    private static boolean _appPaused = false;

    protected TextView _tvFilterSystemModelValue;
    protected ListView _lvWaterProperties;
    WaterPropertiesAdapter _waterPropertiesAdapter;

    /**
     * Backing list handed to the adapter in updateUI and filled by updateProperties.
     */
    List<WaterPropertyViewModel> _waterPropertiesAndValues = new ArrayList<WaterPropertyViewModel>();

    public static GarbeliaWaterPropFragment newInstance() {

        return new GarbeliaWaterPropFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume re-reads the device anyway, so this value only matters before the first resume.
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Logged every time the view is created, not once per fragment.
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-WaterProperties");

        View waterPropertiesView = inflater.inflate(R.layout.garbelia_purifier_water_properties, container, false);

        RelativeLayout rlFilterSystemModel = waterPropertiesView.findViewById(R.id.rlFilterSystemModel);
        // The cast requires the layout to place this view inside a RelativeLayout; any other
        // parent throws ClassCastException.
        RelativeLayout.LayoutParams systemModelParams = (RelativeLayout.LayoutParams)rlFilterSystemModel.getLayoutParams();
        int screenHeight = ScreenHelperKt.screenHeight();
        int screenWidth = ScreenHelperKt.screenWidth();
        systemModelParams.height = (int)((double)screenHeight * SYSTEM_MODEL_AREA_HEIGHT_SCALE);
        rlFilterSystemModel.setLayoutParams(systemModelParams);

        Button btnChangeSystemModel = waterPropertiesView.findViewById(R.id.btnChangeSystemModel);
        RelativeLayout.LayoutParams btnChangeSystemModelParam = (RelativeLayout.LayoutParams)btnChangeSystemModel.getLayoutParams();
        btnChangeSystemModelParam.rightMargin = (int)((double)screenWidth * SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE);
        btnChangeSystemModel.setLayoutParams(btnChangeSystemModelParam);
        // Clicks arrive in onClick, which dispatches on the view id.
        btnChangeSystemModel.setOnClickListener(this);

        LinearLayout llFilterSystemModel = waterPropertiesView.findViewById(R.id.llFilterSystemModel);
        RelativeLayout.LayoutParams filterSystemModelParam = (RelativeLayout.LayoutParams)llFilterSystemModel.getLayoutParams();
        filterSystemModelParam.leftMargin = (int)((double)screenWidth * SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE);
        llFilterSystemModel.setLayoutParams(filterSystemModelParam);

        _tvFilterSystemModelValue = waterPropertiesView.findViewById(R.id.tvFilterSystemModelValue);
        _lvWaterProperties = waterPropertiesView.findViewById(R.id.lvWaterProperties);

        return waterPropertiesView;
    }

    /**
     * Registers for onDeviceChanged and onDeviceListChanged; stopListening in onPause undoes it,
     * so registrations do not pile up across resumes.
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

    @Override
    public void onResume() {

        // The drawer stays disabled until onDestroy, not just until onPause.
        disableDrawerMenu();
        String prop = getString(R.string.water_prop_title);
        showActionBarTitle(prop);

        super.onResume();

        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        // Without a device the list is not built, but the dialog and listener registration below
        // still run.
        if (_garbeliaDevice == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        } else {
            updateUI();
        }

        // Shown on every resume, not only the first.
        GarbeliaDialog.show(getContext(), R.string.water_prop_disclosure_msg_text);

        // Cleared before listening starts so that the first callbacks are accepted.
        _appPaused = false;
        startListening();
    }

    /**
     * Only appends rows; each caller must empty the list first (updateUI clears the list,
     * updateData clears the adapter), or rows would repeat.
     */
    private void updateProperties() {
        if(_garbeliaDevice == null) return;

        int intServiceType = _garbeliaDevice.getRoSystemType();
        FilterModel.Companion factory = FilterModel.Companion;
        // The device's int system type selects the filter model, whose text labels the header and
        // whose property names choose the rows.
        FilterModel filterModel = factory.fromInt(intServiceType);
        _tvFilterSystemModelValue.setText(filterModel.getTextId());

        String[] arStrValues = filterModel.getWaterPropertyNames();
        // Sorts the returned array in place, so rows appear in name order whatever order the model
        // gives.
        Arrays.sort(arStrValues);

        for (String strWaterProperty : arStrValues) {
            // Each row pairs a property name with the int value the device reports under that same
            // name.
            WaterPropertyViewModel waterProperty = new WaterPropertyViewModel(
                    strWaterProperty,
                    _garbeliaDevice.getIntProperty(strWaterProperty),
                    getContext());
            _waterPropertiesAndValues.add(waterProperty);
        }
    }

    private void updateUI() {
        // Rebuilt from scratch on every resume, so drop the previous entries.
        _waterPropertiesAndValues.clear();
        updateProperties();
        // A new adapter is created on each resume over the same list object.
        _waterPropertiesAdapter = new WaterPropertiesAdapter(getContext(), _waterPropertiesAndValues, _garbeliaDevice);
        _lvWaterProperties.setAdapter(_waterPropertiesAdapter);
        _lvWaterProperties.setOnItemClickListener(this);
    }

    /**
     * In-place refresh used by the device-change callback; it requires updateUI to have created
     * the adapter.
     */
    private void updateData() {
        // Emptied through the adapter; updateProperties then appends fresh rows, and
        // notifyDataSetChanged redraws the list.
        _waterPropertiesAdapter.clear();
        updateProperties();
        _waterPropertiesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag is set before unsubscribing, so a callback arriving in between is ignored.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDestroy() {

        enableDrawerMenu();

        super.onDestroy();
    }

    /// region GarbeliaDataModel.GarbeliaDeviceListener methods
    @Override
    public void onDeviceChanged(GarbeliaDevice updatedDevice) {

        // Skipped when detached or paused; the activity null check guards the context use inside
        // updateData.
        if (!this.isDetached() && !_appPaused)
        {
            if (getActivity() == null) { return; }
            // Only the displayed device triggers a refresh; what counts as the same device depends
            // on that class's equals.
            if (updatedDevice.equals(_garbeliaDevice))
            {
                updateData();
            }
        }
    }

    @Override
    public void onDeviceListChanged() {
        // When the current device disappears the screen is left; unlike onDeviceChanged, there is
        // no paused check here.
        if (_dataModel.getCurrentPurifierDevice() == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
    /// endregion


    /// region AdapterView.OnItemClickListener methods
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    /// endregion

    /// region View.OnClickListener methods
    @Override
    public void onClick(View v) {

        // Clicks are ignored while the drawer is open.
        if (isDrawerMenuOpen()) { return; }

        int vid = v.getId();

        // With no device no dialog opens; the dialog gets this fragment as its listener, so the
        // choice comes back through onFilterModelSelected.
        if (vid == R.id.btnChangeSystemModel && _garbeliaDevice != null) {
            GarbeliaSelectFilterDialog dlgSelectModel = new GarbeliaSelectFilterDialog(GarbeliaWaterPropFragment.this, _garbeliaDevice);
            // Not cancelable, so back presses and outside taps do not dismiss it.
            dlgSelectModel.setCancelable(false);
            dlgSelectModel.show(getChildFragmentManager(), "GarbeliaSelectFilterDialog");
        }
    }
    /// endregion

    /// region GarbeliaSelectFilterDialog.OnFilterModelSelectedListener methods
    @Override
    public void onFilterModelSelected(FilterModel model) {

        if(_garbeliaDevice != null) {
            // Writes the chosen model's int value as the device's system type; this method does
            // not rebuild the list itself.
            _garbeliaDevice.setRoSystemType(model.getIntValue());
        }
    }
    /// endregion
}
