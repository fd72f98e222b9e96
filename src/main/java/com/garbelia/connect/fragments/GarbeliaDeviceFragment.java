/*
 * Shows the settings tab for the data model's current device: its name, model and serial number,
 * plus a tappable list of actions. onCreate takes the current device, and onCreateView sizes the
 * header from the screen height and builds the action list for the device type. onResume fills in
 * the header text and registers for data-model callbacks; onPause unregisters them. A tapped row
 * is matched by its label text against the static action strings, then pushes a fragment, opens a
 * link, starts reconnection or shows the unregister dialog. Static state is shared by every
 * instance of this fragment.
 */
package com.garbelia.connect.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaEvolifeDevice;
import com.garbelia.connect.device.GarbeliaGBEDevice;
import com.garbelia.connect.device.GarbeliaGBXDevice;
import com.garbelia.connect.fragments.adapters.GarbeliaDeviceActionsAdapter;
import com.garbelia.connect.fragments.settings.UnregisterUnitKt;
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment;
import com.garbelia.connect.fragments.unit_settings.GarbeliaRemoteRegenFragment;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ProductManualsUtilKt;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GarbeliaDeviceFragment extends MainActivityDelegateFragment implements AdapterView.OnItemClickListener,
        GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * Top margins are fractions of the screen height so the header spacing scales with the
     * display. For a 2000 px screen, the name margin is (int)(2000 * 0.0598) = 119 px and the
     * model-title margin is (int)(2000 * 0.0231) = 46 px.
     */
    private final static Double DEVICE_NAME_TOP_MARGIN_SCALE = 0.059800000000000006;
    private final static Double DEVICE_MODEL_TITLE_TOP_MARGIN_SCALE = 0.0231;
    private final static Double DEVICE_MODEL_NAME_TOP_MARGIN_SCALE = 0.0040999999999999995;
    /**
     * The serial rows reuse the model rows' fractions, so both label/value pairs get the same
     * spacing.
     */
    private final static Double DEVICE_SERIAL_TITLE_TOP_MARGIN_SCALE = DEVICE_MODEL_TITLE_TOP_MARGIN_SCALE;
    private final static Double DEVICE_SERIAL_NUMBER_TOP_MARGIN_SCALE = DEVICE_MODEL_NAME_TOP_MARGIN_SCALE;

    /**
     * These labels stay null until onCreateView runs with a non-null device, and then hold
     * localized strings. onItemClick compares a row's text with them, so a label that is still
     * null never matches.
     */
    private static String DEVICE_ACTION_EDIT_UNIT_NAME = null;
    private static String DEVICE_ACTION_POWER_SAVE_MODE = null;
    private static String DEVICE_ACTION_FORCE_REGENERATE = null;
    private static String DEVICE_ACTION_SET_WATER_PROPERTIES = null;
    private static String DEVICE_ACTION_PRODUCT_MANUALS = null;
    private static String DEVICE_ACTION_UNIT_INFO = null;
    private static String DEVICE_ACTION_ALERT_SUBSCRIPTIONS = null;
    private static String DEVICE_ACTION_RECONNECT_UNIT = null;
    private static String DEVICE_ACTION_UNREGISTER_UNIT = null;

    /**
     * Static, so it is shared across instances. It is set in onCreate and refreshed in onResume,
     * and onItemClick reads it without checking for null.
     */
    private static GarbeliaDevice _garbeliaDevice = null;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    protected ListView _lvDeviceActions;
    protected TextView _tvDeviceName, _tvModelName, _tvSerialNumber;

    /**
     * Required empty constructor.
     */
    public GarbeliaDeviceFragment() {
    }

    /**
     * Get a new instance of this fragment for adding to a container view.
     *
     * @return The new instance of this fragment.
     */
    public static GarbeliaDeviceFragment newInstance() {
        return new GarbeliaDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so onCreateView can build the action list before onResume runs. onResume reads
        // it again in case the current device has changed.
        _garbeliaDevice = _dataModel.getCurrentDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs a screen event each time the view is created, not each time the tab is resumed.
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-MainTab");

        View view = inflater.inflate(R.layout.garbelia_device_tab, container, false);

        Context context = getContext();
        AssetManager assetManager = context.getAssets();
        // Locale.US keeps the asset path free of locale-specific formatting.
        Typeface oswaldTypeface = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubikTypeface = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        _tvDeviceName = view.findViewById(R.id.tvDeviceName);
        _tvModelName = view.findViewById(R.id.tvModelName);
        _tvSerialNumber = view.findViewById(R.id.tvSerialNumber);
        _tvDeviceName.setTypeface(oswaldTypeface);
        _tvModelName.setTypeface(rubikTypeface);
        _tvSerialNumber.setTypeface(rubikTypeface);

        TextView tvModelTitle = (TextView) view.findViewById(R.id.tvModelTitle);
        tvModelTitle.setTypeface(rubikTypeface);
        TextView tvSerialTitle = (TextView) view.findViewById(R.id.tvSerialTitle);
        tvSerialTitle.setTypeface(rubikTypeface);

        int screenHeight = ScreenHelperKt.screenHeight();

        // The casts assume the layout puts these views directly inside a RelativeLayout; any other
        // parent type would throw ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _tvDeviceName.getLayoutParams();
        layoutParams.topMargin = (int)(screenHeight * DEVICE_NAME_TOP_MARGIN_SCALE);
        _tvDeviceName.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) tvModelTitle.getLayoutParams();
        layoutParams.topMargin = (int)(screenHeight * DEVICE_MODEL_TITLE_TOP_MARGIN_SCALE);
        tvModelTitle.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) _tvModelName.getLayoutParams();
        layoutParams.topMargin = (int)(screenHeight * DEVICE_MODEL_NAME_TOP_MARGIN_SCALE);
        _tvModelName.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) tvSerialTitle.getLayoutParams();
        layoutParams.topMargin = (int)(screenHeight * DEVICE_SERIAL_TITLE_TOP_MARGIN_SCALE);
        tvSerialTitle.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) _tvSerialNumber.getLayoutParams();
        layoutParams.topMargin = (int)(screenHeight * DEVICE_SERIAL_NUMBER_TOP_MARGIN_SCALE);
        _tvSerialNumber.setLayoutParams(layoutParams);

        _lvDeviceActions = view.findViewById(R.id.lvDeviceActions);

        List<String> lstDeviceActions = new ArrayList<>();

        // Without a device, the labels stay as they were and no actions are added, so the list
        // gets no adapter. onResume then sends the user home.
        if (_garbeliaDevice != null) {
            DEVICE_ACTION_EDIT_UNIT_NAME = getString(R.string.device_edit_unit_name_action);
            DEVICE_ACTION_POWER_SAVE_MODE = getString(R.string.device_power_save_mode_action);
            DEVICE_ACTION_SET_WATER_PROPERTIES = getString(R.string.device_set_water_properties_action);
            DEVICE_ACTION_FORCE_REGENERATE = getString(R.string.device_force_regenerate_action);
            DEVICE_ACTION_PRODUCT_MANUALS = getString(R.string.device_product_manuals_action);
            DEVICE_ACTION_ALERT_SUBSCRIPTIONS = getString(R.string.device_alert_subscriptions_action);
            DEVICE_ACTION_UNIT_INFO = getString(R.string.device_unit_info_action);
            DEVICE_ACTION_RECONNECT_UNIT = getString(R.string.device_reconnect_unit_action);
            DEVICE_ACTION_UNREGISTER_UNIT = getString(R.string.device_unregister_unit_action);

            GarbeliaDataModel.GarbeliaDeviceType deviceType = _garbeliaDevice.getDeviceType();

            // Each case sets the action order shown on screen and which header pair is visible.
            // Device types with no case here get an empty action list and keep the layout's
            // default visibility.
            switch (deviceType) {
                case HEConnect:
                case SmartHE:
                    lstDeviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    lstDeviceActions.add(DEVICE_ACTION_FORCE_REGENERATE);
                    lstDeviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    lstDeviceActions.add(DEVICE_ACTION_ALERT_SUBSCRIPTIONS);
                    lstDeviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    lstDeviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    lstDeviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);

                    // HE-family units show a serial number but no model, so the model pair is
                    // hidden.
                    tvModelTitle.setVisibility(View.GONE);
                    _tvModelName.setVisibility(View.GONE);

                    break;

                case ClearLink:
                    lstDeviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    lstDeviceActions.add(DEVICE_ACTION_POWER_SAVE_MODE);
                    lstDeviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    lstDeviceActions.add(DEVICE_ACTION_SET_WATER_PROPERTIES);
                    lstDeviceActions.add(DEVICE_ACTION_ALERT_SUBSCRIPTIONS);
                    lstDeviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    lstDeviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    lstDeviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);

                    // Purifier-type units show a model but no serial, so the serial pair is hidden
                    // and the model pair is forced visible.
                    tvSerialTitle.setVisibility(View.GONE);
                    _tvSerialNumber.setVisibility(View.GONE);
                    _tvModelName.setVisibility(View.VISIBLE);
                    tvModelTitle.setVisibility(View.VISIBLE);

                    break;

                case Aquasential:
                    lstDeviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    lstDeviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    lstDeviceActions.add(DEVICE_ACTION_SET_WATER_PROPERTIES);
                    lstDeviceActions.add(DEVICE_ACTION_ALERT_SUBSCRIPTIONS);
                    lstDeviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    lstDeviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    lstDeviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);

                    tvSerialTitle.setVisibility(View.GONE);
                    _tvSerialNumber.setVisibility(View.GONE);
                    _tvModelName.setVisibility(View.VISIBLE);
                    tvModelTitle.setVisibility(View.VISIBLE);

                    break;

                // Avenew and Evolife get no alert-subscriptions row, which matches onItemClick's
                // alert switch having no case for them.
                case Avenew:
                case Evolife:
                    lstDeviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    lstDeviceActions.add(DEVICE_ACTION_FORCE_REGENERATE);
                    lstDeviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    lstDeviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    lstDeviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    lstDeviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);

                    tvModelTitle.setVisibility(View.GONE);
                    _tvModelName.setVisibility(View.GONE);

                    break;
            }
        }

        // Done after the switch so the utility can drop the manuals row for any device type.
        // remove(Object) deletes the first entry equal to the label, and does nothing if that
        // label is absent.
        if (ProductManualsUtilKt.shouldHideProductManual(getContext(), _garbeliaDevice)) {
            lstDeviceActions.remove(DEVICE_ACTION_PRODUCT_MANUALS);
        }

        // An empty list leaves the ListView with no adapter and no click listener, so nothing can
        // be tapped.
        if (!lstDeviceActions.isEmpty()) {
            GarbeliaDeviceActionsAdapter adapter = new GarbeliaDeviceActionsAdapter(getContext(), lstDeviceActions);
            _lvDeviceActions.setAdapter(adapter);
            _lvDeviceActions.setOnItemClickListener(this);
        }

        return view;
    }

    private void startListening(){
        // Registering in onResume and removing in onPause keeps callbacks limited to when the tab
        // is on screen.
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening(){
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        // Configure the appearance of the main menu bar.
        showTabController(true);
        setActionBarBackground(R.color.bahama_blue);
        showActionBarTitle(null);
        // The action bar is set up before super.onResume.
        super.onResume();
        // The listener is registered before the null check, so it is active even when the method
        // returns early. onPause still removes it.
        startListening();

        // Configure the main screen.
        _garbeliaDevice = _dataModel.getCurrentDevice();
        // With no current device, the tab shows a toast, navigates home and leaves the header text
        // unset.
        if (_garbeliaDevice == null){
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();

            return;
        }

        GarbeliaDataModel.GarbeliaDeviceType deviceType = _garbeliaDevice.getDeviceType();

        _tvDeviceName.setText(_garbeliaDevice.getName());

        String modelName;
        String serialNumber;

        switch (deviceType) {
            case HEConnect:
                // The cast relies on an HEConnect device always being a GarbeliaGBEDevice; the
                // SmartHE and Avenew/Evolife casts below rely on the same pairing.
                GarbeliaGBEDevice gbeDevice = (GarbeliaGBEDevice)_garbeliaDevice;

                // A system_type of 0 shows the unknown-value text. Any other value is printed as a
                // decimal, so 5 becomes "5".
                int systemType = gbeDevice.getIntProperty("system_type");
                serialNumber = gbeDevice.getSerialNumber();

                modelName = systemType == 0 ? getString(R.string.device_unknown_value) : String.format(Locale.getDefault(),"%d", systemType);
                _tvModelName.setText(modelName);

                // A null or empty serial number shows the unknown-value text.
                _tvSerialNumber.setText(!(serialNumber == null || serialNumber.isEmpty()) ? serialNumber : getString(R.string.device_unknown_value));

                break;

            case SmartHE:
                GarbeliaGBXDevice gbxDevice = (GarbeliaGBXDevice)_garbeliaDevice;

                // The model row is hidden for this type in onCreateView, so the text is cleared.
                _tvModelName.setText(null);

                serialNumber = gbxDevice.getSerialNumber();
                _tvSerialNumber.setText(!(serialNumber == null || serialNumber.isEmpty()) ? serialNumber : getString(R.string.device_unknown_value));

                break;

            case ClearLink:
                // The purifier device comes from the data model, not from _garbeliaDevice. A true
                // "model" flag shows the type B name; false shows type A. The serial text is not
                // set here because its row is hidden.
                modelName = _dataModel.getCurrentPurifierDevice().getBooleanProperty("model") ? getString(R.string.device_purifier_model_type_b) : getString(R.string.device_purifier_model_type_a);
                _tvModelName.setText(modelName);

                break;

            case Aquasential:
                _tvModelName.setText(getString(R.string.device_sro_model_name));
                // The serial row is hidden for this type, so the text is cleared.
                _tvSerialNumber.setText(null);

                break;

            case Avenew:
            case Evolife:
                GarbeliaEvolifeDevice evolifeDevice = (GarbeliaEvolifeDevice)_garbeliaDevice;

                _tvModelName.setText(null);

                serialNumber = evolifeDevice.getSerialNumber();

                // Only an empty string falls back to the unknown-value text. Unlike the branches
                // above, there is no null test.
                _tvSerialNumber.setText(!serialNumber.isEmpty() ? serialNumber : getString(R.string.device_unknown_value));

                break;

            // For a type with no case, both values show the unknown-value text.
            default:
                _tvModelName.setText(getString(R.string.device_unknown_value));
                _tvSerialNumber.setText(getString(R.string.device_unknown_value));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        stopListening();
    }

    /**
     * Per-device updates are ignored here; the header is refreshed only through onResume.
     */
    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
    }

    @Override
    public void onDeviceListChanged() {
        // Called when the device list changes. If the current device has gone, for example after
        // unregistering, the user gets the same toast and navigation home as in onResume.
        if (_dataModel.getCurrentDevice() == null){
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the drawer menu is open, so a row behind the drawer cannot start
        // an action.
        if (isDrawerMenuOpen())
            return;

        // The row is matched by its displayed label, not its position, because the list contents
        // differ by device type and the manuals row may be removed. Each adapter row must
        // therefore have a tvActionName view holding the exact action string.
        TextView tvActionName = view.findViewById(R.id.tvActionName);
        String actionName = tvActionName.getText().toString();

        if (actionName.equals(DEVICE_ACTION_EDIT_UNIT_NAME)) {
            GarbeliaDeviceRenameFragment renameFrag = GarbeliaDeviceRenameFragment.newInstance();
            pushFragment(renameFrag);
        } else if (actionName.equals(DEVICE_ACTION_POWER_SAVE_MODE)) {
            GarbeliaPowerSaveModeFragment saveModeFrag = GarbeliaPowerSaveModeFragment.newInstance();
            pushFragment(saveModeFrag);
        } else if (actionName.equals(DEVICE_ACTION_FORCE_REGENERATE)) {
            GarbeliaRemoteRegenFragment remoteRegenFrag = new GarbeliaRemoteRegenFragment();
            pushFragment(remoteRegenFrag);
        } else if (actionName.equals(DEVICE_ACTION_SET_WATER_PROPERTIES)) {
            GarbeliaWaterPropFragment waterPropFrag = GarbeliaWaterPropFragment.newInstance();
            pushFragment(waterPropFrag);
        } else if (actionName.equals(DEVICE_ACTION_PRODUCT_MANUALS)) {
            // Opens the manual link from the utility with an ACTION_VIEW intent. Which app handles
            // it is left to the system.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(ProductManualsUtilKt.productManualLink(getContext(), _garbeliaDevice));
            startActivity(intent);
        } else if (actionName.equals(DEVICE_ACTION_ALERT_SUBSCRIPTIONS)) {
            // The alert screen depends on the device type. The types without a case here are never
            // offered this row in onCreateView.
            GarbeliaDataModel.GarbeliaDeviceType deviceType = _garbeliaDevice.getDeviceType();

            switch (deviceType) {
                case HEConnect:
                    GarbeliaGBEAlertsFrag gbeAlertsFrag = GarbeliaGBEAlertsFrag.newInstance();
                    pushFragment(gbeAlertsFrag);

                    break;

                case SmartHE:
                    GarbeliaGBXAlertsFrag gbxAlertsFrag = GarbeliaGBXAlertsFrag.newInstance();
                    pushFragment(gbxAlertsFrag);

                    break;

                case ClearLink:
                case Aquasential:
                    GarbeliaPurifierAlertsFrag purifierAlertsFrag = GarbeliaPurifierAlertsFrag.newInstance();
                    pushFragment(purifierAlertsFrag);

                    break;
            }
        } else if (actionName.equals(DEVICE_ACTION_UNIT_INFO)) {
            GarbeliaAboutDeviceFrag aboutDeviceFrag = GarbeliaAboutDeviceFrag.newInstance();
            pushFragment(aboutDeviceFrag);
        } else if (actionName.equals(DEVICE_ACTION_RECONNECT_UNIT)) {
            // Reconnection is started for the current device's type, not for the device object.
            startConnectionProcess(_garbeliaDevice.getDeviceType());
        } else if (actionName.equals(DEVICE_ACTION_UNREGISTER_UNIT)) {
            // requireActivity throws if the fragment is not attached to an activity. If
            // unregistering removes the current device, onDeviceListChanged sends the user home.
            UnregisterUnitKt.showUnregisterUnitDialog(requireActivity(), _garbeliaDevice);
        }
    }
}
