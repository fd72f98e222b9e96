/*
 * Records how much salt the user added: each of four amount buttons selects a level and an
 * expected remaining-salt value, and the record button opens a confirmation dialog whose Continue
 * action sends the level's enum ordinal to the data model. While waiting, a progress bar shows and
 * a timeout of one poll interval is armed. Data-model change callbacks end the wait on a matching
 * salt reading and pop the back stack; the timeout instead shows a failure toast and backs out.
 * onResume registers the listener and enables controls from connection and dealer-bypass state,
 * and onPause undoes this. Device, key and flag fields are static, so all instances share them.
 */
package com.mitenia.agilelink.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.lang.ref.WeakReference;
import java.util.Locale;

/***
 * This class handles the UI actions required for adding salt.
 */
public class GarbeliaAddSaltFragment extends Fragment implements View.OnClickListener,
        GarbeliaDataModel.GarbeliaDeviceListener {
    private final static String LOG_TAG = "Cul-AddSaltFragment";
    /**
     * The ordinals ONE_QUARTER=0, ONE_HALF=1, THREE_QUARTER=2 and MAX=3 are the values
     * showConfirmDialog passes to setManualSaltLevelFill, so reordering the constants changes what
     * is sent; NO_LEVEL means nothing has been chosen yet.
     */
    private enum _selectedLevels {ONE_QUARTER, ONE_HALF,THREE_QUARTER,MAX,NO_LEVEL}

    /**
     * Starts as NO_LEVEL, which keeps the record button disabled in enable_view until a level
     * button is pressed; nothing in this class sets it back to NO_LEVEL.
     */
    private _selectedLevels _saltAddedLevelSelected = _selectedLevels.NO_LEVEL;

    private Button _btnAddQuarter;
    private Button _btnAddHalf;
    private Button _btnAddThreeQuarter;
    private Button _btnAddFull;
    private Button _btnSaltRecordFinish;
    private LinearLayout _llTopLayout;
    private LinearLayout _llSaltAddFull;
    private LinearLayout _llSaltAddHalf;
    private LinearLayout _llSaltAddQuarter;
    private LinearLayout _llSaltAddThreeQuarters;
    private ProgressBar _pbProcessCommand;

    /**
     * Static like the device fields below, so values carry across fragment instances; recomputed
     * in onResume and processDeviceOrPropertyChange from the time-remaining and dealer-bypass
     * readings.
     */
    private static boolean _dealerBypassLockout;
    /**
     * Alpha applied to the dimmed top layout and to the record button whenever they are disabled.
     */
    private static final Float DISABLED_OPACITY = 0.3f;
    /**
     * Looked up from the data model by _deviceKey in onResume and onDeviceListChanged; while it is
     * null, onResume shows the not-available alert and change callbacks log and drop every update.
     */
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;
    /**
     * Copied from MainActivity in onCreate only when both the data model and a key exist;
     * otherwise this static keeps whatever an earlier instance stored, possibly null.
     */
    private static String _deviceKey = null;
    /**
     * Remaining-salt value (25, 50, 75 or 100) tied to the chosen button;
     * processDeviceOrPropertyChange compares it with getManualSaltLevelRemCalc to confirm the
     * command took effect.
     */
    private int _expectedSaltLevel = 0;
    /**
     * Derived from bit 0x80 of the config register in onResume and pushed to MainActivity again on
     * each processed change.
     */
    private static boolean _hasSbtSensor;

    private GarbeliaDataModel _dataModel;
    /**
     * Set in onPause and cleared in onResume; both listener entry points return early while it is
     * true.
     */
    private static boolean _appPaused = false;
    /**
     * True only between Continue in the dialog and a matching property change, the timeout, or
     * onPause; the static WeakRunnable reads it directly rather than through its fragment
     * reference.
     */
    private static boolean _waitingForCommandConfirmation = false;

    /**
     * Drives a self-repeating refresh: each run asks the data model to set the wifi report for
     * _deviceKey and reposts itself 30000 ms (30 s) later, until onPause removes it.
     */
    private Handler _periodicPropUpdateHandler = new Handler();
    private Runnable _periodicPropUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "_periodicPropUpdateRunnable: force update properties");
            _dataModel.setWifiReport(_deviceKey, true);
            _periodicPropUpdateHandler.postDelayed(_periodicPropUpdateRunnable, 30000);
        }
    };

    // Handler that is used when we're waiting for a command confirmation
    private Handler _waitForCommandConfirmTimeoutHandler = new Handler();
    /**
     * The timeout runnable holds the fragment only through a weak reference, so a pending timeout
     * does not by itself keep the fragment object reachable.
     */
    private WeakRunnable _waitForCommandConfirmTimeoutRunnable = new WeakRunnable(this);

    private static final class WeakRunnable implements Runnable {
        private final WeakReference<GarbeliaAddSaltFragment> frag;

        WeakRunnable( GarbeliaAddSaltFragment fragment ){
            frag = new WeakReference<>( fragment );
        }

        @Override
        public void run() {
            // Runs one poll interval after Continue; if the flag is still set, no matching
            // property change arrived, so it restores the record button, hides the progress bar,
            // shows the failure toast and leaves the screen through onBackPressed.
            if ( _waitingForCommandConfirmation ) {
                _waitingForCommandConfirmation = false;
                Log.e(LOG_TAG, "_waitForCommandConfirmTimeoutRunnable: waiting for command confirmation timed out");
                frag.get()._btnSaltRecordFinish.setVisibility(View.VISIBLE);
                frag.get()._pbProcessCommand.setVisibility(View.GONE);
                MainActivity.showToast(frag.get().getString(R.string.salt_add_failure_message));
                MainActivity.getInstance().onBackPressed();
            } else {
                Log.i(LOG_TAG, "_waitForCommandConfirmTimeoutRunnable: dismissed prior to timeout");
            }
        }
    }

    /***
     * Override function of Fragment lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dataModel = GarbeliaDataModel.getInstance();
        // The device key is copied only when a data model exists, since every later lookup goes
        // through that model.
        if ( null != _dataModel ) {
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

    /***
     * Override function of Fragment lifecycle
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Log.i(LOG_TAG, "onCreateView:");
        View root_view = inflater.inflate(R.layout.garbelia_add_salt, container, false);
        Typeface oswald_reg;
        Typeface rubik_reg;
        // Both typefaces are loaded from the app's assets; the Locale.US format only builds paths
        // such as fonts/Oswald-Regular.ttf.
        AssetManager assetManager = MainActivity.getInstance().getApplicationContext().getAssets();
        oswald_reg = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        rubik_reg = Typeface.createFromAsset(assetManager,String.format(Locale.US,"fonts/%s","Rubik-Regular.ttf"));
        TextView subTitle = (TextView)root_view.findViewById(R.id.tvSubTitle);
        subTitle.setTypeface(oswald_reg);
        TextView instructions = (TextView)root_view.findViewById(R.id.tvInstructions);
        instructions.setTypeface(rubik_reg);
        TextView select = (TextView)root_view.findViewById(R.id.tvSelect);
        select.setTypeface(rubik_reg);
        TextView addQuarterLabel = (TextView)root_view.findViewById(R.id.tvAddQuarter);
        addQuarterLabel.setTypeface(rubik_reg);
        TextView addHalfLabel = (TextView)root_view.findViewById(R.id.tvAddHalf);
        addHalfLabel.setTypeface(rubik_reg);
        TextView addThreeQuartersLabel = (TextView)root_view.findViewById(R.id.tvAddThreeQuarters);
        addThreeQuartersLabel.setTypeface(rubik_reg);
        TextView fillLabel = (TextView)root_view.findViewById(R.id.tvFill);
        fillLabel.setTypeface(rubik_reg);

        // These views are kept in fields because enable_view and the level handlers change them
        // after creation.
        _llTopLayout = (LinearLayout)root_view.findViewById(R.id.llTopLayout);
        _btnAddQuarter = (Button)root_view.findViewById(R.id.btnAddQuarter);
        _btnAddHalf = (Button)root_view.findViewById(R.id.btnAddHalf);
        _btnAddThreeQuarter = (Button)root_view.findViewById(R.id.btnAddThreeQuarters);
        _btnAddFull = (Button)root_view.findViewById(R.id.btnFill);
        _btnSaltRecordFinish = (Button)root_view.findViewById(R.id.btnRecordFinish);
        _btnSaltRecordFinish.setTypeface(rubik_reg);
        _llSaltAddQuarter = (LinearLayout)root_view.findViewById(R.id.llAddQuarter);
        // Each level handler stores the selection and its expected level, enables the record
        // button at full alpha, and highlights only its own row by clearing the other three
        // backgrounds. The handlers refer to row layouts assigned further down this method, which
        // works because no click can arrive before the view is returned.
        _btnAddQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _saltAddedLevelSelected = _selectedLevels.ONE_QUARTER;
                _expectedSaltLevel = 25;
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                _llSaltAddQuarter.setBackgroundResource(R.drawable.cul_light_blue_bg);
                _llSaltAddHalf.setBackgroundResource(0);
                _llSaltAddThreeQuarters.setBackgroundResource(0);
                _llSaltAddFull.setBackgroundResource(0);
            }
        });

        _llSaltAddHalf = (LinearLayout)root_view.findViewById(R.id.llAddHalf);
        _btnAddHalf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _saltAddedLevelSelected = _selectedLevels.ONE_HALF;
                _expectedSaltLevel = 50;
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                _llSaltAddQuarter.setBackgroundResource(0);
                _llSaltAddHalf.setBackgroundResource(R.drawable.cul_light_blue_bg);
                _llSaltAddThreeQuarters.setBackgroundResource(0);
                _llSaltAddFull.setBackgroundResource(0);
            }
        });
        _llSaltAddThreeQuarters = (LinearLayout)root_view.findViewById(R.id.llAddThreeQuarters);
        _btnAddThreeQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _saltAddedLevelSelected = _selectedLevels.THREE_QUARTER;
                _expectedSaltLevel = 75;
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                _llSaltAddQuarter.setBackgroundResource(0);
                _llSaltAddHalf.setBackgroundResource(0);
                _llSaltAddThreeQuarters.setBackgroundResource(R.drawable.cul_light_blue_bg);
                _llSaltAddFull.setBackgroundResource(0);
            }
        });
        _llSaltAddFull = (LinearLayout)root_view.findViewById(R.id.llFill);
        _btnAddFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _saltAddedLevelSelected = _selectedLevels.MAX;
                // Full fill expects a calculated remaining level of 100, matched later against
                // getManualSaltLevelRemCalc.
                _expectedSaltLevel = 100;
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                _llSaltAddQuarter.setBackgroundResource(0);
                _llSaltAddHalf.setBackgroundResource(0);
                _llSaltAddThreeQuarters.setBackgroundResource(0);
                _llSaltAddFull.setBackgroundResource(R.drawable.cul_light_blue_bg);
            }
        });
        // The record button starts disabled at 0.3 alpha until a level is picked; it is the only
        // view here using this fragment as click listener, which routes it to onClick and then
        // showConfirmDialog.
        _btnSaltRecordFinish.setEnabled(false);
        _btnSaltRecordFinish.setAlpha(DISABLED_OPACITY);
        _btnSaltRecordFinish.setOnClickListener(this);
        _pbProcessCommand = (ProgressBar)root_view.findViewById(R.id.pbProcessCommand);
        return root_view;
    }

    /***
     * Enables or disables the salt level controls and the record button
     * @param do_enable true to enable the controls
     */
    private void enable_view(boolean do_enable) {
        // The whole top layout is dimmed when disabled, and the four level buttons follow
        // do_enable directly.
        _llTopLayout.setAlpha( do_enable ? 1.0f : DISABLED_OPACITY.floatValue() );
        _btnAddQuarter.setEnabled(do_enable);
        _btnAddHalf.setEnabled(do_enable);
        _btnAddThreeQuarter.setEnabled(do_enable);
        _btnAddFull.setEnabled(do_enable);
        // The record button needs both do_enable and a chosen level; for example,
        // enable_view(true) before any level press still leaves it disabled at 0.3 alpha.
        _btnSaltRecordFinish.setAlpha( do_enable && ( !_saltAddedLevelSelected.equals(_selectedLevels.NO_LEVEL)) ?
                1.0f : DISABLED_OPACITY.floatValue());
        _btnSaltRecordFinish.setEnabled(do_enable && ( !_saltAddedLevelSelected.equals(_selectedLevels.NO_LEVEL)) );
    }

    /***
     * Registers this fragment as a listener on the data model
     */
    private void startListening() {
        // The null check makes registration a no-op when onCreate found no data model;
        // stopListening mirrors it.
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    /***
     * Removes this fragment as a listener from the data model
     */
    private void stopListening() {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    /***
     * Override function for Fragment lifecycle
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");

        // Sets up the activity chrome for this screen and turns the drawer menu off; onDestroy
        // turns it back on.
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarTitle(getString(R.string.salt_add_salt_text), true);
        MainActivity.getInstance().setActionBarBackground(R.color.salt_full_txt_color);
        MainActivity.getInstance().enableDrawerMenu(false);
        super.onResume();
        // Clearing the pause flag before startListening lets callbacks delivered from this point
        // on be processed.
        _appPaused = false;

        startListening();
        // The device is looked up again on every resume; if the key or model is missing, the
        // static _garbeliaDevice keeps its previous value.
        if ( null != _deviceKey && null != _dataModel) {
            _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        }
        if ( null != _garbeliaDevice && null != _dataModel) {
            int tempCI = _dataModel.getConfigRegister(_deviceKey);
            // Bit 0x80 of the config register sets the sensor flag, e.g. a register of 0xC1 gives
            // true and 0x41 gives false.
            _hasSbtSensor = (tempCI & 0x80) == 0x80;
            MainActivity.set_unitWithSbtSensor(_hasSbtSensor);

            String device_state = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
            Log.i(LOG_TAG, "onResume: Connect status: " + device_state + ", Unit status: " +
                    _dataModel.getUnitStatus(_deviceKey) + ", SBT sensor: " + _hasSbtSensor +
                    ", salt level(non-sbt): " + _dataModel.getManualSaltLevelRemCalc(_deviceKey) +
                    ", salt days remain:" + _dataModel.getDaysSaltRemaining(_deviceKey));

            // Online and LAN mode both count as connected; any other state takes the offline
            // branch.
            if ( device_state.equals(GarbeliaCommons.ONLINE) || device_state.equals(GarbeliaCommons.LAN_MODE) ) {
                MainActivity.set_connectionStatus(device_state);
                // is system locked in dealer bypass mode?
                if((_dataModel.getTimeRemainingInPosition(_deviceKey) == 255
                        || _dataModel.getTimeRemainingInPosition(_deviceKey) == 4095)) {
                    // Only readings of 255 or 4095 trigger the check, and only 4095 together with
                    // an actual dealer bypass state of 1 sets the lockout; 255 with state 1 yields
                    // false, as does any other reading.
                    _dealerBypassLockout = (_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095
                            && _dataModel.getActualDealerBypassState(_deviceKey) == 1);
                    Log.w(LOG_TAG, "onResume: checking for possible dealer bypass lockout");
                } else {
                    _dealerBypassLockout = false;
                }

                // On lockout the flag is published to MainActivity and the flow tab is selected
                // instead of enabling the controls.
                if(_dealerBypassLockout) {
                    Log.e(LOG_TAG, "dealer bypass lockout detected, lets bail");
                    MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                    MainActivity.getInstance().selectGarbeliaTabById(R.id.llFlow);
                } else {
                    enable_view(true);
                }
            } else { // offline
                Log.i(LOG_TAG, "onResume: Garbelia device offline");
                // The recorded status is overwritten here only while it is still UNKNOWN, so a
                // known earlier status remains for processDeviceOrPropertyChange's transition
                // checks.
                if(MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                    MainActivity.set_connectionStatus(device_state);
                }
                enable_view(false);
            }
        } else {

            Log.i(LOG_TAG, "onResume: Do not have a garbelia device");
            // Recording NO_DEVICE also stops onDeviceListChanged from repeating its empty-list
            // alert later.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            MainActivity.getInstance().showAlertDialog(
                getString(R.string.salt_garbelia_system_not_available_title),
                getString(R.string.salt_commands_disabled_message));
            enable_view(false);
        }
    }

    /***
     * Override function for Fragment lifecycle
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        _appPaused = true;

        // Stops the periodic refresh, cancels any pending confirmation timeout and restores the
        // record button, then unregisters; a command still awaiting confirmation is dropped
        // without a toast.
        _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
        waitForCommandConfirmation(false);
        stopListening();
    }

    @Override
    public void onClick(View v) {
        Log.i(LOG_TAG, "onClick:");
        // Any click while a level is chosen re-enables the record button before the id switch
        // runs.
        if(!_saltAddedLevelSelected.equals(_selectedLevels.NO_LEVEL)) {
            Log.i(LOG_TAG, "onClick: add salt level " + _saltAddedLevelSelected.toString()+" selected");
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
        }
        switch (v.getId()) {

            // The row ids only re-enable the record button; the record button id opens the
            // confirmation dialog.
            case R.id.llAddQuarter:
            case R.id.llAddHalf:
            case R.id.llAddThreeQuarters:
            case R.id.llFill:
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                break;
            case R.id.btnRecordFinish:
                showConfirmDialog();
                break;
            default:
                break;
        }
    }

    /***
     * Shows a confirmation dialog for the selected salt level.
     */
    public void showConfirmDialog(){
        Log.i(LOG_TAG, "showConfirmDialog:");
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(getActivity());
        String fill_level;
        // Maps the selection to a label string that is formatted into the dialog title; NO_LEVEL
        // falls back to the no-fill text.
        if ( _saltAddedLevelSelected.equals(_selectedLevels.ONE_QUARTER)) {
            fill_level = getString(R.string.salt_quarter_filled_text);
        } else if ( _saltAddedLevelSelected.equals(_selectedLevels.ONE_HALF)) {
            fill_level = getString(R.string.salt_half_filled_text);
        } else if ( _saltAddedLevelSelected.equals(_selectedLevels.THREE_QUARTER)) {
            fill_level = getString(R.string.salt_three_quarter_filled_text);
        } else if ( _saltAddedLevelSelected.equals(_selectedLevels.MAX)) {
            fill_level = getString(R.string.salt_max_filled_text);
        } else {
            fill_level = getString(R.string.salt_no_filled_text);
        }
        infoDialogBuilder.setTitle(String.format(getString(R.string.salt_added_dialog_warning_title),fill_level));
        infoDialogBuilder.setIcon(R.drawable.ic_icon_warning);
        // The dialog is not cancelable, so it closes only through Continue or Cancel.
        infoDialogBuilder.setMessage(getString(R.string.salt_added_dialog_warning_message)).setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The wait is armed before the command is sent, so a property change that
                        // arrives right after the send already finds the flag set.
                        waitForCommandConfirmation(true);
                        // Sends the selection's ordinal, e.g. THREE_QUARTER sends 2 while
                        // _expectedSaltLevel holds 75.
                        _dataModel.setManualSaltLevelFill(_deviceKey, _saltAddedLevelSelected.ordinal());
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog infoDialog = infoDialogBuilder.create();
        infoDialog.show();
    }

    /**
     * Waits for command related confirmation. We have to wait because the resolution of execution
     * and updation of the properties is unknown; so we wait and give the command just one interval
     * time to get a status update. If the device updates the status by then, then we show the user
     * that the task was executed successful.
     * @param isSet true to start waiting, false to stop
     */
    private void waitForCommandConfirmation( final boolean isSet ) {
        Log.i(LOG_TAG, "waitForCommandConfirmation: " + isSet);
        // When waiting starts, the record button is hidden and the progress bar shown; stopping
        // reverses both.
        _btnSaltRecordFinish.setVisibility( isSet ? View.GONE : View.VISIBLE);
        _pbProcessCommand.setVisibility(isSet ? View.VISIBLE : View.GONE);
        // The flag is cleared before the old timeout is removed and set again only after any new
        // one is posted, so at most one timeout is ever pending; its delay is the device manager's
        // poll interval.
        _waitingForCommandConfirmation = false;
        _waitForCommandConfirmTimeoutHandler.removeCallbacks(_waitForCommandConfirmTimeoutRunnable);
        if ( isSet ) {
            _waitForCommandConfirmTimeoutHandler.postDelayed(_waitForCommandConfirmTimeoutRunnable,
                    AMAPCore.sharedInstance().getSessionManager().getDeviceManager().getPollInterval());
        }
        _waitingForCommandConfirmation = isSet;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the drawer menu that onResume disabled.
        MainActivity.getInstance().enableDrawerMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    // Garbelia Listener
    @Override
    public void onPropertyUpdated(String dsn, String property_name, boolean success) {
        // Only logs the outcome for this fragment's device; confirming the salt command is left to
        // processDeviceOrPropertyChange.
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG,"onPropertyUpdated: Fragment no longer active ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
            return;
        }

        if ( _garbeliaDevice != null && dsn.equals(_garbeliaDevice.getDevice().getDsn())) {
            Log.i(LOG_TAG, "onPropertyUpdated: "+property_name+(success?" updated successfully":" failed to update"));
        }
    }

    @Override
    public void onCurrentDeviceChanged(String dsn) {
        // Device switches, property changes and status changes all share
        // processDeviceOrPropertyChange.
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", dsn);
    }

    @Override
    public void onPropertyChanged(String dsn) {

        processDeviceOrPropertyChange("onPropertyChanged: ", dsn);
    }

    @Override
    public void onDeviceStatusChanged(String dsn, boolean b) {
        // Status changes are processed only when the boolean argument is true; false reports are
        // dropped.
        if ( b ) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", dsn);
        }
    }

    private void processDeviceOrPropertyChange(String method_tag, String device_key) {

        // Updates are ignored while paused, detached or without an activity, because the steps
        // below touch views and call getActivity().
        if (isDetached() || _appPaused) {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, method_tag + "Bad activity");
            return;
        }

        // Updates pass only for this fragment's device; with no device at all they are logged and
        // dropped.
        if ( null == _garbeliaDevice || device_key.equals(_garbeliaDevice.getDevice().getDsn()) ) {
            if ( null != _garbeliaDevice ) {
                // Bit 0x400 of the error flags is read here only for the log line.
                boolean low_salt_error = ((_dataModel.getErrorFlags(_deviceKey)& 0x400) == 0x400);
                MainActivity.set_unitWithSbtSensor(_hasSbtSensor);
                String device_state = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

                Log.i(LOG_TAG, method_tag + "Connect status: " + device_state +
                        ", SBT sensor: " + _hasSbtSensor + ", low salt error: " + low_salt_error +
                        ", salt level(non-sbt): " + _dataModel.getManualSaltLevelRemCalc(_deviceKey) +
                        ", salt days remain:" + _dataModel.getDaysSaltRemaining(_deviceKey));

                // Confirmation needs all three: a wait in progress, the fill property reading 255,
                // and the calculated level equal to the expected one. After choosing half, a
                // reading of 50 ends the wait and leaves this screen, while 25 keeps waiting until
                // the timeout.
                if ( _waitingForCommandConfirmation &&
                        _dataModel.getIntProperty(_deviceKey, "set_manual_salt_level_fill") == 255 &&
                        _dataModel.getManualSaltLevelRemCalc(_deviceKey) == _expectedSaltLevel) {
                    // Current salt level is as expected; command went through
                    waitForCommandConfirmation( false );
                    // Popping the back stack immediately leaves this screen once the command is
                    // confirmed.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }

                // Controls change only on transitions against the status last recorded in
                // MainActivity: online-or-LAN to anything else disables them, and the reverse
                // enables them; repeated reports in the same state change nothing.
                if ( !device_state.equals(GarbeliaCommons.ONLINE) && !device_state.equals(GarbeliaCommons.LAN_MODE) ) {
                    if(MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE)
                            || MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.i(LOG_TAG, method_tag+"garbelia system has gone offline");
                        enable_view(false);
                    }
                } else {
                    // is system locked in dealer bypass mode?
                    if((_dataModel.getTimeRemainingInPosition(_deviceKey) == 255
                            || _dataModel.getTimeRemainingInPosition(_deviceKey) == 4095)) {
                        // Same lockout rule as in onResume: only 4095 with an actual dealer bypass
                        // state of 1 counts.
                        _dealerBypassLockout = (_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095
                                && _dataModel.getActualDealerBypassState(_deviceKey) == 1);
                        Log.w(LOG_TAG, method_tag + "checking for possible dealer bypass lockout");
                    } else {
                        _dealerBypassLockout = false;
                    }

                    if(_dealerBypassLockout) {
                        Log.e(LOG_TAG, method_tag + "dealer bypass lockout detected, lets bail");
                        MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
                        MainActivity.getInstance().selectGarbeliaTabById(R.id.llFlow);
                        // Returning here skips recording the new connection status at the end of
                        // this method.
                        return;
                    }

                    if(!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE)
                            && !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        Log.i(LOG_TAG, method_tag + "garbelia system is back online");
                        enable_view(true);
                    }
                }
                // Recording the status last makes the next update compare against this one.
                MainActivity.set_connectionStatus(device_state);


            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia device");
            }
        } else {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    @Override
    public void onDeviceListChanged() {
        // If the key is still registered, the device reference is refreshed and the controls are
        // left as they are; otherwise an alert is shown and the controls disabled.
        if (!_dataModel.getDeviceKeys().isEmpty()) {
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
                return;
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.salt_garbelia_system_not_available_title),
                        getString(R.string.salt_commands_disabled_message));
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
            // The empty-list alert shows only once, because afterwards the status is NO_DEVICE and
            // later empty lists skip it.
            if ( !MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.salt_no_garbelia_system_title),
                        getString(R.string.salt_commands_disabled_message));
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
        // Reached in both cases where this fragment's device is no longer registered.
        enable_view(false);
    }

    /**
     * LAN state changes and LAN mode results do not affect this screen.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean inEnabled) {
        // Ignore
    }

    @Override
    public void onLanModeResult(String dsn, boolean successful) {
        // Ignore
    }
}
