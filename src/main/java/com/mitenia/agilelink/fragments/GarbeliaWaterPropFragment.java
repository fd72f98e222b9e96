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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.fragments.adapters.WaterPropertiesAdapter;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GarbeliaWaterPropFragment extends Fragment implements View.OnClickListener,
        GarbeliaSelectFilterDialog.OnFilterModelSelectedListener,
        AdapterView.OnItemClickListener,
        GarbeliaDataModel.GarbeliaDeviceListener {

    private static final String LOG_TAG = "Cul-WaterPropFrag";

    //height of the filter system model area as a fraction of the screen height
    private static final Double SYSTEM_MODEL_AREA_HEIGHT_SCALE = 0.10869999999999999;

    /**
     * This is a fraction of the screen width. It sets both the left margin of the model text block
     * and the right margin of the change button. For example, 0.0483 × 1080 px = 52.2, which
     * becomes 52 px.
     */
    private static final Double SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE = 0.0483;

    //used to set the opacity value for the ListView and its child view items
    private static final Float DISABLED_OPACITY = 0.3f;

    //the active Garbelia device used for this fragment
    private static GarbeliaGenericDevice _garbeliaDevice = null;

    //the garbelia device currently selected from a list of registered Garbelia devices
    private static String _deviceKey = null;

    //set while the fragment is paused so that device updates are ignored
    private static boolean _appPaused = false;

    //used to access the Ayla SDK APIs and data model
    private GarbeliaDataModel _dataModel;

    //where we place a list of water properties that are tied to the selected filter system model
    protected ListView _lvWaterProperties;

    //where we place the system model currently selected
    protected TextView _tvFilterSystemModelValue;

    //this array holds the complete set of properties
    private List<String> _completeListOfWaterProperties = new ArrayList<>();

    //this array holds the list of properties relevant to the Aqua Clear RO Carbon model system
    private List<String> _listOfWaterPropertiesForAquaClearRoCarbon = new ArrayList<>();

    //this array holds the list of properties relevant to the Aqua Clear RO Total model system
    private List<String> _listOfWaterPropertiesForAquaClearRoTotal = new ArrayList<>();

    //this array holds the list of properties relevant to the AC30 Good Water Machine model system
    private List<String> _listOfWaterPropertiesForAC30GoodWaterMachine = new ArrayList<>();

    // adapter to which we will add the subset of water property names and their values based
    // on the chosen filter system model
    WaterPropertiesAdapter _waterPropertiesAdapter;

    // this a list of elements that is then used by the water properties adapter to populate
    // the water property values
    List<String> _waterPropertiesAndValues = new ArrayList<>();

    /**
     * No arguments are passed. The device key comes from MainActivity in onCreate.
     */
    public static GarbeliaWaterPropFragment newInstance() {
        return new GarbeliaWaterPropFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain a reference to the data model
        _dataModel = GarbeliaDataModel.getInstance();

        // make sure we've got a data model instance available
        if (_dataModel!=null) {
            // make sure we have a selected device
            if (MainActivity.have_deviceKey()) {
                // The key is read once when the fragment is created. A selection made later in
                // MainActivity takes effect only when a new fragment instance is created.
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

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.garbelia_purifier_water_properties,
                container, false);


        // get a reference to the application context
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();

        // setup all of the fonts that we will need
        Typeface rubik_reg = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        Typeface rubik_bold = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Rubik-Bold.ttf"));

        // adjust the height of our filter system model area
        RelativeLayout relativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlFilterSystemModel);
        RelativeLayout.LayoutParams relativeLayoutParams =
                (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
        // The height is a fixed fraction of the screen height, truncated by the int cast. For
        // example, 0.1087 × 1920 px = 208.7, which becomes 208 px.
        relativeLayoutParams.height = (int) (SYSTEM_MODEL_AREA_HEIGHT_SCALE *
                MainActivity.get_deviceScreenHeight());
        relativeLayout.setLayoutParams(relativeLayoutParams);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.llFilterSystemModel);
        RelativeLayout.LayoutParams linearLayoutParams =
                (RelativeLayout.LayoutParams)linearLayout.getLayoutParams();
        linearLayoutParams.leftMargin = (int) (SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE *
                MainActivity.get_deviceScreenWidth());
        linearLayout.setLayoutParams(linearLayoutParams);

        // access the filter system model label
        TextView textView = (TextView) rootView.findViewById(R.id.tvFilterSystemModelLabel);
        textView.setTypeface(rubik_reg);

        // access the filter system model value itself
        _tvFilterSystemModelValue = (TextView) rootView.findViewById(R.id.tvFilterSystemModelValue);
        _tvFilterSystemModelValue.setTypeface(rubik_bold);

        // access the change system model button
        Button button = (Button) rootView.findViewById(R.id.btnChangeSystemModel);
        button.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams buttonLayoutParams =
                (RelativeLayout.LayoutParams)button.getLayoutParams();
        buttonLayoutParams.rightMargin = (int) (SYSTEM_MODEL_AREA_SIDE_MARGIN_SCALE *
                MainActivity.get_deviceScreenWidth());
        button.setLayoutParams(buttonLayoutParams);
        button.setOnClickListener(this);

        // initialize the list view of water properties
        _lvWaterProperties = (ListView) rootView.findViewById(R.id.lvWaterProperties);

        // drop any entries left from a previous view of this fragment instance
        _completeListOfWaterProperties.clear();
        _listOfWaterPropertiesForAquaClearRoCarbon.clear();
        _listOfWaterPropertiesForAquaClearRoTotal.clear();
        _listOfWaterPropertiesForAC30GoodWaterMachine.clear();

        // list all supported water properties
        _completeListOfWaterProperties.add("arsenic");
        _completeListOfWaterProperties.add("chlorine");
        _completeListOfWaterProperties.add("lead");
        _completeListOfWaterProperties.add("nitrates");
        _completeListOfWaterProperties.add("nitrites");
        _completeListOfWaterProperties.add("copper");
        _completeListOfWaterProperties.add("fluoride");
        _completeListOfWaterProperties.add("tds");
        _completeListOfWaterProperties.add("chromium");
        _completeListOfWaterProperties.add("chloramine");
        _completeListOfWaterProperties.add("voc");

        // add only media properties relevant to the AquaCLEAR RO CARBON filter system model
        _listOfWaterPropertiesForAquaClearRoCarbon.add("arsenic");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("chlorine");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("chromium");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("copper");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("fluoride");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("lead");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("nitrates");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("nitrites");
        _listOfWaterPropertiesForAquaClearRoCarbon.add("tds");

        // add only media properties relevant to the AquaCLEAR RO TOTAL filter system model
        _listOfWaterPropertiesForAquaClearRoTotal.add("arsenic");
        _listOfWaterPropertiesForAquaClearRoTotal.add("chlorine");
        _listOfWaterPropertiesForAquaClearRoTotal.add("chloramine");
        _listOfWaterPropertiesForAquaClearRoTotal.add("chromium");
        _listOfWaterPropertiesForAquaClearRoTotal.add("copper");
        _listOfWaterPropertiesForAquaClearRoTotal.add("fluoride");
        _listOfWaterPropertiesForAquaClearRoTotal.add("lead");
        _listOfWaterPropertiesForAquaClearRoTotal.add("nitrates");
        _listOfWaterPropertiesForAquaClearRoTotal.add("nitrites");
        _listOfWaterPropertiesForAquaClearRoTotal.add("voc");
        _listOfWaterPropertiesForAquaClearRoTotal.add("tds");

        // add only media properties relevant to the AC30 GOOD WATER MACHINE filter system model
        _listOfWaterPropertiesForAC30GoodWaterMachine.add("chromium");
        _listOfWaterPropertiesForAC30GoodWaterMachine.add("copper");
        _listOfWaterPropertiesForAC30GoodWaterMachine.add("lead");
        _listOfWaterPropertiesForAC30GoodWaterMachine.add("tds");

        return rootView;
    }

    /**
     * Add ourselves as a GarbeliaDeviceListener
     */
    private void startListening() {
        if ( _dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    /**
     * Remove ourselves as a GarbeliaListener
     */
    private void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }


    /**
     * The drawer is disabled on every resume but re-enabled only in onDestroy. It stays disabled
     * while the fragment is paused.
     */
    @Override
    public void onResume() {
        // disable the navigation drawer menu
        MainActivity.getInstance().enableDrawerMenu(false);

        // show the title of this screen in the action bar
        MainActivity.getInstance().showActionBarTitle(getString(R.string.water_prop_title), true);

        super.onResume();

        // show a friendly reminder that this info is for reference only and should never be used
        // to judge the actual quality of the tap water
        MainActivity.getInstance().showAlertDialogCustom(null, null,
                getString(R.string.water_prop_disclosure_msg_text), false,
                MainActivity.AlertDialogButtons.ok,
                null, null, null);

        // The flag is cleared and the listener added before the device is looked up. Change
        // callbacks are accepted from this point onward.
        _appPaused = false;
        startListening();

        // obtain a reference to the selected purifier device
        if (_deviceKey != null && _dataModel != null)
            _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);

        if (_garbeliaDevice != null && _dataModel != null) {

            // is the device online or offline at this point?
            boolean deviceOnline = _dataModel.isOnline(_deviceKey);
            String status = deviceOnline ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;

            // store device connection status
            Log.i(LOG_TAG, "onResume: connect status: " + status);
            // The stored status is what processDeviceOrPropertyChange compares against to detect
            // online/offline transitions.
            MainActivity.set_connectionStatus(status);

            // with a valid device and its state we can update our ui
            updateUI();
        } else {
            Log.w(LOG_TAG, "onResume: do not have a garbelia device");
            // Rows can only be disabled if an adapter was set by an earlier updateUI. On a first
            // resume with no device, the list has no adapter and nothing is disabled.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            // if we do not have a device selected for this fragment, we present an alert
            // and disable the listview of water properties from being accessed by the user
            MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);

            // disable all of the child views
            ListAdapter adapter = _lvWaterProperties.getAdapter();
            if (adapter != null)
            {
                // getChildAt indexes the child views currently laid out, not adapter positions.
                // Positions without a view return null and are skipped.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (_lvWaterProperties.getChildAt(i) != null) {
                        _lvWaterProperties.getChildAt(i).setEnabled(false);
                        _lvWaterProperties.getChildAt(i).setAlpha(DISABLED_OPACITY);
                    }
                }
            }
        }
    }

    /**
     * Update our user interface elements
     */
    private void updateUI() {
        Log.i(LOG_TAG, "updateUI:");

        // initialize a list of water properties to be included that is based on the
        // chosen system model
        List<String> listOfWaterProperties = new ArrayList<>();

        // A null raw value means the property is unset, so it is checked before reading it as an
        // int. Unset and unrecognised values both show the "not set" text and leave the list
        // empty.
        if (_dataModel.getStringPropertyRaw(_deviceKey, "ro_system_type") != null) {
            int systemModelNumericValue = _dataModel.getIntProperty(_deviceKey, "ro_system_type");

            // The stored ro_system_type is compared against enum ordinals, so the order of
            // FilterSystemModelType constants is part of the stored format. Reordering or
            // inserting a constant changes which model an existing device value maps to.
            if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AQUA_CLEAR_RO_CARBON.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_clear_ro_carbon_button));
                listOfWaterProperties = _listOfWaterPropertiesForAquaClearRoCarbon;
            }
            else if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AQUA_CLEAR_RO_TOTAL.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_clear_ro_total_button));
                listOfWaterProperties = _listOfWaterPropertiesForAquaClearRoTotal;
            }
            else if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AC30_GOOD_WATER_MACHINE.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_ac30_good_water_machine_button));
                listOfWaterProperties = _listOfWaterPropertiesForAC30GoodWaterMachine;
            }
            else {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_filter_model_type_not_set_text));
            }
        }
        else {
            _tvFilterSystemModelValue.setText(getString(R.string.water_prop_filter_model_type_not_set_text));
        }

        // drop any entries left from a previous update
        _waterPropertiesAndValues.clear();

        // updateUI runs on every resume, so the shared list is cleared above before it is rebuilt.
        // Each entry has the form "name,value", for example "lead,2.5".
        for (String waterPropertyName : listOfWaterProperties) {
            _waterPropertiesAndValues.add(waterPropertyName + "," + getWaterPropertyValue(waterPropertyName));
        }

        // initialize the water properties adapter
        _waterPropertiesAdapter = new WaterPropertiesAdapter(MainActivity.getInstance(), _waterPropertiesAndValues);

        // attach the adapter to the listview
        _lvWaterProperties.setAdapter(_waterPropertiesAdapter);

        // set a click listener on the listview itself
        _lvWaterProperties.setOnItemClickListener(this);
    }

    /**
     * Update our user interface data
     */
    private void updateData() {
        // updateData dereferences _waterPropertiesAdapter, which is only assigned in updateUI. If
        // updateUI has not run yet, it is run instead to build the list and adapter.
        Log.i(LOG_TAG, "updateData:");
        if (_waterPropertiesAdapter == null) {
            updateUI();
            return;
        }

        // initialize a list of water properties to be included that is based on the
        // chosen system model
        List<String> listOfWaterProperties = new ArrayList<>();

        if (_dataModel.getStringPropertyRaw(_deviceKey, "ro_system_type") != null) {
            int systemModelNumericValue = _dataModel.getIntProperty(_deviceKey, "ro_system_type");

            if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AQUA_CLEAR_RO_CARBON.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_clear_ro_carbon_button));
                listOfWaterProperties = _listOfWaterPropertiesForAquaClearRoCarbon;
            }
            else if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AQUA_CLEAR_RO_TOTAL.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_clear_ro_total_button));
                listOfWaterProperties = _listOfWaterPropertiesForAquaClearRoTotal;
            }
            else if (systemModelNumericValue == GarbeliaSelectFilterDialog
                    .FilterSystemModelType.AC30_GOOD_WATER_MACHINE.ordinal()) {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_aqua_ac30_good_water_machine_button));
                listOfWaterProperties = _listOfWaterPropertiesForAC30GoodWaterMachine;
            }
            else {
                _tvFilterSystemModelValue.setText(getString(R.string.water_prop_filter_model_type_not_set_text));
            }
        }
        else {
            _tvFilterSystemModelValue.setText(getString(R.string.water_prop_filter_model_type_not_set_text));
        }

        // before doing anything else, clear the current list of water properties
        _waterPropertiesAdapter.clear();

        // Rows are appended to _waterPropertiesAndValues after the adapter is cleared, and only
        // notifyDataSetChanged follows. The displayed rows therefore depend on how
        // WaterPropertiesAdapter holds the list it was built with.
        for (String waterPropertyName : listOfWaterProperties) {
            _waterPropertiesAndValues.add(waterPropertyName + "," + getWaterPropertyValue(waterPropertyName));
        }

        // make sure to notify any attached observers
        _waterPropertiesAdapter.notifyDataSetChanged();
    }

    /**
     * Return the water property value
     * @param waterPropertyName as a hint on which water property is needing to be queried
     * @return the obtained water property value as a string type
     */
    private String getWaterPropertyValue(String waterPropertyName) {
        String retValue;

        // A null raw value shows the placeholder string instead of a number. This keeps
        // getIntProperty from being read for a property the device never reported.
        if (_dataModel.getStringPropertyRaw(_deviceKey, waterPropertyName) == null) {
            Log.w(LOG_TAG, "getWaterPropertyValue: found null property value for " + waterPropertyName);
            retValue = getString(R.string.water_prop_null_value_text);
        }
        else {
            // the device reports values in tenths
            Float floatValue = (float) (_dataModel.getIntProperty(_deviceKey,
                    waterPropertyName) / 10.0);
            // The value is formatted with the device's default locale, so the decimal separator
            // follows the user's locale settings.
            retValue = String.format(Locale.getDefault(), "%.1f", floatValue);
        }

        return retValue;
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");

        super.onPause();

        // Setting the flag as well as removing the listener also drops callbacks that are already
        // being delivered.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");

        // enable the navigation drawer menu
        MainActivity.getInstance().enableDrawerMenu(true);

        super.onDestroy();
    }

    @Override
    public void onPropertyUpdated(String dsn, String propName, boolean success) {
        // Uses the same inactive-fragment guard as processDeviceOrPropertyChange. A successful
        // update is only logged and does not refresh the list.
        if (!isDetached() && !_appPaused)
        {
            if (getActivity() == null) {
                Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
            } else if (_garbeliaDevice != null && dsn.equals(_garbeliaDevice.getDevice().getDsn())) {
                Log.i(LOG_TAG, "onPropertyUpdated: " + propName + ((success) ? " updated successfully" : " failed to update"));
            }
        } else
        {
            // ignore info, however log the method for debugging purposes
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
        }
    }

    @Override
    public void onCurrentDeviceChanged(String dsn) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", dsn);
    }

    @Override
    public void onPropertyChanged(String dsn) {
        processDeviceOrPropertyChange("onPropertyChanged: ", dsn);
    }

    @Override
    public void onDeviceStatusChanged(String dsn, boolean changed) {
        // Only real status changes trigger a refresh. Repeated reports of the same status are
        // ignored.
        if (changed)
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", dsn);
    }

    /**
     * Specific event handling of a device of property change
     * @param Methodtag prefix for the log messages
     * @param dsn key of the device that reported the change
     */
    private void processDeviceOrPropertyChange(String Methodtag, String dsn) {
        // Callbacks can arrive after onPause or detachment. They are dropped here, so the views
        // are not touched while the fragment is inactive.
        if (!isDetached() && !_appPaused)
        {
            if (getActivity() == null) {
                Log.e(LOG_TAG, Methodtag + "Bad activity");
            } else if (_garbeliaDevice == null) {
                Log.w(LOG_TAG, Methodtag + "ignoring update for null garbelia purifier device");
            } else if (dsn.equals(_garbeliaDevice.getDevice().getDsn())) {

                // is the device online or offline at this point?
                boolean deviceOnline = _dataModel.isOnline(_deviceKey);
                String status = deviceOnline ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;

                // log any change of the connection status
                if (deviceOnline) {
                    // LAN_MODE counts as connected when deciding whether to log a transition. The
                    // status stored afterwards is always ONLINE or OFFLINE, never LAN_MODE.
                    if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) &&
                            !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, Methodtag + "garbelia device back online");
                    }
                } else {
                    if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) ||
                            MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.w(LOG_TAG, Methodtag + "garbelia device has gone offline");
                    }
                }
                MainActivity.set_connectionStatus(status);

                // with a valid device and its state we can update our ui
                updateData();
            }
            else {
                Log.w(LOG_TAG, Methodtag + "ignoring device [" + dsn + "] update");
            }
        }
        else
        {
            // ignore info, however log the method for debugging purposes
            Log.e(LOG_TAG, Methodtag + "inactive fragment, ignoring device or property changes");
        }
    }

    /**
     * LAN state changes do not refresh this screen.
     */
    @Override
    public void onDeviceLanStateChanged(String dsn, boolean lanMode) {
    }

    @Override
    public void onDeviceListChanged() {
        // If the selected key is still registered, the device reference is refreshed and the
        // method returns early, so the rows stay enabled. Both other branches fall through to
        // disable them.
        if (!_dataModel.getDeviceKeys().isEmpty()) {
            if (_dataModel.getDeviceKeys().contains(_deviceKey))  {
                // our selected garbelia device is still available to us
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
                return;
            }
            else
            {
                // show dialog about no longer having access to the device and
                // open the navigation drawer menu
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                // After the alert, execution falls through to disable the list rows, because the
                // selected device is gone.
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
                MainActivity.getInstance().openDrawerMenu();
            }
        }
        else
        {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // Showing the alert and then setting NO_DEVICE means repeated empty-list callbacks
            // alert only once. The alert shows again only after the status has left NO_DEVICE.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }

        // disable all of the child views
        ListAdapter adapter = _lvWaterProperties.getAdapter();
        if (adapter != null)
        {
            // As in onResume, only rows that currently have a child view are disabled and dimmed.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (_lvWaterProperties.getChildAt(i) != null) {
                    _lvWaterProperties.getChildAt(i).setEnabled(false);
                    _lvWaterProperties.getChildAt(i).setAlpha(DISABLED_OPACITY);
                }
            }
        }
    }

    /**
     * LAN mode results are ignored by this screen.
     */
    @Override
    public void onLanModeResult(String dsn, boolean isInLanMode) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // ignore click actions if the left drawer menu is open and present a short, quiet log
        if (MainActivity.getInstance().isDrawerMenuOpen())
            Log.w(LOG_TAG, "onItemClick: ignoring while the left drawer menu is open");
        else {
            // access the water property name TextView derived from the selected view
            TextView textView = (TextView) view.findViewById(R.id.tvWaterPropertyName);

            // just log the item clicked
            Log.w(LOG_TAG,"onItemClick: water property "+ textView.getText().toString() + " has been selected");
        }
    }

    @Override
    public void onClick(View v) {
        // ignore click actions if the left drawer menu is open and present a short, quiet log
        if (MainActivity.getInstance().isDrawerMenuOpen())
            Log.w(LOG_TAG, "onItemClick: ignoring while the left drawer menu is open");
        else {
            // The fragment is the click listener only for the change button, but the id is still
            // checked before acting.
            if (v.getId() == R.id.btnChangeSystemModel) {
                Log.w(LOG_TAG, "onClick: change system model");

                // present a selectable system model list of radio button options
                GarbeliaSelectFilterDialog oDialog = GarbeliaSelectFilterDialog.newInstance(this);
                // The dialog cannot be dismissed with back or an outside touch. A model is
                // reported through onFilterModelSelected on this fragment.
                oDialog.setCancelable(false);
                oDialog.show(getChildFragmentManager(),
                        GarbeliaSelectFilterDialog.class.getSimpleName());
            }
        }
    }

    /**
     * This writes the enum ordinal as the new ro_system_type value. It must stay in step with the
     * ordinal checks in updateUI and updateData. The label and list are not refreshed here; they
     * change only when a later change callback runs updateData.
     */
    @Override
    public void onFilterModelSelected(GarbeliaSelectFilterDialog.FilterSystemModelType type) {
        // just log the likelihood that a change is being made
        Log.w(LOG_TAG, "onFilterModelSelected: changing system model to " + type.name());

        // update the RO System Type property chosen by the user
        _dataModel.updateProperty(_deviceKey, "ro_system_type", type.ordinal());
    }

}
