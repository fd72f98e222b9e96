/*
 * Shows the current purifier's status: filter life as one of three progress bars, today's filtered
 * volume, an optional TDS rejection button and an error or warning bar. onCreateView builds the
 * view with the alternate bars, the replace button and the error bar hidden. onSelect is called
 * from onResume when the tab is selected; it registers with the data model, re-reads the current
 * device and calls updateUI. onPause unregisters and sets the shared paused flag, and while that
 * flag is set the data-model callbacks do nothing. If no device is current, the user gets a toast
 * and is sent home; the replace-filter and TDS buttons open support email or dialogs.
 */
package com.garbelia.connect.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaClearlinkDevice;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.device.GarbeliaSRODevice;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaDialog;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.UnitOfMeasure;

import java.util.Locale;
import java.util.Set;

public class GarbeliaFilterStatusPageFrag extends MainActivityDelegateFragment implements View.OnClickListener,
        GarbeliaDataModel.GarbeliaDeviceListener {

    /**
     * Floor for the low and critical bars' progress, so a nearly empty or spent filter still shows
     * a sliver: a life of 0 or below shows 3, a life of 2 shows 3, and a life of 7 shows 7.
     */
    private static final int MINIMUM_FILTER_LIFE_PROGRESS = 3;

    protected ConstraintLayout _filterErrorStatusTab;
    protected ImageView _filterErrorStatusIcon;
    protected TextView _tvNoUsageLowPowerModeMsg;
    protected TextView _tvFilteredOuncesLabel;
    protected TextView _tvFilteredUseValue;
    protected TextView _tvTdsReductionLabel;
    protected Button _btnTdsRejection;
    protected ProgressBar _pbFilterLife;
    protected ProgressBar _pbFilterLifeLow;
    protected ProgressBar _pbFilterLifeCritical;
    protected Button _btnReplaceFilter;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    /**
     * Read in onCreate and again in each onSelect; updateUI draws this device, and onDeviceChanged
     * ignores changes to any other device.
     */
    private GarbeliaPurifierDeviceBase _garbeliaDevice = null;

    /**
     * Set from outside through setTabSelected; onResume refreshes only when it is true, so it has
     * to be set before the fragment resumes for the tab to redraw on resume.
     */
    private boolean _tabSelected = false;
    /**
     * Static, so every instance of this class shares one pause flag; onPause sets it and onSelect
     * clears it.
     */
    static boolean _appPaused = false;
    /**
     * Static and initially true; onStop sets it again. Every onResume with the tab selected runs
     * onSelect and clears it.
     */
    private static boolean _appStopped = true;

    public GarbeliaFilterStatusPageFrag() {
        //empty constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
        firebaseFunctions.logScreenEvent("PurifierTabs-CurrentFlow");

        View view = inflater.inflate(R.layout.garbelia_filter_status, container, false);

        // configure the display elements for the unit
        _filterErrorStatusTab = view.findViewById(R.id.error_bar);
        _filterErrorStatusIcon = view.findViewById(R.id.error_icon);
        // Re-reads the current purifier from the data model when clicked rather than using the
        // cached field.
        _filterErrorStatusTab.setOnClickListener(listener -> {
            UnitNotificationListFragment notificationListFragment = UnitNotificationListFragment.newInstance(_dataModel.getCurrentPurifierDevice());
            pushFragment(notificationListFragment);
        });

        _tvFilteredOuncesLabel = view.findViewById(R.id.tvOzFilteredLabel);
        _tvFilteredUseValue = view.findViewById(R.id.tvOzFilteredValue);
        _tvNoUsageLowPowerModeMsg = view.findViewById(R.id.tvNoUsageLowPowerModeMsg);
        _tvTdsReductionLabel = view.findViewById(R.id.tvTdsRejectionLabel);
        _btnTdsRejection = view.findViewById(R.id.btnTdsRejection);
        _btnTdsRejection.setOnClickListener(this);
        _pbFilterLife = view.findViewById(R.id.pbFilterLife);
        _pbFilterLifeLow = view.findViewById(R.id.pbFilterLifeLow);
        _pbFilterLifeCritical = view.findViewById(R.id.pbFilterLifeCritical);
        _btnReplaceFilter = view.findViewById(R.id.btnReplaceFilter);
        _btnReplaceFilter.setOnClickListener(this);

        // updateUI decides which of these to show once a device has been read.
        _filterErrorStatusTab.setVisibility(View.INVISIBLE);
        _btnReplaceFilter.setVisibility(View.GONE);
        _pbFilterLifeLow.setVisibility(View.INVISIBLE);
        _pbFilterLifeCritical.setVisibility(View.INVISIBLE);

        return view;
    }

    protected void startListening () {
        _dataModel.addGarbeliaListener(this);
    }

    protected void stopListening () {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unselected tab neither registers for updates nor redraws on resume.
        if (_tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is set before unregistering, so any callback that still arrives is already
        // ignored.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onStop() {
        _appStopped = true;
        super.onStop();
    }

    public void setTabSelected (boolean selected) {
        _tabSelected = selected;
    }

    @SuppressWarnings("ConstantConditions")
    public void onSelect() {
        // Paused is cleared before registering, so callbacks that arrive right after registration
        // are handled.
        _appPaused = false;
        startListening();

        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        // With no current device the page has nothing to draw, so it toasts and leaves for the
        // home screen.
        if (_garbeliaDevice != null) {
            updateUI();
        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    /**
     * Requires a non-null _garbeliaDevice; both callers ensure it.
     */
    private void updateUI() {

        // handle Filter Replacement
        GarbeliaPurifierDeviceBase device = _garbeliaDevice;
        int filterLife = device.getPercentOfFilterLifeRemaining();

        // handle TDS replacement
        boolean bHasTdsEnabled = device.getHasTdsEnabled();
        // The button is restyled only when TDS is enabled. onClick later compares the button text
        // with these same string resources to choose its dialog, so the two places must use
        // matching strings.
        if (bHasTdsEnabled) {
            Set<?> errors = device.getErrors();
            // The set is typed Set<?>, so a Clearlink critical error and a SmartRO error can be
            // looked up in the same set; either membrane error switches the button to the replace
            // state.
            if (errors.contains(GarbeliaClearlinkDevice.CriticalError.ReplaceMembrane) ||
                    errors.contains(GarbeliaSRODevice.SmartROError.MembraneFailure)) {
                _btnTdsRejection.setBackground(getResources().getDrawable(R.drawable.cul_carnation_button));
                _btnTdsRejection.setTextColor(getResources().getColor(R.color.grey_white_1000, null));
                _btnTdsRejection.setText(getResources().getString(R.string.filter_status_replace_button));
            } else {
                _btnTdsRejection.setBackground(getResources().getDrawable(R.drawable.cul_cyan_green_button));
                _btnTdsRejection.setTextColor(getResources().getColor(R.color.peacock_blue, null));
                _btnTdsRejection.setText(getResources().getString(R.string.filter_status_excellent_button));
            }
        }

        // INVISIBLE rather than GONE keeps the space of the label and button when TDS is off.
        _tvTdsReductionLabel.setVisibility(bHasTdsEnabled ? View.VISIBLE : View.INVISIBLE);
        _btnTdsRejection.setVisibility(bHasTdsEnabled ? View.VISIBLE : View.INVISIBLE);
        UnitOfMeasure uomVolume = _dataModel.getDrinkingWaterUnitOfMeasure();
        // Today's total is converted to the user's drinking-water unit and cast to int, dropping
        // any fraction; for example, 12.9 becomes 12.
        int totalOZToday = (int) device.getTotalOuncesToday().convert(uomVolume);

        _tvFilteredUseValue.setText(String.format(Locale.getDefault(), "%d", totalOZToday));
        boolean lowPowerMode = device.getLowPowerMode();
        // In low power mode, GONE removes both the volume label and the value, and the no-usage
        // message takes their place.
        _tvFilteredOuncesLabel.setVisibility(lowPowerMode ? View.GONE : View.VISIBLE);
        // The ounces label is used only for ounces; any other unit gets the milliliters label.
        _tvFilteredOuncesLabel.setText(uomVolume == UnitOfMeasure.Ounces ? R.string.filter_status_ounces_filtered_label : R.string.filter_status_milliliters_filtered_label);

        _tvFilteredUseValue.setVisibility(lowPowerMode ? View.GONE : View.VISIBLE);
        _tvNoUsageLowPowerModeMsg.setVisibility(lowPowerMode ? View.VISIBLE : View.GONE);

        // Three bands, each showing exactly one bar: 0 or below shows the critical bar at the
        // floor, 1 to 9 shows the low bar, and 10 and up shows the normal bar at the exact value
        // with the replace button hidden.
        if (filterLife <= 0) {
            _pbFilterLife.setVisibility(View.INVISIBLE);
            _pbFilterLifeLow.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.VISIBLE);
            _btnReplaceFilter.setVisibility(View.VISIBLE);

            // keep a minimum visible progress
            _pbFilterLifeCritical.setProgress(MINIMUM_FILTER_LIFE_PROGRESS);
        } else if (filterLife <= 9) {
            _pbFilterLife.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.INVISIBLE);
            _pbFilterLifeLow.setVisibility(View.VISIBLE);
            _pbFilterLifeLow.setProgress(Math.max(filterLife, MINIMUM_FILTER_LIFE_PROGRESS));
            // The tag holds the progress actually shown, so a life of 2 is tagged 3, not 2.
            _pbFilterLifeLow.setTag(_pbFilterLifeLow.getProgress());
            _btnReplaceFilter.setVisibility(View.VISIBLE);
        } else {
            _pbFilterLifeLow.setVisibility(View.INVISIBLE);
            _pbFilterLifeCritical.setVisibility(View.INVISIBLE);
            _pbFilterLife.setVisibility(View.VISIBLE);
            _pbFilterLife.setProgress(filterLife);
            // In this band the tag equals the raw life, for example 55.
            _pbFilterLife.setTag(filterLife);
            _btnReplaceFilter.setVisibility(View.GONE);
        }

        // Errors take priority over warnings, so a device with both shows the error dot.
        if (!_garbeliaDevice.getErrors().isEmpty()) {
            _filterErrorStatusIcon.setImageResource(R.drawable.dot_error_pressable);
            _filterErrorStatusIcon.setContentDescription(getString(R.string.error_state_description));
            _filterErrorStatusTab.setVisibility(View.VISIBLE);
        } else if (!_garbeliaDevice.getWarnings().isEmpty()) {
            _filterErrorStatusIcon.setImageResource(R.drawable.warning_triangle_pressable);
            _filterErrorStatusIcon.setContentDescription(getString(R.string.warning_state_description));
            _filterErrorStatusTab.setVisibility(View.VISIBLE);
        } else
            _filterErrorStatusTab.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Skips the update when the fragment is detached or paused, or when the activity is
        // missing or destroyed, because updateUI touches views and resources; only a change to the
        // cached device triggers a redraw.
        if (!isDetached() && !_appPaused && this.getActivity() != null && !this.getActivity().isDestroyed()) {
            if (device.equals(_garbeliaDevice))
                updateUI();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Acts only when no device is current any more; a list change that leaves a different
        // current device does not update the cached field here.
        if (!isDetached() && !_appPaused) {
            if (_dataModel.getCurrentPurifierDevice() == null) {
                GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
                gotoGarbeliaHomeScreen();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while the drawer menu is open.
        if (isDrawerMenuOpen()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btnReplaceFilter) {
            sendFilterEmail();
        } else if (id == R.id.btnTdsRejection) {
            GarbeliaDevice replaceMembraneDevice = _garbeliaDevice;
            if (replaceMembraneDevice == null) {
                return;
            }

            // Formatted with %d, and a percent sign is appended after the resource is filled; for
            // example, a reduction of 92 fills the message with "92" and then "%" follows.
            String tdsReduction = String.format(Locale.getDefault(), "%d", _garbeliaDevice.getTdsReduction());
            // The button text set in updateUI picks the dialog: the excellent text shows a plain
            // message, and the replace text shows a dialog whose schedule button sends the
            // membrane email.
            if (_btnTdsRejection.getText().toString().equals(getString(R.string.filter_status_excellent_button)))
                GarbeliaDialog.show(getContext(), getString(R.string.filter_good_rejection_msg, tdsReduction).concat("%"));
            if (_btnTdsRejection.getText().toString().equals(getString(R.string.filter_status_replace_button)))
                GarbeliaDialog.show(getContext(), getString(R.string.filter_bad_rejection_title, tdsReduction).concat("%"),
                        getString(R.string.filter_bad_rejection_msg),
                        getString(R.string.filter_bad_rejection_schedule_button), (dlg, w) -> sendMembraneEmail(),
                        getString(R.string.filter_bad_rejection_cancel_button));
        }
    }

    private void sendFilterEmail () {
        sendEmail(getString(R.string.replace_filter_alert_email_subject),
                getString(R.string.replace_filter_alert_email_body));
    }

    private void sendMembraneEmail () {
        sendEmail(getString(R.string.replace_membrane_alert_email_subject),
                getString(R.string.replace_membrane_alert_email_body));
    }

    /**
     * Builds an ACTION_SEND intent to the support address from resources; if no app can handle it,
     * startActivity throws ActivityNotFoundException and the user sees a toast instead.
     */
    private void sendEmail (String subject, String body) {
        String[] emailTo = { getString(R.string.help_support_email_address) };
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // EXTRA_EMAIL takes a String array of recipients, even for a single address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(emailIntent);
        } catch(ActivityNotFoundException e) {
            GarbeliaToast.show(getContext(), getString(R.string.sys_setup_no_email_clients));
        }
    }
}
