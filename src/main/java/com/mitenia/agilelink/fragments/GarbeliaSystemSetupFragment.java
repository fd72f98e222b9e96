/*
 * Adds a new device over Wi-Fi as a chain of asynchronous steps, where each success callback
 * starts the next one. The steps are: scan for device access points matching _scanRegex, join the
 * chosen one, have the device list its visible networks, pick one (automatically when it matches
 * the entered home name, otherwise through a dialog), and send it to the service. The phone then
 * returns to its original network, and the device is confirmed, registered and given its template
 * properties and notifications. Any failure records a PairingErrorMode and calls exitSetup, which
 * shows the error section. Much of the state is static, so every instance of this fragment shares
 * it.
 */
package com.mitenia.agilelink.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.MainActivity.overFlowIconType;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaNotificationsHelper;
import com.mitenia.agilelink.util.OnSwipeTouchListener;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaConnectivity;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.setup.AylaRegistration;
import com.mitenia.aylasdk.setup.AylaRegistrationCandidate;
import com.mitenia.aylasdk.setup.AylaSetup;
import com.mitenia.aylasdk.setup.AylaSetupDevice;
import com.mitenia.aylasdk.setup.AylaWifiScanResults;
import com.mitenia.aylasdk.setup.AylaWifiStatus;
import com.mitenia.aylasdk.util.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* This fragment allows the user to enter data for setting up her/his home WAP */
public class GarbeliaSystemSetupFragment extends Fragment implements View.OnClickListener,
        GarbeliaChooseAPDialog.ChooseAPResults, AylaSetup.DeviceWifiStateChangeListener, GarbeliaDataModel.GarbeliaDeviceListener {
    private static final String LOG_TAG = "Cul-SystemSetupFrag";
    private static final String ARG_PARAM1 = "launched_from";
    /**
     * Fallback device SSID pattern, used only when the session's deviceSsidRegex is blank after
     * trimming. It has three alternatives, each a fixed prefix followed by exactly 12 hexadecimal
     * digits. Because the scan filter uses String.matches, the whole SSID must fit one
     * alternative, so the ^ anchors add nothing.
     */
    private static final String DEFAULT_HOST_SCAN_REGEX = "^Culligan-[0-9A-Fa-f]{12}|"
                                                            + "^T-Stat-[0-9A-Fa-f]{12}|"
                                                            + "^Plug-[0-9A-Fa-f]{12}";
    /**
     * Request code sent with the coarse location permission request in requestScanPermissions.
     */
    private static final int REQUEST_LOCATION = 2;
    /**
     * Size of _dotViews. onCreateView fills the array from children of the dot container tagged
     * "dot_view", so the layout must hold no more tagged children than this. clearDotViews also
     * needs every slot to be filled.
     */
    private static final int NUMBER_OF_DOT_VIEWS = 2;
    /**
     * Limit compared against _registerRetryCount after each failure. The count starts at 1 and is
     * incremented on failure. After the first failure it is 2, which is below 3, so one delayed
     * retry runs. After a second failure it is 3, which is not below 3, so setup ends with
     * Device_Registration_Failure. That gives two registration attempts in total.
     */
    private static final int REGISTRATION_RETRIES_MAX = 3;
    /**
     * Delay retryRegistration waits before posting the repeated registerCandidate call.
     */
    private static final int REGISTRATION_DELAY_MS = 9000;  // registration delay of 9 seconds
    /**
     * How long, in milliseconds, the fragment waits for the data model to report the new device's
     * properties before the timeout runnable initializes them anyway. That is 1000 × 30 = 30000
     * ms.
     */
    private static final int WAIT_FOR_PROPERTY_INITIALIZATION_TIMEOUT = 1000 * 30;
    private static final boolean USE_SET_HOME_WIFI_SCREEN = false;
    /**
     * When true, a registration that finds no device in the data model still marks the
     * notifications and pairing-complete rows as checked and shows the Continue button. The
     * registration success handlers test this flag in both places.
     */
    private static final boolean ALLOW_NOTIFICATIONS_SETUP_FAILURE = true;

    /**
     * Reason setup stopped, stored in the static _pairingError. showErrorLayout turns most values
     * into a message and a remedy text. Values without a branch there leave those texts as they
     * were. Error_None tells exitSetup not to show the error section at all.
     */
    public enum PairingErrorMode {
        Ap_Cancel,
        No_Devices_Found,
        Devices_Scan_Error,
        Connect_To_Device_Failure,
        Device_Failed_To_Get_WiFi_Networks,
        Connect_To_Original_Network_Failure,
        Connect_To_Service_Failure,
        Connect_To_Service_Failure_Bad_Password,
        Device_Failed_To_Reach_Service,
        Device_Notifications_Update_Failure,
        Device_Registration_Type_Invalid,
        Device_Different_Lan,
        Failed_To_Get_Registration_Candidates,
        Device_Registration_Failure,
        Unknown_Error,
        Error_None
    }

    /**
     * Caller tag from the fragment arguments. onResume calls equals on it, so newInstance must be
     * given a non-null value.
     */
    private static String _launchedFrom;
    /**
     * Static, so a value set during one attempt is still there for later exitSetup calls until
     * something assigns it again.
     */
    private static PairingErrorMode _pairingError = PairingErrorMode.Error_None;
    /**
     * Set only in choseAccessPoint. fetchCandidateAndRegister compares it with _mobileWifiNetwork
     * to decide whether phone and device share a LAN. exitSetup sets it back to null.
     */
    private static String _deviceChosenSsid = null;   // SSID of the network chosen for the device to connect to
    private static String _newRegisteredDeviceKey = null;   // will be set if and when a new device successfully registers, used by setup complete continue button
    private static GarbeliaGenericDevice _newRegisteredGarbeliaDevice = null;    // will be set if and when a new device successfully registers
    private static GarbeliaDataModel _dataModel; // reference to the garbelia data model
    /**
     * Set once the phone has joined a device access point, and forced true in onDetach. exitSetup
     * calls AylaSetup.exitSetup only while it is true.
     */
    private static boolean _needsExit;
    /**
     * Set in onPause and cleared in onResume. While it is set, the timeout runnable re-arms itself
     * and processDeviceOrPropertyChange ignores events, so neither touches views in the
     * background.
     */
    private static boolean _appPaused;
    /**
     * Raised around programmatic input type or text changes. While it is set, the TextWatcher
     * leaves the Next button alone, so a reformatting step cannot enable or disable it by
     * accident.
     */
    private static boolean _ignoreTextChange = false; // text changes are ignored while this is set
    /**
     * True only while a property initialization timeout is armed. waitForPropertyInitialization
     * sets it, and the runnable checks it so that a cancelled wait does nothing.
     */
    private static boolean _waitForPropertyInitializationTimeoutRunning = false;
    /**
     * Makes template property initialization happen once. Whichever comes first sets it: a
     * qualifying data model event or the timeout. onPause clears it again.
     */
    private static boolean _toDevicePropertiesHaveBeenInitialized = false;

    /**
     * Optional callback. onDetach passes it this fragment's toString() so the owner can tell which
     * fragment went away.
     */
    FragmentCommunicator communicator;
    public interface FragmentCommunicator {
        void fragmentDetached(String tag);
    }

    /**
     * Registration service taken from the device manager in onCreate and fetched again in
     * exitSetup. Re-scan refuses to start while it is null, and the candidate fetch and register
     * calls use it.
     */
    private AylaRegistration _aylaRegistration;
    /**
     * Non-null only while the choose network dialog is on screen. chooseAccessPoint uses it to
     * avoid showing a second dialog, and choseAccessPoint clears it when the dialog reports back.
     */
    private GarbeliaChooseAPDialog _chooseAPDialog;
    /**
     * Last device network list shown in the dialog. It is kept so a wrong-password error can
     * reopen the dialog with the same choices.
     */
    private AylaWifiScanResults _savedScanResults;
    private WifiManager _wifiManager;

    private View _mView;
    private EditText _etWapData;
    private ListView _lvScanResultsList;
    /**
     * Scan results in the same order as the list adapter rows, so a clicked row position indexes
     * straight into this array.
     */
    private ScanResult[] _hostScanResults;
    private Button _btnNextData;
    private Button _btnReScan;
    private Button _btnSetupCompleteContinue;
    private LinearLayout _llSysSetupStart;
    private LinearLayout _llSysSetupWap;
    private LinearLayout _llWapData;
    private LinearLayout _llSysSetupScan;
    private LinearLayout _llScanSelectButtons;
    private LinearLayout _llSysSetupPairing;
    private LinearLayout _llSysSetupError;
    private ProgressBar _pbScanProcess;
    private ProgressBar _pbPairingProcess;
    private TextView _tvShowWapPasswordLink;
    private TextView _tvWapDataInstructions;
    private TextView _tvErrorMessage;
    private TextView _tvErrorRemedy;
    private TextView _tvWapDataLabel;
    private TextView _tvWapDataMsg;
    private TextView _tvScanListHeader;
    private TextView _tvScanSelectSubTitle;
    private TextView _tvPairingSubTitle;
    private TextView _tvCullConnectLabel;
    private TextView _tvSysConnectLabel;
    private TextView _tvSysRegisteredLabel;
    private TextView _tvSysNotificationsLabel;
    private TextView _tvPairingCompleteLabel;
    private ImageView _ivCullConnectBlank;
    private ImageView _ivCullConnectChecked;
    private ImageView _ivSysConnectBlank;
    private ImageView _ivSysConnectChecked;
    private ImageView _ivSysRegisteredBlank;
    private ImageView _ivSysRegisteredChecked;
    private ImageView _ivSysNotificationsBlank;
    private ImageView _ivSysNotificationsChecked;
    private ImageView _ivPairingCompleteBlank;
    private ImageView _ivPairingCompleteChecked;
    private ImageView _ivSetupComplete;
    private View _vwScanListHeaderDivider;
    /**
     * Progress dots for the two data entry states. A state's dot sits at index ordinal - 1.
     */
    private View _dotViews[] = new View[NUMBER_OF_DOT_VIEWS];
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * timeout runnable runs on that thread.
     */
    private Handler _waitForPropertyInitializationHandler = new Handler(); // Used for waiting for property initialization timeout
    /**
     * Fallback for when the data model never reports the new device's properties within the
     * timeout. It initializes them directly if possible, otherwise it finishes the checklist with
     * a failure toast.
     */
    private Runnable _waitForPropertyInitializationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {       // timeout event
            // waitForPropertyInitialization(false) both removes this callback and clears the flag.
            // The flag check stops a run that was already dequeued from doing work after a cancel.
            if (_waitForPropertyInitializationTimeoutRunning) {
                AylaLog.w(LOG_TAG, "_waitForPropertyInitializationTimeoutRunnable: running");
                _waitForPropertyInitializationTimeoutRunning = false;
                // While paused the views may not be usable, so the runnable re-arms for another
                // full timeout instead of touching them.
                if(!_appPaused) {
                    AylaLog.w(LOG_TAG, "_waitForPropertyInitializationTimeoutRunnable: heroic attempt to initialize 'to device' template properties");
                    // Set before initializing so a later data model event in
                    // processDeviceOrPropertyChange does not initialize the same properties again.
                    _toDevicePropertiesHaveBeenInitialized = true;
                    // Uses the same "more than one property" test as
                    // processDeviceOrPropertyChange. A device that reports one property or none is
                    // treated as having nothing to initialize.
                    if(_newRegisteredGarbeliaDevice != null && _newRegisteredGarbeliaDevice.getDevice() != null && _newRegisteredGarbeliaDevice.getDevice().getProperties() != null && _newRegisteredGarbeliaDevice.getDevice().getProperties().size() > 1) {
                        String device_key = _newRegisteredGarbeliaDevice.getDevice().getDsn();
                        initializeTemplateProperties(device_key);    // for sure we expect that the device passed in has been properly created
                    } else {
                        AylaLog.e(LOG_TAG, "initializeTemplateProperties: failed, no properties available");
                        _ivPairingCompleteBlank.setVisibility(View.GONE);
                        _ivPairingCompleteChecked.setVisibility(View.VISIBLE);
                        _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                        _pbPairingProcess.setVisibility(View.GONE);
                        _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                        MainActivity.getInstance().setupOverflowIcon(MainActivity.overFlowIconType.blank);
                        MainActivity.showToast(getString(R.string.sys_setup_properties_initialization_failure_message));
                    }
                    // Initialization has been tried either way, so further data model events are
                    // no longer needed.
                    stopListening();
                } else {
                    // waitForPropertyInitialization(true) clears and re-posts, so the wait
                    // restarts with the full 30000 ms.
                    waitForPropertyInitialization(true);
                }
            } else {
                AylaLog.w(LOG_TAG, "_waitForPropertyInitializationTimeoutRunnable: canceled");
            }
        }
    };

    /**
     * Created afresh on every Re-scan, with this fragment registered as its Wi-Fi state listener.
     * The scan, connect, reconnect, confirm and exit calls all go through it.
     */
    private AylaSetup _aylaSetup;
    /**
     * Candidate from the last registerCandidate call, kept so retryRegistration can submit the
     * same object again.
     */
    private AylaRegistrationCandidate _registrationCandidate;
    /**
     * Device returned by connectToNewDevice. Its DSN is what connectDeviceToService passes on to
     * confirmation.
     */
    private AylaSetupDevice _setupDevice;
    /**
     * Starts as SameLan. confirmDeviceConnection overwrites it only when the confirmed device
     * reports a registration type string.
     */
    private AylaDevice.RegistrationType _registrationType = AylaDevice.RegistrationType.SameLan;
    /**
     * Home network name and password typed on the entry screens. fetchDeviceScannedNetworks uses
     * them to skip the dialog when the device sees that network.
     */
    private String _homeWapName = "";
    private String _wapPassword = "";
    /**
     * Both are handed to the choose network dialog. They come from updateConnectionInfo and keep
     * their old values when the connection info cannot be read.
     */
    private String _ssid;     // phone current connected network
    private String _bssid;    // phone current connected bssid
    /**
     * New 8-character random token, generated each time the device is sent to a network. APMode
     * candidates also carry it as their setup token.
     */
    private String _setupToken;   // token to be used in connecting the device to service
    /**
     * Attempt number for the current registration. registerCandidate resets it to 1, and each
     * failure increments it.
     */
    private int _registerRetryCount = 1;
    /**
     * Phone network name captured before the scan. It is compared with _deviceChosenSsid to check
     * that phone and device end up on the same LAN.
     */
    private String _mobileWifiNetwork;
    private String _scanRegex;

    /**
     * Builds the fragment with the caller tag stored under ARG_PARAM1. onCreate copies it into
     * _launchedFrom, and onResume uses it to choose the action bar and drawer behaviour.
     */
    public static GarbeliaSystemSetupFragment newInstance(String param1) {
        GarbeliaSystemSetupFragment fragment = new GarbeliaSystemSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public GarbeliaSystemSetupFragment() {
        // Required empty public constructor
    }

    public void setCommunicator (FragmentCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Reads the phone's current Wi-Fi connection into _ssid, _mobileWifiNetwork and _bssid. When
     * the platform returns no info or no SSID, the previous values stay. A missing BSSID leaves
     * only _bssid unchanged.
     */
    void updateConnectionInfo() {
        @SuppressWarnings("deprecation")
        WifiInfo info = _wifiManager.getConnectionInfo();
        if (info != null && info.getSSID() != null) {
            // Strips one leading and one trailing double quote, so "\"HomeNet\"" becomes HomeNet.
            // Quotes inside the name stay.
            _ssid = info.getSSID().replaceAll("^\"|\"$", "");   // remove the quotes returned by older Android's
            _mobileWifiNetwork = _ssid;
            if(info.getBSSID() == null) {
                AylaLog.e(LOG_TAG, "updateConnectionInfo: unable to get phone's connected to WiFi BSSID");
            } else {
                _bssid = info.getBSSID().replaceAll("^\"|\"$", "");
            }
        } else {
            AylaLog.e(LOG_TAG, "updateConnectionInfo: unable to get phone's connected to WiFi SSID");
        }
    }

    /**
     * Reads the caller tag, fetches the registration service and the Wi-Fi manager, records the
     * phone's network, and puts MainActivity into adding-device mode. onDestroy and the Continue
     * button end that mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AylaLog.i(LOG_TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            _launchedFrom = getArguments().getString(ARG_PARAM1);
        }

        setHasOptionsMenu(true);

        // Any failure here is only printed. _aylaRegistration or _wifiManager can then stay null,
        // which Re-scan and showScanLayout check for.
        try {
            _aylaRegistration = AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration();
            _wifiManager = (WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            updateConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        _dataModel = GarbeliaDataModel.getInstance();
        MainActivity.getInstance().setAddingDeviceMode(true);
    }

    /**
     * Inflates the setup layout, stores every view the flow later shows or hides, and wires the
     * listeners. It also resets MainActivity's pairing state and picks the device SSID pattern.
     * The show* methods and callbacks assume these fields are set, so nothing may run before this.
     */
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState ) {
        AylaLog.i(LOG_TAG, "onCreateView:");
        _mView = inflater.inflate( R.layout.garbelia_sys_setup, container, false );
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();

        /*  Define custom fonts for different text view's and controls */
        Typeface rubik_regular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        Typeface oswald_regular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

        // Resets MainActivity's pairing state so the swipe checks and gotoStateView start from its
        // initial state.
        MainActivity.getInstance().initWifiPairingState();
        LinearLayout _mainLayout = (LinearLayout) _mView.findViewById(R.id.systemSetup);
        // Swipes copy the buttons on the data entry section. Right goes back only from a state
        // after Home_WiFi_Network. Left goes forward only while Next is enabled, so both gestures
        // follow the same rules as the buttons.
        _mainLayout.setOnTouchListener(new OnSwipeTouchListener(MainActivity.getInstance()) {
            public void onSwipeRight() {
                if( _llSysSetupWap.getVisibility() == View.VISIBLE
                        && (MainActivity.getInstance().getWifiPairingState().ordinal() > MainActivity.WifiPairingStates.Home_WiFi_Network.ordinal()))
                {
                    Log.i(LOG_TAG, "onSwipeRight:");
                    getWapDataUpdateUI(MainActivity.WifiPairingStateDirection.Previous);
                }
            }

            public void onSwipeLeft() {
                if( _llSysSetupWap.getVisibility() == View.VISIBLE
                        && _btnNextData.isEnabled() == true)
                {
                    Log.i(LOG_TAG, "onSwipeLeft:");
                    getWapDataUpdateUI(MainActivity.WifiPairingStateDirection.Next);
                }
            }
        });

        TextView startTitle = (TextView) _mView.findViewById(R.id.tvStartTitle);
        startTitle.setTypeface(oswald_regular);
        TextView startSubTitle = (TextView) _mView.findViewById(R.id.tvStartSubTitle);
        startSubTitle.setTypeface(rubik_regular);
        TextView startAlertTitle = (TextView) _mView.findViewById(R.id.tvStartAlertTitle);
        startAlertTitle.setTypeface(rubik_regular);
        TextView startAlertInstructions = (TextView) _mView.findViewById(R.id.tvStartAlertInstructions);
        startAlertInstructions.setTypeface(rubik_regular);
        _llSysSetupStart = (LinearLayout) _mView.findViewById(R.id.llSysSetupStart);
        Button sys_setup_start_button = (Button)_mView.findViewById(R.id.btnStart);
        sys_setup_start_button.setTypeface(rubik_regular);
        sys_setup_start_button.setOnClickListener(this);

        _llSysSetupWap = (LinearLayout) _mView.findViewById(R.id.llSysSetupWap);
        _tvWapDataInstructions = (TextView) _mView.findViewById(R.id.tvWapInstructions);
        _tvWapDataInstructions.setTypeface(rubik_regular);
        _etWapData = (EditText) _mView.findViewById(R.id.etWapData);
        _etWapData.setTypeface(rubik_regular);
        // Consumes only the ENTER key-down event, so a hardware or soft-keyboard ENTER triggers
        // Next once. Every other key passes through.
        _etWapData.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bRetVal = false;

                /* Accept the ENTER key as a press of the next button */
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    _btnNextData.callOnClick();
                    bRetVal = true;
                }
                return bRetVal;
            }
        });

        /* Add a text changed listener so that as the user enters each character
           we can validate the field. If there is no text, the next
           button should not be enabled. */
        _etWapData.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {    }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {    }

            @Override
            public void afterTextChanged( Editable s ) {
                if (_ignoreTextChange) {
                    Log.i(LOG_TAG, "afterTextChanged: ignoring text changes");
                } else {
                    final int MINIMUM_TEXT_LENGTH = 1;
                    if (s.length() >= MINIMUM_TEXT_LENGTH) {
                        enableButton(_btnNextData, true);
                    } else {
                        AylaLog.e(LOG_TAG, "afterTextChanged: bad text size - " + s.length());
                        enableButton(_btnNextData, false);
                    }
                }
            }
        });
        _tvShowWapPasswordLink = (TextView) _mView.findViewById(R.id.tvShowWapPasswordLink);
        _tvShowWapPasswordLink.setTypeface(rubik_regular);
        _tvShowWapPasswordLink.setOnClickListener(this);
        _llWapData = (LinearLayout) _mView.findViewById(R.id.llWapDataLabel);
        _tvWapDataLabel = (TextView) _mView.findViewById(R.id.tvWapDataLabel);
        _tvWapDataLabel.setTypeface(rubik_regular);
        _tvWapDataMsg = (TextView) _mView.findViewById(R.id.tvWapDataMsg);
        _tvWapDataMsg.setTypeface(rubik_regular);

        // Collects up to NUMBER_OF_DOT_VIEWS children tagged "dot_view" in layout order, skipping
        // other children. j counts only the tagged ones.
        LinearLayout dot_views = (LinearLayout) _mView.findViewById(R.id.llDotViews);
        int j = 0;
        for (int i = 0; i < dot_views.getChildCount(); i++) {
            View v = dot_views.getChildAt(i);

            if ((v != null) &&
                    (v.getTag() != null) &&
                    (v.getTag().equals("dot_view"))) {
                _dotViews[j] = v;
                j++;
            }
        }

        Button cancel_setup_button = (Button)_mView.findViewById(R.id.btnCancel);
        cancel_setup_button.setTypeface(rubik_regular);
        // Removes any color filter from the button background, so tints put on shared drawables
        // elsewhere do not show here.
        cancel_setup_button.getBackground().clearColorFilter();
        cancel_setup_button.setOnClickListener(this);
        _btnNextData = (Button)_mView.findViewById(R.id.btnNext);
        _btnNextData.setTypeface(rubik_regular);
        _btnNextData.setOnClickListener(this);

        _llSysSetupScan = (LinearLayout) _mView.findViewById(R.id.llSysSetupScanSelect);
        _tvScanSelectSubTitle = (TextView) _mView.findViewById(R.id.tvScanSelectSubTitle);
        _tvScanSelectSubTitle.setTypeface(rubik_regular);
        _tvScanListHeader = (TextView) _mView.findViewById(R.id.tvScanListHeader);
        _tvScanListHeader.setTypeface(rubik_regular);
        _vwScanListHeaderDivider = (View) _mView.findViewById(R.id.vwScanListHeaderDivider);
        _lvScanResultsList = (ListView) _mView.findViewById(R.id.lvScanResults);
        // Shows the pairing checklist first and then joins the device access point for the tapped
        // row. Because handleScanResults builds _hostScanResults and the adapter from the same
        // array, the row position maps to the right ScanResult.
        _lvScanResultsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if( position < 0 ) {
                    AylaLog.e(LOG_TAG, "onItemClick: invalid list item");
                    return;
                } else {
                    AylaLog.d(LOG_TAG, "onItemClick: selecting list item " + position);
                    if( _hostScanResults != null ) {
                        showPairingLayout();
                        connectToDeviceAP( _hostScanResults[ position ] );
                    } else {
                        return;
                    }
                }
            }
        });
        _pbScanProcess = (ProgressBar) _mView.findViewById(R.id.pbScanProcess);
        _llScanSelectButtons = (LinearLayout) _mView.findViewById(R.id.llScanSelectButtons);
        Button cancel_scan_select_button = (Button)_mView.findViewById(R.id.btnScanSelectCancel);
        cancel_scan_select_button.setTypeface(rubik_regular);
        cancel_scan_select_button.getBackground().clearColorFilter();
        cancel_scan_select_button.setOnClickListener(this);
        _btnReScan = (Button)_mView.findViewById(R.id.btnReScan);
        _btnReScan.setTypeface(rubik_regular);
        _btnReScan.setOnClickListener(this);

        _llSysSetupPairing = (LinearLayout) _mView.findViewById(R.id.llSysSetupPairing);
        TextView pairingTitle = (TextView) _mView.findViewById(R.id.tvPairingTitle);
        pairingTitle.setTypeface(oswald_regular);
        _tvPairingSubTitle = (TextView) _mView.findViewById(R.id.tvPairingSubTitle);
        _tvPairingSubTitle.setTypeface(rubik_regular);
        _pbPairingProcess = (ProgressBar) _mView.findViewById(R.id.pbPairingProcess);
        _ivSetupComplete = (ImageView) _mView.findViewById(R.id.ivSetupComplete);
        _ivCullConnectBlank = (ImageView) _mView.findViewById(R.id.ivCullConnectBlank);
        _ivCullConnectChecked = (ImageView) _mView.findViewById(R.id.ivCullConnectChecked);
        _tvCullConnectLabel = (TextView) _mView.findViewById(R.id.tvCullConnectLabel);
        _tvCullConnectLabel.setTypeface(rubik_regular);
        _ivSysConnectBlank = (ImageView) _mView.findViewById(R.id.ivSysConnectBlank);
        _ivSysConnectChecked = (ImageView) _mView.findViewById(R.id.ivSysConnectChecked);
        _tvSysConnectLabel = (TextView) _mView.findViewById(R.id.tvSysConnectLabel);
        _tvSysConnectLabel.setTypeface(rubik_regular);
        _ivSysRegisteredBlank = (ImageView) _mView.findViewById(R.id.ivSysRegisteredBlank);
        _ivSysRegisteredChecked = (ImageView) _mView.findViewById(R.id.ivSysRegisteredChecked);
        _tvSysRegisteredLabel = (TextView) _mView.findViewById(R.id.tvSysRegisteredLabel);
        _tvSysRegisteredLabel.setTypeface(rubik_regular);
        _ivSysNotificationsBlank = (ImageView) _mView.findViewById(R.id.ivSysNotificationsBlank);
        _ivSysNotificationsChecked = (ImageView) _mView.findViewById(R.id.ivSysNotificationsChecked);
        _tvSysNotificationsLabel = (TextView) _mView.findViewById(R.id.tvSysNotificationsLabel);
        _tvSysNotificationsLabel.setTypeface(rubik_regular);
        _ivPairingCompleteBlank = (ImageView) _mView.findViewById(R.id.ivPairingCompleteBlank);
        _ivPairingCompleteChecked = (ImageView) _mView.findViewById(R.id.ivPairingCompleteChecked);
        _tvPairingCompleteLabel= (TextView) _mView.findViewById(R.id.ivPairingCompleteLabel);
        _tvPairingCompleteLabel.setTypeface(rubik_regular);

        _llSysSetupError = (LinearLayout) _mView.findViewById(R.id.llSysSetupError);
        TextView error_title = (TextView) _mView.findViewById(R.id.tvErrorTitle);
        error_title.setTypeface(oswald_regular);
        TextView error_subtitle = (TextView) _mView.findViewById(R.id.tvErrorSubTitle);
        error_subtitle.setTypeface(rubik_regular);
        _tvErrorMessage = (TextView) _mView.findViewById(R.id.tvErrorMsg);
        _tvErrorMessage.setTypeface(rubik_regular);
        _tvErrorRemedy = (TextView) _mView.findViewById(R.id.tvErrorRemedy);
        _tvErrorRemedy.setTypeface(rubik_regular);
        Button adjust_wifi_settings_button = (Button) _mView.findViewById(R.id.btnAdjustWiFi);
        adjust_wifi_settings_button.setTypeface(rubik_regular);
        adjust_wifi_settings_button.setOnClickListener(this);
        // The adjust Wi-Fi button starts disabled and hidden.
        adjust_wifi_settings_button.setEnabled(false);
        adjust_wifi_settings_button.setVisibility(View.GONE);
        Button try_again_button = (Button) _mView.findViewById(R.id.btnTryAgain);
        try_again_button.setTypeface(rubik_regular);
        try_again_button.setOnClickListener(this);

        _btnSetupCompleteContinue = (Button) _mView.findViewById(R.id.btnContinue);
        _btnSetupCompleteContinue.setTypeface(rubik_regular);
        _btnSetupCompleteContinue.setOnClickListener(this);

        // A deviceSsidRegex that is not blank is used as given, untrimmed. Only a blank one falls
        // back to DEFAULT_HOST_SCAN_REGEX.
        AMAPCore.SessionParameters parameters =
                new AMAPCore.SessionParameters(getContext());
        _scanRegex = ((!parameters.deviceSsidRegex.trim().isEmpty()) ? parameters.deviceSsidRegex : DEFAULT_HOST_SCAN_REGEX );
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);

        return _mView;
    }

    /**
     * Routes every button and the password link in the setup sections. Taps are ignored while the
     * drawer menu is open, so a press behind the menu does not move the flow.
     */
    @Override
    public void onClick( View v ) {
        if(MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            return;
        }
        switch( v.getId() ) {
            case R.id.btnCancel:
                AylaLog.i(LOG_TAG, "onClick: cancel setup button");
                hideSoftKeyboard();
                MainActivity.getInstance().onBackPressed();
                break;

            case R.id.btnStart:
                AylaLog.i(LOG_TAG, "onClick: start button");
                showScanLayout(true);
                break;

            // The check reads only the password variation bit (0x80). TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD is 0x81, and 0x81 & 0x80 is 0x80, so the field switches
            // to PERSON_NAME (0x60). Since 0x60 & 0x80 is 0, the next tap hides the password
            // again.
            case R.id.tvShowWapPasswordLink:    // toggle showing the WAP password
                AylaLog.i(LOG_TAG, "onClick: Show password, input type - " + _etWapData.getInputType());
                /* Establish if we will be showing or hiding the password */
                if( (_etWapData.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    _etWapData.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else {
                    // Changing the input type and transformation can fire the TextWatcher. The
                    // flag keeps the Next button state unchanged during that.
                    _ignoreTextChange = true;
                    _etWapData.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _etWapData.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    _ignoreTextChange = false;
                }
                // Changing the input type can move the cursor, so it is put back after the last
                // character.
                _etWapData.setSelection(_etWapData.getText().length());
                break;

            case R.id.btnNext:    // go to the next data entry view
               AylaLog.i(LOG_TAG, "onClick: next data button");
                goNextView();
                break;

            case R.id.btnScanSelectCancel:
                AylaLog.i(LOG_TAG, "onClick: cancel scan select button");
                hideSoftKeyboard();
                MainActivity.getInstance().onBackPressed();
                break;

            // Every device scan starts here, including the ones showScanLayout triggers with
            // callOnClick. Without coarse location permission it asks for it and stops, so the
            // user must press Re-scan again after granting. A new AylaSetup is built for each
            // scan.
            case R.id.btnReScan:
                AylaLog.i(LOG_TAG, "onClick: re-scan button");
                if (_aylaRegistration == null) {
                    AylaLog.e(LOG_TAG, "onClick: ayla registration instance not available");
                    MainActivity.getInstance().showAlertDialog(getString(R.string.sys_setup_unexpected_registration_popupBody), null);
                    return;
                }
                if (ActivityCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestScanPermissions();
                    return;
                }
                try {
                    _aylaSetup = new AylaSetup(AMAPCore.sharedInstance().getContext(), AMAPCore.sharedInstance().getSessionManager());
                    _aylaSetup.addListener(this);
                } catch (AylaError aylaError) {
                    AylaLog.e(LOG_TAG, "onClick: Failed to create AylaSetup object: " + aylaError);
                    MainActivity.getInstance().showAlertDialog(getString(R.string.sys_setup_bad_ayla_setup_instance_popupBody), null);
                    return;
                }
                // Clearing the adapter and header before scanning means a late tap cannot pick a
                // row from the previous results.
                _lvScanResultsList.setAdapter(null);  // purge the old scan results
                _tvScanListHeader.setVisibility(View.GONE);
                _vwScanListHeaderDivider.setVisibility(View.GONE);
                _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_searching_for_garbelia_devices_message).toUpperCase());
                _llScanSelectButtons.setVisibility(View.GONE);
                _pbScanProcess.setVisibility(View.VISIBLE);
                doScanForGarbeliaSystems();
                break;

            // _newRegisteredDeviceKey is set either by a successful registration or by finding the
            // device already registered. exitSetup clears it, so after a failure Continue only
            // shows a toast.
            case R.id.btnContinue:
                hideSoftKeyboard();
                if (_newRegisteredDeviceKey == null || _newRegisteredDeviceKey.isEmpty()) {
                    AylaLog.e(LOG_TAG, "onClick: setup complete, unable to open home page for a null device");
                    MainActivity.showToast(getResources().getString(R.string.sys_setup_continue_to_home_failure_message));
                } else {
                    AylaLog.i(LOG_TAG, "onClick: setup complete");
                    MainActivity.set_deviceKey(_newRegisteredDeviceKey);
                    MainActivity.getInstance().setAddingDeviceMode(false);
                    MainActivity.getInstance().onPostRegistrationContinue(_newRegisteredDeviceKey);
                }
                break;

            case R.id.btnAdjustWiFi:
                AylaLog.i(LOG_TAG, "onClick: adjust WiFi settings button");
                    showHomeWiFiLayout();
                break;

            // Restarts from a fresh device scan. Typed home network data is kept because only the
            // scan layout is shown.
            case R.id.btnTryAgain:
                AylaLog.i(LOG_TAG, "onClick: try again button");
                showScanLayout(true);
                break;

            default:
                AylaLog.e(LOG_TAG, "onClick: unknown view control id");
                break;
        }
    }

    /**
     * Shows the home network entry section with all dots cleared. It moves to Home_WiFi_Network
     * through gotoStateView, which loads the saved name and lights that state's dot. It then sets
     * Next from the trimmed text, and forces the soft keyboard open for typing.
     */
    private void showHomeWiFiLayout() {
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
        _llSysSetupStart.setVisibility(View.GONE);
        _llSysSetupWap.setVisibility(View.VISIBLE);
        _llSysSetupScan.setVisibility(View.GONE);
        _llSysSetupPairing.setVisibility(View.GONE);
        _llSysSetupError.setVisibility(View.GONE);

        clearDotViews();

        /* Update the current wifi pairing state */
        if( !MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Home_WiFi_Network) ) {
            gotoStateView(MainActivity.WifiPairingStates.Home_WiFi_Network);
        }


        updateDataLabelLayout(true, null);

        /* If there is text in the name field, enable the next button. */
        if( !_etWapData.getText().toString().trim().isEmpty() ) {
            enableButton(_btnNextData, true);
            _etWapData.setSelection(_etWapData.getText().length());
        } else {
            enableButton(_btnNextData, false);
        }
        _etWapData.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
                |InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if( imm != null ) {
            Log.i(LOG_TAG, "showHomeWiFiLayout: show the soft keyboard");
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Shows the device scan section and moves MainActivity to Scan_Select. With do_scan, it
     * refreshes the phone's network name first, so the later same-LAN check compares against the
     * network the scan started from. It then starts a scan through the Re-scan button.
     */
    private void showScanLayout(boolean do_scan) {
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
        _llSysSetupStart.setVisibility(View.GONE);
        _llSysSetupWap.setVisibility(View.GONE);
        _llSysSetupScan.setVisibility(View.VISIBLE);
        _llSysSetupPairing.setVisibility(View.GONE);
        _llSysSetupError.setVisibility(View.GONE);

        /* Update the current wifi pairing state */
        if( !MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Scan_Select) ) {
            MainActivity.getInstance().gotoWifiPairingState(MainActivity.WifiPairingStates.Scan_Select);
        }
        if(do_scan) {    // scan for wifi hosts
            // Gets the Wi-Fi manager again if onCreate failed to get it. Without one, the scan
            // still starts, but _mobileWifiNetwork keeps its previous value.
            if( _wifiManager != null ) {
                updateConnectionInfo();
                AylaLog.w(LOG_TAG, "showScanLayout: phone connected to " + _mobileWifiNetwork);
            } else {
                _wifiManager = (WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if( _wifiManager != null ) {
                    updateConnectionInfo();
                    AylaLog.w(LOG_TAG, "showScanLayout: phone connected to " + _mobileWifiNetwork);
                } else {
                    AylaLog.e(LOG_TAG, "showScanLayout: WiFi manager not available");
                }
            }
            // Goes through the Re-scan handler so the permission and registration checks apply
            // here too.
            _btnReScan.callOnClick();
        }
    }

    /**
     * Resets the pairing checklist: all rows blank with disabled label colors, progress bar on,
     * Continue hidden. The connect, scan, register and property steps then check each row as they
     * succeed. It also moves MainActivity to the Pairing state.
     */
    private void showPairingLayout() {
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
        _llSysSetupStart.setVisibility(View.GONE);
        _llSysSetupWap.setVisibility(View.GONE);
        _llSysSetupScan.setVisibility(View.GONE);
        _llSysSetupPairing.setVisibility(View.VISIBLE);
        _llSysSetupError.setVisibility(View.GONE);

        _tvPairingSubTitle.setText("");
        
        _ivSetupComplete.setVisibility(View.GONE);
        _btnSetupCompleteContinue.setVisibility(View.GONE);
        _pbPairingProcess.setVisibility(View.VISIBLE);
        _ivCullConnectChecked.setVisibility(View.GONE);
        _ivSysConnectChecked.setVisibility(View.GONE);
        _ivSysRegisteredChecked.setVisibility(View.GONE);
        _ivPairingCompleteChecked.setVisibility(View.GONE);

        _ivCullConnectBlank.setVisibility(View.VISIBLE);
        _ivSysConnectBlank.setVisibility(View.VISIBLE);
        _ivSysRegisteredBlank.setVisibility(View.VISIBLE);
        _ivPairingCompleteBlank.setVisibility(View.VISIBLE);

        _tvCullConnectLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_disabled));
        _tvSysConnectLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_disabled));
        _tvSysRegisteredLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_disabled));
        _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_disabled));

        MainActivity.getInstance().gotoWifiPairingState(MainActivity.WifiPairingStates.Pairing);
    }

    /**
     * Shows the error section with a cancel overflow icon and fills the message and remedy from
     * _pairingError. A value with no matching branch, such as Error_None, leaves the texts from
     * the previous error.
     */
    private void showErrorLayout() {
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.cancel);
        _llSysSetupStart.setVisibility(View.GONE);
        _llSysSetupWap.setVisibility(View.GONE);
        _llSysSetupScan.setVisibility(View.GONE);
        _llSysSetupPairing.setVisibility(View.GONE);
        _llSysSetupError.setVisibility(View.VISIBLE);

        /* Update the current wifi pairing state */
        MainActivity.getInstance().gotoWifiPairingState(MainActivity.WifiPairingStates.Pairing_Error);

        // Underscores become spaces for the log, so Connect_To_Device_Failure is logged as
        // "Connect To Device Failure".
        AylaLog.v(LOG_TAG, "Pairing error: " + _pairingError.toString().replace("_", " "));
        if (_pairingError.equals(PairingErrorMode.Ap_Cancel)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_ap_cancel_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_ap_cancel_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Devices_Scan_Error)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_devices_scan_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_devices_scan_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Connect_To_Device_Failure)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_connect_to_garbelia_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_connect_to_garbelia_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Connect_To_Original_Network_Failure)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_reconnect_original_network_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_reconnect_original_network_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Device_Failed_To_Get_WiFi_Networks)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_no_wifi_networks_found_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_no_wifi_networks_found_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Connect_To_Service_Failure_Bad_Password)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_ap_bad_password_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_ap_bad_password_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Connect_To_Service_Failure)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_confirm_connect_service_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_confirm_connect_service_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Device_Registration_Type_Invalid)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_registration_type_invalid_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_registration_type_invalid_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Device_Different_Lan)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_different_lan_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_different_lan_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Failed_To_Get_Registration_Candidates)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_failed_candidates_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_failed_candidates_remedy));
        } else if (_pairingError.equals(PairingErrorMode.Device_Notifications_Update_Failure)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_notifications_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_notifications_remedy));
        }  else if (_pairingError.equals(PairingErrorMode.Device_Registration_Failure)) {
            _tvErrorMessage.setText(getString(R.string.sys_setup_error_registration_msg));
            _tvErrorRemedy.setText(getString(R.string.sys_setup_error_registration_remedy));
        }
    }

    /* ***  User next button pressed, end of row check  *** */
    public void goNextView() {
        Log.i(LOG_TAG, "goNextView()");
        /* Validate new WAP name to add */
        if( _etWapData.getText().toString().trim().isEmpty() ) {
            MainActivity.showToast( String.format( getString( R.string.new_account_missing_data_msg ), MainActivity.getInstance().getWifiPairingState().toString().replace( "_", " ") ) );
        } else {
            // there is data in the current item state - move forward through the item list
            // at the end of the list, show the Scan_Select layout
            getWapDataUpdateUI( MainActivity.WifiPairingStateDirection.Next );
        }
    }

