/*
 * Shows a switch that turns the current purifier's low power mode on or off, with a description
 * and a disclaimer sized as fractions of the screen. onCreateView lays out the views and connects
 * the switch to setLowPowerMode. onResume registers with the shared data model, reloads the
 * current purifier into a static field and sets the switch from the device, or goes home with a
 * toast if there is none. updateUI raises _ignoreInternalUpdates while it sets the switch, so the
 * resulting change callback does not send the value back to the device. The drawer menu is
 * disabled on resume and enabled again on destroy.
 */
package com.garbelia.connect.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.Locale;

public class GarbeliaPowerSaveModeFragment extends MainActivityDelegateFragment implements
        GarbeliaDataModel.GarbeliaDeviceListener {
    // scale sizes to fit
    private static final Double DESCRIPTION_SECTION_HEIGHT_SCALE = 0.0815;
    /**
     * Used for the label's left margin and the switch's right margin, which gives 52 px each on a
     * 1080 px wide screen.
     */
    private static final Double BUTTON_SECTION_SIDE_MARGIN_SCALE = 0.0483;
    private static final Double DISCLAIMER_SIDE_MARGIN_SCALE = 0.1787;
    /**
     * On a 2340 px tall screen this gives a 235 px gap above the disclaimer.
     */
    private static final Double DISCLAIMER_TOP_MARGIN_SCALE = 0.1005;

    protected Switch swPowerSaveMode;
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    private static GarbeliaPurifierDeviceBase _garbeliaDevice = null;
    /**
     * Static, so the disclaimer dialog appears only on the first user toggle in the process,
     * across all instances of this fragment.
     */
    private static boolean _showLowPowerModePopUp = true;
    private static boolean _appPaused = false;
    /**
     * Raised by updateUI so that setLowPowerMode skips device writes caused by its own setChecked
     * call.
     */
    private boolean _ignoreInternalUpdates = false;

    public static GarbeliaPowerSaveModeFragment newInstance() {
        return new GarbeliaPowerSaveModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the model, if available
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-LowPower");
        final View view = inflater.inflate(R.layout.garbelia_power_save_mode, container, false);

        int heightPx = ScreenHelperKt.screenHeight();
        int widthPx = ScreenHelperKt.screenWidth();

        AssetManager assetManager = getContext().getAssets();
        Typeface wotfardRegular = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // Set description text font and height
        TextView descriptionText = (TextView) view.findViewById(R.id.tvDescription);
        descriptionText.setTypeface(wotfardRegular);
        LinearLayout.LayoutParams layoutParams_DescriptionText = (LinearLayout.LayoutParams) descriptionText.getLayoutParams();
        // The description and the low power row get the same height; at 2340 px each one is 190
        // px.
        layoutParams_DescriptionText.height = (int) (DESCRIPTION_SECTION_HEIGHT_SCALE * (double) heightPx);
        descriptionText.setLayoutParams(layoutParams_DescriptionText);

        // Set low power mode text section layout - top
        RelativeLayout rlLowPowerMode = (RelativeLayout) view.findViewById(R.id.rlPowerSaveMode);
        LinearLayout.LayoutParams layoutParams_rlLowPowerMode = (LinearLayout.LayoutParams) rlLowPowerMode.getLayoutParams();
        layoutParams_rlLowPowerMode.height = (int) (DESCRIPTION_SECTION_HEIGHT_SCALE * (double) heightPx);
        rlLowPowerMode.setLayoutParams(layoutParams_rlLowPowerMode);

        // Set low power mode text and button section - top
        TextView powerSaveModeText = (TextView) view.findViewById(R.id.tvPowerSaveMode);
        powerSaveModeText.setTypeface(wotfardRegular);
        RelativeLayout.LayoutParams layoutParams_PowerSaveModeText = (RelativeLayout.LayoutParams) powerSaveModeText.getLayoutParams();
        layoutParams_PowerSaveModeText.leftMargin = (int) (BUTTON_SECTION_SIDE_MARGIN_SCALE * (double) widthPx);
        powerSaveModeText.setLayoutParams(layoutParams_PowerSaveModeText);

        // Set low power mode button layout
        swPowerSaveMode = (Switch) view.findViewById(R.id.swPowerSaveMode);
        RelativeLayout.LayoutParams layoutParams_swPowerSaveMode = (RelativeLayout.LayoutParams) swPowerSaveMode.getLayoutParams();
        layoutParams_swPowerSaveMode.rightMargin = (int) (BUTTON_SECTION_SIDE_MARGIN_SCALE * (double) widthPx);
        swPowerSaveMode.setLayoutParams(layoutParams_swPowerSaveMode);

        // Fires for user taps and for setChecked in updateUI alike; setLowPowerMode tells them
        // apart by _ignoreInternalUpdates.
        swPowerSaveMode.setOnCheckedChangeListener((buttonView, isChecked) -> setLowPowerMode(isChecked));

        // Set disclaimer font and layout
        TextView disclaimerText = (TextView) view.findViewById(R.id.tvDisclaimer);
        disclaimerText.setTypeface(wotfardRegular);
        LinearLayout.LayoutParams layoutParams_DisclaimerText = (LinearLayout.LayoutParams) disclaimerText.getLayoutParams();
        layoutParams_DisclaimerText.leftMargin = (int) (DISCLAIMER_SIDE_MARGIN_SCALE * (double) widthPx);
        layoutParams_DisclaimerText.rightMargin = (int) (DISCLAIMER_SIDE_MARGIN_SCALE * (double) widthPx);
        layoutParams_DisclaimerText.topMargin = (int) (DISCLAIMER_TOP_MARGIN_SCALE * (double) heightPx);
        disclaimerText.setLayoutParams(layoutParams_DisclaimerText);
        return view;
    }

    /**
     * Needs _garbeliaDevice to be set, which onCreate and onResume do. The disclaimer is shown
     * only before the first write, the mode is written on every user change, and only switching it
     * on is logged.
     */
    private void setLowPowerMode(boolean value) {
        if (!_ignoreInternalUpdates) {
            if (_showLowPowerModePopUp) {
                _showLowPowerModePopUp = false;
                GarbeliaDialog.show(getContext(), R.string.device_power_save_mode_disclaimer);
            }

            _garbeliaDevice.setLowPowerMode(value);

            if (value) {
                FirebaseFunctions.getInstance().logEvent("SetLowPowerMode");
            }
        }
    }

    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        showTabController(true);
        setActionBarBackground(R.color.peacock_blue);
        // Disabled here and re-enabled in onDestroy rather than onPause, so the drawer stays off
        // from resume until the fragment is destroyed.
        disableDrawerMenu();
        showActionBarTitle(getString(R.string.device_power_save_mode_title));

        super.onResume();

        _appPaused = false;
        startListening();

        // Reloaded on every resume so that the switch reflects the purifier that is current now;
        // with none, the user is sent home.
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        if (_garbeliaDevice != null) {
            updateUI();
        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    private void updateUI() {
        // setChecked calls the change listener synchronously when the state changes, so the flag
        // must be raised before the call and cleared after it, or the device's own value would be
        // written back to it.
        _ignoreInternalUpdates = true;
        swPowerSaveMode.setChecked(_garbeliaDevice.getLowPowerMode());
        _ignoreInternalUpdates = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Counterpart of disableDrawerMenu in onResume.
        enableDrawerMenu();
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Updates only for the device being shown and only while the fragment is resumed and
        // attached to an activity.
        if (isDetached() || _appPaused || getActivity() == null || !device.equals(_garbeliaDevice)) {
            return;
        }

        updateUI();
    }

    @Override
    public void onDeviceListChanged() {
        // Only the loss of the current purifier matters here; any other list change is ignored.
        if (_dataModel.getCurrentPurifierDevice() == null) {
            // Device list changed and our current device is not available anymore
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
}
