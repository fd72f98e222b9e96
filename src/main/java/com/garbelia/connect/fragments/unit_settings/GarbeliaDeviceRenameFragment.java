/*
 * Lets the user rename the data model's current device and returns to the previous screen once the
 * rename succeeds. onCreateView wires the name field so that Save is enabled only while the text
 * is non-empty, and the keyboard's Done action presses Save. onResume refills the instructions and
 * the name from the current device and registers for device-list updates; onPause unregisters and
 * hides the keyboard. Save trims the name, shows a wait dialog and calls setName with success and
 * failure callbacks. If success arrives after the state is saved, _popOnResume delays leaving the
 * screen until the next onResume.
 */
package com.garbelia.connect.fragments.unit_settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.fragments.GarbeliaReviewPromptDialogKt;
import com.garbelia.connect.fragments.MainActivityDelegateFragment;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.presentation.WaitDialogKt;
import com.garbelia.connect.util.FragmentUtilsKt;

public class GarbeliaDeviceRenameFragment extends MainActivityDelegateFragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {

    /**
     * Takes no arguments: the device to rename is read from the data model's current device, not
     * from a Bundle.
     */
    public static GarbeliaDeviceRenameFragment newInstance() {
        return new GarbeliaDeviceRenameFragment();
    }

    protected Button _btnSave;
    protected EditText _etEditUnitName;
    protected TextView _tvInstructionsTitle;

    private GarbeliaDevice _garbeliaDevice = null;
    /**
     * Set by the success callback when the fragment's state is already saved, because a back-stack
     * pop at that point would throw IllegalStateException. onResume consumes it once.
     */
    private boolean _popOnResume = false;
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again in onResume, so this early value is only used until the first resume.
        _garbeliaDevice = _dataModel.getCurrentDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-EditName");
        // ------------- create layout
        View view = inflater.inflate(R.layout.fragment_edit_device_rename, container, false);

        _tvInstructionsTitle = view.findViewById(R.id.instructions);
        _etEditUnitName = view.findViewById(R.id.etEditUnitName);
        _btnSave = view.findViewById(R.id.btnSave);

        _etEditUnitName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the untrimmed text, so "   " enables Save; onClick then trims it to empty
                // and sends nothing.
                _btnSave.setEnabled(

                        !s.toString().isEmpty()
                );
            }
        });

        _etEditUnitName.setOnEditorActionListener((v, actionId, event) -> {
            // Only Done is consumed; other actions return false so the editor's default handling
            // still runs.
            boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
            if (handled)
                _btnSave.performClick();
            return handled;
        });

        _btnSave.setOnClickListener(this);
        FragmentUtilsKt.hideWavesWhileSoftKeyboardOpen(view);

        return view;
    }

    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        showTabController(false);
        disableDrawerMenu();
        showActionBarTitle(getString(R.string.device_edit_unit_name_title));
        setDefaultActionBarBackground();
        super.onResume();

        // A rename that succeeded while the state was saved leaves the screen now.
        if (_popOnResume) {
            _popOnResume = false;
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        startListening();

        // Re-read on each resume so that a device switch made while paused is picked up.
        _garbeliaDevice = _dataModel.getCurrentDevice();
        if (_garbeliaDevice != null) {
            // Device types not listed here leave the instructions text unchanged.
            switch (_garbeliaDevice.getDeviceType()) {
                case ClearLink:
                case Aquasential:
                    _tvInstructionsTitle.setText(getString(R.string.device_rename_instructions_title, getString(R.string.device_rename_purifier_example)));
                    break;

                case HEConnect:
                case SmartHE:
                case Avenew:
                case Evolife:
                    _tvInstructionsTitle.setText(getString(R.string.device_rename_instructions_title, getString(R.string.device_rename_softener_example)));
                    break;
            }

            // Overwrites any unsaved edit on each resume. It also fires afterTextChanged, so
            // Save's enabled state follows the stored name.
            _etEditUnitName.setText(_garbeliaDevice.getName());

        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        //If no view is currently focused, then create a new one just so we can grab a window token from it
        if (view == null) {
            view = new View(getContext());
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                // Example: "  Kitchen " is sent as "Kitchen"; an all-space entry stops at the
                // break below.
                String unitName = _etEditUnitName.getText().toString().trim();
                if (unitName.isEmpty())
                    break;

                showUpdatingView(true);

                // Uses the current device at click time rather than the cached _garbeliaDevice.
                // Both callbacks return null because their function types expect a return value.
                _dataModel.getCurrentDevice().setName(unitName, () -> {
                    // setName OnSuccess
                    showUpdatingView(false);
                    if (getActivity() == null) return null;
                    // While the state is saved, leaving the screen is deferred to onResume, and
                    // the review prompt is not scheduled on that path.
                    if (isStateSaved()) {
                        _popOnResume = true;
                        return null;
                    }
                    getActivity().onBackPressed();
                    // Runs after the back navigation, so the timer is attached to whichever
                    // fragment getVisibleFragment returns at that point.
                    GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(getVisibleFragment().getChildFragmentManager());

                    return null;
                }, (error) -> {
                    // setName onFailure
                    showUpdatingView(false);
                    // Skips the toast once the fragment is detached, because getString needs an
                    // attached context.
                    if (!isAdded()) return null;
                    GarbeliaToast.show(getContext(), getString(R.string.device_change_unit_name_fail));

                    return null;
                });
                break;
        }
    }

    /**
     * Disabling both controls while the request runs blocks a second rename from being sent.
     */
    private void showUpdatingView(boolean show) {
        _etEditUnitName.setEnabled(!show);
        _btnSave.setEnabled(!show);
        if (show) {
            showWaitDialog(R.string.please_wait);
        } else {
            WaitDialogKt.WaitDialogClose();
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Reacts only when the current device has disappeared; any other list change leaves the
        // screen alone.
        if (_dataModel.getCurrentDevice() == null) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // no-op
    }
}