/********************************************************* *************************************************
 * gotoStateView:
 *
 * This function will jump to the given wifi pairing state and set up the dot views and data entry
 * field for that state.
 *
 * Input:    WifiPairingStates state - The state to go to
 *
 * Output:    None.
 *
 *************************************************** ********************************************* *****/

    private void gotoStateView( MainActivity.WifiPairingStates state ) {
        MainActivity.getInstance().gotoWifiPairingState(state);
        int newStateCardVal = MainActivity.getInstance().getWifiPairingState().ordinal();
        String newStateAsString = MainActivity.getInstance().getWifiPairingState().toString().replace( "_", " ").toUpperCase();

        /* Since we are changing views, we need to disable the text changed listener */
        _ignoreTextChange = true;
        updateDataLabelLayout(true, null);

        /* Update the layout according the current position within the data entry list */
        enableButton(_btnNextData, false);

        /* Update the next button and name field according to the current position in the data entry list */
        _etWapData.setTextColor(getResources().getColor(R.color.grey_black_1000));
        _etWapData.setTransformationMethod(null); // Don't obscure the characters as the user types
        _etWapData.setHint(""); // No hint

        /* We are done with the UI set up, so we can enable the text changed listener */
        _tvWapDataLabel.setText(newStateAsString);
        // The flag is lowered before setText on purpose: loading a non-empty saved value runs the
        // watcher and enables Next. For example, a saved name "Home" has length 4, so Next becomes
        // enabled.
        _ignoreTextChange = false;

        /* indicate new item dots */
        _dotViews[newStateCardVal -1].getBackground().setColorFilter( getResources().getColor( R.color.view_selected_dot ), PorterDuff.Mode.SRC_IN );

        /* Check if we need to add the password visibility toggle */
        if( MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Home_WiFi_Network)) {
            _tvWapDataInstructions.setText( getString( R.string.sys_setup_wap_name_instructions) );
            _tvShowWapPasswordLink.setVisibility( View.GONE );
            _etWapData.setInputType( InputType.TYPE_TEXT_VARIATION_PERSON_NAME );
            _etWapData.setText(_homeWapName.trim());
        } else if( MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Home_WiFi_Password)) {
            _tvWapDataInstructions.setText( getString( R.string.sys_setup_wap_passwd_instructions) );
            _tvShowWapPasswordLink.setVisibility( View.VISIBLE );

            /* Set the password field so that the characters are obscured as the user types */
            _ignoreTextChange = true;    // Make sure there is no UI interaction with the TextWatcher that is attached
            _etWapData.setInputType( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD );
            _etWapData.setTransformationMethod(PasswordTransformationMethod.getInstance() ); // Obscure the characters as the user types
            _ignoreTextChange = false;
            _etWapData.setText(_wapPassword.trim());
        }
        /* Then set the cursor position */
        _etWapData.setSelection( _etWapData.getText().length() );
    }


