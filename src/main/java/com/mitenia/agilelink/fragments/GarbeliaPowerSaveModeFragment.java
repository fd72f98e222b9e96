/*
 * Shows and edits one boolean device property, "low_power_mode", for the device whose key
 * MainActivity holds. onCreate captures that key and the shared data model. onCreateView inflates
 * the layout, sizes each section as a fraction of the screen, and wires a Switch (API 21+) or a
 * ToggleButton (older) whose user changes are sent through updateProperty. onResume registers this
 * fragment as a model listener, looks up the device, publishes its connection status to
 * MainActivity and fills the controls, and onPause unregisters it. Device key, device object and
 * paused flag are static, so every instance of this class shares them.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Locale;

/**
 * Screen for the device's low_power_mode property. It reads the property into a Switch or
 * ToggleButton and writes user changes back through GarbeliaDataModel.
 */
public class GarbeliaPowerSaveModeFragment extends Fragment implements GarbeliaDataModel.GarbeliaDeviceListener {

    private final static String LOG_TAG = "Cul-PowerSaveModeFrag";

    // scale factors for size of the various layout components
    private final static Double DESCRIPTION_SECTION_HEIGHT_SCALE = 0.0815; //Description section height
    /**
     * Each scale factor multiplies a screen dimension from MainActivity and the product is cast to
     * int, which truncates; for example 0.0483 * 1080 px width = 52.164, giving a 52 px margin.
     */
    private final static Double BUTTON_SECTION_SIDE_MARGIN_SCALE = 0.0483; //Button section side margins
    /**
     * With a 1080 px wide screen this gives 0.1787 * 1080 = 192.996, so 192 px on each side of the
     * disclaimer.
     */
    private final static Double DISCLAIMER_SIDE_MARGIN_SCALE = 0.1787; //Disclaimer left and right margins
    private final static Double DISCLAIMER_TOP_MARGIN_SCALE = 0.1005; //Disclaimer top margins

    /**
     * Static, so it is shared across instances; onCreate overwrites it only when MainActivity has
     * a key, otherwise the previous value (or null) stays.
     */
    private static String _deviceKey = null; // unique device identifier
    /**
     * Replaced in onResume and onDeviceListChanged; its DSN is what the listener callbacks compare
     * incoming device keys against to decide whether an event belongs to this screen.
     */
    private static GarbeliaGenericDevice _garbeliaDevice = null;  // the device's representative object

    /**
     * Cleared in onResume and set in onPause; the property and device callbacks drop events while
     * it is true.
     */
    private static boolean _appPaused = false;

    // reference to the main activity instance
    private MainActivity _activity = MainActivity.getInstance();

    // reference to the device model abstraction layer
    private GarbeliaDataModel _dataModel;

    /**
     * Raised only inside updateUI so the checked-change listeners can tell a programmatic refresh
     * from a user tap.
     */
    private boolean _ignoreInternalUpdates = false; // true if we are updating the switch due to a property event

    /**
     * Both controls are inflated but only one is made visible per API level; updateUI sets both
     * and both write the same property.
     */
    protected Switch swPowerSaveMode;
    protected ToggleButton tbPowerSaveMode;

    public static GarbeliaPowerSaveModeFragment newInstance() {
        return new GarbeliaPowerSaveModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dataModel = GarbeliaDataModel.getInstance();

        if (_dataModel != null) {
            // When MainActivity has no key, _deviceKey keeps whatever static value it already
            // held.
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
        Log.i(LOG_TAG, "onCreateView:");

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view =
                inflater.inflate(R.layout.garbelia_power_save_mode, container, false);

        AssetManager am = _activity.getApplicationContext().getAssets();
        // The format call yields the asset path "fonts/Rubik-Regular.ttf"; the typeface is loaded
        // again each time the view is created.
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s",
                "Rubik-Regular.ttf"));

        // description text section
        TextView descriptionText = (TextView) view.findViewById(R.id.tvDescription);
        descriptionText.setTypeface(rubik_reg);

