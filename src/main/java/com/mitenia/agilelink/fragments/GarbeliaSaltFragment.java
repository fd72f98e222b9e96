/*
 * Drives the salt-status tab for one water-softener device, whose key is copied from MainActivity
 * in onCreate. onResume registers the fragment with the shared data model and looks up the device.
 * It then reads the error flags, the config register and the connection state, and either dims the
 * controls, redirects to the flow tab on a dealer bypass lockout, or paints one of three salt
 * levels. Later device, property and device-list notifications from the model rerun those checks
 * through processDeviceOrPropertyChange or onDeviceListChanged. onPause sets _appPaused and
 * deregisters, so callbacks that arrive afterwards are dropped. MainActivity's static connection
 * status is both read and written here to detect transitions between online and offline.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Locale;

/**
 * Serves both as the click listener for the record-salt row and as a data-model listener; listener
 * registration lasts only from onResume to onPause.
 */
public class GarbeliaSaltFragment extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {

  private static final String LOG_TAG = "Cul-SaltFragment";
  private View mView;
  private TextView _tvSaltCondition;
  private TextView _tvSaltRemaining;
  private TextView _tvSaltRecord;
  private ImageView _ivSaltRecord;
  private ImageView _ivSaltTextureTop;
  private ImageView _ivSaltTextureMid;
  private ImageView _ivSaltTextureBtm;
  private GarbeliaDataModel _dataModel;
  private LinearLayout _llSaltRecord;

  /**
   * These fields are static, so every instance of the fragment shares them, and a new instance
   * starts with the previous device reference, key and flags until onCreate or onResume overwrite
   * them.
   */
  private static GarbeliaSoftenerDevice _garbeliaDevice = null;
  private static String _deviceKey = null;
  /**
   * True between onPause and the next onResume; the listener callbacks check it and ignore updates
   * while it is set.
   */
  private static boolean _appPaused = false;
  private static boolean _hasSbtSensor;
  private static boolean _dealerBypassLockout;
  // Periodically forces a wifi property report from the device
  private Handler _periodicPropUpdateHandler = new Handler();
  /**
   * Once posted, each run requests a forced wifi report for the current key and reposts itself
   * 30000 ms later, so it repeats every 30 seconds until onPause removes it from the handler.
   */
  private Runnable _periodicPropUpdateRunnable = new Runnable() {
    @Override
    public void run() {
      Log.w(LOG_TAG, "_periodicPropUpdateRunnable: force update properties");
      _dataModel.setWifiReport(_deviceKey, true);
      _periodicPropUpdateHandler.postDelayed(_periodicPropUpdateRunnable, 30000L);
    }
  };

  //UI Adjust
  private static final Double HEADER_TOP_MARGIN_SCALE = 0.1264;
  /**
   * Both scales multiply the device screen height in onCreateView: on a 1920 px screen the header
   * top margin becomes round(242.69) = 243 px and the record row height round(180.10) = 180 px.
   */
  private static final Double LAYOUT_HEIGHT_SCALE = 0.09380000000000001;
  /**
   * Alpha applied to dimmed controls; enabled controls get alpha 1.
   */
  private static final Float DISABLED_OPACITY = 0.30f;

  /**
   * Explicitly defined public constructor
   */
  public GarbeliaSaltFragment() {
  }