/********************************************************* *************************************************
 * getWapDataUpdateUI:
 *
 * Move the wifi pairing state in the given direction, save the data entered for the state being left
 * and set up the dot views and data entry field for the new state. Past the last data entry state,
 * the scan layout is shown.
 *
 * Input:    WifiPairingStateDirection direction - Indicates the direction the user had selected
 *
 * Output:    None.
 *
 *************************************************** ********************************************* *****/

    private void getWapDataUpdateUI( MainActivity.WifiPairingStateDirection direction ) {
        /* Move to the next or previous state */
        MainActivity.getInstance().setWifiPairingState(direction);
        // Next from the password state lands on Scan_Select, so the field still holds the password
        // at this point. It is saved before the scan replaces this section.
        if( MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Scan_Select)) {
            _wapPassword = _etWapData.getText().toString().trim();    // save the home WAP password
            AylaLog.i(LOG_TAG, "Got home wifi password");
            hideSoftKeyboard();
            showScanLayout(true);
        } else {    /* Update the next button and new item name field */
            _ignoreTextChange = true;
            _etWapData.setTextColor(getResources().getColor(R.color.grey_black_1000));
            _etWapData.setTransformationMethod(null); // Don't obscure the characters as the user types
            _etWapData.setHint(""); // No hint
            _ignoreTextChange = false;

            /* show the information view layout */
            updateDataLabelLayout(true, null);

            /* Update the layout according the current position within the new item list */
            enableButton(_btnNextData, false);
            int newStateCardVal = MainActivity.getInstance().getWifiPairingState().ordinal();
            String newStateAsString = MainActivity.getInstance().getWifiPairingState().toString().replace("_", " ").toUpperCase();
            _tvWapDataLabel.setText(newStateAsString);

            /* indicate new item dots */
            _dotViews[newStateCardVal - 1].getBackground().setColorFilter(getResources().getColor(R.color.view_selected_dot), PorterDuff.Mode.SRC_IN);

            /* Set up the data entry field for the new state */
            if(MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Home_WiFi_Network)) {
                _tvWapDataInstructions.setText(getString(R.string.sys_setup_wap_name_instructions));
                _tvShowWapPasswordLink.setVisibility( View.GONE );
                // Going Next into the name state clears dot 0. Going back from the password state
                // clears the next dot up, which belongs to the state just left.
                if( direction.equals( MainActivity.WifiPairingStateDirection.Next ) ) {  // coming from the next view
                    /* Turn off the previous view dot view */
                    _dotViews[0].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {    // coming from the Home_WiFi_Password view
                    // The field still holds the password typed in the state being left, so it is
                    // stored before the saved name overwrites it.
                    _wapPassword = _etWapData.getText().toString().trim();    // save the home WAP password
                    AylaLog.i(LOG_TAG, "Got home wifi password");
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _etWapData.setInputType( InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        |InputType.TYPE_TEXT_VARIATION_PERSON_NAME );
                _etWapData.setText(_homeWapName.trim());
            } else if(MainActivity.getInstance().getWifiPairingState().equals(MainActivity.WifiPairingStates.Home_WiFi_Password)) {
                _tvWapDataInstructions.setText(getString(R.string.sys_setup_wap_passwd_instructions));
                _tvShowWapPasswordLink.setVisibility( View.VISIBLE );
                if( direction.equals( MainActivity.WifiPairingStateDirection.Next ) ) {  // coming from the next view
                    // The field still holds the name typed in the state being left, so it is
                    // stored before the saved password overwrites it.
                    _homeWapName = _etWapData.getText().toString().trim();    // save the home WAP name
                    AylaLog.i(LOG_TAG, "Got home wifi network name: " + _homeWapName);
                    /* Turn off the previous view dot view */
                    _dotViews[newStateCardVal -2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {    // coming from the Scan_Select view
                    /* Turn off the previous view dot view */
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }

                /* Set the password field so that the characters are obscured as the user types */
                _ignoreTextChange = true;    // Make sure there is no UI interaction with the TextWatcher that is attached
                _etWapData.setInputType( InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD );

                _etWapData.setTransformationMethod( PasswordTransformationMethod.getInstance() ); // Obscure the characters as the user types
                _ignoreTextChange = false;
                // As in gotoStateView, loading the text after the flag is lowered lets the watcher
                // enable Next when a password was saved earlier.
                _etWapData.setText(_wapPassword.trim());
            }
            /* Then set the cursor position */
            _etWapData.setSelection( _etWapData.getText().length() );
        }
    }

    /* ***  Enable button based on state  *** */
    public void enableButton( Button button, boolean enable ) {
        button.setEnabled( enable );
        /* Enable the button and set the proper alpha transparency level */
        if( enable ) {
            button.setAlpha( 1.0f );
        } else {    /* Disable the button and set the proper alpha transparency */
            button.setAlpha( 0.5f );
        }
    }

/********************************************************* *************************************************
 * updateDataLabelLayout:
 *
 * Change the UI layout and field based on whether the entered data is valid and accepted, or errors have
 * been detected. The error state (Red) will be in effect until the next value is entered after a
 * successful validation
 *
 * Input:    boolean valid - Indicates whether the data entered is valid
 *        String feedbackMsg - Message to the user indicating a possible reason for the rejection
 *
 * Output:    None.
 *
 ********************************************************************************************************/

    private void updateDataLabelLayout( boolean fieldValid, String feedbackMsg ) {
        if( fieldValid ) {    /* Update the background color and hide any error messages */
            _llWapData.setBackgroundColor( getResources().getColor( R.color.grey_white_1000 ) );
            _tvWapDataMsg.setVisibility(View.GONE);
            _tvWapDataLabel.setVisibility(View.VISIBLE);
        } else {    /* Update the background color and set the error message */
            _llWapData.setBackgroundColor( getResources().getColor( R.color.new_account_field_invalid ) );
            _tvWapDataMsg.setText(feedbackMsg);
            _tvWapDataLabel.setVisibility(View.GONE);
            _tvWapDataMsg.setVisibility(View.VISIBLE);
        }
    }

    /* Hide the soft keyboard in the event it is visible at the time the user presses the navigation arrow or the ENTER LINE button.*/
    private void hideSoftKeyboard() {
        Log.i(LOG_TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout _layout = (LinearLayout) _mView.findViewById( R.id.systemSetup );
        if( imm != null ) {
            imm.hideSoftInputFromWindow(_layout.getWindowToken(), 0);
        }
    }

    /* An utility function to clear all dot views */
    private void clearDotViews() {
        for( View view : _dotViews) {
            view.getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
        }
    }

    /* Runtime permissions */
    private void requestScanPermissions() {
        AylaLog.d(LOG_TAG, "requestScanPermissions:");
        ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }

    // Called by the choose access point dialog with the network the device should connect to.
    // An empty access point means none was selected.
    @Override
    public void choseAccessPoint(String accessPoint, String security, String password) {
        AylaLog.d(LOG_TAG, "choseAccessPoint: dialog dismissed");
        _chooseAPDialog = null;
        if ((accessPoint == null) || (accessPoint.isEmpty())) {
            AylaLog.w(LOG_TAG, "choseAccessPoint: no access point selected");
            showScanLayout(false);
            connectMobileToOriginalNetwork();
        } else {
            AylaLog.d(LOG_TAG, "choseAccessPoint: " + accessPoint + "[" + security + "]");
            _deviceChosenSsid = accessPoint;
            _setupToken = ObjectUtils.generateRandomToken(8);

            connectDeviceToService(accessPoint, password, _setupToken);
        }
    }

    /**
     * Scans the phone's Wi-Fi for SSIDs matching _scanRegex. It needs Wi-Fi enabled and an
     * _aylaSetup created by Re-scan. Found devices go to handleScanResults. Finding none only
     * restores the buttons with a message, while a scan error ends setup with Devices_Scan_Error.
     */
    private void doScanForGarbeliaSystems() {
        AylaConnectivity connectivity = new AylaConnectivity(getContext());
        // With Wi-Fi off, it restores the buttons and the normal subtitle so the user can press
        // Re-scan after turning Wi-Fi on. No error is recorded.
        if (!connectivity.isWifiEnabled()) {
            AylaLog.w(LOG_TAG, "doScanForGarbeliaSystems: wifi not enabled");
            _pbScanProcess.setVisibility(View.GONE);
            _llScanSelectButtons.setVisibility(View.VISIBLE);
            _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_scan_select_subtitle));
            MainActivity.getInstance().showAlertDialog(getString(R.string.sys_setup_wifi_not_enabled_popupBody), null);
            return;
        }
        AylaLog.d(LOG_TAG, "doScanForGarbeliaSystems:");
        _aylaSetup.scanForAccessPoints(10, new Predicate<ScanResult>() {
            @Override
            public boolean apply(ScanResult scanResult) {
                // String.matches needs the whole SSID to match one alternative. For example,
                // Garbelia-0123456789AB matches, but Garbelia-0123456789ABx and Garbelia-12345 do
                // not.
                return scanResult.SSID.matches(_scanRegex);
            }
        }, new Response.Listener<ScanResult[]>() {
            @Override
            public void onResponse(ScanResult[] results) {
                _pbScanProcess.setVisibility(View.GONE);
                _llScanSelectButtons.setVisibility(View.VISIBLE);
                if( (results == null) || (results.length == 0) ) {
                    AylaLog.w(LOG_TAG, "scanForAccessPoints: no devices found");
                    MainActivity.showToast(getString(R.string.sys_setup_no_devices_found_scan));
                    _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_no_devices_found_scan).toUpperCase());
                } else {
                    // Removes every saved phone profile whose unquoted SSID equals a found device
                    // SSID, and saves the configuration after each removal. With no manager or no
                    // saved profiles, the inner loop is skipped but apNames is still filled.
                    List<WifiConfiguration> list = null;
                    int i;
                    /* If the phone has a saved configuration for a found device access point, remove it */
                    if (_wifiManager != null) {
                        list = _wifiManager.getConfiguredNetworks();
                    }
                    String apNames[] = new String[results.length];
                    for (i = 0; i < results.length; i++) {
                        apNames[i] = results[i].SSID;
                        if ((list == null) || (list.isEmpty())) {
                            continue;
                        }
                        for (WifiConfiguration j : list) {
                            // Saved configurations store the SSID in quotes, so the quotes are
                            // stripped before comparing. For example, "\"Garbelia-0123456789AB\""
                            // compares as Garbelia-0123456789AB.
                            if (results[i].SSID.equals(j.SSID.replaceAll("^\"|\"$", ""))) // remove the enclosing quotes
                            {
                                AylaLog.w(LOG_TAG, "scanForAccessPoints: forgetting access point " + results[i].SSID);
                                _wifiManager.removeNetwork(j.networkId);
                                _wifiManager.saveConfiguration();
                            }
                        }
                    }
                    // The loop uses continue, never break, so i equals results.length here. Three
                    // results are logged as "found 3 devices".
                    AylaLog.i(LOG_TAG, "scanForAccessPoints: found " + i + " devices - " + Arrays.toString(apNames));
                    _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_scan_select_subtitle));
                    handleScanResults(results);
                }
            }}, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    _pbScanProcess.setVisibility(View.GONE);
                    _llScanSelectButtons.setVisibility(View.VISIBLE);
                    _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_error_devices_scan_msg).toUpperCase());
                    String errorMessage = getString(R.string.sys_setup_error_devices_scan_msg);
                    try {
                        AylaLog.e(LOG_TAG, "scanForAccessPoints: error " + error.getErrorType() + ", " + error.getDetailMessage());
                        errorMessage = error.getDetailMessage();
                    } catch (Exception e) {
                        AylaLog.e(LOG_TAG, "scanForAccessPoints: error, error info not available");
                    }
                    MainActivity.showToast(errorMessage);
                    // The error is recorded before exitSetup, which shows the error section only
                    // when _pairingError is not Error_None.
                    _pairingError = PairingErrorMode.Devices_Scan_Error;
                    exitSetup();
                }
            });
    }

    /**
     * Static helper that closes MainActivity's wait dialog when the activity exists. The stack
     * frame at index 3 is read only to log which method called it.
     */
    private static void dismissWaitDialog() {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        Log.d(LOG_TAG, "dismissWaitDialog: called from " + stacktrace[3].getMethodName());
        MainActivity activity = MainActivity.getInstance();
        if(activity != null) {
            activity.dismissWaitDialog();
        }
    }

    /**
     * Common end path for every failure and for onDetach. It closes the wait dialog and forgets
     * the registered key and chosen SSID. It tells AylaSetup to exit only while _needsExit is set,
     * and shows the error section when an error is recorded. Then it fetches the registration
     * service and phone network info again for the next attempt.
     */
    private void exitSetup() {
        dismissWaitDialog();
        _newRegisteredDeviceKey = null;
        _deviceChosenSsid = null;
        if(_aylaSetup != null && _needsExit) {
            // The listener is removed before AylaSetup.exitSetup, so no Wi-Fi state change during
            // teardown reaches this fragment. The exit result is only logged.
            _aylaSetup.removeListener(GarbeliaSystemSetupFragment.this);
            _aylaSetup.exitSetup(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    AylaLog.d(LOG_TAG, "AylaSetup.exitSetup returned success");
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(LOG_TAG, "AylaSetup.exitSetup returned " + error);
                }
            });
        }
        if((_pairingError != null)  && !_pairingError.equals(PairingErrorMode.Error_None)) {
            showErrorLayout();
        }
        // The same re-fetch as onCreate, so a Try Again scan starts with the network the phone is
        // on now.
        try {
            _aylaRegistration = AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration();
            _wifiManager = (WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            updateConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the results so row positions map to ScanResults, fills the list with their SSIDs and
     * shows the header. It then sizes the list to the item layout's width. It needs at least one
     * result, since it reads row 0, and the scan callback only calls it then.
     */
    private void handleScanResults(ScanResult [] scanResults) {
        _hostScanResults = scanResults;
        String apNames[] = new String[scanResults.length];
        for (int i = 0; i < scanResults.length; i++) {
            apNames[i] = scanResults[i].SSID;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(),
                R.layout.scan_list_item_single_choice, R.id.text1, apNames);
        _lvScanResultsList.setAdapter(adapter);
        _tvScanListHeader.setVisibility(View.VISIBLE);
        _vwScanListHeaderDivider.setVisibility(View.VISIBLE);
        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.scan_list_item_single_choice, null);
        TextView itemText = (TextView) view.findViewById(R.id.text1);
        AylaLog.i(LOG_TAG, "handleScanResults: first item in the scan list results - " + _lvScanResultsList.getItemAtPosition(0).toString());
        itemText.setText(_lvScanResultsList.getItemAtPosition(0).toString());
        LinearLayout.LayoutParams lpItem = (LinearLayout.LayoutParams) itemText.getLayoutParams();
        LinearLayout.LayoutParams lpListView = (LinearLayout.LayoutParams) _lvScanResultsList.getLayoutParams();
        lpListView.width = lpItem.width;
        _lvScanResultsList.setLayoutParams(lpListView);
    }

    /**
     * Joins the phone to the tapped device access point. On success it records that AylaSetup
     * needs an exit, keeps the setup device for its DSN, checks the first checklist row and asks
     * the device to scan. Failure ends setup with Connect_To_Device_Failure.
     */
    private void connectToDeviceAP(ScanResult scanResult ) {
        AylaLog.d(LOG_TAG, "connectToDeviceAP: SSID - " + scanResult.SSID + " with " + scanResult.capabilities);
        _tvPairingSubTitle.setText(getString(R.string.connecting_to_device_body).toUpperCase());
        _aylaSetup.connectToNewDevice(scanResult.SSID, 15,
                new Response.Listener<AylaSetupDevice>() {
                    @Override
                    public void onResponse(AylaSetupDevice setupDevice) {
                        AylaLog.d(LOG_TAG, "connectToNewDevice: set _needsExit");
                        // From here on the phone may be on the device network. Any later failure
                        // or detach must call AylaSetup.exitSetup, which this flag enables.
                        _needsExit = true;
                        _setupDevice = setupDevice;
                        AylaLog.d(LOG_TAG, "connectToNewDevice: calling deviceScanForNetworks" +
                                ", setup device = " + setupDevice.toString());
                        _ivCullConnectBlank.setVisibility(View.GONE);
                        _ivCullConnectChecked.setVisibility(View.VISIBLE);
                        _tvCullConnectLabel.setTextColor(getResources().getColor(R.color.grey_white_1000));
                        _tvPairingSubTitle.setText(getString(R.string.sys_setup_scan_for_network_aps_body).toUpperCase());
                        deviceScanForNetworks();
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        String error_message = getString(R.string.wifi_connect_failed);
                        // A null error or a null error type throws inside the try, and the generic
                        // connect-failed text stays as the toast.
                        try {
                            AylaLog.e(LOG_TAG, "connectToNewDevice: failed, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            error_message = error.getDetailMessage();
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "connectToNewDevice: failed, error info unavailable");
                        }
                        MainActivity.showToast(error_message);
                        _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_connect_to_garbelia_msg).toUpperCase());
                        _pairingError = PairingErrorMode.Connect_To_Device_Failure;
                        exitSetup();
                    }
                });
    }

    /**
     * Asks the connected device to scan for Wi-Fi networks. Success fetches the list, and failure
     * ends setup with Device_Failed_To_Get_WiFi_Networks.
     */
    private void deviceScanForNetworks() {
        AylaLog.d(LOG_TAG, "deviceScanForNetworks: scanning for wifi networks");
        _aylaSetup.startDeviceScanForAccessPoints(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                AylaLog.d(LOG_TAG, "startDeviceScanForAccessPoints: found wifi networks");
                fetchDeviceScannedNetworks();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getString(R.string.sys_setup_error_no_wifi_networks_found_msg);
                try {
                    AylaLog.e(LOG_TAG, "startDeviceScanForAccessPoints: error scanning for wifi networks, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                    errorMessage = error.getDetailMessage();
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "startDeviceScanForAccessPoints: error scanning for wifi networks, error info unavailable");
                }
                MainActivity.showToast(errorMessage);
                _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_no_wifi_networks_found_msg).toUpperCase());
                _pairingError = PairingErrorMode.Device_Failed_To_Get_WiFi_Networks;
                exitSetup();
            }
        });
    }

    /**
     * Fetches the networks the device found, dropping any with a null SSID or one starting with
     * "Ayla-". For example, "Ayla-1234" is dropped and "HomeNet" is kept. It then picks the target
     * network automatically or through the dialog.
     */
    private void fetchDeviceScannedNetworks() {
        AylaLog.d(LOG_TAG, "fetchDeviceScannedNetworks:");

        /* ignore SSID's starting with Ayla- */
        final Predicate<AylaWifiScanResults.Result> filter =
                new Predicate<AylaWifiScanResults.Result>() {
            @Override
            public boolean apply(AylaWifiScanResults.Result result) {
                if ( (result.ssid != null) && !result.ssid.startsWith("Ayla-") ) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // If a home name was typed and a result's trimmed SSID equals it, the device is sent there
        // with the typed password and no dialog. For example, "MyHome" matches " MyHome ". An
        // empty name always opens the dialog. Any exception while checking ends setup as a network
        // fetch failure.
        _aylaSetup.fetchDeviceAccessPoints(filter, new Response.Listener<AylaWifiScanResults>() {
            @Override
            public void onResponse(AylaWifiScanResults scan_results) {
                AylaLog.d(LOG_TAG, "fetchDeviceAccessPoints: success, show chooseAccessPoint dialog");
                try {
                    boolean foundMatchingHomeWap = false;
                    for (AylaWifiScanResults.Result result : scan_results.results) {
                        if (!_homeWapName.trim().isEmpty() && result.ssid.trim().equals(_homeWapName.trim())) { // have we found a matching wifi network?
                            foundMatchingHomeWap = true;
                            break;
                        }
                    }
                    if (!foundMatchingHomeWap) {    // did we find a matching home WAP?
                        chooseAccessPoint(scan_results);
                    } else {
                        AylaLog.d(LOG_TAG, "fetchDeviceAccessPoints: found home network in WAP scan results, using SSID: " + _homeWapName.trim());
                        _setupToken = ObjectUtils.generateRandomToken(8);
                        connectDeviceToService(_homeWapName.trim(), _wapPassword.trim(), _setupToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AylaLog.e(LOG_TAG, "fetchDeviceAccessPoints: error fetching wifi networks to connect to");
                    MainActivity.showToast(getString(R.string.sys_setup_error_no_wifi_networks_found_msg));
                    _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_no_wifi_networks_found_msg).toUpperCase());
                    _pairingError = PairingErrorMode.Device_Failed_To_Get_WiFi_Networks;
                    exitSetup();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getString(R.string.sys_setup_error_no_wifi_networks_found_msg);
                try {
                    AylaLog.e(LOG_TAG, "fetchDeviceAccessPoints: error fetching wifi networks to connect to, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                    errorMessage = error.getDetailMessage();
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "fetchDeviceAccessPoints: error fetching wifi networks to connect to, error info unavailable");
                }
                MainActivity.showToast(errorMessage);
                _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_no_wifi_networks_found_msg).toUpperCase());
                _pairingError = PairingErrorMode.Device_Failed_To_Get_WiFi_Networks;
                exitSetup();
            }
        });
    }

    /**
     * Registers for data model events so processDeviceOrPropertyChange can see when the new
     * device's properties arrive. The registration success handlers call it just before arming the
     * timeout.
     */
    private void startListening() {
        if (_dataModel != null) {
            AylaLog.i(LOG_TAG, "startListening:");
            _dataModel.addGarbeliaListener(this);
        }
    }

    /**
     * Used after property initialization and in onDestroy, so no further data model events reach
     * this fragment.
     */
    private void stopListening() {
        if (_dataModel != null) {
            AylaLog.i(LOG_TAG, "stopListening:");
            _dataModel.removeGarbeliaListener(this);
        }
    }

    /**
     * Shows the network choice dialog only if none is open. It is not cancelable, so it ends only
     * through choseAccessPoint. The results are saved so a wrong password can reopen it, and the
     * phone's SSID and BSSID are passed along.
     */
    private void chooseAccessPoint(AylaWifiScanResults scanResults) {
        if (_chooseAPDialog == null) {
            AylaLog.d(LOG_TAG, "chooseAccessPoint: show");
            _savedScanResults = scanResults;
            _chooseAPDialog = GarbeliaChooseAPDialog.newInstance(scanResults.results, _ssid, _bssid );
            _chooseAPDialog.setListener(this);
            _chooseAPDialog.setCancelable(false);
            _chooseAPDialog.show( MainActivity.getInstance().getSupportFragmentManager(), "ap" );
        } else {
            AylaLog.w(LOG_TAG, "chooseAccessPoint: already showing");
        }
    }

    /**
     * Sends the device to the given network with the setup token, adding the phone's last known
     * location when it can get one. Success or any error other than a bad key continues to
     * reconnect the phone and confirm the device. A bad key reopens the network dialog instead.
     */
    private void connectDeviceToService(String ssid, String password, String setupToken) {
        AylaLog.d(LOG_TAG, "connectDeviceToService: using wifi network " + ssid);
        boolean gpsEnabled;
        boolean netEnabled;
        boolean locationAcquired = false;
        double lat = 0;
        double lng = 0;
        String locationProvider;
        LocationManager locationManager = (LocationManager) MainActivity.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // A missing LocationManager counts as both providers off, so no location is sent.
        gpsEnabled = ((locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? true : false;
        netEnabled = ((locationManager != null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ? true : false;
        _tvPairingSubTitle.setText(getString(R.string.connecting_to_network_body).toUpperCase());
        if(!gpsEnabled && !netEnabled) {
            AylaLog.i(LOG_TAG, "connectDeviceToService: gps not required ");
        } else {
            // getBestProvider with enabledOnly false and an empty Criteria may name a provider
            // that is off, so getLastKnownLocation can return null. In that case no location is
            // sent.
            locationProvider = locationManager.getBestProvider( criteria, false );
            if (ActivityCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestScanPermissions();
            } else {
                Location location = locationManager.getLastKnownLocation(locationProvider);
                if (location != null) {
                    locationAcquired = true;
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                }
            }
        }
        // locationAcquired ? lat : null boxes lat into a Double, so the SDK gets either real
        // coordinates or null for both values.
        _aylaSetup.connectDeviceToService(ssid, password, setupToken, locationAcquired ? lat : null, locationAcquired ? lng : null, 30, new Response.Listener<AylaWifiStatus>() {
            @Override
            public void onResponse(AylaWifiStatus response) {
                AylaLog.d(LOG_TAG, "connectDeviceToService: device connection to service ok");
                _tvPairingSubTitle.setText(getString(R.string.confirm_new_device_body).toUpperCase());
                AylaLog.d(LOG_TAG, "connectDeviceToService: calling connectMobileToOriginalNetworkAndConfirmDeviceConnection...");
                connectMobileToOriginalNetworkAndConfirmDeviceConnection(_setupDevice.getDsn(), setupToken);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                if( error != null) {
                    AylaLog.e(LOG_TAG, "connectDeviceToService: error - " + error.getDetailMessage());
                    // try to catch only a bad password error
                    try {
                        // Only detail text containing "IncorrectKey" or "InvalidKey" counts as a
                        // wrong password. The user gets a toast naming the SSID and picks again
                        // from the saved list, and the setup token is replaced on the next choice.
                        if( (error.getDetailMessage().contains("IncorrectKey")) || (error.getDetailMessage().contains("InvalidKey"))) {
                            AylaLog.e(LOG_TAG, "connectDeviceToService: invalid password catch only");
                            MainActivity.showToast(getString(R.string.sys_setup_wifi_network_bad_password_message, ssid));
                            chooseAccessPoint(_savedScanResults);
                            return;
                        }
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                        AylaLog.e(LOG_TAG, "connectDeviceToService: error detail unavailable for error type " + error.getErrorType());
                    }
                } else {
                    AylaLog.e(LOG_TAG, "connectDeviceToService: failed, error info unavailable");
                }
                // Every other error still reconnects the phone and asks the service to confirm. A
                // device that did not connect then surfaces as a confirmation failure.
                _tvPairingSubTitle.setText(getString(R.string.confirm_new_device_body).toUpperCase());
                connectMobileToOriginalNetworkAndConfirmDeviceConnection(_setupDevice.getDsn(), setupToken);
            }
        });
    }

    /**
     * Used when the dialog closed with no network chosen. The scan section shows a reconnect
     * message while AylaSetup puts the phone back on its original network within 20 seconds.
     * Success starts a fresh scan, and failure ends setup with
     * Connect_To_Original_Network_Failure.
     */
    private void connectMobileToOriginalNetwork() {
        AylaLog.d(LOG_TAG, "connectMobileToOriginalNetwork:");
        _lvScanResultsList.setAdapter(null);  // purge the old scan results
        _tvScanListHeader.setVisibility(View.GONE);
        _vwScanListHeaderDivider.setVisibility(View.GONE);
        _tvScanSelectSubTitle.setText(getString(R.string.sys_setup_reconnect_original_network_message).toUpperCase());
        _llScanSelectButtons.setVisibility(View.GONE);
        _pbScanProcess.setVisibility(View.VISIBLE);
        final int reconnect_seconds = 20;
        _aylaSetup.reconnectToOriginalNetwork(reconnect_seconds, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                AylaLog.d(LOG_TAG, "reconnectToOriginalNetwork: success");
                showScanLayout(true);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMsg = getString(R.string.sys_setup_error_reconnect_original_network_msg);
                try {
                    AylaLog.e(LOG_TAG, "reconnectToOriginalNetwork: failed, error type - " + error.getErrorType().toString() + ", error - " + error.getDetailMessage());
                    errorMsg = error.getDetailMessage();
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "reconnectToOriginalNetwork: failed, error info unavailable");
                }
                MainActivity.showToast(errorMsg);
                _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_reconnect_original_network_msg));
                _pairingError = PairingErrorMode.Connect_To_Original_Network_Failure;
                exitSetup();
            }
        });
    }

    /**
     * Same reconnect as connectMobileToOriginalNetwork, but success goes on to confirm that the
     * device reached the service, using its DSN and setup token. The phone must be back on its own
     * network first, because confirmation queries the service.
     */
    private void connectMobileToOriginalNetworkAndConfirmDeviceConnection(final String dsn, final String setupToken) {
        AylaLog.d(LOG_TAG, "connectMobileToOriginalNetworkAndConfirmDeviceConnection: device dsn - " + dsn + ", setup token - " + setupToken);
        final int reconnect_seconds = 20;
        _aylaSetup.reconnectToOriginalNetwork(reconnect_seconds, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                AylaLog.d(LOG_TAG, "reconnectToOriginalNetwork: success");
                confirmDeviceConnection(dsn, setupToken);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMsg = getString(R.string.sys_setup_error_reconnect_original_network_msg);
                try {
                    AylaLog.e(LOG_TAG, "reconnectToOriginalNetwork: failed, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                    errorMsg = error.getDetailMessage();
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "reconnectToOriginalNetwork: failed, error info unavailable");
                }
                MainActivity.showToast(errorMsg);
                _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_reconnect_original_network_msg));
                _pairingError = PairingErrorMode.Connect_To_Original_Network_Failure;
                exitSetup();
            }
        });
    }

    /**
     * Asks the service to confirm the device connected with this setup token, within 20 seconds.
     * It maps the reported registration type, checks the second checklist row, and then either
     * registers a new device or finishes for one already registered. Failure ends setup with
     * Connect_To_Service_Failure.
     */
    private void confirmDeviceConnection(final String dsn, final String setupToken) {
        final int timeout_seconds = 20;
        AylaLog.d(LOG_TAG, "confirmDeviceConnection: check");
        _aylaSetup.confirmDeviceConnected(timeout_seconds, dsn, setupToken,
                new Response.Listener<AylaSetupDevice>() {
                    @Override
                    public void onResponse(AylaSetupDevice setupDevice) {
                        AylaLog.d(LOG_TAG, "confirmDeviceConnected: success");
                        // A null type keeps the previous _registrationType, and an unrecognised
                        // string becomes SameLan. For example, "AP-Mode" maps to APMode and "Foo"
                        // maps to SameLan.
                        if(setupDevice.getRegistrationType() != null) {
                            switch (setupDevice.getRegistrationType()) {
                                case "None":
                                    _registrationType = AylaDevice.RegistrationType.None;
                                    break;
                                case "Same-LAN":
                                    _registrationType = AylaDevice.RegistrationType.SameLan;
                                    break;
                                case "Button-Push":
                                    _registrationType = AylaDevice.RegistrationType.ButtonPush;
                                    break;
                                case "AP-Mode":
                                    _registrationType = AylaDevice.RegistrationType.APMode;
                                    break;
                                case "Display":
                                    _registrationType = AylaDevice.RegistrationType.Display;
                                    break;
                                case "Dsn":
                                    _registrationType = AylaDevice.RegistrationType.DSN;
                                    break;
                                case "Node":
                                    _registrationType = AylaDevice.RegistrationType.Node;
                                    break;
                                case "Local":
                                    _registrationType = AylaDevice.RegistrationType.Local;
                                    break;
                                default:
                                    _registrationType = AylaDevice.RegistrationType.SameLan;
                                    break;
                            }
                            AylaLog.d(LOG_TAG, "confirmDeviceConnected: setting registration type from setup device to " + setupDevice.getRegistrationType());
                        }
                        _ivSysConnectBlank.setVisibility(View.GONE);
                        _ivSysConnectChecked.setVisibility(View.VISIBLE);
                        _tvSysConnectLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                        // A device unknown to the device manager is registered. Only SameLan and
                        // APMode are handled: APMode builds a candidate locally with the DSN, and
                        // SameLan fetches one from the service. Any other type ends setup with
                        // Device_Registration_Type_Invalid.
                        if( AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(setupDevice.getDsn()) == null ) {
                            if (_registrationType.equals(AylaDevice.RegistrationType.SameLan) || _registrationType.equals(AylaDevice.RegistrationType.APMode)) {
                                if(_registrationType == AylaDevice.RegistrationType.APMode) {
                                    AylaLog.i(LOG_TAG, "confirmDeviceConnected: for registration type " + _registrationType.stringValue() + " no need to fetch registration candidates, create a candidate instance here and register it");
                                    AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
                                    candidate.setDsn(dsn);
                                    registerCandidate(candidate, dsn, AylaDevice.RegistrationType.APMode, null);
                                } else {
                                    AylaLog.i(LOG_TAG, "confirmDeviceConnected: fetch the candidates");
                                    fetchCandidateAndRegister(dsn, _registrationType);  // not needed for APMode
                                }
                            } else {
                                AylaLog.e(LOG_TAG, "confirmDeviceConnected: registration types other than same LAN and AP mode not supported");
                                MainActivity.showToast(getString(R.string.sys_setup_error_registration_type_invalid_msg, _registrationType));
                                _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_registration_type_invalid_msg, _registrationType));
                                _pairingError = PairingErrorMode.Device_Registration_Type_Invalid;
                                exitSetup();
                            }
                        } else {    // the device is already registered
                            // An already registered device skips registration and property setup.
                            // It checks the registered and complete rows, leaves the notifications
                            // row blank, and offers Continue.
                            AylaLog.d(LOG_TAG, "confirmDeviceConnected: device [" + setupDevice.getDsn() + "] already registered");
                            _newRegisteredDeviceKey = setupDevice.getDsn();
                            _ivSysRegisteredBlank.setVisibility(View.GONE);
                            _ivSysRegisteredChecked.setVisibility(View.VISIBLE);
                            _tvSysRegisteredLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                            _ivPairingCompleteBlank.setVisibility(View.GONE);
                            _ivPairingCompleteChecked.setVisibility(View.VISIBLE);
                            _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                            _pbPairingProcess.setVisibility(View.GONE);
                            _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                            MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
                            _tvPairingSubTitle.setText(getString(R.string.sys_setup_already_registered).toUpperCase());
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        String errorMsg = getString(R.string.sys_setup_error_confirm_connect_service_msg);
                        try {
                            AylaLog.e(LOG_TAG, "confirmDeviceConnected: failed, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                            errorMsg = error.getDetailMessage();
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "confirmDeviceConnected: failed, error info unavailable");
                        }
                        MainActivity.showToast(errorMsg);
                        _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_confirm_connect_service_msg));
                        _pairingError = PairingErrorMode.Connect_To_Service_Failure;
                        exitSetup();
                    }
                });
    }

    /**
     * Fetches the service's registration candidate for this DSN and type. It registers when the
     * candidate is APMode or when the phone's network name equals the SSID chosen for the device.
     * For example, phone and device both on "HomeNet" register, but phone on "HomeNet" and device
     * on "Guest" end setup with Device_Different_Lan.
     */
    private void fetchCandidateAndRegister(String dsn, AylaDevice.RegistrationType regType) {
        AylaLog.d(LOG_TAG, "fetchCandidateAndRegister: for registration type " + (( regType != null ) ? regType.stringValue() : "null"));
        _aylaRegistration.fetchCandidate(dsn, regType,
                new Response.Listener<AylaRegistrationCandidate>() {
                    @Override
                    public void onResponse(AylaRegistrationCandidate candidate) {
                        AylaLog.d(LOG_TAG, "fetchCandidate: success, dsn - " + candidate.getDsn() + ", regType - " + candidate.getRegistrationType().stringValue() + ", regToken - " + candidate.getRegistrationToken());
                        if(candidate.getRegistrationType().equals(AylaDevice.RegistrationType.APMode) || _mobileWifiNetwork.equals(_deviceChosenSsid)) {
                            registerCandidate(candidate, dsn, candidate.getRegistrationType(), candidate.getRegistrationToken());
                        } else {
                            AylaLog.w(LOG_TAG, "fetchCandidate: mismatching wifi networks, mobile is on " + _mobileWifiNetwork + " device is on " + _deviceChosenSsid);
                            MainActivity.showToast(getString(R.string.sys_setup_error_different_lan_msg));
                            _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_different_lan_msg));
                            _pairingError = PairingErrorMode.Device_Different_Lan;
                            exitSetup();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        String errorMsg = getString(R.string.sys_setup_error_failed_candidates_msg);
                        try {
                            AylaLog.e(LOG_TAG, "fetchCandidate: failed, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            errorMsg = error.getDetailMessage();
                        } catch(NullPointerException e) {
                            AylaLog.e(LOG_TAG, "fetchCandidate: failed, error info unavailable");
                        }
                        MainActivity.showToast(errorMsg);
                        _tvPairingSubTitle.setText(getString(R.string.sys_setup_error_failed_candidates_msg));
                        _pairingError = PairingErrorMode.Failed_To_Get_Registration_Candidates;
                        exitSetup();
                    }
                });
    }

    /**
     * Chooses the token to set, then registers. A given token is used as is. A DSN that differs
     * from the candidate's, on a type other than APMode, gets a random 8-character token. SameLan
     * with no token sets nothing. Every other case sets _setupToken as the setup token, for
     * example the locally built APMode candidate with a null token.
     */
    private void registerCandidate(AylaRegistrationCandidate candidate, String dsn, AylaDevice.RegistrationType regType, String regToken) {
        if(regToken != null) {
            AylaLog.d(LOG_TAG, "registerCandidate: have reg token, set registration token with - " + regToken);
            candidate.setRegistrationToken(regToken);
        } else if (!TextUtils.equals(dsn, candidate.getDsn()) && regType != AylaDevice.RegistrationType.APMode) {   // No token provided - fetch didn't generate one
            String randomRegToken = ObjectUtils.generateRandomToken(8);
            AylaLog.d(LOG_TAG, "registerCandidate: set random registration token - " + randomRegToken);
            candidate.setRegistrationToken(randomRegToken);
        } else if (regType == AylaDevice.RegistrationType.SameLan) {
            AylaLog.d(LOG_TAG, "registerCandidate: SameLanMode, do not set the registration token, the Ayla SDK will fetch for us");
        } else {    // For APMode need for sure the setup token
            AylaLog.d(LOG_TAG, "registerCandidate: APMode, set setup token");
            candidate.setSetupToken(_setupToken);
        }

        // The candidate is stored and the count reset before the first attempt, so
        // retryRegistration sends the same object and the retry limit counts from 1.
        candidate.setRegistrationType(regType);
        _registrationCandidate = candidate;
        _registerRetryCount = 1;

        AylaLog.d(LOG_TAG, "registerCandidate: attempt count - " + _registerRetryCount);
        // On success it stores the new DSN, checks the registered row and refreshes the device
        // list. If the data model now holds the device, it starts polling and listening and arms
        // the 30000 ms property wait. Otherwise it completes the checklist according to
        // ALLOW_NOTIFICATIONS_SETUP_FAILURE.
        _aylaRegistration.registerCandidate(candidate, new Response.Listener<AylaDevice>() {
            @Override
            public void onResponse(AylaDevice registeredDevice) {
                AylaLog.d(LOG_TAG, "registerCandidate: success");
                _newRegisteredDeviceKey = registeredDevice.getDsn();
                _tvPairingSubTitle.setText(getString(R.string.updating_notifications_body));
                _ivSysRegisteredBlank.setVisibility(View.GONE);
                _ivSysRegisteredChecked.setVisibility(View.VISIBLE);
                _tvSysRegisteredLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                MainActivity.showToast(getString(R.string.sys_setup_registration_success));
                _tvPairingSubTitle.setText(getString(R.string.sys_setup_registration_success).toUpperCase());
                AMAPCore.sharedInstance().getDeviceManager().fetchDevices(); // update the list of registered devices
                // getGarbeliaDevices returning false means the data model has no devices, so
                // properties and notifications are skipped for this device.
                if(_dataModel.getGarbeliaDevices() == true) { // update the garbelia device list
                    MainActivity.getInstance().setNoDevicesMode(false);
                    _newRegisteredGarbeliaDevice = _dataModel.getGarbeliaDevice(_newRegisteredDeviceKey);
                    _dataModel.startPolling();  // start polling if not already in that mode
                    startListening();   // register for data model change notifications
                    AylaLog.w(LOG_TAG, "onResponse: now wait for 'to device' property initialization");
                    waitForPropertyInitialization(true);    // wait for 'to device' properties to be initialized
                } else {    // nothing found!
                    AylaLog.e(LOG_TAG, "onResponse: no new devices foundto device property initialization and property notification will not be configured");
                    MainActivity.showToast(getString(R.string.sys_setup_no_property_init_notifications_message));
                    _ivSysNotificationsBlank.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.GONE : View.VISIBLE));
                    _ivSysNotificationsChecked.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.VISIBLE : View.GONE));
                    _tvSysNotificationsLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                    _ivPairingCompleteBlank.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.GONE : View.VISIBLE));
                    _ivPairingCompleteChecked.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.VISIBLE : View.GONE));
                    _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                    _pbPairingProcess.setVisibility(View.GONE);
                    if (ALLOW_NOTIFICATIONS_SETUP_FAILURE == true) {
                        _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getString(R.string.registration_failure);
                try {
                    AylaLog.e(LOG_TAG, "registerCandidate: failed, error type -  " + error.getErrorType().toString() + ", " +  error.getDetailMessage());
                    errorMessage = error.getDetailMessage();
                } catch( NullPointerException e) {
                    AylaLog.e(LOG_TAG, "registerCandidate: failed, error info unavailable");
                    e.printStackTrace();
                }
                // With a limit of 3, the first failure moves the count to 2 and schedules a retry,
                // and a second failure moves it to 3 and ends setup. So the error toast only shows
                // after the last attempt.
                _registerRetryCount++;
                if(_registerRetryCount < REGISTRATION_RETRIES_MAX) {
                    retryRegistration();            // retry registration once
                } else {    // failed twice, game over
                    AylaLog.e(LOG_TAG, "registerCandidate: failed, retries exhausted");
                    MainActivity.showToast(errorMessage);
                    _tvPairingSubTitle.setText(getString(R.string.registration_failure).toUpperCase());
                    _pairingError = PairingErrorMode.Device_Registration_Failure;
                    exitSetup();
                }
            }
        });
    }

    /**
     * Waits REGISTRATION_DELAY_MS (9000 ms) on a Handler for the calling thread, then registers
     * _registrationCandidate again. Success is handled exactly as in registerCandidate. Failure
     * increments the count and either schedules another retry or ends setup with
     * Device_Registration_Failure.
     */
    private void retryRegistration() {
        /* Create a new Handler */
        Handler handler = new Handler(); // Create the delay for the timer
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {// Do the task
                // The count is not reset here, so the log shows 2 for the first retry.
                AylaLog.d(LOG_TAG, "retryRegistration: attempt count - " + _registerRetryCount);
                _aylaRegistration.registerCandidate(_registrationCandidate, new Response.Listener<AylaDevice>() {
                    @Override
                    public void onResponse(AylaDevice registeredDevice) {
                        AylaLog.d(LOG_TAG, "registerCandidate: success");
                        _newRegisteredDeviceKey = registeredDevice.getDsn();
                        _tvPairingSubTitle.setText(getString(R.string.updating_notifications_body));
                        _ivSysRegisteredBlank.setVisibility(View.GONE);
                        _ivSysRegisteredChecked.setVisibility(View.VISIBLE);
                        _tvSysRegisteredLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                        MainActivity.showToast(getString(R.string.sys_setup_registration_success));
                        _tvPairingSubTitle.setText(getString(R.string.sys_setup_registration_success).toUpperCase());
                        AMAPCore.sharedInstance().getDeviceManager().fetchDevices(); // update the list of registered devices
                        if(_dataModel.getGarbeliaDevices() == true) { // update the garbelia device list
                            MainActivity.getInstance().setNoDevicesMode(false);
                            _newRegisteredGarbeliaDevice = _dataModel.getGarbeliaDevice(_newRegisteredDeviceKey);
                            _dataModel.startPolling();  // start polling if not already in that mode
                            startListening();   // register for data model change notifications
                            AylaLog.w(LOG_TAG, "onResponse: now wait for 'to device' property initialization");
                            waitForPropertyInitialization(true);    // wait for 'to device' properties to be initialized
                        } else {    // nothing found!
                            AylaLog.e(LOG_TAG, "onResponse: no new devices foundto device property initialization and property notifications will not be configured");
                            MainActivity.showToast(getString(R.string.sys_setup_no_property_init_notifications_message));
                            _ivSysNotificationsBlank.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.GONE : View.VISIBLE));
                            _ivSysNotificationsChecked.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.VISIBLE : View.GONE));
                            _tvSysNotificationsLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                            _ivPairingCompleteBlank.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.GONE : View.VISIBLE));
                            _ivPairingCompleteChecked.setVisibility((ALLOW_NOTIFICATIONS_SETUP_FAILURE ? View.VISIBLE : View.GONE));
                            _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                            _pbPairingProcess.setVisibility(View.GONE);
                            if (ALLOW_NOTIFICATIONS_SETUP_FAILURE == true) {
                                _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                                MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        String errorMessage = getString(R.string.registration_failure);
                        try {
                            AylaLog.e(LOG_TAG, "registerCandidate: failed, error type -  " + error.getErrorType().toString() + ", " +  error.getDetailMessage());
                            errorMessage = error.getDetailMessage();
                        } catch( NullPointerException e) {
                            AylaLog.e(LOG_TAG, "registerCandidate: failed, error info unavailable");
                            e.printStackTrace();
                        }
                        // Same limit rule as the first attempt. With a limit of 3, the retry that
                        // runs at count 2 leads to 3 on failure, and setup ends.
                        _registerRetryCount++;
                        if(_registerRetryCount < REGISTRATION_RETRIES_MAX) {
                            retryRegistration();            // retry registration once
                        } else {    // failed twice, game over
                            AylaLog.e(LOG_TAG, "registerCandidate: failed, retries exhausted");
                            MainActivity.showToast(errorMessage);
                            _tvPairingSubTitle.setText(getString(R.string.registration_failure).toUpperCase());
                            _pairingError = PairingErrorMode.Device_Registration_Failure;
                            exitSetup();
                        }
                    }
                });
            }
        }, REGISTRATION_DELAY_MS);
    }

    /**
     * Cancels any pending timeout and lowers the flag first, so at most one timeout is ever
     * queued. Passing true then arms a fresh 30000 ms timeout, so calling it again restarts the
     * wait. Passing false only cancels.
     */
    private void waitForPropertyInitialization(boolean waiting) {
        _waitForPropertyInitializationTimeoutRunning = false;
        _waitForPropertyInitializationHandler.removeCallbacks(_waitForPropertyInitializationTimeoutRunnable);
        _waitForPropertyInitializationTimeoutRunning = waiting;
        if(waiting) {
            _waitForPropertyInitializationHandler.postDelayed(_waitForPropertyInitializationTimeoutRunnable, WAIT_FOR_PROPERTY_INITIALIZATION_TIMEOUT);    // set to property initialization timeout handler
        }
    }

    /**
     * Clearing the flag means that, while still listening, the first qualifying data model event
     * after resume runs property initialization again.
     */
    @Override
    public void onPause() {
        AylaLog.i(LOG_TAG, "onPause:");
        _appPaused = true;
        _toDevicePropertiesHaveBeenInitialized = false;
        super.onPause();
    }

    /**
     * When launched from the device screen, the action bar shows its back option and the drawer is
     * disabled. Any other caller tag gets the drawer.
     */
    @Override
    public void onResume() {
        AylaLog.i(LOG_TAG, "onResume:");
        _appPaused = false;
        MainActivity.getInstance().showActionBarTitle("", (_launchedFrom.equals(MainActivity.DEVICE_TAG)));
        MainActivity.getInstance().enableDrawerMenu(!_launchedFrom.equals(MainActivity.DEVICE_TAG));
        MainActivity.getInstance().setActionBarBackground(R.color.system_setup_tool_bar);
        super.onResume();
    }

    @Override
    public void onStop() {
        AylaLog.i(LOG_TAG, "onStop:");
        super.onStop();
    }

    /**
     * Resets MainActivity's pairing state and adding-device mode, stops data model events, and
     * cancels a pending property timeout so it cannot fire after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        AylaLog.i(LOG_TAG, "onDestroy:");
        if(MainActivity.getInstance() != null) {
            MainActivity.getInstance().initWifiPairingState();
        }
        MainActivity.getInstance().setAddingDeviceMode(false);
        stopListening();    // remove any prior Garbelia data model listeners
        _waitForPropertyInitializationHandler.removeCallbacks(_waitForPropertyInitializationTimeoutRunnable);
        super.onDestroy();
    }

    /**
     * Tells the owner which fragment detached, then forces _needsExit so exitSetup also tears down
     * any AylaSetup created during this visit.
     */
    @Override
    public void onDetach() {
        AylaLog.d(LOG_TAG, "onDetach:");
        if( communicator != null ) {
            communicator.fragmentDetached( toString() );
        }
        _needsExit = true;
        // exitSetup still shows the error section if _pairingError holds an error when the
        // fragment detaches.
        exitSetup();
        MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
        super.onDetach();
    }

    /**
     * Writes the device's writable template properties according to its data model type, then sets
     * up its notifications. An unknown type gets no writes and completes the checklist with a
     * failure toast, leaving the notifications row blank.
     */
    private void initializeTemplateProperties(final String device_key) {
        if(_dataModel.getDeviceType(device_key).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            AylaLog.w(LOG_TAG, "initializeTemplateProperties: initializing softener 'to device' template properties");
            // Each setter writes one property, using the values given in the calls. The comments
            // mark whether each one clears or sets the property.
            _dataModel.clearWaterFlowAlert(device_key,true);      // clear the property
            _dataModel.setNewDeviceRegistered(device_key,true);   // set the property
            _dataModel.setRegenControl(device_key,255);           // clear the property
            _dataModel.setCallInFrequency(device_key,0);          // clear the property
            _dataModel.setSystemDateTime(device_key,"");          // clear the property
            _dataModel.setDealerByPassMode(device_key,255);       // clear the property
            _dataModel.setExcWaterFlowAlertDuration(device_key,30);    // set the property
            _dataModel.setGallonsUpdate(device_key,50);            // set the property
            _dataModel.setManualSaltLevelFill(device_key,255);    // clear the property
            _dataModel.setStandardByPassMode(device_key,255);     // clear the property
            _dataModel.setVacWaterFlowAlertGallons(device_key,3); // set the property
            _dataModel.setVacationMode(device_key,false);         // clear the property
            _dataModel.setWifiReport(device_key,true);            // set the property

            AylaLog.w(LOG_TAG, "initializeTemplateProperties: ok now lets setup the softener property notifications");
            // Notifications are set up right after queuing the property writes. The chain does not
            // wait for the writes to finish.
            updateSoftenerPropertyNotifications(_dataModel.getSoftenerDevice(device_key));  // configure the property update notifications
        }   else if (_dataModel.getDeviceType(device_key).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            AylaLog.w(LOG_TAG, "initializeTemplateProperties: initializing purifier 'to device' template properties");
            _dataModel.updateProperty(device_key, "new_device_registered", true);
            _dataModel.updateProperty(device_key, "dealer_id_number", 0);
            _dataModel.updateProperty(device_key, "arsenic", 0);
            _dataModel.updateProperty(device_key, "chlorine", 0);
            _dataModel.updateProperty(device_key,"lead", 0);
            _dataModel.updateProperty(device_key,"nitrates", 0);
            _dataModel.updateProperty(device_key,"nitrites", 0);
            _dataModel.updateProperty(device_key,"copper", 0);
            _dataModel.updateProperty(device_key,"fluoride", 0);
            _dataModel.updateProperty(device_key,"tds", 0);
            _dataModel.updateProperty(device_key,"chromium", 0);
            _dataModel.updateProperty(device_key,"chloramine", 0);
            _dataModel.updateProperty(device_key,"voc", 0);
            _dataModel.updateProperty(device_key,"flow_totalizer_all", 0);
            // need to update registration time-date
            Date date = new Date();
            _dataModel.updateProperty(device_key,"time_date_registration", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date).replace(" ", "T"));

            AylaLog.w(LOG_TAG, "initializeTemplateProperties: ok now lets setup the purifier property notifications");
            updatePurifierPropertyNotifications(_dataModel.getPurifierDevice(device_key));  // configure the property update notifications
        } else {
            AylaLog.e(LOG_TAG, "initializeTemplateProperties: unknown garbelia device type, no properties initialized");
            _ivPairingCompleteBlank.setVisibility(View.GONE);
            _ivPairingCompleteChecked.setVisibility(View.VISIBLE);
            _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
            _pbPairingProcess.setVisibility(View.GONE);
            _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
            MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
            MainActivity.showToast(getString(R.string.sys_setup_properties_initialization_failure_message));
        }
    }

    /**
     * Order matters: clear the device's existing notifications, empty the cached softener map,
     * fetch contacts, then create all notifications. After creation it starts the owner contact
     * update without waiting, and completes the checklist. The cleared and created results only
     * change toasts and logs, so the checklist completes either way.
     */
    private void updateSoftenerPropertyNotifications(final GarbeliaSoftenerDevice device) {
        GarbeliaNotificationsHelper.clearAllNotifications(device, new GarbeliaNotificationsHelper.clearAllNotificationsListener() {
            @Override
            public void onAllNotificationsCleared(boolean cleared) {
                GarbeliaNotificationsHelper.clearSoftenerPropertyNotificationsMap();
                GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
                    @Override
                    public void onContactsFetched() {
                        AylaLog.w(LOG_TAG, "onContactsFetched: Lets create the softener notifications now");
                        GarbeliaNotificationsHelper.createAllNotifications(device, true, new GarbeliaNotificationsHelper.createNotificationsListener() {
                            @Override
                            public void onAllNotificationsCreated(boolean created) {
                                if (!created) {    // did we generate a list?
                                    MainActivity.showToast(getString(R.string.sys_setup_setup_notifications_failure_message));
                                } else {
                                    MainActivity.showToast(getString(R.string.notifications_updated));
                                }
                                AylaLog.w(LOG_TAG, "onAllNotificationsCreated: " + (created ? "success" : "not all created"));
                                GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                    @Override
                                    public void onOwnerContactUpdated(boolean success) {
                                        AylaLog.w(LOG_TAG, "onOwnerContactUpdated: " + (success ? "properly configured" : "may not be configured for sms notifications"));
                                    }
                                });
                                _ivPairingCompleteBlank.setVisibility(View.GONE);
                                _ivPairingCompleteChecked.setVisibility(View.VISIBLE);
                                _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                                _ivSysNotificationsBlank.setVisibility(View.GONE);
                                _ivSysNotificationsChecked.setVisibility(View.VISIBLE);
                                _tvSysNotificationsLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                                _pbPairingProcess.setVisibility(View.GONE);
                                _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                                MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same clear, fetch contacts, create and complete sequence as the softener path, using the
     * purifier notification map.
     */
    private void updatePurifierPropertyNotifications(final GarbeliaPurifierDevice device) {
        GarbeliaNotificationsHelper.clearAllNotifications(device, new GarbeliaNotificationsHelper.clearAllNotificationsListener() {
            @Override
            public void onAllNotificationsCleared(boolean cleared) {
                GarbeliaNotificationsHelper.clearPurifierPropertyNotificationsMap();
                GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
                    @Override
                    public void onContactsFetched() {
                        AylaLog.w(LOG_TAG, "onContactsFetched: Lets create the purifier notifications now");
                        GarbeliaNotificationsHelper.createAllNotifications(device, true, new GarbeliaNotificationsHelper.createNotificationsListener() {
                            @Override
                            public void onAllNotificationsCreated(boolean created) {
                                if (!created) {    // did we generate a list?
                                    MainActivity.showToast(getString(R.string.sys_setup_setup_notifications_failure_message));
                                } else {
                                    MainActivity.showToast(getString(R.string.notifications_updated));
                                }
                                AylaLog.w(LOG_TAG, "onAllNotificationsCreated: " + (created ? "success" : "not all created"));
                                GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                    @Override
                                    public void onOwnerContactUpdated(boolean success) {
                                        AylaLog.w(LOG_TAG, "onOwnerContactUpdated: " + (success ? "properly configured" : "may not be configured for sms notifications"));
                                    }
                                });
                                _ivPairingCompleteBlank.setVisibility(View.GONE);
                                _ivPairingCompleteChecked.setVisibility(View.VISIBLE);
                                _tvPairingCompleteLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                                _ivSysNotificationsBlank.setVisibility(View.GONE);
                                _ivSysNotificationsChecked.setVisibility(View.VISIBLE);
                                _tvSysNotificationsLabel.setTextColor(getResources().getColor(R.color.system_setup_text_view_enabled));
                                _pbPairingProcess.setVisibility(View.GONE);
                                _btnSetupCompleteContinue.setVisibility(View.VISIBLE);
                                MainActivity.getInstance().setupOverflowIcon(overFlowIconType.blank);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * List changes alone carry no property data for the new device, so nothing is done here.
     */
    @Override
    public void onDeviceListChanged() { }

    /**
     * The data model may report the new device through either event, so both feed the same
     * single-run property initialization.
     */
    @Override
    public void onCurrentDeviceChanged(String currentDeviceKey) {
        processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
    }

    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {

    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
    }

    /**
     * Only a real status change is passed on. Repeated unchanged reports are ignored.
     */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean changed) {
        if (changed) {
            processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
        }
    }

    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {

    }

    @Override
    public void onLanModeResult(String deviceKey, boolean isInLanMode) {

    }

    /**
     * AylaSetup calls this on each Wi-Fi state change because Re-scan registers the fragment as
     * its listener. Progress is driven by the result callbacks instead.
     */
    @Override
    public void wifiStateChanged( String currentState ) {
        // Not handling this - we wait for the result then move on.
    }

    /**
     * Ignores events while paused, detached or without an activity, before a device has
     * registered, or for other devices. For the new device, once it reports more than one
     * property, it initializes the template properties once, cancels the timeout and stops
     * listening. For example, a device reporting one property is ignored, and the wait goes on
     * until a later event or the timeout.
     */
    private void processDeviceOrPropertyChange(String method_tag, String device_key) {
        if (isDetached() || _appPaused) {
            AylaLog.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
        } else if (getActivity() == null) {
            AylaLog.e(LOG_TAG, method_tag + "Bad activity");
        } else if((_newRegisteredDeviceKey == null) || (_newRegisteredGarbeliaDevice == null)) {
            AylaLog.w(LOG_TAG, method_tag + "ignoring update until we have a new garbelia device");
        } else if (device_key.equals(_newRegisteredDeviceKey)) {
            AylaLog.i(LOG_TAG, method_tag + "Connect status: " + _newRegisteredGarbeliaDevice.getDeviceState());
            if((_newRegisteredGarbeliaDevice.getDevice().getProperties() != null) && (_newRegisteredGarbeliaDevice.getDevice().getProperties().size() > 1)) {
                // Set before calling initializeTemplateProperties, so events that arrive during
                // initialization do not start it a second time.
                if(_toDevicePropertiesHaveBeenInitialized == false) {    // ignore all basic device changes once we save the template properties
                    _toDevicePropertiesHaveBeenInitialized = true;
                    initializeTemplateProperties(_newRegisteredDeviceKey);    // for sure we expect that the device passed in has been properly created
                    waitForPropertyInitialization(false);
                    stopListening();
                } else {
                    AylaLog.w(LOG_TAG, method_tag + "'to device' template properties already initialized");
                }
            }
        } else {    // some other garbelia device was changed
            AylaLog.w(LOG_TAG, method_tag + "ignoring device [" + device_key + "] update");
        }
    }
}
