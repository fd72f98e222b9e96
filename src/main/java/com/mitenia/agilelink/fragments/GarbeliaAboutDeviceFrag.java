/*
 * Shows device details (MCU and GBE firmware versions, model type, serial number and DSN) for the
 * device whose key MainActivity holds when the fragment is created. onCreate copies that key into
 * a static field. onCreateView inflates the layout, applies two asset fonts and sizes every row
 * from the screen height. onResume registers with the data model, looks up the device and fills
 * the rows through updateUI, or raises an alert when no device is found. While the static paused
 * flag is set, listener callbacks return early; otherwise they go through
 * processDeviceOrPropertyChange, which publishes the connection status to MainActivity and runs
 * updateUI again.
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
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Locale;

public class GarbeliaAboutDeviceFrag extends Fragment implements
                                                 GarbeliaDataModel.GarbeliaDeviceListener {
    private final static String  LOG_TAG = "Cul-AboutDeviceFrag";
    /**
     * Each row's height is this fraction of the screen height; for example, a 1920 px screen gives
     * (int)(0.0815 * 1920) = (int)156.48 = 156 px.
     */
    private final static Double  ABOUT_ITEM_HEIGHT_SCALE = 0.0815;

    /**
     * Static, so every instance of this fragment shares it and it outlives any one instance;
     * onResume and onDeviceListChanged assign it, and the callbacks compare its DSN with incoming
     * keys.
     */
    private static GarbeliaGenericDevice _garbeliaDevice = null;
    /**
     * Static and assigned only in onCreate when MainActivity reports a key, so if no key is
     * reported it keeps the value a previous instance stored.
     */
    private static String          _deviceKey = null;
    private GarbeliaDataModel _dataModel;
    /**
     * True from onPause until the next onResume; the listener callbacks check it and drop updates
     * while it is set.
     */
    private static boolean _appPaused = false;

    protected TextView _tvMcuVersionValue;
    protected TextView _tvGbeVersionValue;
    protected TextView _tvModelValue;
    protected TextView _tvSerialValue;
    protected TextView _tvDsnValue;
    protected View _topView;

    public static GarbeliaAboutDeviceFrag newInstance() {
        return new GarbeliaAboutDeviceFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the singleton is null, no key is copied, start/stopListening do nothing, and
        // onResume finds no device.
        _dataModel = GarbeliaDataModel.getInstance();

        if ( _dataModel != null ) {
            // The key is captured only once, at creation; a later change of MainActivity's key
            // reaches this fragment only through a new instance.
            if ( MainActivity.have_deviceKey() ) {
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        _topView = inflater.inflate(R.layout.garbelia_about_device, container, false);

        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // Titles use Rubik and values use Oswald, so each of the five rows pairs one title and one
        // value view.
        Typeface rubik_regular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        Typeface oswald_regular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

        TextView mcu_version_title = (TextView) _topView.findViewById(R.id.tvMcuVersionTitle);
        mcu_version_title.setTypeface(rubik_regular);
        _tvMcuVersionValue = (TextView) _topView.findViewById(R.id.tvMcuVersionValue);
        _tvMcuVersionValue.setTypeface(oswald_regular);

        TextView gbe_version_title = (TextView) _topView.findViewById(R.id.tvGbeVersionTitle);
        gbe_version_title.setTypeface(rubik_regular);
        _tvGbeVersionValue = (TextView) _topView.findViewById(R.id.tvGbeVersionValue);
        _tvGbeVersionValue.setTypeface(oswald_regular);

        TextView model_title = (TextView) _topView.findViewById(R.id.tvModelTitle);
        model_title.setTypeface(rubik_regular);
        _tvModelValue = (TextView) _topView.findViewById(R.id.tvModelValue);
        _tvModelValue.setTypeface(oswald_regular);

        TextView serial_title = (TextView) _topView.findViewById(R.id.tvSerialTitle);
        serial_title.setTypeface(rubik_regular);
        _tvSerialValue = (TextView) _topView.findViewById(R.id.tvSerialValue);
        _tvSerialValue.setTypeface(oswald_regular);

        TextView dsn_title = (TextView) _topView.findViewById(R.id.tvDsnTitle);
        dsn_title.setTypeface(rubik_regular);
        _tvDsnValue = (TextView) _topView.findViewById(R.id.tvDsnValue);
        _tvDsnValue.setTypeface(oswald_regular);

        RelativeLayout rl_mcu_version = (RelativeLayout) _topView.findViewById(R.id.rlMcuVersion);
        // The cast needs each row to be a direct child of a LinearLayout in garbelia_about_device;
        // otherwise it throws ClassCastException.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)rl_mcu_version.getLayoutParams();
        // The cast result is mutated and set back so the new height takes effect at the next
        // layout pass.
        param.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rl_mcu_version.setLayoutParams(param);

        RelativeLayout rl_gbe_version = (RelativeLayout) _topView.findViewById(R.id.rlGbeVersion);
        // The same scale is applied to all five rows, so they share one height.
        LinearLayout.LayoutParams paramGBE = (LinearLayout.LayoutParams)rl_gbe_version.getLayoutParams();
        paramGBE.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rl_gbe_version.setLayoutParams(paramGBE);

        RelativeLayout rl_model = (RelativeLayout) _topView.findViewById(R.id.rlModel);
        LinearLayout.LayoutParams paramModel = (LinearLayout.LayoutParams)rl_model.getLayoutParams();
        paramModel.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rl_model.setLayoutParams(paramModel);

        RelativeLayout rl_serial = (RelativeLayout) _topView.findViewById(R.id.rlSerial);
        LinearLayout.LayoutParams paramSerial = (LinearLayout.LayoutParams)rl_serial.getLayoutParams();
        paramSerial.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rl_serial.setLayoutParams(paramSerial);

        RelativeLayout rl_dsn = (RelativeLayout) _topView.findViewById(R.id.rlDsn);
        LinearLayout.LayoutParams paramDsn = (LinearLayout.LayoutParams)rl_dsn.getLayoutParams();
        paramDsn.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rl_dsn.setLayoutParams(paramDsn);

        return _topView;
    }

    /**
     * Paired with stopListening in onPause, so the fragment is registered only while resumed.
     */
    private void startListening() {
        if ( _dataModel != null ) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening() {
        if ( _dataModel != null ) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    /**
     * Needs onCreateView to have run, since it reads _topView and the value fields. A SOFTENER
     * shows the MCU row (from wifi_mcu_version), the GBE row and the serial row, and hides the
     * model row. A PURIFIER shows the MCU row (from mcu_fw_version) and the model row, and hides
     * GBE and serial. Any other type hides all four rows.
     */
    private void updateUI(GarbeliaDataModel.GarbeliaDeviceType deviceType) {
        switch (deviceType) {
            case SOFTENER:
                _topView.findViewById(R.id.rlMcuVersion).setVisibility(View.VISIBLE);
                _tvMcuVersionValue.setText(_dataModel.getStringProperty(_deviceKey, "wifi_mcu_version"));

                _topView.findViewById(R.id.rlGbeVersion).setVisibility(View.VISIBLE);
                _tvGbeVersionValue.setText(_dataModel.getStringProperty(_deviceKey, "gbe_fw_version"));

                _topView.findViewById(R.id.rlModel).setVisibility(View.GONE);

                _topView.findViewById(R.id.rlSerial).setVisibility(View.VISIBLE);
                _tvSerialValue.setText(_dataModel.getStringProperty(_deviceKey, "gbe_serial_number"));
                break;

            case PURIFIER:
                _topView.findViewById(R.id.rlMcuVersion).setVisibility(View.VISIBLE);
                _tvMcuVersionValue.setText(_dataModel.getStringProperty(_deviceKey, "mcu_fw_version"));
                _topView.findViewById(R.id.rlGbeVersion).setVisibility(View.GONE);

                _topView.findViewById(R.id.rlModel).setVisibility(View.VISIBLE);
                // A true "model" property selects the type_b string and false selects type_a.
                String modelType = _dataModel.getBooleanProperty(_deviceKey, "model") ? getString(R.string.device_purifier_model_type_b) : getString(R.string.device_purifier_model_type_a);
                _tvModelValue.setText(modelType);

                _topView.findViewById(R.id.rlSerial).setVisibility(View.GONE);
                break;
            default:
                _topView.findViewById(R.id.rlMcuVersion).setVisibility(View.GONE);
                _topView.findViewById(R.id.rlGbeVersion).setVisibility(View.GONE);
                _topView.findViewById(R.id.rlModel).setVisibility(View.GONE);
                _topView.findViewById(R.id.rlSerial).setVisibility(View.GONE);
                break;
        }
        // The DSN row is never hidden here and is filled for every device type, including the
        // default case.
        _tvDsnValue.setText(_dataModel.getDeviceDsn(_deviceKey));
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        // The drawer is disabled and the title shown before super.onResume runs.
        MainActivity.getInstance().enableDrawerMenu(false);

        MainActivity.getInstance().showActionBarTitle(getString(R.string.about_device_title),
                                                      true);
        super.onResume();

        // The flag is cleared before registering, so callbacks that arrive right after
        // registration are not dropped as paused.
        _appPaused = false;
        startListening();

        // When the key or the model is null, the lookup is skipped and _garbeliaDevice keeps the
        // static value from an earlier resume.
        if ( _deviceKey != null && _dataModel != null ) {
            _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey); // re-establish garbelia device
        }

        if ( _garbeliaDevice != null && _dataModel != null ){
            boolean isOnline = _dataModel.isOnline(_deviceKey);
            // This ONLINE/OFFLINE value is stored in MainActivity, and
            // processDeviceOrPropertyChange later compares against it to detect transitions.
            String  conn_status = isOnline ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;
            Log.i(LOG_TAG, "onResume: connect status: " + conn_status);

            MainActivity.set_connectionStatus(conn_status);
            updateUI(_dataModel.getDeviceType(_deviceKey));

        } else {
            // updateUI is not called in this branch, so the rows keep whatever the layout or a
            // previous update set.
            Log.w(LOG_TAG, "onResume: do not have a garbelia device");
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG,"onPause");
        super.onPause();
        // Set after super.onPause and before unregistering, so any callback still in flight is
        // ignored.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG,"onStop:");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG,"onDetach:");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG,"onDestroy:");
        super.onDestroy();
    }

    // == GarbeliaDataModel.GarbeliaDeviceListener ==
    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean behaviorNetworkCallSuccess) {
        // Only logs results. A match requires the callback key to equal the tracked device's DSN,
        // and nothing in the UI changes.
        if ( isDetached() || _appPaused ) {
            Log.e(LOG_TAG,"onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if ( getActivity() == null ) {
            Log.e(LOG_TAG,"onPropertyUpdated: bad activity");
            return;
        }

        if ( _garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn()) ) {
            Log.i(LOG_TAG,"onPropertyUpdated: " + propertyName +
                    (behaviorNetworkCallSuccess ? " updated successfully" : " failed to update"));
        }
    }

    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ",currentDeviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ",deviceKey);
    }

    /**
     * When changed is false, the callback does nothing.
     */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        if ( changed )
            processDeviceOrPropertyChange("onDeviceStatusChanged: ",deviceKey);
    }

    /**
     * Shared handler for the device-change, property-change and status callbacks. It drops calls
     * while detached or paused, or without an activity, then refreshes status and rows only for
     * the tracked device.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        if ( isDetached() || _appPaused ) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if ( getActivity() == null ) {
            Log.e(LOG_TAG, method_tag + "Bad activity");
            return;
        }

        // A null device passes this test but then reaches the logging branch below, so only a
        // device whose DSN equals device_key leads to a refresh.
        if ( _garbeliaDevice == null || device_key.equals(_garbeliaDevice.getDevice().getDsn()) ) {

            if ( _garbeliaDevice != null ) {
                // Online state is read for the stored _deviceKey rather than device_key; the outer
                // check has already matched device_key to the device's DSN.
                boolean isOnline = _dataModel.isOnline(_deviceKey);
                String conn_status = isOnline ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;

                // Logs transitions against the previous status. For example, a previous OFFLINE
                // status with isOnline true logs "back online", while a previous ONLINE or
                // LAN_MODE status with isOnline false logs "gone offline".
                if (isOnline) {
                    if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) &&
                            !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, method_tag + "garbelia device back online");
                    }
                } else {
                    if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) ||
                            MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, method_tag + "garbelia device has gone offline");
                    }
                }

                // The status is overwritten with ONLINE or OFFLINE, so an earlier LAN_MODE value
                // becomes ONLINE here.
                MainActivity.set_connectionStatus(conn_status);
                updateUI(_dataModel.getDeviceType(_deviceKey));

            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia purifier device");
            }

        } else {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    /**
     * LAN mode changes leave this screen unchanged.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean inLanMode) {
    }

    /**
     * Unlike the other callbacks, this one runs without the paused or detached checks. An empty
     * list raises an alert. A list that still holds _deviceKey refreshes the stored device.
     * Otherwise it raises an alert and opens the drawer.
     */
    @Override
    public void onDeviceListChanged() {
        if ( _dataModel.getDeviceKeys().isEmpty() ) {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // Guarding on NO_DEVICE means repeated empty-list updates raise the alert only once,
            // until the status changes again.
            if ( !MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE) ) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }

        } else if ( _dataModel.getDeviceKeys().contains(_deviceKey) ) {
            // Fetched as a purifier device, whereas onResume uses getGarbeliaDevice.
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);

        } else {
            // The connection status is left unchanged in this branch.
            Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");

            MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
            MainActivity.getInstance().openDrawerMenu();
        }
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean connected) {
    }
}
