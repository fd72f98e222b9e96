package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.Locale;

/**
 * GarbeliaDeviceRenameFragment lets the user edit and save the unit name of the
 * current Garbelia device.
 */
public class GarbeliaDeviceRenameFragment extends Fragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener
{
    private static final String LOG_TAG = "Cul-DeviceRenameFrag";
    /**
     * Delay between showing the progress view and sending the rename request.
     */
    private static final int UPDATE_DELAY = 250; //in ms

    // Member variables
    private MainActivity _activity;
    private GarbeliaDataModel _dataModel;
    /**
     * These fields are static, so every instance shares them and they outlive it; a new fragment
     * starts with the previous key and device until onCreate and onResume replace them.
     */
    private static String _deviceKey = null;
    private static GarbeliaGenericDevice _garbeliaDevice = null;
    /**
     * Set in onResume and onPause; the device callbacks below drop events while it is true.
     */
    private static boolean _appPaused = false;

    // Layout Widgets
    protected TextView _tvInstructionsTitle;
    protected ProgressBar _pbProcessCommand;
    protected EditText _etEditUnitName;
    protected Button _btnSave;
    protected ScrollView _svEditUnitName;
    protected TextView _tvUnitName;

    // Layout params Scale factors
    private static final Double INSTRUCTIONS_HEIGHT_SCALE = 0.0815;
    private static final Double EDIT_UNIT_NAME_TOP_MARGIN_SCALE = 0.26489999999999997;
    private static final Double EDIT_UNIT_NAME_LEFT_MARGIN_SCALE = 0.0242;
    private static final Double EDIT_UNIT_NAME_RIGHT_MARGIN_SCALE = 0.0242;
    private static final Double UNIT_NAME_SUBTITLE_TOP_MARGIN_SCALE = 0.013600000000000001;
    private static final Double SAVE_BUTTON_TOP_MARGIN_SCALE = 0.0693;
    private static final Double SAVE_BUTTON_WIDTH_SCALE = 0.4517;
    private static final Double SAVE_BUTTON_HEIGHT_SCALE = 0.0679;
    private static final Float DISABLED_OPACITY = 0.3f;

    public static GarbeliaDeviceRenameFragment newInstance()
    {
        GarbeliaDeviceRenameFragment fragment = new GarbeliaDeviceRenameFragment();
        return fragment;
    }