  public static GarbeliaSaltFragment newInstance() {
    GarbeliaSaltFragment f = new GarbeliaSaltFragment();
    return f;
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {

    super.onCreate( savedInstanceState );

    // Obtain a reference to the singleton data model handling the Garbelia devices
    _dataModel = GarbeliaDataModel.getInstance();
    // The key is copied only when a data model exists and MainActivity has a key; otherwise
    // _deviceKey keeps its earlier static value, which may be null, and onResume then skips the
    // device lookup.
    if(_dataModel != null) {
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
  public View onCreateView( @NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState ) {
    Log.i(LOG_TAG, "onCreateView:");
    // Inflated without attaching, because the fragment manager adds the returned view to the
    // container itself.
    mView = inflater.inflate(R.layout.garbelia_salt_tab, container, false/*attachToParent*/);

    //Get custom font.
    AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
    // Both typefaces are loaded from the app assets every time the view is created; the condition
    // header uses Oswald and the two text rows use Rubik.
    Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
    Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

    _ivSaltTextureTop = (ImageView) mView.findViewById(R.id.ivTopSaltTexture);
    _ivSaltTextureMid = (ImageView) mView.findViewById(R.id.ivMidSaltTexture);
    _ivSaltTextureBtm = (ImageView) mView.findViewById(R.id.ivBtmSaltTexture);
    _tvSaltCondition = (TextView) mView.findViewById(R.id.tvSaltCondition);
    _tvSaltCondition.setTypeface(oswald_reg);

    //Adjust Top Margin ::
    RelativeLayout.LayoutParams rlp = ((RelativeLayout.LayoutParams)_tvSaltCondition.getLayoutParams());
    // The header margin scales with the screen height rather than using a fixed layout value, so
    // the layout params are read, changed and set back.
    rlp.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * HEADER_TOP_MARGIN_SCALE);
    _tvSaltCondition.setLayoutParams(rlp);

    _tvSaltRemaining = (TextView) mView.findViewById(R.id.tvSaltRemaining);
    _tvSaltRemaining.setTypeface(rubik_reg);

    _tvSaltRecord = (TextView) mView.findViewById(R.id.tvRecordAddSalt);
    _tvSaltRecord.setTypeface(rubik_reg);
    _ivSaltRecord = (ImageView) mView.findViewById(R.id.ivRecordAddSalt);
    _llSaltRecord = (LinearLayout) mView.findViewById(R.id.llRecordAddSalt);
    RelativeLayout.LayoutParams llLayoutParams = (RelativeLayout.LayoutParams) _llSaltRecord.getLayoutParams();
    // The record row height is also derived from screen height, giving the same proportion on
    // every device.
    llLayoutParams.height = (int) Math.round(MainActivity.get_deviceScreenHeight() * LAYOUT_HEIGHT_SCALE);
    _llSaltRecord.setLayoutParams(llLayoutParams);

    // Paints the OK state so the screen has defined colours before onResume reads real data;
    // nothing changes if there is no activity or action bar yet.
    updateBackground(GarbeliaCommons.SaltLevels.SALT_OK);
    _llSaltRecord.setOnClickListener(this);
    return mView;
  }

  // enable/disable the view and its listeners
  private void enable_view(boolean enable) {
    _tvSaltCondition.setAlpha(enable? 1 : DISABLED_OPACITY);
    _tvSaltRemaining.setAlpha(enable? 1 : DISABLED_OPACITY);
    _tvSaltRecord.setAlpha(enable? 1 : DISABLED_OPACITY);
    _ivSaltRecord.setAlpha(enable? 1 : DISABLED_OPACITY);
    _llSaltRecord.setEnabled(enable);
  }

  /**
   * Touches only the record row, so callers can re-disable it for SBT units after
   * enable_view(true) has turned everything on.
   */
  private void enableSaltRecord(boolean enable) {
    _llSaltRecord.setEnabled(enable);
    _tvSaltRecord.setAlpha(enable? 1 : DISABLED_OPACITY);
    _ivSaltRecord.setAlpha(enable? 1 : DISABLED_OPACITY);
  }

  /**
   * Safe to call with no data model; registration is what makes the change callbacks below arrive.
   */
  private void startListening() {
    if( _dataModel != null ) {
      _dataModel.addGarbeliaListener(this);
    }
  }

  private void stopListening() {
    if (_dataModel != null){
      _dataModel.removeGarbeliaListener(this);
    }
  }

  @Override
  public void onResume() {

    Log.i(LOG_TAG, "onResume:");

    // MainActivity must show the controller and this tab's action bar before the device checks,
    // because those checks may switch tabs or show a dialog.
    MainActivity.getInstance().showGarbeliaController(true);
    MainActivity.getInstance().showActionBarLogo();
    MainActivity.getInstance().updateActionBar(R.id.llSalt);
    super.onResume();

    // Cleared before registering so that callbacks arriving right after registration are
    // processed, not dropped.
    _appPaused = false;
    startListening();
    // make sure we have a device
    if ((_deviceKey != null) && (_dataModel != null)) {
        // The reference is refreshed on every resume; with a null key it keeps its earlier static
        // value.
        _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
    }
    // With no device or model, the status becomes NO_DEVICE, an alert explains that commands are
    // disabled, and the controls are dimmed.
    if ((_garbeliaDevice == null) || (_dataModel == null)) {
      Log.w(LOG_TAG, "onResume: Do not have a garbelia device");
      MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
      // put up a dialog box and let the users know the system is not available
      MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title),
              getString(R.string.salt_commands_disabled_message));
      // deactivate the majority of the action items
      enable_view(false);
    } else {
      boolean low_salt_error = false;

      // check to see if there is a something wrong
      int error_register = _dataModel.getErrorFlags(_deviceKey);
      // Bit 0x400 of the error flags is taken as the low-salt error; here it only goes into the
      // log, while checkSaltLevel uses the same bit.
      if( (error_register & 0x400) == 0x400)
        low_salt_error = true;

      // what kind of unit do we have
      int config = _dataModel.getConfigRegister(_deviceKey);
      // Bit 0x80 of the config register marks an SBT-sensor unit; MainActivity keeps the flag for
      // other screens.
      _hasSbtSensor = (config & 0x80) == 0x80;
      // set a flag indicating this unit has the sbt sensor
      MainActivity.set_unitWithSbtSensor(_hasSbtSensor);

      String connect_status = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
      Log.i(LOG_TAG, "onResume: Connection status: " + connect_status +
              ", Unit status: " + _dataModel.getUnitStatus(_deviceKey) +
              ", SBT sensor: " + _hasSbtSensor +
              ", low salt error: " + low_salt_error +
              ", salt level(non-sbt): " + _dataModel.getManualSaltLevelRemCalc(_deviceKey) +
              ", salt days remain:" + _dataModel.getDaysSaltRemaining(_deviceKey));
      // Any state other than ONLINE or LAN_MODE counts as offline.
      if( (!connect_status.equals(GarbeliaCommons.ONLINE)) && (!connect_status.equals(GarbeliaCommons.LAN_MODE)) ) {
        Log.w(LOG_TAG, "onResume: Garbelia softener offline");
        // if we have not received either a property update or a device change, make sure we have reasonable defaults
        if( MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN )){
          MainActivity.set_connectionStatus(connect_status);
        }
        // deactivate the majority of the action items
        enable_view(false);
      } else {
        // we are connected and it'll be ok to perform our actions
        MainActivity.set_connectionStatus(connect_status);

        // Lockout needs time remaining 4095 and a dealer bypass state of 1; 4095 with another
        // state, or 255, gives false after logging, and any other value gives false without the
        // check.
        if( (_dataModel.getTimeRemainingInPosition(_deviceKey) == 255) || (_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095) ){
          Log.w(LOG_TAG, "onResume: checking for possible dealer bypass lockout");
          _dealerBypassLockout = ((_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095) && (_dataModel.getActualDealerBypassState(_deviceKey) == 1));
        }
        else
          _dealerBypassLockout = false;

        // On lockout the flag is handed to MainActivity and the flow tab is selected; returning
        // here skips enabling the view and painting the salt level.
        if( true == _dealerBypassLockout ){
          Log.e(LOG_TAG, "dealer bypass lockout detected, lets bail");
          MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
          // select the flow control tab
          MainActivity.getInstance().selectGarbeliaTabById(R.id.llFlow);
          // and return after the tab is rendered
          return;
        }

        // Order matters: enable_view(true) enables the record row for every unit, and
        // enableSaltRecord then disables it again for SBT units.
        enable_view(true);
        checkSaltLevel();
        enableSaltRecord(!_hasSbtSensor);
      }
    }
  }

  /**
   * SBT units are judged by days of salt remaining plus the error bit, and other units by the
   * manually calculated level; a negative day count matches no branch and leaves the colours
   * unchanged.
   */
  private void checkSaltLevel(){
    if(_hasSbtSensor) {
      //SBT
      if( _dataModel.getDaysSaltRemaining(_deviceKey) == 0) {
        // 0 days remaining :: GREEN
        updateBackground(GarbeliaCommons.SaltLevels.SALT_OK);
      } else if( _dataModel.getDaysSaltRemaining(_deviceKey) > 0){
        // Example: 5 days remaining with bit 0x400 set paints CRITICAL, and without it LOW; 0 days
        // paints OK.
        if( (_dataModel.getErrorFlags(_deviceKey) & 0x400) == 0x400)
          // days remaining > 0 with salt error :: RED
          updateBackground(GarbeliaCommons.SaltLevels.SALT_CRITICAL);
        else
          // yellow
          updateBackground(GarbeliaCommons.SaltLevels.SALT_LOW);
      }
    } else {
      //non-SBT
      if(_dataModel.getManualSaltLevelRemCalc(_deviceKey) == 255) {
        // 255 is tested first, since it would otherwise fall into the >= 25 OK branch; for example
        // 30 is OK, 12 is LOW and 5 is CRITICAL.
        updateBackground(GarbeliaCommons.SaltLevels.SALT_CRITICAL);
      } else if(_dataModel.getManualSaltLevelRemCalc(_deviceKey) >= 25) {
        updateBackground(GarbeliaCommons.SaltLevels.SALT_OK);
      } else if((_dataModel.getManualSaltLevelRemCalc(_deviceKey) < 25)
              && (_dataModel.getManualSaltLevelRemCalc(_deviceKey) >= 10)){
        updateBackground(GarbeliaCommons.SaltLevels.SALT_LOW);
      } else if(_dataModel.getManualSaltLevelRemCalc(_deviceKey) < 10) {
        updateBackground(GarbeliaCommons.SaltLevels.SALT_CRITICAL);
      }
    }
  }

  @Override
  public void onPause () {
    Log.i(LOG_TAG, "onPause:");
    super.onPause();
    // Set after super.onPause; together with removing the periodic runnable and deregistering,
    // this stops all background updates to the view.
    _appPaused = true;
    // Stop the periodic update
    _periodicPropUpdateHandler.removeCallbacks(_periodicPropUpdateRunnable);
    stopListening();
  }

  @Override
  public void onDestroy() {
    Log.i(LOG_TAG, "onDestroy:");
    super.onDestroy();
  }

  /**
   * Each of the three states sets the action bar colour, the page background, both texts and
   * exactly one visible texture. mView and the views from onCreateView must already exist, and
   * nothing is painted without an activity and an action bar.
   */
  private void updateBackground(GarbeliaCommons.SaltLevels uiState) {
    if (getActivity() != null) {
      ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
      if (ab != null) {
        ab.setDisplayShowCustomEnabled(true);
        switch (uiState) {
          case SALT_OK:
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.salt_ok_green_bg_start)));
            mView.setBackground(getResources().getDrawable(R.drawable.cul_cyan_green_bg));
            _tvSaltCondition.setText(R.string.salt_ok_text);
            _ivSaltTextureTop.setVisibility(View.VISIBLE);
            _ivSaltTextureMid.setVisibility(View.GONE);
            _ivSaltTextureBtm.setVisibility(View.GONE);
            _tvSaltRemaining.setText(getString(R.string.salt_remaining_ok_text));
            break;
          case SALT_LOW:
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.salt_low_yelow_bg_start)));
            mView.setBackground(getResources().getDrawable(R.drawable.cul_mustard_yellow_bg));
            _tvSaltCondition.setText(R.string.salt_low_text);
            _ivSaltTextureTop.setVisibility(View.GONE);
            _ivSaltTextureMid.setVisibility(View.VISIBLE);
            _ivSaltTextureBtm.setVisibility(View.GONE);
            _tvSaltRemaining.setText(getString(R.string.salt_remaining_low_text));
            break;
          case SALT_CRITICAL:
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.salt_critical_red_bg_start)));
            mView.setBackground(getResources().getDrawable(R.drawable.cul_red_bg));
            _tvSaltCondition.setText(R.string.salt_critical_text);
            _ivSaltTextureTop.setVisibility(View.GONE);
            _ivSaltTextureMid.setVisibility(View.GONE);
            _ivSaltTextureBtm.setVisibility(View.VISIBLE);
            _tvSaltRemaining.setText(getString(R.string.salt_remaining_critical_text));
            break;
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Clicks made while the drawer is open are ignored, so a tap meant for the drawer does not
    // open the add-salt screen.
    if (MainActivity.getInstance().isDrawerMenuOpen()) {
      // Ignore clicks on the content view while the drawer menu is open
      Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
    } else if (view.getId() == R.id.llRecordAddSalt) {
      Log.w(LOG_TAG, "onClick: load the add salt fragment");
      // A new add-salt fragment is pushed on each click; the row can only be clicked while
      // enabled.
      MainActivity.getInstance().pushFragment(new GarbeliaAddSaltFragment());
    }
  }

  @Override
  public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
    // Property write results are only logged, and only for the monitored device; the guard drops
    // them while paused, detached or without an activity.
    if((isDetached()) || (_appPaused)) {
      Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
      return;
    } else if(null == getActivity()) {
      Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
      return;
    }

    // Device keys are matched against the DSN of the monitored device.
    if( _garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn()) ) {
      Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + (success ? " updated successfully" : " failed to update"));
    }
  }

  @Override
  public void onCurrentDeviceChanged(String currentDeviceKey) {
    // Device switches and property changes share one handler, which rereads every register rather
    // than acting on the particular change.
    processDeviceOrPropertyChange("onCurrentDeviceChanged: ",currentDeviceKey);
  }

  @Override
  public void onPropertyChanged(String deviceKey) {
    processDeviceOrPropertyChange("onPropertyChanged: ",deviceKey);
  }

  @Override
  public void onDeviceStatusChanged(String deviceKey, boolean changed) {
    // Status notifications with changed false are ignored.
    if( changed )
      processDeviceOrPropertyChange("onDeviceStatusChanged: ",deviceKey);
  }

  /**
   * Process the notification of a device or property update
   **/
  private void processDeviceOrPropertyChange(String method_tag, String device_key) {
    // Same guard as onPropertyUpdated: updates that arrive while paused, detached or without an
    // activity must not touch the views.
    if((isDetached()) || (_appPaused)) {
      Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
      return;
    } else if(null == getActivity()) {
      Log.e(LOG_TAG, method_tag + "Bad activity");
      return;
    }

    // process the change if its the device I am monitoring
    if( _garbeliaDevice == null || device_key.equals(_garbeliaDevice.getDevice().getDsn()) ) {

      // A null device passes the key test above and lands here, where it is only logged.
      if( _garbeliaDevice == null ){
        Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia device");
      }else {
        boolean low_salt_error = false;

        // check to see if there is a something wrong
        int error_register = _dataModel.getErrorFlags(_deviceKey);
        if( (error_register & 0x400) == 0x400)
          low_salt_error = true;

        // what kind of unit we have
        int config = _dataModel.getConfigRegister(_deviceKey);
        _hasSbtSensor = (config & 0x80) == 0x80;

        // The device is fetched again from the model instead of using _garbeliaDevice, so the
        // state comes from the model's current entry for the key.
        String connect_status = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();

        // set a flag indicating this unit has the sbt sensor
        MainActivity.set_unitWithSbtSensor(_hasSbtSensor);

        Log.i(LOG_TAG, method_tag + "Connect status: " + connect_status +
          ", sbt sensor: " + _hasSbtSensor +
          ", low salt error: " + low_salt_error +
          ", salt level(non-sbt): " + _dataModel.getManualSaltLevelRemCalc(_deviceKey) +
          ", salt days remain:" + _dataModel.getDaysSaltRemaining(_deviceKey));

        // SBT units never get the record control. Non-SBT units get it back only while online or
        // in LAN mode.
        enableSaltRecord(!_hasSbtSensor && (connect_status.equals(GarbeliaCommons.ONLINE) ||
                connect_status.equals(GarbeliaCommons.LAN_MODE)));

        // The view is dimmed only on a transition from ONLINE or LAN_MODE, using the status stored
        // before this update, so repeated offline updates do nothing more.
        if ( (!connect_status.equals(GarbeliaCommons.ONLINE)) && (!connect_status.equals(GarbeliaCommons.LAN_MODE)) ) {
          // the last time around we were not offline, so lets disable the action items
          if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) ||
                  MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)){
            // lock down the action items
            enable_view(false);
          }
        } else { // connect status is good

          // Same lockout rule as onResume: only 4095 with a dealer bypass state of 1 sets it.
          if( (_dataModel.getTimeRemainingInPosition(_deviceKey) == 255) || (_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095) ){
            _dealerBypassLockout = ((_dataModel.getTimeRemainingInPosition(_deviceKey) == 4095) && (_dataModel.getActualDealerBypassState(_deviceKey) == 1));
            Log.w(LOG_TAG, method_tag + "checking for possible dealer bypass lockout");
          } else
            _dealerBypassLockout = false;

          if( true == _dealerBypassLockout ){
            Log.e(LOG_TAG, method_tag + "dealer bypass lockout detected, lets bail");
            MainActivity.set_dealerBypassLockout(_dealerBypassLockout);
            // select the flow control tab
            MainActivity.getInstance().selectGarbeliaTabById(R.id.llFlow);
            // and return after the tab is rendered
            return;
          }
          // The salt level is repainted on every online update, but the controls are re-enabled
          // only when the previous stored status was offline. The stored status is updated
          // afterwards, so it still holds the old value here; the lockout return skips that
          // update.
          checkSaltLevel();
          if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) &&
                  !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
            enable_view(true);
            enableSaltRecord(!_hasSbtSensor);
          }
        }
        // update our connection status
        MainActivity.set_connectionStatus(connect_status);
      }
    } else
      Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
  }

  @Override
  public void onDeviceListChanged() {
    // If the monitored key is still registered, only the device reference is refreshed and the
    // view stays as it is. A missing key shows an alert and opens the drawer, and an empty list
    // alerts once; both of those paths end by dimming the controls.
    if(!_dataModel.getDeviceKeys().isEmpty()){
      if(_dataModel.getDeviceKeys().contains(_deviceKey)){
        // get a new reference to the garbelia device
        _garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
        return;
      } else {
        // put up a dialog box and let the users know the system is not available
        Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
        MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title),
                getString(R.string.salt_commands_disabled_message));
        // take the user to the drawer menu so they can select a new device
        MainActivity.getInstance().openDrawerMenu();
      }
    } else {
      Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");
      // The NO_DEVICE status keeps repeated empty-list notifications from showing the alert again.
      if( ! MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE) ) {
        // put up a dialog box and let the users know they need to add a system
        MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title),
                getString(R.string.salt_commands_disabled_message));

        MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
      }
    }

    // deactivate majority of action items cause we are missing the device reference
    enable_view(false);
  }

  /**
   * LAN mode gets no handling of its own here; this screen sees LAN mode only as the LAN_MODE
   * device state checked in onResume and processDeviceOrPropertyChange.
   */
  @Override
  public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {
  }

  @Override
  public void onLanModeResult(String deviceKey, boolean isInLanMode) {
  }

}
