/*
 * Shows the currently selected water device's name, model and serial number, and a tappable list
 * of actions that depends on whether the device is a softener or a purifier. The device key is
 * copied from MainActivity in onCreate. The layout, fonts, screen-height-scaled margins and the
 * action list are built in onCreateView. The device details are filled in on every onResume.
 * Between onResume and onPause the fragment is registered with the GarbeliaDataModel singleton,
 * whose callbacks refresh the connection status and enable or disable the force-regenerate row.
 * Taps on actions push other screens onto MainActivity, and the unregister action runs a
 * confirmation dialog, an asynchronous unregister call and then routing based on the remaining
 * devices.
 */
package com.mitenia.agilelink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.fragments.adapters.GarbeliaDeviceActionsAdapter;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display for selected garbelia device tab
 */
public class GarbeliaDeviceFragment extends Fragment
                implements AdapterView.OnItemClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-DeviceFragment";
    /**
     * Each scale is a fraction of MainActivity.get_deviceScreenHeight() that onCreateView
     * multiplies and truncates to an int pixel top margin, so spacing grows with the screen
     * height.
     */
    private static final Double DEVICE_NAME_TOP_MARGIN_SCALE = 0.059800000000000006;
    private static final Double DEVICE_MODEL_TITLE_TOP_MARGIN_SCALE = 0.0231;
    private static final Double DEVICE_MODEL_NAME_TOP_MARGIN_SCALE = 0.0040999999999999995;
    private static final Double DEVICE_SERIAL_TITLE_TOP_MARGIN_SCALE = 0.0231;
    private static final Double DEVICE_SERIAL_NUMBER_TOP_MARGIN_SCALE = 0.0040999999999999995;
    /**
     * Alpha given to the force-regenerate row when it is disabled; enabled rows are set back to 1.
     */
    private static final Float DISABLED_OPACITY = 0.3f;
    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them. It
     * is resolved in onResume and onDeviceListChanged. Null means no device is known, which the
     * callbacks and the unregister dialog check before using it.
     */
    private static GarbeliaGenericDevice _garbeliaDevice = null;
    /**
     * Per-instance handle set in onCreate; stays null if the singleton was not available, and the
     * helpers that register listeners skip work in that case.
     */
    private GarbeliaDataModel _dataModel;
    /**
     * Static key copied from MainActivity in onCreate. If MainActivity has no key, this keeps
     * whatever an earlier instance stored, or null on first use.
     */
    private static String _deviceKey = null;
    /**
     * Static flag that is true from onPause until the next onResume; the change callbacks drop
     * updates while it is set.
     */
    private static boolean _appPaused = false;

    /**
     * Labels loaded from string resources in onCreateView. onItemClick and the row-disabling loops
     * compare a row's displayed text with these values, so the label text doubles as the action
     * identifier.
     */
    private static String DEVICE_ACTION_EDIT_UNIT_NAME;
    private static String DEVICE_ACTION_POWER_SAVE_MODE;
    private static String DEVICE_ACTION_FORCE_REGENERATE;
    private static String DEVICE_ACTION_SET_WATER_PROPERTIES;
    private static String DEVICE_ACTION_PRODUCT_MANUALS;
    private static String DEVICE_ACTION_ALERT_SUBSCRIPTIONS;
    private static String DEVICE_ACTION_UNIT_INFO;
    private static String DEVICE_ACTION_RESET_SETTINGS;
    private static String DEVICE_ACTION_RECONNECT_UNIT;
    private static String DEVICE_ACTION_UNREGISTER_UNIT;

    /**
     * Bound in onCreateView; onResume and the data model callbacks write to them and assume the
     * view has been created.
     */
    protected TextView _tvDeviceName;
    protected TextView _tvModelName;
    protected TextView _tvSerialNumber;
    protected ListView _lvDeviceActions;

    /**
     * Takes no arguments, because the fragment reads its device key from MainActivity's static
     * state instead of a Bundle.
     */
    public static GarbeliaDeviceFragment newInstance() {
        return new GarbeliaDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get handle to data model singleton
        _dataModel = GarbeliaDataModel.getInstance();
        if (_dataModel != null) {
            // If no key is set, only an error is logged, and _deviceKey keeps its previous static
            // value.
            if (MainActivity.have_deviceKey()) {
                // set _deviceKey for this fragment from static MainActivity value
                _deviceKey = MainActivity.get_deviceKey();
                Log.i(LOG_TAG, "onCreate: set my device to " + _deviceKey);
            } else {
                Log.e(LOG_TAG, "onCreate: current device key not set");
            }
        } else {
            Log.e(LOG_TAG, "onCreate: no data model instance available");
        }
    }

    /**
     * Inflates the device tab, applies fonts and scaled margins, then builds the action labels for
     * the device type. The adapter and click listener are attached only when at least one action
     * was added.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");

        // Passing false leaves attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.garbelia_device_tab, container, false);

        // Get typefaces to set
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // Both typefaces are created from the app's assets on every view creation; the format call
        // only joins the fonts folder and the file name.
        Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        _tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
        _tvModelName = (TextView) view.findViewById(R.id.tvModelName);
        _tvSerialNumber = (TextView) view.findViewById(R.id.tvSerialNumber);

        _tvDeviceName.setTypeface(oswald_reg);
        _tvModelName.setTypeface(rubik_reg);
        _tvSerialNumber.setTypeface(rubik_reg);

        TextView tvModelTitle = (TextView) view.findViewById(R.id.tvModelTitle);
        tvModelTitle.setTypeface(rubik_reg);
        TextView tvSerialTitle = (TextView) view.findViewById(R.id.tvSerialTitle);
        tvSerialTitle.setTypeface(rubik_reg);

        // adjust for device property views y-margins
        RelativeLayout.LayoutParams deviceNameParams = (RelativeLayout.LayoutParams) _tvDeviceName.getLayoutParams();
        // Example: with a screen height of 1920, 0.0598 * 1920 = 114.816, which is cast down to a
        // 114 pixel top margin. The same pattern is used for the four margins below, e.g. 0.0231 *
        // 1920 gives 44 and 0.0041 * 1920 gives 7.
        deviceNameParams.topMargin = (int)(DEVICE_NAME_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvDeviceName.setLayoutParams(deviceNameParams);

        RelativeLayout.LayoutParams modelTitleParams = (RelativeLayout.LayoutParams) tvModelTitle.getLayoutParams();
        modelTitleParams.topMargin = (int)(DEVICE_MODEL_TITLE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        tvModelTitle.setLayoutParams(modelTitleParams);

        RelativeLayout.LayoutParams modelNameParams = (RelativeLayout.LayoutParams) _tvModelName.getLayoutParams();
        modelNameParams.topMargin = (int)(DEVICE_MODEL_NAME_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvModelName.setLayoutParams(modelNameParams);

        RelativeLayout.LayoutParams serialTitleParams = (RelativeLayout.LayoutParams) tvSerialTitle.getLayoutParams();
        serialTitleParams.topMargin = (int)(DEVICE_SERIAL_TITLE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        tvSerialTitle.setLayoutParams(serialTitleParams);

        RelativeLayout.LayoutParams serialNumberParams = (RelativeLayout.LayoutParams) _tvSerialNumber.getLayoutParams();
        serialNumberParams.topMargin = (int)(DEVICE_SERIAL_NUMBER_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvSerialNumber.setLayoutParams(serialNumberParams);

        _lvDeviceActions = (ListView) view.findViewById(R.id.lvDeviceActions);

        // set device actions based on device type
        List<String> deviceActions = new ArrayList<>();

        // Without a key, the labels are not reloaded and the list stays empty, so no adapter is
        // attached and later getAdapter calls return null.
        if (_deviceKey != null) {
            // set device specific action names
            DEVICE_ACTION_EDIT_UNIT_NAME = getString(R.string.device_edit_unit_name_action);
            DEVICE_ACTION_POWER_SAVE_MODE = getString(R.string.device_power_save_mode_action);
            DEVICE_ACTION_SET_WATER_PROPERTIES = getString(R.string.device_set_water_properties_action);
            DEVICE_ACTION_FORCE_REGENERATE = getString(R.string.device_force_regenerate_action);
            DEVICE_ACTION_PRODUCT_MANUALS = getString(R.string.device_product_manuals_action);
            DEVICE_ACTION_ALERT_SUBSCRIPTIONS = getString(R.string.device_alert_subscriptions_action);
            DEVICE_ACTION_UNIT_INFO = getString(R.string.device_unit_info_action);
            DEVICE_ACTION_RESET_SETTINGS = getString(R.string.device_reset_settings_action);
            DEVICE_ACTION_RECONNECT_UNIT = getString(R.string.device_reconnect_unit_action);
            DEVICE_ACTION_UNREGISTER_UNIT = getString(R.string.device_unregister_unit_action);
            // define the actions available to the user for this device type
            switch (_dataModel.getDeviceType(_deviceKey)) {
                case SOFTENER:
                    deviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    deviceActions.add(DEVICE_ACTION_FORCE_REGENERATE);
                    deviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    deviceActions.add(DEVICE_ACTION_ALERT_SUBSCRIPTIONS);
                    deviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    deviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    deviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);

                    // there is no model type code for softeners
                    tvModelTitle.setVisibility(View.GONE);
                    _tvModelName.setVisibility(View.GONE);
                    break;
                case PURIFIER:
                    deviceActions.add(DEVICE_ACTION_EDIT_UNIT_NAME);
                    deviceActions.add(DEVICE_ACTION_POWER_SAVE_MODE);
                    deviceActions.add(DEVICE_ACTION_PRODUCT_MANUALS);
                    deviceActions.add(DEVICE_ACTION_SET_WATER_PROPERTIES);
                    deviceActions.add(DEVICE_ACTION_ALERT_SUBSCRIPTIONS);
                    deviceActions.add(DEVICE_ACTION_UNIT_INFO);
                    deviceActions.add(DEVICE_ACTION_RECONNECT_UNIT);
                    deviceActions.add(DEVICE_ACTION_UNREGISTER_UNIT);
                    // there is no serial number for purifiers
                    tvSerialTitle.setVisibility(View.GONE);
                    _tvSerialNumber.setVisibility(View.GONE);
                    break;
                default:
                    Log.i(LOG_TAG, "onCreateView: unknown garbelia device");
                    break;
            }
        } else {
            Log.e(LOG_TAG, "onCreateView: current garbelia device not selected");
        }
        // The loops in onResume, onDeviceListChanged and processDeviceOrPropertyChange all
        // null-check the adapter because of this condition.
        if (!deviceActions.isEmpty()) {
            GarbeliaDeviceActionsAdapter garbeliaDeviceActionsAdapter =
                    new GarbeliaDeviceActionsAdapter(MainActivity.getInstance(), deviceActions);
            _lvDeviceActions.setAdapter(garbeliaDeviceActionsAdapter);
            _lvDeviceActions.setOnItemClickListener(this);
        }
        return view;
    }

    /**
     * Paired with stopListening through onResume and onPause, so callbacks arrive only while the
     * fragment is in the foreground.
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
     * Sets up MainActivity's bottom controller, logo and back button for this tab, and then
     * reloads device details into the views on every resume.
     */
    @Override
    public void onResume() {
        // show bottom controller container
        MainActivity.getInstance().showGarbeliaController(true);
        // show garbelia logo on action bar
        MainActivity.getInstance().showActionBarLogo();
        // update action bar back button visibility
        MainActivity.getInstance().updateActionBar(R.id.llDeviceTab);

        super.onResume();

        // The pause flag is cleared before registering, so callbacks that arrive right after
        // registration are processed rather than dropped.
        _appPaused = false;
        startListening();

        if (_deviceKey != null && _dataModel != null) {
            // The device is looked up again on each resume, so changes made on other screens show
            // up when the user returns. If the key is null, the static reference from an earlier
            // lookup is kept.
            _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null) {
            // set device name
            _tvDeviceName.setText(_dataModel.getDeviceProductName(_deviceKey));

            switch (_dataModel.getDeviceType(_deviceKey)) {
                case SOFTENER:
                    Log.i(LOG_TAG, "onResume: " + GarbeliaDataModel.GarbeliaDeviceType.SOFTENER.toString());
                    // softeners do not have a model type
                    if (_dataModel.getSystemType(_deviceKey) == 0) {
                        _tvModelName.setText(getString(R.string.device_unknown_value));
                    } else {
                        _tvModelName.setText(
                                String.format(
                                        Locale.getDefault(),
                                        "%d",
                                        _dataModel.getSystemType(_deviceKey)));
                    }
                    // Both a null serial number and an empty one show the unknown placeholder;
                    // otherwise the stored serial is displayed as is.
                    String serialNumber = _dataModel.getGbeSerialNumber(_deviceKey) == null ?
                            getString(R.string.device_unknown_value) :
                            _dataModel.getGbeSerialNumber(_deviceKey).isEmpty() ?
                                    getString(R.string.device_unknown_value) :
                                    _dataModel.getGbeSerialNumber(_deviceKey);
                    _tvSerialNumber.setText(serialNumber);
                    break;
                case PURIFIER:
                    Log.i(LOG_TAG, "onResume: " + GarbeliaDataModel.GarbeliaDeviceType.PURIFIER.toString());
                    // purifiers do not have serial numbers
                    _tvModelName.setText(_dataModel.getPurifierModelType(_deviceKey) ?
                            getString(R.string.device_purifier_model_type_b) : // true = TYPE B system
                            getString(R.string.device_purifier_model_type_a)); // false = TYPE A system
                    break;
                // For UNKNOWN the text views keep their layout defaults; only the default branch
                // writes the placeholders.
                case UNKNOWN:
                    Log.e(LOG_TAG, "onResume: " + GarbeliaDataModel.GarbeliaDeviceType.UNKNOWN.toString());
                    break;
                default:
                    Log.e(LOG_TAG, "onResume: unknown garbelia device " +
                            _dataModel.getDeviceType(_deviceKey).toString());
                    _tvModelName.setText(getString(R.string.device_unknown_value));
                    _tvSerialNumber.setText(getString(R.string.device_unknown_value));
                    break;
            }
            boolean online = _dataModel.isOnline(_deviceKey);
            String deviceState = online ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;
            Log.i(LOG_TAG, "onResume: connect status: " + deviceState);
            // This status in MainActivity is also read later by processDeviceOrPropertyChange to
            // detect online/offline transitions and by onDeviceListChanged to avoid repeat alerts.
            MainActivity.set_connectionStatus(deviceState);
            final Boolean isOnline = online;

            // Posting defers the work until the list has laid out its rows, so getChildAt can
            // return row views. A fresh row is built with getView(i, null, ...) only to read its
            // label, and getChildAt returns null for a row that is not laid out, in which case
            // nothing changes.
            _lvDeviceActions.post(new Runnable() {
                @Override
                public void run() {
                    ListAdapter listAdapter = _lvDeviceActions.getAdapter();
                    if (listAdapter != null) {
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                            TextView myTextView = (TextView) listAdapter.getView(i, null, _lvDeviceActions).findViewById(R.id.tvActionName);
                            if (myTextView.getText().toString().equals(DEVICE_ACTION_FORCE_REGENERATE)) {
                                if (_lvDeviceActions.getChildAt(i) != null) {
                                    //disable row if device offline
                                    _lvDeviceActions.getChildAt(i).setEnabled(isOnline);
                                    _lvDeviceActions.getChildAt(i).setAlpha(isOnline ? 1f : DISABLED_OPACITY);
                                }
                                // Returns after the first matching row, since each label appears
                                // once in the list.
                                return;
                            }
                        }
                    }
                }
            });
        } else {
            // No device was resolved. The connection status becomes NO_DEVICE and placeholders are
            // shown. The force-regenerate row is disabled right away without post, so a row not
            // yet laid out is skipped by the null check.
            Log.w(LOG_TAG, "onResume: do not have a garbelia device");
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            MainActivity.getInstance().showAlertDialog(
                    getString(R.string.salt_garbelia_system_not_available_title), null);
            _tvDeviceName.setText(getString(R.string.device_not_available));
            _tvModelName.setText(getString(R.string.device_unknown_value));
            _tvSerialNumber.setText(getString(R.string.device_unknown_value));
            //disable row if device not selected
            ListAdapter listAdapter = _lvDeviceActions.getAdapter();
            if (listAdapter != null) {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    TextView myTextView = (TextView) listAdapter.getView(i, null, _lvDeviceActions).findViewById(R.id.tvActionName);
                    if (myTextView.getText().toString().equals(DEVICE_ACTION_FORCE_REGENERATE)) {
                        if (_lvDeviceActions.getChildAt(i) != null) {
                            _lvDeviceActions.getChildAt(i).setEnabled(false);
                            _lvDeviceActions.getChildAt(i).setAlpha(DISABLED_OPACITY);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        // Setting the flag and unregistering together means callbacks already queued are ignored,
        // and no new ones are delivered until onResume.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
        // Only logs the outcome for the resolved device and does not change any view.
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        } else if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
            return;
        }

        // Device keys are compared with the device DSN. Updates are ignored when no device was
        // resolved in onResume.
        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
            Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName +
                    (success ? " updated successfully" : " failed to update"));
        }
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        // Uses the same shared handler as property changes; the prefix only labels the log lines.
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        // Calls with changed set to false are ignored entirely.
        if (changed) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {
        // Do nothing for now
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onDeviceListChanged() {
        // There are three outcomes: the current key is still registered, the key was removed while
        // other devices remain, or no devices remain. Only the first returns early; the other two
        // fall through to reset the views.
        if (!_dataModel.getDeviceKeys().isEmpty()) {    // do we have any garbelia devices for this account?
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {  // yes, is current garbelia device still registered?
                // get garbelia device object
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
                return;
            } else { // current garbelia device no longer registered, go to select device
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer " +
                        "in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.salt_garbelia_system_not_available_title), null);
                // Opens the drawer so the user can pick another registered system.
                MainActivity.getInstance().openDrawerMenu();
            }
        } else {    // no garbelia devices for this account
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // NO_DEVICE works as a marker that the alert was already shown, so repeated empty-list
            // callbacks alert only once.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                // activity not alerted yet
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
        // Reached when the selected device was removed or the list is empty; the placeholders and
        // the disabled force-regenerate row show that no device can be acted on.
        _tvDeviceName.setText(getString(R.string.device_not_available));
        _tvModelName.setText(getString(R.string.device_unknown_value));
        _tvSerialNumber.setText(getString(R.string.device_unknown_value));
        //disable row if device not selected
        ListAdapter listAdapter = _lvDeviceActions.getAdapter();
        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                TextView myTextView = (TextView) listAdapter.getView(i, null, _lvDeviceActions).findViewById(R.id.tvActionName);
                if (myTextView.getText().toString().equals(DEVICE_ACTION_FORCE_REGENERATE)) {
                    if (_lvDeviceActions.getChildAt(i) != null) {
                        _lvDeviceActions.getChildAt(i).setEnabled(false);
                        _lvDeviceActions.getChildAt(i).setAlpha(DISABLED_OPACITY);
                    }
                }
            }
        }
    }

    // method required for GarbeliaDataModel.GarbeliaDeviceListener
    @Override
    public void onLanModeResult(String deviceKey, boolean isInLanMode) {
        // do nothing for now
    }

    // method required for ListView.OnItemClickListener implementation
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // check if the left drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onItemClick: ignoring while the left drawer menu is open");
            return;
        }

        // The action is identified by the row's displayed text rather than by position, so the
        // order of the two per-type action lists does not affect dispatch.
        TextView myTextView = (TextView) view.findViewById(R.id.tvActionName);
        String actionName = myTextView.getText().toString();

        if (actionName.equals(DEVICE_ACTION_EDIT_UNIT_NAME)) {
            Log.i(LOG_TAG, "onItemClick: edit device name");
            MainActivity.getInstance().pushFragment(GarbeliaDeviceRenameFragment.newInstance());
        } else if (actionName.equals(DEVICE_ACTION_POWER_SAVE_MODE)) {
            Log.i(LOG_TAG, "onItemClick: power save mode");
            MainActivity.getInstance().pushFragment(GarbeliaPowerSaveModeFragment.newInstance());
        } else if (actionName.equals(DEVICE_ACTION_FORCE_REGENERATE)) {
            // Online status is checked again at tap time, so an offline device never opens the
            // regeneration screen, whatever the row's visual state.
            if (_dataModel.isOnline(_deviceKey)) {
                Log.i(LOG_TAG, "onItemClick: force regenerate");
                MainActivity.getInstance().pushFragment(GarbeliaRemoteRegenFragment.newInstance());
            } else {
                Log.w(LOG_TAG, "onItemClick: force regenerate disabled for offline");
            }
        } else if (actionName.equals(DEVICE_ACTION_SET_WATER_PROPERTIES)) {
            Log.i(LOG_TAG, "onItemClick: set water properties");
            MainActivity.getInstance().pushFragment(GarbeliaWaterPropFragment.newInstance());
        } else if (actionName.equals(DEVICE_ACTION_PRODUCT_MANUALS)) {
            Log.i(LOG_TAG, "onItemClick: product manuals");
            // display GarbeliaSubFragment with the online manuals
            GarbeliaSubFragment fragment = GarbeliaSubFragment.newInstance("online_manual");
            MainActivity.getInstance().pushFragmentWithTag(fragment, MainActivity.SUB_VIEW_TAG);
            MainActivity.getInstance().set_subFragment(fragment);
        } else if (actionName.equals(DEVICE_ACTION_ALERT_SUBSCRIPTIONS)) {
            // Only softener and purifier have alert screens; for any other type the tap does
            // nothing.
            switch (_dataModel.getDeviceType(_deviceKey)) {
                case SOFTENER:
                    Log.i(LOG_TAG, "onItemClick: softener alert subscriptions");
                    MainActivity.getInstance().pushFragment(GarbeliaSoftenerAlertsFrag.newInstance());
                    break;
                case PURIFIER:
                    Log.i(LOG_TAG, "onItemClick: purifier alert subscriptions");
                    MainActivity.getInstance().pushFragment(GarbeliaPurifierAlertsFrag.newInstance());
                    break;
            }
        } else if (actionName.equals(DEVICE_ACTION_UNIT_INFO)) {
            Log.i(LOG_TAG, "onItemClick: unit info");
            MainActivity.getInstance().pushFragment(GarbeliaAboutDeviceFrag.newInstance());
        } else if (actionName.equals(DEVICE_ACTION_RESET_SETTINGS)) {
            Log.i(LOG_TAG, "onItemClick: reset settings");
            MainActivity.showToast("Reset settings coming soon");
        } else if (actionName.equals(DEVICE_ACTION_RECONNECT_UNIT)) {
            Log.i(LOG_TAG, "onItemClick: reconnect unit");
            // hide bottom bar
            MainActivity.getInstance().showGarbeliaController(false);

            MainActivity._systemSetupFragment = GarbeliaSystemSetupFragment.newInstance(MainActivity.DEVICE_TAG);
            MainActivity._systemSetupFragment.setCommunicator(MainActivity.getInstance());
            MainActivity.getInstance().pushFragmentWithTag(MainActivity._systemSetupFragment,
                    MainActivity.SYSTEM_SETUP_TAG);
        } else if (actionName.equals(DEVICE_ACTION_UNREGISTER_UNIT)) {
            Log.i(LOG_TAG, "onItemClick: un-register unit");
            // No request is sent here; the dialog asks for confirmation first.
            removeGarbeliaUnitDialog();
        } else {
            Log.e(LOG_TAG, "onItemClick: unknown device action name");
        }
    }

    /**
     * Shared handler for device, property and status changes. It drops updates while the fragment
     * is paused, detached or without an activity. It proceeds when no device is resolved or when
     * the key matches the resolved device's DSN, and it updates the UI only in the second case.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        // check if this fragment is active
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        } else if (getActivity() == null) {
            Log.e(LOG_TAG, method_tag + "Bad activity");
            return;
        }

        // check if this device is currently selected
        if (_garbeliaDevice == null || device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
            if (_garbeliaDevice != null) {
                // update UI based on new property
                boolean online = _dataModel.isOnline(_deviceKey);
                String deviceState = online ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;

                // A transition is logged by comparing with the previous status in MainActivity;
                // LAN_MODE counts as connected. For example, OFFLINE to online logs "back online",
                // while LAN_MODE to online logs nothing.
                if (online) {
                    if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) &&
                            !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, method_tag + "garbelia device back online");
                    }
                } else {
                    if(MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) ||
                            MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, method_tag + "garbelia device has gone offline");
                    }
                }

                // This overwrites any earlier LAN_MODE status with plain ONLINE or OFFLINE.
                MainActivity.set_connectionStatus(deviceState);
                final Boolean isOnline = online;
                //disable row if device offline
                ListAdapter listAdapter = _lvDeviceActions.getAdapter();
                if (listAdapter != null) {
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        TextView myTextView = (TextView) listAdapter.getView(i, null, _lvDeviceActions).findViewById(R.id.tvActionName);
                        if (myTextView.getText().toString().equals(DEVICE_ACTION_FORCE_REGENERATE)) {
                            if (_lvDeviceActions.getChildAt(i) != null) {
                                _lvDeviceActions.getChildAt(i).setEnabled(isOnline);
                                _lvDeviceActions.getChildAt(i).setAlpha(isOnline ? 1f : DISABLED_OPACITY);
                            }
                            // Stops scanning once the single force-regenerate row has been
                            // handled.
                            break;
                        }
                    }
                }
            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia purifier device");
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    /**
     * This does nothing when _garbeliaDevice is null, since getDevice is called before the dialog
     * is built.
     */
    public void removeGarbeliaUnitDialog() {
        // Resources come from MainActivity rather than from the fragment, and the dialog is built
        // on that activity.
        final Activity activity = MainActivity.getInstance();
        final Resources res = activity.getResources();
        if (_garbeliaDevice == null) {
            Log.w(LOG_TAG, "removeGarbeliaUnitDialog: do not have a garbelia device");
            return;
        }
        // The device is captured once, so the dialog and unregister callbacks act on this device
        // even if _garbeliaDevice is replaced before they run.
        final AylaDevice device = _garbeliaDevice.getDevice();

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(activity);
        infoDialogBuilder.setIcon(R.drawable.cul_icon_water_drop_blue)
                .setTitle(res.getString(R.string.garbelia_unregister_confirm_title))
                .setMessage(res.getString(R.string.garbelia_unregister_confirm_body))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // confirmed device unregister
                        Log.i(LOG_TAG, "onClick: calling ayla unregister for " + device.getDsn());
                        MainActivity.getInstance().showWaitDialog(
                                GarbeliaDeviceFragment.this.getString(R.string.garbelia_waiting_unregister_title),
                                GarbeliaDeviceFragment.this.getString(R.string.garbelia_waiting_unregister_body));
                        // Data model listening is paused for the duration of the unregister
                        // request. doAfterUnregister restarts it on both success and failure.
                        _dataModel.stopListening();
                        device.unregister(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                            @Override
                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                doAfterUnregister(true, device);
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                // Reading the error detail is wrapped so that an exception from it
                                // only changes the log text and doAfterUnregister still runs.
                                try {
                                    Log.e(LOG_TAG, "unregister: failed, error " + error.getDetailMessage());
                                } catch(Exception ignored ) {
                                    Log.e(LOG_TAG, "unregister: failed, unknown error");
                                }
                                doAfterUnregister(false, device);
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // decided not to unregister unit, do nothing
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // canceled, do nothing
                        Log.i(LOG_TAG, "onCancel: canceling device unregister for " + device.getDsn());
                    }
                });

        AlertDialog alertDialog = infoDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs from the unregister callbacks with the device captured in the dialog. It closes the
     * wait dialog and shows a toast with the result, and removes the device from MainActivity's
     * master list by DSN only on success.
     */
    private void doAfterUnregister(boolean success, AylaDevice device) {
        Log.i(LOG_TAG, "doAfterUnregister: unregister for " + device.getDsn() + (success ? " successful" : " failed"));
        MainActivity.getInstance().dismissWaitDialog();
        MainActivity.showToast(
                success ? getString(R.string.garbelia_unregister_success) :
                        getString(R.string.unregister_failed)
        );
        if (success) {
            MainActivity.getInstance().removeItemFromGarbeliaDeviceMasterList(device.getDsn());
        }
        // Listening restarts before the device check, so the check and later callbacks see the
        // current list. getGarbeliaDevices returns false when no devices remain, which switches on
        // no-devices mode. Otherwise the drawer opens to pick another system.
        _dataModel.startListening();
        // determine if there are devices still registered
        if (!_dataModel.getGarbeliaDevices()) {
            // set mode to no devices for this account
            MainActivity.getInstance().setNoDevicesMode(true);
            Log.w(LOG_TAG, "doAfterUnregister: there are no more devices for this account");
        } else {
            Log.i(LOG_TAG, "doAfterUnregister: there are still devices for this account, go to the select garbelia system screen");
            MainActivity.getInstance().openDrawerMenu();
        }
    }
}
