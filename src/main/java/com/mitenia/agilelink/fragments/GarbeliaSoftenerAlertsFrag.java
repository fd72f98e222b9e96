/*
 * Shows and edits a softener's alert subscriptions for three categories: low salt, error flags and
 * connection status. Each category has a master on/off control and separate SMS and push
 * checkboxes, drawn as pairs of blank and checked images. onCreateView inflates the layout, scales
 * rows and margins to the screen and registers listeners; onResume resolves the selected device
 * and starts refreshAllOfTheToggleSwitches, which reads server state through
 * GarbeliaNotificationsHelper and repaints the controls. User changes go through
 * updateLowSaltSubscription, updateErrorFlagsSubscription or updateDeviceNotifications, and each
 * ends by calling that refresh again. A static _ignoreInternalChanges flag keeps the code's own
 * setChecked calls from being sent back as user changes.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaNotificationsHelper;
import com.mitenia.aylasdk.AylaDeviceNotification;
import com.mitenia.aylasdk.AylaDeviceNotificationApp;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.AylaServiceApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for the twelve checkbox images registered in onCreateView; the master
 * toggles and switches use their own anonymous listeners instead.
 */
public class GarbeliaSoftenerAlertsFrag extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "Cul-SoftenerAlertsPage";

    // static values for screen scaling
    private final static Double TITLE_TOP_MARGIN_SCALE = 0.0177; // 1.77%
    private final static Double TITLE_BOTTOM_MARGIN_SCALE = 0.0040999999999999995; // 0.41%
    private final static Double SUBTITLE_BOTTOM_MARGIN_SCALE = 0.0204; // 2.04%
    /**
     * Fraction of the device screen height used for the header and for each alert row; on a 1920
     * px tall screen, 0.0815 × 1920 = 156.48, which is truncated to 156 px.
     */
    private final static Double ALERT_ITEM_HEIGHT_SCALE = 0.0815; // 8.15%
    /**
     * The margin factors below multiply the screen width; on a 1080 px wide screen each 0.0483
     * factor gives (int) 52.164 = 52 px.
     */
    private final static Double ALERT_NAME_LEFT_MARGIN_SCALE = 0.0483; // 4.83%
    private final static Double ALERT_TOGGLE_RIGHT_MARGIN_SCALE = 0.0483; // 4.83%
    private final static Double ALERT_CHECKBOX_LEFT_MARGIN_SCALE = 0.0483; // 4.83%
    /**
     * On a 1080 px wide screen this gives about 15.66, which is cast to 15 px for the SMS label's
     * left margin.
     */
    private final static Double CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE = 0.014499999999999999; // 1.45%

    // UI components
    private RelativeLayout _rlLowSalt;
    /**
     * Rows holding a category's SMS and push checkboxes. A row is shown only while its category
     * has at least one active channel, and is set to GONE otherwise.
     */
    private RelativeLayout _rlErrorFlags;
    private RelativeLayout _rlConnectStatus;
    /**
     * Each category has both a ToggleButton and a Switch. Below Lollipop onCreateView hides the
     * switches and makes the toggles visible, but both are checked in step and both run the same
     * listener logic.
     */
    private ToggleButton _toggleLowSaltSubscription;
    private ToggleButton _toggleErrorFlagsSubscription;
    private ToggleButton _toggleConnectionStatusSubscription;
    private Switch _switchLowSaltSubscription;
    private Switch _switchErrorMessagesSubscription;
    private Switch _switchConnectionStatusSubscription;
    /**
     * Each checkbox is two images. The code always sets one of a pair VISIBLE and the other
     * INVISIBLE together, and onClick tells from the tapped image's id which state the user tapped
     * from.
     */
    private ImageView _ivLowSaltSmsCheckedBox;
    private ImageView _ivLowSaltSmsBlankBox;
    private ImageView _ivLowSaltPushCheckedBox;
    private ImageView _ivLowSaltPushBlankBox;
    private ImageView _ivErrorFlagsSmsCheckedBox;
    private ImageView _ivErrorFlagsSmsBlankBox;
    private ImageView _ivErrorFlagsPushCheckedBox;
    private ImageView _ivErrorFlagsPushBlankBox;
    private ImageView _ivConnectSmsCheckedBox;
    private ImageView _ivConnectSmsBlankBox;
    private ImageView _ivConnectPushCheckedBox;
    private ImageView _ivConnectPushBlankBox;

    //rubik regular
    private Typeface _rubikRegular;

    /**
     * Makes the checked-change listeners do nothing while the code itself calls setChecked.
     * Because it is static, every instance of this fragment class shares its value. onCreateView
     * sets it true before registering listeners and onResume clears it, so changes before the
     * first resume are ignored; the two status-toggle methods set it around their setChecked
     * calls.
     */
    private static boolean _ignoreInternalChanges = false;

    // reference to the garbelia data model
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    // currently selected softener device
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;

    // current android version
    private int _currentApiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Creates the fragment with no arguments; the device it works on is looked up later in
     * onResume from MainActivity's selected device key.
     */
    public static GarbeliaSoftenerAlertsFrag newInstance() {
        GarbeliaSoftenerAlertsFrag f = new GarbeliaSoftenerAlertsFrag();
        return f;
    }

    /**
     * Builds the view in a fixed order: load the font, size the header, bind the controls, scale
     * the subscription rows, swap switches for toggles on old Android, then register listeners.
     * The font must be loaded before traverseChildViews runs, because that method applies it to
     * every TextView it walks.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView:");

        // inflate view
        View view = inflater.inflate(R.layout.garbelia_softener_alert_subscriptions, container, false);

        // The font is loaded from the application's assets through MainActivity's singleton, so
        // MainActivity.getInstance() has to return an activity when this view is created.
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // set the height of the header row
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rlAlertSubscriptionsHeader);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        // The header uses the same height factor as each alert row, so it matches the rows that
        // traverseChildViews sizes.
        rlp.height = (int) (ALERT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        relativeLayout.setLayoutParams(rlp);

        // set the header font
        TextView textView = (TextView) view.findViewById(R.id.tvAlertSubscriptionsMsg);
        textView.setTypeface(_rubikRegular);

        _toggleLowSaltSubscription = (ToggleButton) view.findViewById(R.id.tbLowSaltNotifications);
        _toggleErrorFlagsSubscription = (ToggleButton) view.findViewById(R.id.tbErrorFlagsNotifications);
        _toggleConnectionStatusSubscription = (ToggleButton) view.findViewById(R.id.tbConnectNotifications);
        _switchLowSaltSubscription = (Switch) view.findViewById(R.id.swLowSaltNotifications);
        _switchErrorMessagesSubscription = (Switch) view.findViewById(R.id.swErrorFlagsNotifications);
        _switchConnectionStatusSubscription = (Switch) view.findViewById(R.id.swConnectNotifications);
        _rlLowSalt = (RelativeLayout) view.findViewById(R.id.rlLowSalt);
        _rlErrorFlags = (RelativeLayout) view.findViewById(R.id.rlErrorFlags);
        _rlConnectStatus = (RelativeLayout) view.findViewById(R.id.rlConnectStatus);
        _ivLowSaltSmsBlankBox = (ImageView) view.findViewById(R.id.ivLowSaltSmsBlank);
        // Both images of every pair get this fragment as their listener; onClick uses the view id
        // to know which image, and so which channel and state, was tapped.
        _ivLowSaltSmsBlankBox.setOnClickListener(this);
        _ivLowSaltSmsCheckedBox = (ImageView) view.findViewById(R.id.ivLowSaltSmsChecked);
        _ivLowSaltSmsCheckedBox.setOnClickListener(this);
        _ivLowSaltPushBlankBox = (ImageView) view.findViewById(R.id.ivLowSaltPushBlank);
        _ivLowSaltPushBlankBox.setOnClickListener(this);
        _ivLowSaltPushCheckedBox = (ImageView) view.findViewById(R.id.ivLowSaltPushChecked);
        _ivLowSaltPushCheckedBox.setOnClickListener(this);
        _ivErrorFlagsSmsBlankBox = (ImageView) view.findViewById(R.id.ivErrorFlagsSmsBlank);
        _ivErrorFlagsSmsBlankBox.setOnClickListener(this);
        _ivErrorFlagsSmsCheckedBox = (ImageView) view.findViewById(R.id.ivErrorFlagsSmsChecked);
        _ivErrorFlagsSmsCheckedBox.setOnClickListener(this);
        _ivErrorFlagsPushBlankBox = (ImageView) view.findViewById(R.id.ivErrorFlagsPushBlank);
        _ivErrorFlagsPushBlankBox.setOnClickListener(this);
        _ivErrorFlagsPushCheckedBox = (ImageView) view.findViewById(R.id.ivErrorFlagsPushChecked);
        _ivErrorFlagsPushCheckedBox.setOnClickListener(this);
        _ivConnectSmsBlankBox = (ImageView) view.findViewById(R.id.ivConnectSmsBlank);
        _ivConnectSmsBlankBox.setOnClickListener(this);
        _ivConnectSmsCheckedBox = (ImageView) view.findViewById(R.id.ivConnectSmsChecked);
        _ivConnectSmsCheckedBox.setOnClickListener(this);
        _ivConnectPushBlankBox = (ImageView) view.findViewById(R.id.ivConnectPushBlank);
        _ivConnectPushBlankBox.setOnClickListener(this);
        _ivConnectPushCheckedBox = (ImageView) view.findViewById(R.id.ivConnectPushChecked);
        _ivConnectPushCheckedBox.setOnClickListener(this);


        // grab the subscription root layout
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llSubscriptions);

        // adjust the margins of all of the child views
        traverseChildViews(linearLayout);

        Log.i(LOG_TAG, "Your version of Android: " + _currentApiVersion);

        // Switch widgets are hidden below API 21 and the ToggleButtons are shown in their place;
        // on newer versions the visibility from the layout is left as it is.
        if (_currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            _switchLowSaltSubscription.setVisibility(View.GONE);
            _switchErrorMessagesSubscription.setVisibility(View.GONE);
            _switchConnectionStatusSubscription.setVisibility(View.GONE);
            _toggleLowSaltSubscription.setVisibility(View.VISIBLE);
            _toggleErrorFlagsSubscription.setVisibility(View.VISIBLE);
            _toggleConnectionStatusSubscription.setVisibility(View.VISIBLE);
        }

        // Set the switch and toggle listeners
        _ignoreInternalChanges = true;
        // Each master control sends both SMS and PUSH, so turning a category on or off changes
        // both channels at once. The per-channel checkboxes go through onClick with a one-entry
        // list instead. A category's toggle and switch share the same logic.
        _toggleLowSaltSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowSaltSubscription(isChecked, appTriggerTypeList);
                }
            }
        });
        _switchLowSaltSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowSaltSubscription(isChecked, appTriggerTypeList);
                }
            }
        });
        // Error flags controls follow the same pattern, but route to updateErrorFlagsSubscription.
        _toggleErrorFlagsSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateErrorFlagsSubscription(isChecked, appTriggerTypeList);
                }
            }
        });
        _switchErrorMessagesSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateErrorFlagsSubscription(isChecked, appTriggerTypeList);
                }
            }
        });
        // Connection status is kept as device notification apps rather than property triggers, so
        // it uses DeviceNotificationAppTypes and updateDeviceNotifications. The Sms-then-Push
        // order decides which type is updated first.
        _toggleConnectionStatusSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.DeviceNotificationAppTypes> deviceNotificationAppTypes = new ArrayList<>();
                    deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms);
                    deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push);
                    updateDeviceNotifications(isChecked, deviceNotificationAppTypes);
                }
            }
        });
        _switchConnectionStatusSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.DeviceNotificationAppTypes> deviceNotificationAppTypes = new ArrayList<>();
                    deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms);
                    deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push);
                    updateDeviceNotifications(isChecked, deviceNotificationAppTypes);
                }
            }
        });

        Log.i(LOG_TAG, "onCreateView: complete");

        return view;
    } // end of onCreateView()

    /**
     * Applies one on/off setting to two properties in turn: manual_salt_level_rem_calc first, then
     * sbt_salt_level_low. The second update starts from the first one's callback whatever its
     * result, and the screen is refreshed only after the second completes. Requests are dropped
     * with only a log line while the drawer is open or while no device has been set.
     */
    private void updateLowSaltSubscription(boolean setActive, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {

        // check if drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            // menu is up, disregard the onClick events
            Log.w(LOG_TAG, "updateLowSaltSubscription: ignoring while left drawer menu is open");
        } else if (_garbeliaDevice == null) {
            Log.e(LOG_TAG, "updateLowSaltSubscription: garbelia device has not been set");
        } else {

            // show the spinner dialog
            MainActivity.getInstance().showWaitDialog(getString(R.string.update_low_salt_title), getString(R.string.update_low_salt_msg));

            // set up the array of AppTriggerType
            GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];

            // appTriggerTypes is sized to the list, so toArray fills and returns that same array.
            // The second property call reuses it.
            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("manual_salt_level_rem_calc"),
                    setActive, appTriggerTypeList.toArray(appTriggerTypes), new GarbeliaNotificationsHelper.updateNotificationsListener() {
                @Override
                public void onNotificationsUpdated(boolean updated, boolean enabled) {
                    Log.i(LOG_TAG, "updateLowSaltSubscription: " + (updated ? "all manual low salt notifications set to" : "failed to set all manual low salt notifications to")
                            + (enabled ? " active" : " inactive"));

                    // Nested in the first callback so the two property updates never overlap; both
                    // receive the same setActive value and channel list.
                    GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("sbt_salt_level_low"),
                            setActive, appTriggerTypeList.toArray(appTriggerTypes), new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            Log.i(LOG_TAG, "updateLowSaltSubscription: " + (updated ? "all sbt low salt notifications set to" : "failed to set all sbt low salt notifications to")
                                    + (enabled ? " active" : " inactive"));
                            // The refresh re-reads all notification state from the server and
                            // dismisses the wait dialog shown above in each of its branches, so a
                            // failed update shows as the real state rather than the requested one.
                            refreshAllOfTheToggleSwitches();
                        }
                    });
                }
            });
        }

    }

    /**
     * Same flow as updateLowSaltSubscription, but for the single error_flags property, so only one
     * helper call comes before the refresh.
     */
    private void updateErrorFlagsSubscription(boolean isChecked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {

        // check if drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            // menu is up, disregard the onClick events
            Log.w(LOG_TAG, "updateErrorFlagsSubscription: ignoring while left drawer menu is open");
        } else if (_garbeliaDevice == null) {
            Log.e(LOG_TAG, "updateLowSaltSubscription: garbelia device has not been set");
        } else {
            // show the spinner dialog
            MainActivity.getInstance().showWaitDialog(getString(R.string.update_error_flags_title),getString(R.string.update_error_flags_msg));

            // set up the array of AppTriggerType
            GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];

            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("error_flags"),
                    isChecked, appTriggerTypeList.toArray(appTriggerTypes), new GarbeliaNotificationsHelper.updateNotificationsListener() {
                @Override
                public void onNotificationsUpdated(boolean updated, boolean enabled) {
                    Log.i(LOG_TAG, "updateErrorFlagsSubscription: " + (updated ? "all error flags notifications set to" : "failed to set all error flags notifications to")
                            + (enabled ? " active" : " inactive"));
                    refreshAllOfTheToggleSwitches();
                }
            });
        }

    }

    /**
     * Updates connection status alerts one device notification app type at a time. Index 0 is read
     * unconditionally, so the list must not be empty, and at most the first two entries are
     * handled: the second update starts from the first one's callback, and the refresh runs after
     * the last update. The master controls pass Sms and Push; the checkboxes pass a single type
     * and take the else branch below.
     */
    private void updateDeviceNotifications(boolean setActive, List<GarbeliaNotificationsHelper.DeviceNotificationAppTypes> deviceNotificationAppTypes) {

        // check if drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            // menu is up, disregard the onClick events
            Log.w(LOG_TAG, "updateDeviceNotifications: ignoring while left drawer menu is open");
        } else if (_garbeliaDevice == null) {
            Log.e(LOG_TAG, "updateLowSaltSubscription: garbelia device has not been set");
        } else {
            // show the spinner dialog
            MainActivity.getInstance().showWaitDialog(getString(R.string.update_connection_status_title), getString(R.string.update_connection_status_msg));

            // do the first one in the list
            GarbeliaNotificationsHelper.updateDeviceNotificationsApp(_garbeliaDevice, deviceNotificationAppTypes.get(0),
                    setActive, new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                @Override
                public void onNotificationsAppUpdated(boolean updated) {
                    // The log prints setActive, the requested state, because this callback only
                    // reports whether the update succeeded.
                    Log.i(LOG_TAG, "updateDeviceNotifications: for " + deviceNotificationAppTypes.get(0).stringValue() + (updated ? " device notifications set to" : " not all device notifications to")
                            + (setActive ? " active" : " inactive"));

                    if (deviceNotificationAppTypes.size() > 1) {
                        // do the next one in the list
                        GarbeliaNotificationsHelper.updateDeviceNotificationsApp(_garbeliaDevice, deviceNotificationAppTypes.get(1),
                                setActive, new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                            @Override
                            public void onNotificationsAppUpdated(boolean updated) {

                                Log.i(LOG_TAG, "updateDeviceNotifications: for " + deviceNotificationAppTypes.get(1).stringValue()+ (updated ? " device notifications set to" : "not all device notifications to")
                                        + (setActive ? " active" : " inactive"));
                                refreshAllOfTheToggleSwitches();
                            }
                        });
                    } else {
                        refreshAllOfTheToggleSwitches();
                    }
                }
            });

        }

    }

    /**
     * adjust child view margins
     */
    private void traverseChildViews(ViewGroup parent) {

        // walk through all of the children
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Each child is handled by type. View groups are resized if they are RelativeLayouts
            // and then walked recursively. TextViews get the font and margins chosen by tag or
            // type; this includes Switch and ToggleButton, which are TextView subclasses through
            // CompoundButton. ImageViews are checked for the sms_check_box tag.
            View view = parent.getChildAt(i);

            if (view instanceof ViewGroup) {

                // re-size the relative layout first
                if (view instanceof RelativeLayout) {
                    // re-size the relative layout
                    LinearLayout.LayoutParams lp =
                            (LinearLayout.LayoutParams) view.getLayoutParams();
                    // The cast above relies on each RelativeLayout met here sitting directly in a
                    // LinearLayout, because it expects LinearLayout.LayoutParams. On a 1920 px
                    // tall screen every such row becomes 156 px high.
                    lp.height = (int) (ALERT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
                    view.setLayoutParams(lp);
                }

                // continue if view group has children
                if (((ViewGroup) view).getChildCount() > 0) {
                    // then we recursively walk the viewgroups
                    traverseChildViews((ViewGroup) view);
                }
            } else if (view instanceof TextView) {
                // set title and subtitle font
                ((TextView) view).setTypeface(_rubikRegular);

                // adjust the alert name left margin position
                if ((view.getTag() != null) && (view.getTag().equals("alert_name"))) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Tagged TextViews must be children of a RelativeLayout, since their params
                    // are cast to RelativeLayout.LayoutParams; the margin scales with screen
                    // width.
                    rlp.leftMargin = (int) (ALERT_NAME_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth()) ;
                    view.setLayoutParams(rlp);
                }
                // adjust the sms label left margin
                if ((view.getTag() != null) && (view.getTag().equals("sms_label"))) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    rlp.leftMargin = (int) (CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
                    view.setLayoutParams(rlp);
                }

                // adjust the toggle switch position
                if (view instanceof Switch ||
                        view instanceof ToggleButton) {
                    // Switches and ToggleButtons reach this branch as TextViews, so they also get
                    // the Rubik font set above; their right margin becomes 4.83% of the screen
                    // width.
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    rlp.rightMargin = (int) (ALERT_TOGGLE_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
                    view.setLayoutParams(rlp);
                }


            } else if (view instanceof ImageView) {
                // adjust the sms check box position
                if ((view.getTag() != null) && (view.getTag().equals("sms_check_box"))) {
                    // Only images carrying this tag get a scaled left margin; other images keep
                    // the margins from the layout.
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    rlp.leftMargin = (int) (ALERT_CHECKBOX_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
                    view.setLayoutParams(rlp);
                }
            }
        }

    }

    /**
     * Runs each time the page comes to the front. It disables the drawer gesture, which is only
     * re-enabled in onDestroy, clears _ignoreInternalChanges so user changes are acted on, and
     * resolves the device from MainActivity's selected key. The controls are enabled and a refresh
     * started only when a key exists, its type is SOFTENER and the data model returns a device.
     * Each failed check instead disables all six master controls and shows a toast.
     */
    @Override
    public void onResume() {
        super.onResume();

        // disable drawermenu gesture
        MainActivity.getInstance().enableDrawerMenu(false);
        MainActivity.getInstance().showActionBarTitle(getString(R.string.settings_alerts_subscriptions_title), true);

        _ignoreInternalChanges = false;

        // verify the existence of the current selected garbelia device
        if (MainActivity.have_deviceKey()) {

            // verify the device is a softener
            if (_dataModel.getDeviceType(MainActivity.get_deviceKey()).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
                // now we get the device selected
                _garbeliaDevice = _dataModel.getSoftenerDevice(MainActivity.get_deviceKey());

                if (_garbeliaDevice != null) {
                    // Controls are re-enabled here because an earlier resume may have disabled
                    // them in one of the failure branches below.
                    _toggleErrorFlagsSubscription.setEnabled(true);
                    _toggleLowSaltSubscription.setEnabled(true);
                    _toggleConnectionStatusSubscription.setEnabled(true);
                    _switchErrorMessagesSubscription.setEnabled(true);
                    _switchLowSaltSubscription.setEnabled(true);
                    _switchConnectionStatusSubscription.setEnabled(true);
                    // show wait dialog
                    MainActivity.getInstance().showWaitDialog(getString(R.string.get_notifications_settings_title), getString(R.string.get_notifications_settings_msg));

                    // refresh the contact list first
                    Log.i(LOG_TAG,"onResume: lets refresh the contact list");
                    // The refresh starts only after the contact fetch reports back, so the wait
                    // dialog stays up across both steps.
                    GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
                        @Override
                        public void onContactsFetched() {
                            Log.i(LOG_TAG,"onResume: refresh all of the toggle switches");
                            refreshAllOfTheToggleSwitches();
                        }
                    });
                } else {
                    Log.e(LOG_TAG, "onResume: current selected garbelia system is null");
                    MainActivity.showToast("Selected Garbelia System no longer available");
                    // disable the toggles
                    _toggleErrorFlagsSubscription.setEnabled(false);
                    _toggleLowSaltSubscription.setEnabled(false);
                    _toggleConnectionStatusSubscription.setEnabled(false);
                    _switchErrorMessagesSubscription.setEnabled(false);
                    _switchLowSaltSubscription.setEnabled(false);
                    _switchConnectionStatusSubscription.setEnabled(false);
                }
            } else {
                Log.e(LOG_TAG, "onResume: wrong garbelia device type " +_dataModel.getDeviceType(MainActivity.get_deviceKey()).toString());
                MainActivity.showToast("Wrong Garbelia System Type");
                // disable the toggles
                _toggleErrorFlagsSubscription.setEnabled(false);
                _toggleLowSaltSubscription.setEnabled(false);
                _toggleConnectionStatusSubscription.setEnabled(false);
                _switchErrorMessagesSubscription.setEnabled(false);
                _switchLowSaltSubscription.setEnabled(false);
                _switchConnectionStatusSubscription.setEnabled(false);
            }
        } else {
            // device no longer available
            Log.e(LOG_TAG, "onResume: no device to fetch alert notifications status for");
            MainActivity.showToast("No Garbelia System available");
            // disable the toggles
            _toggleErrorFlagsSubscription.setEnabled(false);
            _toggleLowSaltSubscription.setEnabled(false);
            _toggleConnectionStatusSubscription.setEnabled(false);
            _switchErrorMessagesSubscription.setEnabled(false);
            _switchLowSaltSubscription.setEnabled(false);
            _switchConnectionStatusSubscription.setEnabled(false);
        }
    } // end of onResume()

    /**
     * Rebuilds the low salt and error flags controls from the helper's property notification map.
     * Low salt is on when sbt_salt_level_low or manual_salt_level_rem_calc has an active SMS or
     * push channel; error flags is on when error_flags does. A property missing from the map
     * leaves its status false, which turns the master control off and hides its checkbox row.
     */
    private void updatePropertyNotificationsStatusToggles() {

        boolean overallPropertyNotificationsLowSaltStatus = false;
        boolean overallPropertyNotificationsErrorFlagsStatus = false;

        // get the map of notifications for the properties
        HashMap<String, GarbeliaNotificationsHelper.PropertyNotifications> softenerPropertyNotificationsHashMap = GarbeliaNotificationsHelper.getSoftenerPropertyNotificationsMap();
        // Keys are compared against three fixed property names; any other entries in the map are
        // ignored.
        for (String softenerPropertyName : softenerPropertyNotificationsHashMap.keySet()) {
            if (softenerPropertyName != null) {
                // look for each softener property
                if (softenerPropertyName.equals("sbt_salt_level_low") ||
                        softenerPropertyName.equals("manual_salt_level_rem_calc")) {

                    // Both low salt properties write to the same checkbox pair. When they differ,
                    // the boxes show whichever entry the HashMap loop reaches last, while the
                    // master status is the OR of both. For example, SMS active only on
                    // manual_salt_level_rem_calc still checks the low salt master control.
                    boolean smsSubscription = softenerPropertyNotificationsHashMap.get(softenerPropertyName).isSmsActive();
                    boolean pushSubscription = softenerPropertyNotificationsHashMap.get(softenerPropertyName).isPushActive();

                    _ivLowSaltSmsBlankBox.setVisibility(smsSubscription ? View.INVISIBLE : View.VISIBLE);
                    _ivLowSaltSmsCheckedBox.setVisibility(smsSubscription ? View.VISIBLE : View.INVISIBLE);

                    _ivLowSaltPushBlankBox.setVisibility(pushSubscription ? View.INVISIBLE : View.VISIBLE);
                    _ivLowSaltPushCheckedBox.setVisibility(pushSubscription ? View.VISIBLE : View.INVISIBLE);

                    overallPropertyNotificationsLowSaltStatus |= smsSubscription || pushSubscription;
                }

                if (softenerPropertyName.equals("error_flags")) {

                    boolean smsSubscription = softenerPropertyNotificationsHashMap.get(softenerPropertyName).isSmsActive();
                    boolean pushSubscription = softenerPropertyNotificationsHashMap.get(softenerPropertyName).isPushActive();

                    _ivErrorFlagsSmsBlankBox.setVisibility(smsSubscription ? View.INVISIBLE : View.VISIBLE);
                    _ivErrorFlagsSmsCheckedBox.setVisibility(smsSubscription ? View.VISIBLE : View.INVISIBLE);

                    _ivErrorFlagsPushBlankBox.setVisibility(pushSubscription ? View.INVISIBLE : View.VISIBLE);
                    _ivErrorFlagsPushCheckedBox.setVisibility(pushSubscription ? View.VISIBLE : View.INVISIBLE);

                    overallPropertyNotificationsErrorFlagsStatus |= softenerPropertyNotificationsHashMap.get(softenerPropertyName).isSmsActive() || softenerPropertyNotificationsHashMap.get(softenerPropertyName).isPushActive();

                }
            }
        }

        // let's set the property notifications
        _ignoreInternalChanges = true;
        // Without the flag set just above, setChecked would fire the listeners and send the state
        // straight back to the server; with it set, the listeners return without acting.
        _toggleLowSaltSubscription.setChecked(overallPropertyNotificationsLowSaltStatus);
        _switchLowSaltSubscription.setChecked(overallPropertyNotificationsLowSaltStatus);
        // A row of checkboxes is visible only while its category is on, so turning the master off
        // hides both of its boxes.
        _rlLowSalt.setVisibility(overallPropertyNotificationsLowSaltStatus ? View.VISIBLE : View.GONE);
        _toggleErrorFlagsSubscription.setChecked(overallPropertyNotificationsErrorFlagsStatus);
        _switchErrorMessagesSubscription.setChecked(overallPropertyNotificationsErrorFlagsStatus);
        _rlErrorFlags.setVisibility(overallPropertyNotificationsErrorFlagsStatus ? View.VISIBLE : View.GONE);
        _ignoreInternalChanges = false;


    }

    /**
     * Derives the connection status controls from every app attached to every device notification
     * in the helper's map. SMS is on if any app has type SMS, and push is on if any has type
     * GooglePush. Null keys and null app lists are skipped, and an empty map leaves both false,
     * which turns the master off and hides the row.
     */
    private void updateDeviceConnectionStatusToggle() {

        boolean smsSubscription = false;
        boolean pushSubscription = false;

        Map<AylaDeviceNotification, List<AylaDeviceNotificationApp>> deviceNotificationAppsMap = GarbeliaNotificationsHelper.get_deviceNotificationsMap();
        for (AylaDeviceNotification aylaDeviceNotification : deviceNotificationAppsMap.keySet()) {
            if (aylaDeviceNotification != null && deviceNotificationAppsMap.get(aylaDeviceNotification) != null) {
                for (AylaDeviceNotificationApp aylaDeviceNotificationApp : deviceNotificationAppsMap.get(aylaDeviceNotification)) {
                    // Each app can set at most one of the two flags; any other notification type
                    // leaves both unchanged.
                    smsSubscription |= aylaDeviceNotificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.SMS);
                    pushSubscription |= aylaDeviceNotificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.GooglePush);
                }
            }
        }

        // Guards the two setChecked calls below. The image visibility changes fire no listeners,
        // but they sit inside the same guarded span.
        _ignoreInternalChanges = true;

        _ivConnectSmsBlankBox.setVisibility(smsSubscription ? View.INVISIBLE : View.VISIBLE);
        _ivConnectSmsCheckedBox.setVisibility(smsSubscription ? View.VISIBLE : View.INVISIBLE);

        _ivConnectPushBlankBox.setVisibility(pushSubscription ? View.INVISIBLE : View.VISIBLE);
        _ivConnectPushCheckedBox.setVisibility(pushSubscription ? View.VISIBLE : View.INVISIBLE);

        // update toggles
        _toggleConnectionStatusSubscription.setChecked(smsSubscription | pushSubscription);
        // The non-short-circuit | gives the same result as || for these booleans: the master is on
        // if either channel is active.
        _switchConnectionStatusSubscription.setChecked(smsSubscription | pushSubscription);

        _rlConnectStatus.setVisibility(smsSubscription | pushSubscription ? View.VISIBLE : View.GONE);

        _ignoreInternalChanges = false;
    }

    /**
     * Reloads all notification state from the server and repaints every control through a chain of
     * callbacks. Device notifications come first, and the connection status controls are updated
     * whatever the fetch result. Then the property notifications are counted: if all expected ones
     * exist they are fetched and shown; if some exist they are cleared and recreated; if none
     * exist they are created. After creation the owner contact is configured for SMS before the
     * property controls are repainted. Each path ends by dismissing the wait dialog, and the
     * creation paths call dismiss twice.
     */
    private void refreshAllOfTheToggleSwitches() {

        // fetch device notifications
        AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: fetch the device notifications first");
        GarbeliaNotificationsHelper.fetchDeviceNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.fetchDeviceNotificationsListener() {
            @Override
            public void onDeviceNotificationsFetched(boolean success) {
                // refresh the device connection status toggle buttons
                updateDeviceConnectionStatusToggle();

                // now as to property notifications
                AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: get the property notifications count");
                // foundAll and count choose the branch. For example, foundAll false with count 2
                // takes the clear-and-recreate path, and count 0 takes the create-only path.
                GarbeliaNotificationsHelper.countPropertyNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.countNotificationsListener() {
                    @Override
                    public void onNotificationsCounted(boolean foundAll, int count) {
                        // The wait dialog is dismissed here once the fetch reports back, whether or
                        // not everything was found.
                        if (foundAll) {
                            AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: fetch the property notifications");
                            GarbeliaNotificationsHelper.fetchNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.fetchNotificationsListener() {
                                @Override
                                public void onAllNotificationsFetched(boolean found) {

                                    // When the fetch does not find everything, the property
                                    // controls keep their previous state and only the dialog is
                                    // closed.
                                    if (found) {
                                        AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: all property notifications found");
                                        updatePropertyNotificationsStatusToggles();
                                        MainActivity.getInstance().dismissWaitDialog();
                                    } else {
                                        AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: all property notifications still not found");
                                        MainActivity.getInstance().dismissWaitDialog();
                                    }
                                }
                            });
                        } else {
                            if (count > 0) {
                                AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: did not find expected property notifications, lets purge and create them");
                                // A partial set is cleared before the full set is created, and
                                // creation starts in the clear callback whatever its result.
                                GarbeliaNotificationsHelper.clearAllNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.clearAllNotificationsListener() {
                                    @Override
                                    public void onAllNotificationsCleared(boolean results) {
                                        AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: " + (results?"all expected notifications cleared":"not all expected notifications cleared"));
                                        GarbeliaNotificationsHelper.createAllNotifications(_garbeliaDevice, true, new GarbeliaNotificationsHelper.createNotificationsListener(){
                                            @Override
                                            public void onAllNotificationsCreated(boolean results) {
                                                // The dialog is closed as soon as creation reports
                                                // back, before the owner contact step; the second
                                                // dismiss runs once that step finishes.
                                                MainActivity.getInstance().dismissWaitDialog();

                                                Log.w(LOG_TAG, "onAllNotificationsCreated: " + (results?"all property notifications created" : "not all property notifications were created"));

                                                // now we need to configure the owner for the sms
                                                GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                                    @Override
                                                    public void onOwnerContactUpdated(boolean success) {
                                                        Log.e(LOG_TAG,
                                                                "onOwnerContactUpdated: " + (success?"properly configured":"may not be configured for sms notifications"));
                                                        // No fetchNotifications call is made on this path;
                                                        // the controls are repainted from whatever the
                                                        // helper's map holds after creation.
                                                        updatePropertyNotificationsStatusToggles();
                                                        MainActivity.getInstance().dismissWaitDialog();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Reached when count is zero or less. With nothing to clear,
                                // creation starts directly, and the rest matches the branch above.
                                AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: did not find any property notifications, lets create them");
                                GarbeliaNotificationsHelper.createAllNotifications(_garbeliaDevice, true, new GarbeliaNotificationsHelper.createNotificationsListener(){
                                    @Override
                                    public void onAllNotificationsCreated(boolean results) {
                                        MainActivity.getInstance().dismissWaitDialog();
                                        Log.w(LOG_TAG, "onAllNotificationsCreated: " + (results?"all property notifications created" : "not all property notifications were created"));
                                        // now we reconfigure the contact
                                        GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                            @Override
                                            public void onOwnerContactUpdated(boolean success) {
                                                Log.e(LOG_TAG,
                                                        "onOwnerContactUpdated: " + (success?"properly configured":"may not be configured for sms notifications"));
                                                updatePropertyNotificationsStatusToggles();
                                                MainActivity.getInstance().dismissWaitDialog();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Only logs; the drawer gesture disabled in onResume stays off while the fragment is paused.
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "onDestroyView:");
        super.onDestroyView();
    }

    /**
     * Re-enables the drawer gesture that onResume disabled. This is done here rather than in
     * onPause, so the gesture stays off while the fragment is only paused or stopped.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");

        // re-enable drawermenu gesture
        MainActivity.getInstance().enableDrawerMenu(true);

        super.onDestroy();
    }

    /**
     * Handles taps on the checkbox images. The tapped pair is flipped on screen before any server
     * call, and a one-channel list goes to the matching update method: tapping the checked image
     * turns that channel off, and tapping the blank one turns it on. The later refresh repaints
     * the pair from the server. If the update method returns early because no device is set, the
     * flipped state stays until the next refresh.
     */
    @Override
    public void onClick(View v) {

        // check if drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            // menu is up, disregard the onClick events
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            // Returns before any visual change, so taps while the drawer is open leave the boxes
            // untouched.
            return;
        }

        // Only one of these lists is filled, depending on whether the tapped image belongs to a
        // property alert or to connection status.
        List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();
        List<GarbeliaNotificationsHelper.DeviceNotificationAppTypes> deviceNotificationAppTypes = new ArrayList<>();

        // Ids not listed below match no case, and the tap does nothing further.
        switch (v.getId()) {

            // A low salt checkbox updates both low salt properties, but only for the one channel
            // tapped.
            case R.id.ivLowSaltSmsChecked:
                // blank the checkbox
                _ivLowSaltSmsCheckedBox.setVisibility(View.INVISIBLE);
                _ivLowSaltSmsBlankBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                updateLowSaltSubscription(false, appTriggerTypeList);
                break;

            case R.id.ivLowSaltSmsBlank:
                // check the checkbox
                _ivLowSaltSmsBlankBox.setVisibility(View.INVISIBLE);
                _ivLowSaltSmsCheckedBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                updateLowSaltSubscription(true, appTriggerTypeList);
                break;

            case R.id.ivLowSaltPushChecked:
                // blank the checkbox
                _ivLowSaltPushCheckedBox.setVisibility(View.INVISIBLE);
                _ivLowSaltPushBlankBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                updateLowSaltSubscription(false, appTriggerTypeList);
                break;

            case R.id.ivLowSaltPushBlank:
                // check the checkbox
                _ivLowSaltPushBlankBox.setVisibility(View.INVISIBLE);
                _ivLowSaltPushCheckedBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                updateLowSaltSubscription(true, appTriggerTypeList);
                break;

            // Error flags checkboxes send the one tapped channel for the error_flags property
            // only.
            case R.id.ivErrorFlagsSmsChecked:
                // blank the checkbox
                _ivErrorFlagsSmsCheckedBox.setVisibility(View.INVISIBLE);
                _ivErrorFlagsSmsBlankBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                updateErrorFlagsSubscription(false, appTriggerTypeList);
                break;

            case R.id.ivErrorFlagsSmsBlank:
                // check the checkbox
                _ivErrorFlagsSmsBlankBox.setVisibility(View.INVISIBLE);
                _ivErrorFlagsSmsCheckedBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                updateErrorFlagsSubscription(true, appTriggerTypeList);
                break;

            case R.id.ivErrorFlagsPushChecked:
                // blank the checkbox
                _ivErrorFlagsPushCheckedBox.setVisibility(View.INVISIBLE);
                _ivErrorFlagsPushBlankBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                updateErrorFlagsSubscription(false, appTriggerTypeList);
                break;

            case R.id.ivErrorFlagsPushBlank:
                // check the checkbox
                _ivErrorFlagsPushBlankBox.setVisibility(View.INVISIBLE);
                _ivErrorFlagsPushCheckedBox.setVisibility(View.VISIBLE);
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                updateErrorFlagsSubscription(true, appTriggerTypeList);
                break;

            // Connection status checkboxes send a single type, so updateDeviceNotifications
            // refreshes right after its first callback.
            case R.id.ivConnectSmsChecked:
                // blank the checkbox
                _ivConnectSmsCheckedBox.setVisibility(View.INVISIBLE);
                _ivConnectSmsBlankBox.setVisibility(View.VISIBLE);
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms);
                updateDeviceNotifications(false, deviceNotificationAppTypes);
                break;

            case R.id.ivConnectSmsBlank:
                // check the checkbox
                _ivConnectSmsBlankBox.setVisibility(View.INVISIBLE);
                _ivConnectSmsCheckedBox.setVisibility(View.VISIBLE);
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms);
                updateDeviceNotifications(true, deviceNotificationAppTypes);
                break;

            case R.id.ivConnectPushChecked:
                // blank the checkbox
                _ivConnectPushCheckedBox.setVisibility(View.INVISIBLE);
                _ivConnectPushBlankBox.setVisibility(View.VISIBLE);
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push);
                updateDeviceNotifications(false, deviceNotificationAppTypes);
                break;

            case R.id.ivConnectPushBlank:
                // check the checkbox
                _ivConnectPushBlankBox.setVisibility(View.INVISIBLE);
                _ivConnectPushCheckedBox.setVisibility(View.VISIBLE);
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push);
                updateDeviceNotifications(true, deviceNotificationAppTypes);
                break;

        }
    }
}