    /**
     * The activity comes from the MainActivity singleton at construction time, not from the
     * context the fragment is later attached to.
     */
    public GarbeliaDeviceRenameFragment()
    {
        // Required empty public constructor
        _activity = MainActivity.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _dataModel = GarbeliaDataModel.getInstance();

        // figure out the device key for our current device
        if (_dataModel != null)
        {
            if (MainActivity.have_deviceKey())
            {
                _deviceKey = MainActivity.get_deviceKey();
                Log.i(LOG_TAG, "onCreate: set my device to " + _deviceKey);
            }
            else
            {
                // The static key is not cleared here, so a key set by an earlier instance stays in
                // effect.
                Log.e(LOG_TAG, "onCreate: current device key not set");
            }
        }
        else
        {
            Log.e(LOG_TAG, "onCreate: no data model instance available");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.i(LOG_TAG, "onCreateView:");

        final View view = inflater.inflate(R.layout.garbelia_device_rename, container, false);

        // Prepare custom font: Rubik
        AssetManager am = _activity.getApplicationContext().getAssets();
        // Builds "fonts/Rubik-Regular.ttf"; the typeface is loaded from assets on every view
        // creation.
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // Initialize all layout widgets
        _tvInstructionsTitle = (TextView) view.findViewById(R.id.tvInstructionsTitle);
        _tvInstructionsTitle.setTypeface(rubik_reg);

        _svEditUnitName = (ScrollView) view.findViewById(R.id.svEditUnitName);

        _pbProcessCommand = (ProgressBar) view.findViewById(R.id.pbProcessCommand);

        _etEditUnitName = (EditText) view.findViewById(R.id.etEditUnitName);

        _tvUnitName = (TextView) view.findViewById(R.id.tvUnitName);

        _btnSave = (Button) view.findViewById(R.id.btnSave);

        // Assign custom font to applicable layout widgets
        _etEditUnitName.setTypeface(rubik_reg);
        _tvUnitName.setTypeface(rubik_reg);
        _btnSave.setTypeface(rubik_reg);

        // Adjust layout params of layout widgets based on scaled sizes
        RelativeLayout rlInstructions = (RelativeLayout) view.findViewById(R.id.rlInstructions);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlInstructions.getLayoutParams();
        // Sizes are fractions of the screen, truncated to whole pixels: a 1920 px tall screen
        // gives 0.0815 × 1920 = 156.48, so 156 px.
        layoutParams.height = (int) (INSTRUCTIONS_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlInstructions.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) _etEditUnitName.getLayoutParams();
        layoutParams.topMargin = (int) (EDIT_UNIT_NAME_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        layoutParams.leftMargin = (int) (EDIT_UNIT_NAME_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        layoutParams.rightMargin = (int) (EDIT_UNIT_NAME_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        _etEditUnitName.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) _tvUnitName.getLayoutParams();
        layoutParams.topMargin = (int) (UNIT_NAME_SUBTITLE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        _tvUnitName.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) _btnSave.getLayoutParams();
        layoutParams.topMargin = (int) (SAVE_BUTTON_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        // Example: on a 1080 px wide screen the button is 0.4517 × 1080 = 487.8, truncated to 487
        // px.
        layoutParams.width = (int) (SAVE_BUTTON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
        layoutParams.height = (int) (SAVE_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        _btnSave.setLayoutParams(layoutParams);

        // Assign on click listeners to applicable layout widgets
        _btnSave.setOnClickListener(this);

        // Make sure the focused edit text visible above the keyboard: This scrolls the scrollview to the bottom when the soft keyboard is displayed
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                // Height hidden from the window, in pixels: a 1920 px root with a visible frame
                // from 0 to 1100 gives 820.
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);

                // A gap over 500 px is taken as the soft keyboard; smaller gaps leave the scroll
                // position alone. The listener fires on every layout pass, so this scroll repeats
                // while the keyboard stays up.
                if (heightDiff > 500 && _svEditUnitName != null)
                { // Most likely a soft keyboard has been displayed
                    // Scroll the scroll view to bottom to mak the currently focused view visible above the keyboard
                    _svEditUnitName.scrollTo(0, _svEditUnitName.getBottom());
                }
            }
        });

        return view;
    }

    private void startListening()
    {
        if (_dataModel != null)
        {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening()
    {
        if (_dataModel != null)
        {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume()
    {
        Log.i(LOG_TAG, "onResume:");

        _activity.showGarbeliaController(true);
        _activity.setActionBarBackground(R.color.peacock_blue); // Header color

        _activity.enableDrawerMenu(false);
        _activity.showActionBarTitle(getString(R.string.device_edit_unit_name_title),true);

        super.onResume();
        // Cleared before registering, so callbacks arriving right after startListening are not
        // dropped by the pause check.
        _appPaused = false;
        startListening();

        // Get the Garbelia device
        if (_deviceKey != null && _dataModel != null)
        {
            // The device is looked up again on every resume; with a null key the static device
            // from before is kept.
            _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);
        }

        if (_garbeliaDevice != null && _dataModel != null)
        {   // We have the device. Check for connectivity

            // Set online/offline based on actual device online/offline status
            String deviceState = _dataModel.isOnline(_deviceKey) ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;

            Log.i(LOG_TAG, "onResume: connect status: " + deviceState);

            MainActivity.set_connectionStatus(deviceState);

            // Show appropriate instructions text title
            switch ( _dataModel.getDeviceType( _deviceKey ) ) {
                // Any type other than PURIFIER, including SOFTENER, shows the softener example.
                case PURIFIER:
                    _tvInstructionsTitle.setText(getString(R.string.device_rename_instructions_title,
                            getString(R.string.device_rename_purifier_example)));
                    break;
                case SOFTENER:
                default:
                    _tvInstructionsTitle.setText(getString(R.string.device_rename_instructions_title,
                            getString(R.string.device_rename_softener_example)));
                    break;
            }

            // Show the current unit name
            _etEditUnitName.setText(_dataModel.getDeviceProductName(_deviceKey));
        }
        else
        {   // This device doesn't have a Garbelia device
            Log.w(LOG_TAG, "onResume: do not have a garbelia device");
            // Without a device the name field and Save are disabled; the device path above does
            // not re-enable them.
            MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

            _activity.showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);

            // Disable editing unit name as there is no system available
            _etEditUnitName.setEnabled(false);

            // Disable saving as there is no system available
            _btnSave.setEnabled(false);
            _btnSave.setAlpha(DISABLED_OPACITY);
        }
    }

    @Override
    public void onPause()
    {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        // Marked paused before unregistering, so a callback delivered in between is also ignored.
        _appPaused = true;
        stopListening();

        // Hide soft keyboard if it is present
        InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = _activity.getCurrentFocus();

        if (view == null)
        {   // no view has focus, create a new one to get a window token from for the input method manager
            // A throwaway view supplies a window token when nothing has focus.
            view = new View(_activity);
        }

        if (imm != null)
        {
            Log.i(LOG_TAG, "onPause: hide the soft keyboard");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
        // Restores the drawer menu that onResume disabled.
        _activity.enableDrawerMenu(true);
    }

    @Override
    public void onClick(View view)
    {
        // Log clicks made while the left menu is open
        if (_activity.isDrawerMenuOpen())
        {
            Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
        }

        if (view.getId() == R.id.btnSave)
        {
            // Whitespace-only names are rejected; the trimmed text is what gets sent.
            if (!_etEditUnitName.getText().toString().trim().isEmpty())
            {   // Edited unit name is not empty
                Log.i(LOG_TAG, "onClick: save new unit name");

                // Field and Save are disabled before the delayed post, so a second tap during the
                // 250 ms cannot queue another request.
                showUpdatingView(true);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Get response listener
                        Response.Listener<AylaAPIRequest.EmptyResponse> response = new Response.Listener<AylaAPIRequest.EmptyResponse>()
                        {
                            @Override
                            public void onResponse(AylaAPIRequest.EmptyResponse ignored)
                            {
                                if (!isAdded()) return;
                                showUpdatingView(false);
                                Log.i(LOG_TAG, "onClick: unit name updated successfully");
                                // Reloads the name from the data model rather than keeping the
                                // typed text.
                                _etEditUnitName.setText(_dataModel.getDeviceProductName(_deviceKey));
                                MainActivity.showToast(getString(R.string.device_change_unit_name_success, _dataModel.getDeviceProductName(_deviceKey)));
                            }
                        };

                        // Get error listener
                        ErrorListener errorListener = new ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(AylaError error)
                            {
                                if (!isAdded()) return;
                                showUpdatingView(false);
                                // The detail text is optional; a null error or null detail logs no
                                // suffix.
                                String errorMsg = (error != null && error.getDetailMessage() != null) ? ", " + error.getDetailMessage() : "";
                                Log.e(LOG_TAG, "onClick: failed to update unit name" + errorMsg);
                                MainActivity.showToast(getString(R.string.device_change_unit_name_fail));
                            }
                        };

                        // The device is looked up by key when the request is sent, not taken from
                        // the cached _garbeliaDevice.
                        _dataModel.getGarbeliaDevice(_deviceKey).getDevice()
                                .updateProductName(_etEditUnitName.getText().toString().trim(), response, errorListener);
                    }
                }, UPDATE_DELAY);
            }
            else
            {   // Empty unit name edit text
                Log.w(LOG_TAG, "onClick: edit unit name is empty");
            }
        }
    }

    // Show or hide loading progressbar
    private void showUpdatingView(boolean updating)
    {
        // We enable or disable all of these elements as needed
        _etEditUnitName.setEnabled(!updating);
        _btnSave.setEnabled(!updating);
        // Set the opacity
        _svEditUnitName.setAlpha(updating ? DISABLED_OPACITY : 1);
        // And show / hide the spinner
        _pbProcessCommand.setVisibility(updating ? View.VISIBLE : View.GONE);
    }

    // ---- GarbeliaDeviceListener methods ---------------------------------------
    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success)
    {
        // Cancel if the fragment is not visible.
        if (isDetached() || _appPaused)
        {
            Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
            return;
        }

        if (getActivity() == null)
        {
            Log.e(LOG_TAG, "onPropertyUpdated: bad activity");
            return;
        }

        // Uses the cached device's DSN when one was found.
        if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn()))
        {
            Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + (success ? " updated successfully" : " failed to update"));
        }
    }

    @Override
    public void onCurrentDeviceChanged(String deviceKey)
    {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", deviceKey);
    }

    @Override
    public void onPropertyChanged(String deviceKey)
    {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed)
    {
        // Calls with changed false are ignored.
        if (changed)
        {   // online/offline status has changed
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    // Process device onlie/offline status or property change
    private void processDeviceOrPropertyChange(String method_tag, String device_key)
    {
        // Cancel if the fragment is not visible.
        if (isDetached() || _appPaused)
        {
            Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
            return;
        }

        if (getActivity() == null)
        {
            Log.e(LOG_TAG, method_tag + "Bad activity");
            return;
        }

        if (_garbeliaDevice == null)
        {
            Log.w(LOG_TAG, method_tag + "ignoring update for null garbelia device");
        }
        else if (device_key.equals(_garbeliaDevice.getDevice().getDsn()))
        {   // The device in question

            // Set online/offline based on actual device online/offline status
            String device_state = _dataModel.isOnline(_deviceKey) ? GarbeliaCommons.ONLINE : GarbeliaCommons.OFFLINE;
            if (device_state.equals(GarbeliaCommons.ONLINE))
            {
                // LAN_MODE counts as connected: the "back online" log fires only when coming from
                // any other status.
                if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) && !MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE))
                {   // In off_line or "no device" state.
                    Log.i(LOG_TAG, method_tag + "garbelia device is back online ");
                }
            }
            else
            { // offline
                if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.ONLINE) || MainActivity.get_connectionStatus().equals(GarbeliaCommons.LAN_MODE))
                {   // Garbelia device has gone off_line.
                    Log.w(LOG_TAG, method_tag + "garbelia device has gone offline ");
                }
            }
            // Always overwrites the status, so a device in LAN_MODE that reports online logs
            // nothing and becomes ONLINE.
            MainActivity.set_connectionStatus(device_state);
        }
        else
        {
            Log.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }

    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode)
    {
    }

    @Override
    public void onDeviceListChanged()
    {
        // Make sure we are still in our device list
        if (!_dataModel.getDeviceKeys().isEmpty())
        {
            if (_dataModel.getDeviceKeys().contains(_deviceKey))
            {   // Know about the device. Update our _garbeliaDevice local variable
                _garbeliaDevice = _dataModel.getGarbeliaDevice(_deviceKey);
                return;
            }
            else
            {   // Device removed. Go back to device selection
                Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");

                _activity.showAlertDialog(getString(R.string.salt_garbelia_system_not_available_title), null);
                _activity.openDrawerMenu();
            }
        }
        else
        {   // Device list is empty
            Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

            // The alert is shown only on the switch to NO_DEVICE, not on every empty-list update.
            if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE))
            {
                _activity.showAlertDialog(getString(R.string.salt_no_garbelia_system_title), null);
                MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
            }
        }

        // Disable editing unit name as there is no device available
        _etEditUnitName.setEnabled(false);
        // Disable saving as there is no system available
        _btnSave.setEnabled(false);
        _btnSave.setAlpha(DISABLED_OPACITY);
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean result)
    {
    }
}
