/*
 * Shows the purifier's lifetime water use as bottles saved and money saved on one tab of the main
 * activity. onCreate takes the current device key from MainActivity, and onCreateView inflates the
 * tab and sizes its views as fractions of the screen. onResume registers with the shared data
 * model, looks up the device, syncs the activity's connection status and fills the figures, while
 * onPause sets the paused flag and unregisters. Data model callbacks go through
 * processDeviceOrPropertyChange, which refreshes status and figures only for the tracked device.
 * The device key, the device and the paused flag are static, so every instance of this fragment
 * shares them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Locale;

public class GarbeliaImpactFragment extends Fragment
        implements GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-ImpactFragment";

    // layout sizes as fractions of the device screen width or height
    private static final Double TITLE_TOP_MARGIN_SCALE = 0.1168;
    /**
     * Like the other scales, this is multiplied by screen height or width and cast to int, so a
     * 1920-pixel-high screen with the title scale 0.1168 gives a 224-pixel margin.
     */
    private static final Double DESCRIPTION_TOP_MARGIN_SCALE = 0.0353;
    private static final Double DESCRIPTION_SIDE_MARGIN_SCALE = 0.1208;
    private static final Double ICON_WIDTH_SCALE = 0.1159;
    private static final Double ICON_HEIGHT_SCALE = 0.0652;
    private static final Double ICON_LEFT_SIDE_MARGIN_SCALE = 0.0483;
    private static final Double SAVINGS_INFO_LEFT_MARGIN_SCALE = 0.053099999999999994;

    /**
     * The three constants below feed updateUI: gallons are turned into ounces and then divided by
     * the bottle size, and gallons times the price give the money figure.
     */
    private static final Integer OUNCES_IN_A_GALLON = 128;
    private static final Double BOTTLE_SIZE_OZ = 16.9;
    private static final Double PRICE_PER_GALLON = 0.97;

    /**
     * Both views are assigned in onCreateView and written only by updateUI, so updateUI needs the
     * view to have been created first.
     */
    protected TextView _tvSavedMoney, _tvSavedBottles;
    public static GarbeliaImpactFragment newInstance() {
        return new GarbeliaImpactFragment();
    }

    private GarbeliaDataModel _dataModel;
    /**
     * Static, so the cached device and key outlive a single fragment instance; the device is
     * refreshed in onResume and onDeviceListChanged.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    private static String _deviceKey = null;
    /**
     * Set in onPause and cleared in onResume; listener callbacks return early while it is true.
     */
    private static boolean _appPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dataModel = GarbeliaDataModel.getInstance();
        if (_dataModel != null) {
            // If no key is set, _deviceKey keeps whatever an earlier instance stored, because the
            // field is static.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_impact_tab, container, false);

        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        Typeface garbelia_oswald_reg;
        Typeface garbelia_rubik_reg;
        // Both typefaces are loaded from the app's assets each time the view is created, then
        // applied to the title, labels and figure views.
        garbelia_oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        garbelia_rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        TextView tvTitle = (TextView)view.findViewById(R.id.tvImpactTitle);
        tvTitle.setTypeface(garbelia_rubik_reg);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)tvTitle.getLayoutParams();
        titleParams.topMargin = (int)(TITLE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        tvTitle.setLayoutParams(titleParams);

        TextView tvSubTitle = (TextView)view.findViewById(R.id.tvImpactSubTitle);
        tvSubTitle.setTypeface(garbelia_oswald_reg);

        TextView tvDescription = (TextView)view.findViewById(R.id.tvImpactDescription);
        tvDescription.setTypeface(garbelia_rubik_reg);
        RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams)tvDescription.getLayoutParams();
        descriptionParams.topMargin = (int)(DESCRIPTION_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        // The same scale on both sides keeps the description centred between equal left and right
        // margins.
        descriptionParams.leftMargin = (int)(DESCRIPTION_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        descriptionParams.rightMargin = (int)(DESCRIPTION_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        tvDescription.setLayoutParams(descriptionParams);

        ImageView ivPiggyBank = (ImageView) view.findViewById(R.id.ivPiggyBank);
        RelativeLayout.LayoutParams piggyBankParams = (RelativeLayout.LayoutParams)ivPiggyBank.getLayoutParams();
        // The piggy bank and bottle icons use identical scales, so both icons have the same size
        // and left inset.
        piggyBankParams.leftMargin = (int)(ICON_LEFT_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        piggyBankParams.width = (int)(ICON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        piggyBankParams.height = (int)(ICON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        ivPiggyBank.setLayoutParams(piggyBankParams);

        _tvSavedMoney = (TextView)view.findViewById(R.id.tvSavedMoney);
        _tvSavedMoney.setTypeface(garbelia_oswald_reg);
        TextView tvSavedMoneyLabel = (TextView)view.findViewById(R.id.tvSavedMoneyLabel);
        tvSavedMoneyLabel.setTypeface(garbelia_rubik_reg);
        TextView tvSavedMoneyInfo = (TextView)view.findViewById(R.id.tvSavedMoneyInfo);
        tvSavedMoneyInfo.setTypeface(garbelia_rubik_reg);

        ImageView ivBottle = (ImageView) view.findViewById(R.id.ivBottle);
        RelativeLayout.LayoutParams bottleParams = (RelativeLayout.LayoutParams)ivBottle.getLayoutParams();
        bottleParams.leftMargin = (int)(ICON_LEFT_SIDE_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        bottleParams.width = (int)(ICON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        bottleParams.height = (int)(ICON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        ivBottle.setLayoutParams(bottleParams);

        LinearLayout llSavedMoney = (LinearLayout)view.findViewById(R.id.llSavedMoney);
        RelativeLayout.LayoutParams savedMoneyParams = (RelativeLayout.LayoutParams)llSavedMoney.getLayoutParams();
        // On a 1080-pixel-wide screen this scale gives int(57.35), a 57-pixel inset for the money
        // block; the bottles block below uses the same value.
        savedMoneyParams.leftMargin = (int)(SAVINGS_INFO_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        llSavedMoney.setLayoutParams(savedMoneyParams);

        _tvSavedBottles = (TextView)view.findViewById(R.id.tvSavedBottles);
        _tvSavedBottles.setTypeface(garbelia_oswald_reg);
        TextView tvSavedBottlesLabel = (TextView)view.findViewById(R.id.tvSavedBottlesLabel);
        tvSavedBottlesLabel.setTypeface(garbelia_rubik_reg);
        TextView tvSavedBottlesInfo = (TextView)view.findViewById(R.id.tvSavedBottlesInfo);
        tvSavedBottlesInfo.setTypeface(garbelia_rubik_reg);

        LinearLayout llSavedBottles = (LinearLayout)view.findViewById(R.id.llSavedBottles);
        RelativeLayout.LayoutParams savedBottlesParams = (RelativeLayout.LayoutParams)llSavedBottles.getLayoutParams();
        savedBottlesParams.leftMargin = (int)(SAVINGS_INFO_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        llSavedBottles.setLayoutParams(savedBottlesParams);

        return view;
    }

    private void startListening() {
        if (_dataModel != null) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening()  {
        if (_dataModel != null) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");

        // The activity shows the controller and logo and marks the impact tab in the action bar
        // before the fragment's own resume work.
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llImpactTab);
        super.onResume();
        // Clearing the flag lets callbacks from the data model be processed again.
        _appPaused = false;

        // Registration here is paired with stopListening in onPause, so the fragment receives
        // events only while resumed.
        startListening();

        // If the key is null, the lookup is skipped and the static device from an earlier resume
        // stays in use.
        if (_deviceKey != null && _dataModel != null) {
            _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null) {
            String deviceState = _garbeliaDevice.getDeviceState();
            Log.i(LOG_TAG, "onResume: connect status: " + deviceState);

            // Online and LAN mode both count as reachable, and either one is copied into the
            // activity's status.
            if (deviceState.equals(GarbeliaCommons.ONLINE) ||
                    deviceState.equals(GarbeliaCommons.LAN_MODE)) {
                MainActivity.set_connectionStatus(deviceState);
            } else {
                Log.w(LOG_TAG, "onResume: garbelia purifier offline");
                // An offline state replaces the activity's status only while that status is
                // UNKNOWN, so a status already known is kept.
                if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
                    MainActivity.set_connectionStatus(deviceState);
                }
            } // if (deviceState
            updateUI();
        } else {
            Log.w(LOG_TAG, "onResume: do not have a garbelia purifier device");
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            // Without a device there is nothing to show, so the status is set to NO_DEVICE and the
            // user gets a not-available dialog.
            MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
        } // if  (_garbeliaDevice != null )

   }
    private void updateUI() {
        // Reads the lifetime flow counter; both callers reach this only after finding a non-null
        // device.
        long overAllGallons = _dataModel.getIntProperty(_deviceKey, "flow_totalizer_all");
        // calculate bottles
        long overAllOunces = overAllGallons * OUNCES_IN_A_GALLON;
        // For 100 gallons: 100 × 128 = 12800 ounces, and 12800 / 16.9 ≈ 757.4, which rounds to 757
        // bottles.
        double bottlesDbl = overAllOunces / BOTTLE_SIZE_OZ;
        long bottles = Math.round(bottlesDbl);
        _tvSavedBottles.setText(String.format(Locale.getDefault(), "%d", bottles));

        // calculate total saving  in American Money currency
        double moneyDbl = overAllGallons * PRICE_PER_GALLON;
        // For 100 gallons: 100 × 0.97 = 97.0, which rounds to a whole amount shown as "$97"; cents
        // are dropped.
        long savings = Math.round(moneyDbl);
        _tvSavedMoney.setText(String.format(Locale.getDefault(), "$%d", savings));
     }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        // With the flag set, any callback still delivered before unregistering is ignored.
        _appPaused = true;
        stopListening();
     }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    /*******************************************
     ** GarbeliaDataModel.GarbeliaDeviceListener Interface
     *******************************************/
    @Override
    public void onPropertyUpdated(String dsn, String name, boolean success) {
        // Only process the update if the user hasn't closed the app
        if (isDetached() || _appPaused) {
            // A detached or paused fragment skips the event, because its views may no longer be on
            // screen.
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
            return;
        }

        // Property write results are only logged, and only when the DSN matches the tracked
        // device; the figures are not refreshed here.
        if (_garbeliaDevice != null && dsn.equals(_garbeliaDevice.getDevice().getDsn())) {
            Log.i(LOG_TAG, "onPropertyUpdated: " + name + (success ? " updated successfully" : " failed to update"));
        }
    }

    @Override
    public void onCurrentDeviceChanged(String deviceKey) {
        // Current-device and property changes share one handler that refreshes status and figures.
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", deviceKey);
     }

    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        // Status events that report no change are dropped, so the figures are not recomputed for
        // nothing.
        if (changed) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    /**
     * Shared code to process device or property change events
     * @param method_tag for logging
     * @param deviceKey for device
     */
    private void processDeviceOrPropertyChange(String method_tag, String deviceKey) {
        // Only process the update if the user hasn't closed the app
        if (isDetached() || _appPaused) {
            // This uses the same activity guards as onPropertyUpdated, so no views are touched
            // while paused or detached.
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if (getActivity() == null) {
            Log.e(LOG_TAG, method_tag  + "Bad activity");
            return;
        }

        // The key is compared with the device's DSN; a null device also enters this branch, where
        // it is only logged.
        if (_garbeliaDevice == null || deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
            if (_garbeliaDevice != null) {
                String deviceState = _garbeliaDevice.getDeviceState();
                Log.i(LOG_TAG, method_tag + "connect status: " + deviceState);
                if (deviceState.equals(GarbeliaCommons.ONLINE) || deviceState.equals(GarbeliaCommons.LAN_MODE)) {
                    // The transition logs compare against the activity's previous status, so they
                    // must run before set_connectionStatus overwrites it.
                    if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) &&
                            !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                        // purifier wasn't online but now is
                        Log.w(LOG_TAG, method_tag + "garbelia purifier device is back online");
                    }
                } else if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) ||
                        MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE)) {
                    Log.w(LOG_TAG, method_tag + "garbelia purifier device has gone offline");
                }
                // Unlike onResume, this always stores the device's current state, so offline also
                // replaces a known status here.
                MainActivity.set_connectionStatus(deviceState);
                updateUI();
            } else {
                Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia purifier device");
            } // if (_garbeliaDevice != null )
        }
        else {
            // Events for other devices are logged and leave the status and figures unchanged.
            Log.w(LOG_TAG, method_tag + "ignoring device [" + deviceKey + "] update");
        }
    }

    /**
     * LAN state changes reach the UI only through the status callbacks above.
     */
    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean lanModeEnabled) {
    }

    @Override
    public void onLanModeResult(String encryptedDsn, boolean success) {
        // not interested
    }

    @Override
    public void onDeviceListChanged() {
        // A non-empty list still holding the key refreshes the cached device; a list without the
        // key shows the dialog and opens the drawer menu.
        if (!_dataModel.getDeviceKeys().isEmpty()) {
            if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
                _garbeliaDevice = _dataModel.getPurifierDevice(_deviceKey);
            } else {
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
                MainActivity.getInstance().openDrawerMenu();
            }
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

            // The NO_DEVICE check means repeated empty-list events show the no-system dialog only
            // once, until the status changes again.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }
    } // onDeviceListChanged
}