        LinearLayout.LayoutParams descriptionParams = (LinearLayout.LayoutParams) descriptionText.getLayoutParams();
        // For example, on a 1920 px tall screen the height is 0.0815 * 1920 = 156.48, truncated to
        // 156 px.
        descriptionParams.height = (int) (DESCRIPTION_SECTION_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        descriptionText.setLayoutParams(descriptionParams);

        // power save mode section
        RelativeLayout powerSaveLayout = (RelativeLayout) view.findViewById(R.id.rlPowerSaveMode);

        LinearLayout.LayoutParams powerSaveLayoutParams = (LinearLayout.LayoutParams) powerSaveLayout.getLayoutParams();
        // The description height factor is reused here, so the row holding the label and control
        // is as tall as the description.
        powerSaveLayoutParams.height = (int) (DESCRIPTION_SECTION_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        powerSaveLayout.setLayoutParams(powerSaveLayoutParams);

        // power save mode text
        TextView powerSaveText = (TextView) view.findViewById(R.id.tvPowerSaveMode);
        powerSaveText.setTypeface(rubik_reg);

        RelativeLayout.LayoutParams powerSaveTextParams = (RelativeLayout.LayoutParams) powerSaveText.getLayoutParams();
        // The label's left margin and the controls' right margin use the same width factor, giving
        // equal insets on both sides of the row.
        powerSaveTextParams.leftMargin = (int) (BUTTON_SECTION_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        powerSaveText.setLayoutParams(powerSaveTextParams);

        // power save mode toggle button
        tbPowerSaveMode = (ToggleButton) view.findViewById(R.id.tbPowerSaveMode);

        RelativeLayout.LayoutParams toggleParams = (RelativeLayout.LayoutParams) tbPowerSaveMode.getLayoutParams();
        toggleParams.rightMargin = (int) (BUTTON_SECTION_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        tbPowerSaveMode.setLayoutParams(toggleParams);

        // ToggleButton state change listener
        tbPowerSaveMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the _ignoreInternalUpdates check, every refresh from updateUI would send
                // the value it just read back to the device as a write.
                if ((_dataModel != null) && (false == _ignoreInternalUpdates)) {

                    // The disclaimer is shown only while MainActivity's flag is true; clearing the
                    // flag first means later toggles skip the dialog. The property write below
                    // happens whether or not the dialog appears.
                    if(MainActivity.getInstance().is_showLowPowerModePopUp()){
                        MainActivity.getInstance().set_showLowPowerModePopUp(false);
                        MainActivity.getInstance().showAlertDialogCustom(null, null, getString(R.string.device_power_save_mode_disclaimer), false, MainActivity.AlertDialogButtons.ok, null, null, null);
                    }

                    // The property name must match the one read in updateUI, or the control and
                    // the device would track different values.
                    _dataModel.updateProperty(_deviceKey, "low_power_mode", isChecked);
                }
            }

        });

        // Switch section
        swPowerSaveMode = (Switch) view.findViewById(R.id.swPowerSaveMode);

        RelativeLayout.LayoutParams switchParams = (RelativeLayout.LayoutParams) swPowerSaveMode.getLayoutParams();
        switchParams.rightMargin = (int) (BUTTON_SECTION_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        swPowerSaveMode.setLayoutParams(switchParams);

        // Switch state change listener
        swPowerSaveMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the ToggleButton listener: only user-driven changes while the model
                // exists reach the device.
                if ((_dataModel != null) && (false == _ignoreInternalUpdates)) {

                    // display disclaimer pop-up the first time the user toggles this switch in powersave fragment
                    if(MainActivity.getInstance().is_showLowPowerModePopUp()){
                        MainActivity.getInstance().set_showLowPowerModePopUp(false);
                        MainActivity.getInstance().showAlertDialogCustom(null, null, getString(R.string.device_power_save_mode_disclaimer), false, MainActivity.AlertDialogButtons.ok, null, null, null);
                    }
                    _dataModel.updateProperty(_deviceKey, "low_power_mode", isChecked);
                }
            }
        });

        // For backwards compatibility for Android OS Under Version 5, set Toggle Buttons visible
        Log.i(LOG_TAG, "onCreateView: Android API: " + Build.VERSION.SDK_INT);
        // Exactly one control is visible; for example SDK 19 shows the ToggleButton and SDK 23
        // shows the Switch.
        swPowerSaveMode.setVisibility(Build.VERSION.SDK_INT < 21 ? View.GONE : View.VISIBLE);
        tbPowerSaveMode.setVisibility(Build.VERSION.SDK_INT < 21 ? View.VISIBLE : View.GONE);


        // disclaimer text section
        TextView disclaimerText = (TextView) view.findViewById(R.id.tvDisclaimer);
        disclaimerText.setTypeface(rubik_reg);

        LinearLayout.LayoutParams disclaimerParams = (LinearLayout.LayoutParams) disclaimerText.getLayoutParams();
        disclaimerParams.leftMargin = (int) (DISCLAIMER_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        disclaimerParams.rightMargin = (int) (DISCLAIMER_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        // Top margin uses height, while the side margins use width.
        disclaimerParams.topMargin = (int) (DISCLAIMER_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        disclaimerText.setLayoutParams(disclaimerParams);

        return view;
    }

    // Helper method to start listening to device model events, called by onResume
    private void startListening() {
        // With no model, the fragment never registers and so receives no callbacks.
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    // Helper method to stop listening to all devices, called by onPause
    private void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {

        Log.i(LOG_TAG, "onResume:");

        // Action bar and drawer are configured before super.onResume; the drawer disabled here is
        // re-enabled in onDestroy.
        _activity.showGarbeliaController(true);

        //Customize action bar and drawer menu
        _activity.setActionBarBackground(R.color.peacock_blue);
        _activity.enableDrawerMenu(false);

        // Set header title for this screen
        _activity.showActionBarTitle(getString(R.string.device_power_save_mode_title), true);

        super.onResume();

        // Cleared before startListening so events delivered right after registration are not
        // dropped.
        _appPaused = false;

        // start listening for property updates
        startListening();

        // When _deviceKey is null, the static _garbeliaDevice is not refreshed and keeps its
        // previous value.
        if ((_deviceKey != null) && (_dataModel != null)) {
            // Fetches the latest device object for the key from the model.
            _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);
        }

        // If no device object is available (none found now or earlier), status becomes NO_DEVICE,
        // an alert is shown and the controls are left as they are.
        if ((_garbeliaDevice != null) && (_dataModel != null)) {
            String connectionState;

            // check and display the device's connection state
            if (_dataModel.isOnline(_deviceKey)) {
                connectionState = GarbeliaCommons.ONLINE;

            } else {
                connectionState = GarbeliaCommons.OFFLINE;
            }

            Log.i(LOG_TAG, "onResume: connect status: " + connectionState);
            // The published status is what processDeviceOrPropertyChange later compares against to
            // decide whether to log an online or offline transition.
            MainActivity.set_connectionStatus(connectionState);

            // Safe to touch the controls here because onCreateView has already run by the time a
            // fragment resumes.
            updateUI();

        } else {
            Log.w(LOG_TAG, "onResume: do not have a garbelia device");
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            // Notify the user that the system is not available
            _activity.showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
        }
    }

    // update the UI with properties from the device
    private void updateUI() {
        // CompoundButton.setChecked calls the checked-change listener synchronously when the state
        // changes, so the flag must be up before the calls and dropped after.
        _ignoreInternalUpdates = true;

        // Both controls are set from the same property so whichever one is visible shows the
        // device value.
        swPowerSaveMode.setChecked(_dataModel.getBooleanProperty(_deviceKey, "low_power_mode"));
        tbPowerSaveMode.setChecked(_dataModel.getBooleanProperty(_deviceKey, "low_power_mode"));

        _ignoreInternalUpdates = false;
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        // Set true so any callbacks still in flight after unregistering are ignored.
        _appPaused = true;

        // stop listening for property and device updates
        stopListening();
    }


    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();

        //Enable drawer menu
        _activity.enableDrawerMenu(true);
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
        // Only logs the outcome; a failed update does not revert the control.
        if ((!isDetached()) && (false == _appPaused)) {

            if (getActivity() == null) {
                Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
                return;
            }

            // Events for other devices are silently ignored here; matching is by the device's DSN.
            if ((_garbeliaDevice != null) && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName +
                        (success ? " updated successfully" : " failed to update"));
            }

        } else {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
        }
    }

    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        // Property changes for the current device go through the same path, ending in updateUI.
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean didConnect) {
        // Only connect events trigger a refresh; disconnect events are ignored here.
        if (didConnect) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        // Guard matches onPropertyUpdated: detached or paused fragments ignore the event.
        if ((!isDetached()) && (false == _appPaused)) {

            if (getActivity() == null) {
                Log.e(LOG_TAG, method_tag + "Bad activity");
                return;
            }

            if (_garbeliaDevice == null) {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia device");

            } else if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
                String device_state;

                // Matching uses the incoming key against the DSN, while the online query uses the
                // stored _deviceKey.
                if (_dataModel.isOnline(_deviceKey)) {
                    device_state = GarbeliaCommons.ONLINE;
                } else {
                    device_state = GarbeliaCommons.OFFLINE;
                }

                // Logs only real transitions: OFFLINE to ONLINE logs "back online", while LAN_MODE
                // to ONLINE logs nothing because LAN_MODE already counts as connected.
                if (device_state.equals(GarbeliaCommons.ONLINE)) {
                    if ((false == MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE)) &&
                            (false == MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE))) {
                        Log.i(LOG_TAG, method_tag + "garbelia device is back online ");
                    }
                } else {
                    if ((MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE)) ||
                            (MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE))) {
                        Log.w(LOG_TAG, method_tag + "garbelia device has gone offline ");
                    }
                }

                // The new state always replaces the stored status, so a LAN_MODE status becomes
                // ONLINE or OFFLINE here.
                MainActivity.set_connectionStatus(device_state);

                updateUI();

            } else {
                Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
            }

        } else {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
        }
    }

    /**
     * Left empty, so LAN state changes do not affect this screen.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean lanModeEnabled) {
    }

    /**
     * Not gated by the paused or detached checks, but it is only delivered while the fragment is
     * registered, between onResume and onPause.
     */
    @Override
    public void onDeviceListChanged() {

        // see if we still have any devices
        if (!_dataModel.getDeviceKeys().isEmpty()) {

            // and that our device is still one of them
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                //Refresh our device with up-to-date values
                _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);
            } else {
                // Losing the device shows the unavailable alert and opens the drawer so the user
                // can pick another screen.
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                _activity.showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);

                _activity.openDrawerMenu();
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

            // The status check keeps the empty-list alert from repeating once the status is
            // already NO_DEVICE.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {

                _activity.showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);

                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
    }

    /**
     * Left empty, so LAN mode results do not change this screen.
     */
    @Override
    public void onLanModeResult(String deviceKey, boolean lanModeEnabled) {
    }

}
