/*
 * Lets the user turn alert notifications for the selected purifier on and off, per alert and per
 * channel. onCreateView builds and scales the screen, then wires the master toggles and the
 * check-box images. onResume chooses the device from MainActivity's device key and, once contacts
 * are fetched, calls refreshAllOfTheToggleSwitches. Every user change goes through one of four
 * update methods, which ask GarbeliaNotificationsHelper to change the notification and then call
 * the same refresh, so the controls are always redrawn from the helper's data and not from the tap
 * itself. The static device reference and the static _ignoreInternalChanges flag are shared by all
 * of these paths.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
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
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaNotificationsHelper;
import com.mitenia.aylasdk.AylaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Alert subscription settings for the selected purifier. It covers four device properties:
 * error_filter, error_ro, error_lowbatt and error_leak. Each one has a master on/off control plus
 * separate SMS and Push check boxes, and every change is written through
 * GarbeliaNotificationsHelper and then read back to redraw the controls.
 */
public class GarbeliaPurifierAlertsFrag extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "Cul-PurifierAlertsPage";
    /**
     * Singleton data model, used only in onResume to check the type stored under the current
     * device key and to look up the purifier for it.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static, so it is shared by every instance of this fragment and keeps its value after a view
     * is destroyed. onResume sets it, and the update methods and the refresh chain read it when
     * they run, including inside asynchronous callbacks.
     */
    private static GarbeliaPurifierDevice _garbeliaDevice = null;
    /**
     * Android API level, read once in onCreateView to decide whether the Switch or the
     * ToggleButton form of each master control is shown.
     */
    private int _currentApiVersion;
    /**
     * Static guard checked by all eight master-control listeners. While it is true, checked-state
     * changes are not sent to the helper. onCreateView sets it true, onResume clears it, and
     * updatePropertyNotificationsStatusToggles raises it only around its own setChecked calls.
     */
    private static boolean _ignoreInternalChanges;

    // For scaling the alert items
    private static final Double TITLE_TOP_MARGIN_SCALE = 0.0177;
    @SuppressWarnings("unused")
    private static final Double TITLE_BOTTOM_MARGIN_SCALE = 0.0040999999999999995;
    @SuppressWarnings("unused")
    private static final Double SUBTITLE_BOTTOM_MARGIN_SCALE = 0.0204;
    /**
     * Fraction of screen height used for the header and for every RelativeLayout row under
     * llSubscriptions. Example: a 1920 px tall screen gives (int)(1920 * 0.0815) = (int)156.48 =
     * 156 px.
     */
    private static final Double ALERT_ITEM_HEIGHT_SCALE = 0.0815;
    /**
     * Fraction of screen width for the left margin of TextViews tagged "alert_name". Example: 1080
     * px wide gives (int)(0.0483 * 1080) = (int)52.164 = 52 px.
     */
    private static final Double ALERT_NAME_LEFT_MARGIN_SCALE = 0.0483;
    /**
     * Fraction of screen width for the right margin of every Switch and ToggleButton met in
     * traverseChildViews. It uses the same value as the name margin, so with a 1080 px screen both
     * are 52 px.
     */
    private static final Double ALERT_TOGGLE_RIGHT_MARGIN_SCALE = 0.0483;
    /**
     * Fraction of screen width for the left margin of ImageViews tagged "sms_check_box". Only that
     * tag is matched, so other images keep their layout margins.
     */
    private static final Double ALERT_CHECKBOX_LEFT_MARGIN_SCALE = 0.0483;
    /**
     * Fraction of screen width for the left margin of TextViews tagged "sms_label". Example: 1080
     * px wide gives (int)(0.0145 * 1080) = (int)15.66 = 15 px.
     */
    private static final Double CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE = 0.014499999999999999;

    // Typeface for the text elements
    private Typeface _rubikRegular;

    /**
     * Each alert has a master control in two forms, a ToggleButton and a Switch. Both forms get
     * listeners, both are set by the refresh and both are disabled on failure; only the API check
     * decides which is visible.
     */
    private ToggleButton _tbReplaceFilterSubscription;
    private Switch _swReplaceFilterSubscription;
    private ToggleButton _tbReplaceMembraneSubscription;
    private Switch _swReplaceMembraneSubscription;
    private ToggleButton _tbLowBatterySubscription;
    private Switch _swLowBatterySubscription;
    private ToggleButton _tbLeakDetectedSubscription;
    private Switch _swLeakDetectedSubscription;

    /**
     * The rows holding each alert's SMS and Push check boxes.
     * updatePropertyNotificationsStatusToggles sets a row to GONE when neither channel is active,
     * so the row takes no space.
     */
    private RelativeLayout _rlReplaceFilter;
    private RelativeLayout _rlReplaceMembrane;
    private RelativeLayout _rlLowBattery;
    private RelativeLayout _rlLeakDetected;

    /**
     * Each check box is drawn as two stacked images, blank and checked, and exactly one of the
     * pair is made visible. A tap on either image reaches onClick, whose case tells from the id
     * whether to turn the channel on or off.
     */
    private ImageView _ivReplaceFilterSmsBlankBox;
    private ImageView _ivReplaceFilterSmsCheckedBox;
    private ImageView _ivReplaceFilterPushBlankBox;
    private ImageView _ivReplaceFilterPushCheckedBox;

    /**
     * Same blank and checked image pairs for the membrane alert, which is bound to the error_ro
     * property.
     */
    private ImageView _ivReplaceMembraneSmsBlankBox;
    private ImageView _ivReplaceMembraneSmsCheckedBox;
    private ImageView _ivReplaceMembranePushBlankBox;
    private ImageView _ivReplaceMembranePushCheckedBox;

    /**
     * Same image pairs for the low battery alert, bound to the error_lowbatt property.
     */
    private ImageView _ivLowBatterySmsBlankBox;
    private ImageView _ivLowBatterySmsCheckedBox;
    private ImageView _ivLowBatteryPushBlankBox;
    private ImageView _ivLowBatteryPushCheckedBox;

    /**
     * Same image pairs for the leak alert, bound to the error_leak property.
     */
    private ImageView _ivLeakDetectedSmsBlankBox;
    private ImageView _ivLeakDetectedSmsCheckedBox;
    private ImageView _ivLeakDetectedPushBlankBox;
    private ImageView _ivLeakDetectedPushCheckedBox;

    public GarbeliaPurifierAlertsFrag() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of this fragment.
     */
    public static GarbeliaPurifierAlertsFrag newInstance() {
        // No arguments Bundle is set, so a recreated instance has nothing to restore. All the
        // state it needs comes from MainActivity in onResume.
        GarbeliaPurifierAlertsFrag fragment = new GarbeliaPurifierAlertsFrag();
        return fragment;
    }

    /**
     * Builds the view in a fixed order. It loads the font, sizes the header, binds every control,
     * scales the subtree, and picks the toggle style for the API level. Only then does it raise
     * the guard and attach the listeners, so the listeners stay muted until onResume clears the
     * guard.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        Log.i(LOG_TAG, "onCreateView:");

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.garbelia_purifier_alert_subscriptions, container, false);

        // Get the app context for setting the typeface of a view
        Context appContext = MainActivity.getInstance().getApplicationContext();
        // Fonts are read from the app's assets folder through the application context's
        // AssetManager, using the path built below.
        AssetManager am = appContext.getAssets();

        // Load fonts for text elements
        String fontPath;

        // Locale.US keeps the format call from being affected by the user's locale. The result is
        // the fixed asset path for the font file.
        fontPath = String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf");
        // This must be loaded before traverseChildViews runs, because that walk applies
        // _rubikRegular to every TextView it finds.
        _rubikRegular = Typeface.createFromAsset(am, fontPath);

        RelativeLayout relativeLayout;
        RelativeLayout.LayoutParams rlp;
        LinearLayout linearLayout;

        // The header gets the same height as the alert rows. The cast requires the header's parent
        // to be a RelativeLayout, because a view's LayoutParams class comes from its parent, and
        // any other parent would throw ClassCastException.
        relativeLayout = (RelativeLayout)view.findViewById(R.id.rlAlertSubscriptionsHeader);
        rlp = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
        rlp.height = (int)(MainActivity.get_deviceScreenHeight() * ALERT_ITEM_HEIGHT_SCALE);
        relativeLayout.setLayoutParams(rlp);

        // The font is set here directly because traverseChildViews walks only the subtree under
        // llSubscriptions.
        TextView textView = (TextView)view.findViewById(R.id.tvAlertSubscriptionsMsg);
        textView.setTypeface(_rubikRegular);

        // Both forms of each master control are bound whatever the API level, since code below
        // calls setChecked and setEnabled on all eight.
        _tbReplaceFilterSubscription = (ToggleButton)view.findViewById(R.id.tbReplaceFilterNotifications);
        _tbReplaceMembraneSubscription = (ToggleButton)view.findViewById(R.id.tbReplaceMembraneNotifications);
        _tbLowBatterySubscription = (ToggleButton)view.findViewById(R.id.tbLowBatteryNotifications);
        _tbLeakDetectedSubscription = (ToggleButton)view.findViewById(R.id.tbLeakDetectedNotifications);

        // The Switch forms, hidden below API 21 by the check further down.
        _swReplaceFilterSubscription = (Switch)view.findViewById(R.id.swReplaceFilterNotifications);
        _swReplaceMembraneSubscription = (Switch)view.findViewById(R.id.swReplaceMembraneNotifications);
        _swLowBatterySubscription = (Switch)view.findViewById(R.id.swLowBatteryNotifications);
        _swLeakDetectedSubscription = (Switch)view.findViewById(R.id.swLeakDetectedNotifications);

        // The check-box rows, whose visibility follows the combined SMS and Push state of their
        // alert.
        _rlReplaceFilter = (RelativeLayout)view.findViewById(R.id.rlReplaceFilter);
        _rlReplaceMembrane = (RelativeLayout)view.findViewById(R.id.rlReplaceMembrane);
        _rlLowBattery = (RelativeLayout)view.findViewById(R.id.rlLowBattery);
        _rlLeakDetected = (RelativeLayout)view.findViewById(R.id.rlLeakDetected);

        // All 16 check-box images register this fragment as their click listener. onClick tells
        // them apart by view id.
        _ivReplaceFilterSmsBlankBox = (ImageView)view.findViewById(R.id.ivReplaceFilterSmsBlank);
        _ivReplaceFilterSmsBlankBox.setOnClickListener(this);
        _ivReplaceFilterSmsCheckedBox = (ImageView)view.findViewById(R.id.ivReplaceFilterSmsChecked);
        _ivReplaceFilterSmsCheckedBox.setOnClickListener(this);
        _ivReplaceFilterPushBlankBox = (ImageView)view.findViewById(R.id.ivReplaceFilterPushBlank);
        _ivReplaceFilterPushBlankBox.setOnClickListener(this);
        _ivReplaceFilterPushCheckedBox = (ImageView)view.findViewById(R.id.ivReplaceFilterPushChecked);
        _ivReplaceFilterPushCheckedBox.setOnClickListener(this);

        _ivReplaceMembraneSmsBlankBox = (ImageView)view.findViewById(R.id.ivReplaceMembraneSmsBlank);
        _ivReplaceMembraneSmsBlankBox.setOnClickListener(this);
        _ivReplaceMembraneSmsCheckedBox = (ImageView)view.findViewById(R.id.ivReplaceMembraneSmsChecked);
        _ivReplaceMembraneSmsCheckedBox.setOnClickListener(this);
        _ivReplaceMembranePushBlankBox = (ImageView)view.findViewById(R.id.ivReplaceMembranePushBlank);
        _ivReplaceMembranePushBlankBox.setOnClickListener(this);
        _ivReplaceMembranePushCheckedBox = (ImageView)view.findViewById(R.id.ivReplaceMembranePushChecked);
        _ivReplaceMembranePushCheckedBox.setOnClickListener(this);

        _ivLowBatterySmsBlankBox = (ImageView)view.findViewById(R.id.ivLowBatterySmsBlank);
        _ivLowBatterySmsBlankBox.setOnClickListener(this);
        _ivLowBatterySmsCheckedBox = (ImageView)view.findViewById(R.id.ivLowBatterySmsChecked);
        _ivLowBatterySmsCheckedBox.setOnClickListener(this);
        _ivLowBatteryPushBlankBox = (ImageView)view.findViewById(R.id.ivLowBatteryPushBlank);
        _ivLowBatteryPushBlankBox.setOnClickListener(this);
        _ivLowBatteryPushCheckedBox = (ImageView)view.findViewById(R.id.ivLowBatteryPushChecked);
        _ivLowBatteryPushCheckedBox.setOnClickListener(this);

        _ivLeakDetectedSmsBlankBox = (ImageView)view.findViewById(R.id.ivLeakDetectedSmsBlank);
        _ivLeakDetectedSmsBlankBox.setOnClickListener(this);
        _ivLeakDetectedSmsCheckedBox = (ImageView)view.findViewById(R.id.ivLeakDetectedSmsChecked);
        _ivLeakDetectedSmsCheckedBox.setOnClickListener(this);
        _ivLeakDetectedPushBlankBox = (ImageView)view.findViewById(R.id.ivLeakDetectedPushBlank);
        _ivLeakDetectedPushBlankBox.setOnClickListener(this);
        _ivLeakDetectedPushCheckedBox = (ImageView)view.findViewById(R.id.ivLeakDetectedPushChecked);
        _ivLeakDetectedPushCheckedBox.setOnClickListener(this);

        // Scale elements in the device template
        linearLayout = (LinearLayout)view.findViewById(R.id.llSubscriptions);
        // Scaling runs after binding and after the font is loaded. It changes only LayoutParams,
        // margins and typefaces, never visibility.
        traverseChildViews(linearLayout);

        // Get the current API version of Android on this device
        _currentApiVersion = Build.VERSION.SDK_INT;
        // The API level is logged for diagnosis; only the comparison below affects the UI.
        Log.i(LOG_TAG, "Your version of Android: " + _currentApiVersion);

        // Below API 21 the four Switches are set GONE and the four ToggleButtons VISIBLE. At 21
        // and above nothing is changed here, so both forms keep whatever visibility the layout
        // gives them.
        if (_currentApiVersion < 21) {
            // Hide the switch style toggles and show the toggle buttons below API 21
            _swReplaceFilterSubscription.setVisibility(View.GONE);
            _swReplaceMembraneSubscription.setVisibility(View.GONE);
            _swLowBatterySubscription.setVisibility(View.GONE);
            _swLeakDetectedSubscription.setVisibility(View.GONE);

            _tbReplaceFilterSubscription.setVisibility(View.VISIBLE);
            _tbReplaceMembraneSubscription.setVisibility(View.VISIBLE);
            _tbLowBatterySubscription.setVisibility(View.VISIBLE);
            _tbLeakDetectedSubscription.setVisibility(View.VISIBLE);
        }

        // Don't get internally triggered notifications to subscription toggles
        _ignoreInternalChanges = true;

        // Add event handlers to toggle the subscriptions to events states
        _tbReplaceFilterSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A master control sends SMS and PUSH together in one call, so turning it on or
                // off changes both channels of the alert at once. Calls are skipped while the
                // guard is up, which covers setChecked from the refresh and any state restore
                // before onResume.
                if (!_ignoreInternalChanges) {
                    // A new list is built per event because the update method turns it into an
                    // array sized to its length: two entries here, one from onClick.
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceFilterSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _swReplaceFilterSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The Switch form runs the same code as the ToggleButton form, so whichever one is
                // visible, the result is the same request.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceFilterSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _tbReplaceMembraneSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Master control for the membrane alert: both channels go to
                // updateReplaceMembraneSubscription unless the guard is raised.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceMembraneSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _swReplaceMembraneSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch form of the membrane master control, same request as the ToggleButton
                // form above.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceMembraneSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _tbLowBatterySubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Master control for the low battery alert, sending SMS and PUSH together.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowBatterySubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _swLowBatterySubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch form of the low battery master control.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowBatterySubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _tbLeakDetectedSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Master control for the leak alert, sending SMS and PUSH together.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLeakDetectedSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        _swLeakDetectedSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch form of the leak master control.
                if (!_ignoreInternalChanges) {
                    List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLeakDetectedSubscription(isChecked, appTriggerTypeList);
                }
            }
        });

        Log.i(LOG_TAG, "onCreateView: complete");

        // Return the View for the fragment's UI
        return view;
    }

    /**
     * Shared pattern of the four update methods. Nothing is sent while the drawer is open or
     * before onResume has set a device. Otherwise a wait dialog opens and the change is sent for
     * error_filter, and the callback starts a full refresh. The dialog is closed by that refresh
     * chain, not in this method.
     */
    private void updateReplaceFilterSubscription(boolean setActive, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateReplaceFilterSubscription: ignoring while left drawer menu is open");
        } else {
            if (_garbeliaDevice == null) {
                Log.e(LOG_TAG, "updateReplaceFilterSubscription: garbelia device has not been set");
            } else {
                MainActivity.getInstance().showWaitDialog(
                        getString(R.string.update_replace_filter_title),
                        getString(R.string.update_replace_filter_msg));

                // The array has the list's exact length, so toArray fills this array instead of
                // allocating one. That is one element for a check-box tap and two for a master
                // control.
                GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
                // setActive applies only to the channels in the array. For example, a tap on the
                // checked SMS image sends false with [SMS] and leaves the Push setting as it was.
                GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("error_filter"), setActive,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            // The updated and enabled flags are only logged. The controls are
                            // redrawn from a fresh fetch, so they show the helper's state even
                            // when the update failed.
                            Log.i(LOG_TAG, "updateReplaceFilterSubscription: " +
                                (updated ? "all replace filter notifications set to" : "failed to set all replace filter notifications to") +
                                (enabled ? " active" : " inactive"));

                            // Now refresh the toggle switches
                            refreshAllOfTheToggleSwitches();
                        } // end of onNotificationsUpdated
                    }); // end of updateNotifications
            } // end if-else _garbeliaDevice == null
        } // end if-else MainActivity.getInstance().isDrawerMenuOpen()
    }

    /**
     * Same flow as the filter method, for the error_ro property and with the membrane dialog
     * strings.
     */
    private void updateReplaceMembraneSubscription(boolean isChecked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateReplaceMembraneSubscription: ignoring while left drawer menu is open");
        } else {
            if (_garbeliaDevice == null) {
                Log.e(LOG_TAG, "updateReplaceMembraneSubscription: garbelia device has not been set");
            } else {
                MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_replace_membrane_title),
                    getString(R.string.update_replace_membrane_msg));

                // Array sized to the list so toArray fills it in place.
                GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
                // isChecked is the requested on or off state for just the listed channels of
                // error_ro.
                GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("error_ro"), isChecked,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            // Logged only; the refresh that follows redraws the controls from
                            // fetched data.
                            Log.i(LOG_TAG, "updateReplaceMembraneSubscription: " +
                                (updated ? "all replace membrane notifications set to" : "failed to set all replace membrane notifications to") +
                                (enabled ? " active" : " inactive"));

                            // Now refresh the toggle switches
                            refreshAllOfTheToggleSwitches();
                        } // end of onNotificationsUpdated
                    }); // end of updateNotifications
            } // end if-else _garbeliaDevice == null
        } // end if-else MainActivity.getInstance().isDrawerMenuOpen()
    }

    /**
     * Same flow as the filter method, for the error_lowbatt property.
     */
    private void updateLowBatterySubscription(boolean isChecked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateLowBatterySubscription: ignoring while left drawer menu is open");
        } else {
            if (_garbeliaDevice == null) {
                Log.e(LOG_TAG, "updateLowBatterySubscription: garbelia device has not been set");
            } else {
                MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_low_battery_title),
                    getString(R.string.update_low_battery_msg));

                // Array sized to the list so toArray fills it in place.
                GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
                // Sends the on or off request for the listed channels of error_lowbatt.
                GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("error_lowbatt"), isChecked,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            // Logged only; the refresh redraws the controls from fetched data.
                            Log.i(LOG_TAG, "updateLowBatterySubscription: " +
                                    (updated ? "all low battery notifications set to" : "failed to set all low battery notifications to") +
                                            (enabled ? " active" : " inactive"));

                            // Now refresh the toggle switches
                            refreshAllOfTheToggleSwitches();
                        } // end of onNotificationsUpdated
                    }); // end of updateNotifications
            } // end if-else _garbeliaDevice == null
        } // end if-else MainActivity.getInstance().isDrawerMenuOpen()
    }

    /**
     * Same flow as the filter method, for the error_leak property.
     */
    private void updateLeakDetectedSubscription(boolean isChecked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateLeakDetectedSubscription: ignoring while left drawer menu is open");
        } else {
            if (_garbeliaDevice == null) {
                Log.e(LOG_TAG, "updateLeakDetectedSubscription: garbelia device has not been set");
            } else {
                MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_leak_detected_title),
                    getString(R.string.update_leak_detected_msg));

                // Array sized to the list so toArray fills it in place.
                GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
                // Sends the on or off request for the listed channels of error_leak.
                GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice, _garbeliaDevice.getProperty("error_leak"), isChecked,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            // Logged only; the refresh redraws the controls from fetched data.
                            Log.i(LOG_TAG, "updateLeakDetectedSubscription: " +
                                (updated ? "all leak detected notifications set to" : "failed to set all leak detected notifications to") +
                                (enabled ? " active" : " inactive"));

                            // Now refresh the toggle switches
                            refreshAllOfTheToggleSwitches();
                        } // end of onNotificationsUpdated
                    }); // end of updateNotifications
            } // end if-else _garbeliaDevice == null
        } // end if-else MainActivity.getInstance().isDrawerMenuOpen()
    }

    /**
     * Depth-first walk that sizes rows and sets text margins from the screen size. A ViewGroup is
     * handled and then walked into; a plain view is checked for text or image rules. It changes
     * only views it meets under the given parent, and calling it again recomputes the same values
     * instead of adding to them.
     */
    private void traverseChildViews(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            // Every ViewGroup is walked into, but only a RelativeLayout is resized. Other layouts,
            // such as nested LinearLayouts, keep their own size.
            if (v instanceof ViewGroup) {
                // This view is a Layout. Check to see if we need to re-scale it
                if (v instanceof RelativeLayout) {
                    LinearLayout.LayoutParams lp;

                    // The cast requires each such RelativeLayout to sit directly inside a
                    // LinearLayout. A RelativeLayout nested in another RelativeLayout would throw
                    // ClassCastException here.
                    lp = (LinearLayout.LayoutParams) v.getLayoutParams();

                    // The row height is recomputed from the screen height each time, as in the
                    // header example, so it does not depend on the value set in the XML.
                    lp.height = (int) (MainActivity.get_deviceScreenHeight() * ALERT_ITEM_HEIGHT_SCALE);
                    v.setLayoutParams(lp);
                } // end if View v is a RelativeLayout

                // Check all child views of this layout
                if (((ViewGroup) v).getChildCount() > 0)
                    traverseChildViews((ViewGroup) v);
            } // end if View v is a ViewGroup

            // This view is not a Layout, but a simple View
            else {
                // Switch and ToggleButton are TextView subclasses, so they enter this branch too.
                // They get the font here, and the Switch or ToggleButton check below gives them
                // the right margin.
                if (v instanceof TextView) {
                    // Set the typefaces for the various text views
                    ((TextView)v).setTypeface(_rubikRegular);

                    // Alert name labels
                    if ((v.getTag() != null) &&
                        v.getTag().equals("alert_name")) {

                        // Labels tagged "alert_name" must be children of a RelativeLayout for this
                        // cast to hold.
                        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        rllp.leftMargin = (int) (ALERT_NAME_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());

                        v.setLayoutParams(rllp);
                    } // end if-else v.getTag() == "alert_name"

                    // The view is a label for the SMS and Push check boxes
                    if ((v.getTag() != null) &&
                        v.getTag().equals("sms_label")) {
                        // SMS labels use the smaller width fraction. Tags are compared with
                        // equals, so the tag set in XML must be exactly this string.
                        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        rllp.leftMargin = (int) (CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());

                        v.setLayoutParams(rllp);
                    } // end if-else v.getTag() == "sms_label"

                    // This check sits inside the TextView branch and is reached only because both
                    // control classes extend TextView.
                    if ((v instanceof Switch) || (v instanceof ToggleButton)) {
                        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        rllp.rightMargin = (int)(ALERT_TOGGLE_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());

                        v.setLayoutParams(rllp);
                    } // end if v instanceof Switch
                }

                else if (v instanceof ImageView) {
                    // Only images tagged "sms_check_box" are moved. An image's LayoutParams must
                    // be RelativeLayout ones for the cast to hold.
                    if ((v.getTag() != null) && v.getTag().equals("sms_check_box")) {
                        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)v.getLayoutParams();

                        rllp.leftMargin = (int)(ALERT_CHECKBOX_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());

                        v.setLayoutParams(rllp);
                    }
                }
            } // end if-else View v is a ViewGroup
        } // end for all child views of parent ViewGroup
    }

    /**
     * Runs each time the screen comes to the front. The drawer is locked and the title set. Then
     * the guard is lowered and the device key is checked, and on success a contact fetch leads to
     * the first refresh. If any check fails, a toast is shown and all eight master controls are
     * disabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Disable access to the left drawer menu
        MainActivity.getInstance().enableDrawerMenu(false);

        // Set the action bar title
        MainActivity.getInstance().showActionBarTitle(getString(R.string.settings_alerts_subscriptions_title), true);

        // From here on, user changes to the master controls are sent.
        // updatePropertyNotificationsStatusToggles raises the guard again just around its own
        // setChecked calls.
        _ignoreInternalChanges = false;

        // The type stored for the device key must be PURIFIER before any purifier lookup is made.
        if (MainActivity.have_deviceKey()) {
            // The _DeviceType has to match before we'll proceed
            if (_dataModel.getDeviceType(MainActivity.get_deviceKey()).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
                // Get the selected purifier device
                _garbeliaDevice = _dataModel.getPurifierDevice(MainActivity.get_deviceKey());

                // The lookup can return null, for example when the key no longer maps to a
                // purifier in the data model. That case goes to the else branch below.
                if (_garbeliaDevice != null) {
                    // The dialog stays up across the contact fetch and the whole refresh chain.
                    // One of the refresh callbacks dismisses it.
                    MainActivity.getInstance().showWaitDialog(
                        getString(R.string.get_notifications_settings_title),
                        getString(R.string.get_notifications_settings_msg));

                    Log.i(LOG_TAG, "onResume: lets refresh the contact list");
                    // The refresh starts only after contacts have been fetched, so each resume
                    // makes two asynchronous rounds before the controls are redrawn.
                    GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
                        @Override
                        public void onContactsFetched() {
                            Log.i(LOG_TAG, "onResume: refresh all of the toggle switches");

                            // Refresh all of the toggle switches
                            refreshAllOfTheToggleSwitches();

                        } // end of onContactsFetched
                    }); // end of fetchContacts()
                }

                else {
                    // The controls are disabled but left as they are. No refresh runs, so the
                    // check boxes keep whatever state they last showed.
                    Log.e(LOG_TAG, "onResume: current selected garbelia system is null");
                    MainActivity.showToast("Selected Garbelia System no longer available");

                    // Disable the subscription toggles
                    _tbReplaceMembraneSubscription.setEnabled(false);
                    _tbReplaceFilterSubscription.setEnabled(false);
                    _tbLowBatterySubscription.setEnabled(false);
                    _tbLeakDetectedSubscription.setEnabled(false);

                    _swReplaceMembraneSubscription.setEnabled(false);
                    _swReplaceFilterSubscription.setEnabled(false);
                    _swLowBatterySubscription.setEnabled(false);
                    _swLeakDetectedSubscription.setEnabled(false);
                }
            }

            else {
                // The type is logged with toString, so getDeviceType must not return null here.
                Log.e(LOG_TAG, "onResume: wrong garbelia device type " + _dataModel.getDeviceType(MainActivity.get_deviceKey()).toString());
                // The static reference is cleared so that any later update call logs "not set"
                // instead of acting on a device of another type.
                _garbeliaDevice = null;
                MainActivity.showToast("Wrong Garbelia System Type");

                _tbReplaceMembraneSubscription.setEnabled(false);
                _tbReplaceFilterSubscription.setEnabled(false);
                _tbLowBatterySubscription.setEnabled(false);
                _tbLeakDetectedSubscription.setEnabled(false);

                _swReplaceMembraneSubscription.setEnabled(false);
                _swReplaceFilterSubscription.setEnabled(false);
                _swLowBatterySubscription.setEnabled(false);
                _swLeakDetectedSubscription.setEnabled(false);
            }
        }
        else {
            // With no device key the static reference is not changed here; the controls are
            // disabled so no request is sent from them.
            Log.e(LOG_TAG, "onResume: no device to fetch alert notifications status for");
            MainActivity.showToast("No Garbelia System available");

            _tbReplaceMembraneSubscription.setEnabled(false);
            _tbReplaceFilterSubscription.setEnabled(false);
            _tbLowBatterySubscription.setEnabled(false);
            _tbLeakDetectedSubscription.setEnabled(false);

            _swReplaceMembraneSubscription.setEnabled(false);
            _swReplaceFilterSubscription.setEnabled(false);
            _swLowBatterySubscription.setEnabled(false);
            _swLeakDetectedSubscription.setEnabled(false);
        }
    }

    /**
     * Redraws all four alerts from GarbeliaNotificationsHelper's purifier map. Check boxes follow
     * the separate SMS and Push flags. The master toggle is on when either flag is on. The row of
     * check boxes is hidden when both flags are off.
     */
    private void updatePropertyNotificationsStatusToggles() {
        boolean replaceFilterSmsStatus;
        boolean replaceFilterPushStatus;
        // Each result starts false, so an alert whose property name is missing from the map ends
        // up unchecked with its row hidden. Its check-box images are not changed.
        boolean replaceFilterStatusResult = false;

        boolean replaceMembraneSmsStatus;
        boolean replaceMembranePushStatus;
        boolean replaceMembraneStatusResult = false;

        boolean lowBatterySmsStatus;
        boolean lowBatteryPushStatus;
        boolean lowBatteryStatusResult = false;

        boolean leakDetectedSmsStatus;
        boolean leakDetectedPushStatus;
        boolean leakDetectedStatusResult = false;

        HashMap<String, GarbeliaNotificationsHelper.PropertyNotifications> propertyNotificationsMap;

        // The map is read from GarbeliaNotificationsHelper; this method only reads flags from it
        // and never changes it.
        propertyNotificationsMap = GarbeliaNotificationsHelper.getPurifierPropertyNotificationsMap();

        // Keys other than the four property names are skipped. The null check is needed because a
        // HashMap may hold a null key, and equals would then throw.
        for (String propertyName : propertyNotificationsMap.keySet()) {
            if (propertyName == null) continue;

            if (propertyName.equals("error_filter")) {
                // Each check box is drawn straight from its channel's flag, independent of the
                // combined result.
                replaceFilterSmsStatus = propertyNotificationsMap.get(propertyName).isSmsActive();
                replaceFilterPushStatus = propertyNotificationsMap.get(propertyName).isPushActive();

                _ivReplaceFilterSmsCheckedBox.setVisibility(replaceFilterSmsStatus ? View.VISIBLE : View.INVISIBLE);
                _ivReplaceFilterSmsBlankBox.setVisibility(replaceFilterSmsStatus ? View.INVISIBLE : View.VISIBLE);
                _ivReplaceFilterPushCheckedBox.setVisibility(replaceFilterPushStatus ? View.VISIBLE : View.INVISIBLE);
                _ivReplaceFilterPushBlankBox.setVisibility(replaceFilterPushStatus ? View.INVISIBLE : View.VISIBLE);

                // The master state is the OR of both channels. For example, SMS true and Push
                // false gives true: the master is on and the row stays visible with only SMS
                // checked.
                replaceFilterStatusResult = replaceFilterStatusResult | replaceFilterSmsStatus | replaceFilterPushStatus;
            }

            if (propertyName.equals("error_ro")) {
                replaceMembraneSmsStatus = propertyNotificationsMap.get(propertyName).isSmsActive();
                replaceMembranePushStatus = propertyNotificationsMap.get(propertyName).isPushActive();

                _ivReplaceMembraneSmsCheckedBox.setVisibility(replaceMembraneSmsStatus ? View.VISIBLE : View.INVISIBLE);
                _ivReplaceMembraneSmsBlankBox.setVisibility(replaceMembraneSmsStatus ? View.INVISIBLE : View.VISIBLE);
                _ivReplaceMembranePushCheckedBox.setVisibility(replaceMembranePushStatus ? View.VISIBLE : View.INVISIBLE);
                _ivReplaceMembranePushBlankBox.setVisibility(replaceMembranePushStatus ? View.INVISIBLE : View.VISIBLE);

                // Same OR rule for the membrane alert: either channel active keeps its master on
                // and its row shown.
                replaceMembraneStatusResult = replaceMembraneStatusResult | (propertyNotificationsMap.get(propertyName).isSmsActive() || propertyNotificationsMap.get(propertyName).isPushActive());
            }

            if (propertyName.equals("error_lowbatt")) {
                lowBatterySmsStatus = propertyNotificationsMap.get(propertyName).isSmsActive();
                lowBatteryPushStatus = propertyNotificationsMap.get(propertyName).isPushActive();

                _ivLowBatterySmsCheckedBox.setVisibility(lowBatterySmsStatus ? View.VISIBLE : View.INVISIBLE);
                _ivLowBatterySmsBlankBox.setVisibility(lowBatterySmsStatus ? View.INVISIBLE : View.VISIBLE);
                _ivLowBatteryPushCheckedBox.setVisibility(lowBatteryPushStatus ? View.VISIBLE : View.INVISIBLE);
                _ivLowBatteryPushBlankBox.setVisibility(lowBatteryPushStatus ? View.INVISIBLE : View.VISIBLE);

                // Same OR rule for the low battery alert.
                lowBatteryStatusResult = lowBatteryStatusResult | (propertyNotificationsMap.get(propertyName).isSmsActive() || propertyNotificationsMap.get(propertyName).isPushActive());
            }

            if (propertyName.equals("error_leak")) {
                leakDetectedSmsStatus = propertyNotificationsMap.get(propertyName).isSmsActive();
                leakDetectedPushStatus = propertyNotificationsMap.get(propertyName).isPushActive();

                _ivLeakDetectedSmsCheckedBox.setVisibility(leakDetectedSmsStatus ? View.VISIBLE : View.INVISIBLE);
                _ivLeakDetectedSmsBlankBox.setVisibility(leakDetectedSmsStatus ? View.INVISIBLE : View.VISIBLE);
                _ivLeakDetectedPushCheckedBox.setVisibility(leakDetectedPushStatus ? View.VISIBLE : View.INVISIBLE);
                _ivLeakDetectedPushBlankBox.setVisibility(leakDetectedPushStatus ? View.INVISIBLE : View.VISIBLE);

                // Same OR rule for the leak alert.
                leakDetectedStatusResult = leakDetectedStatusResult | (propertyNotificationsMap.get(propertyName).isSmsActive() || propertyNotificationsMap.get(propertyName).isPushActive());
            }
        }

        // setChecked calls onCheckedChanged. Without the guard, each redraw would send an update,
        // whose callback would start another refresh, and so on.
        _ignoreInternalChanges = true;

        // Both forms of the control are set so they stay in step whichever one is visible.
        _tbReplaceFilterSubscription.setChecked(replaceFilterStatusResult);
        _swReplaceFilterSubscription.setChecked(replaceFilterStatusResult);
        // GONE rather than INVISIBLE, so a switched-off alert's check-box row takes up no space.
        _rlReplaceFilter.setVisibility(replaceFilterStatusResult ? View.VISIBLE : View.GONE);

        _tbReplaceMembraneSubscription.setChecked(replaceMembraneStatusResult);
        _swReplaceMembraneSubscription.setChecked(replaceMembraneStatusResult);
        _rlReplaceMembrane.setVisibility(replaceMembraneStatusResult ? View.VISIBLE : View.GONE);

        _tbLowBatterySubscription.setChecked(lowBatteryStatusResult);
        _swLowBatterySubscription.setChecked(lowBatteryStatusResult);
        _rlLowBattery.setVisibility(lowBatteryStatusResult ? View.VISIBLE : View.GONE);

        _tbLeakDetectedSubscription.setChecked(leakDetectedStatusResult);
        _swLeakDetectedSubscription.setChecked(leakDetectedStatusResult);
        _rlLeakDetected.setVisibility(leakDetectedStatusResult ? View.VISIBLE : View.GONE);

        // The guard is lowered again only after all eight setChecked calls, so user taps are sent
        // once more.
        _ignoreInternalChanges = false;
    }

    /**
     * Brings the notifications into the expected set and then redraws. If the count matches, it
     * fetches and draws. If some exist but not the expected ones, it clears, recreates, sets up
     * the owner contact and draws. If none exist, it skips the clear step. Every path ends with
     * updatePropertyNotificationsStatusToggles and dismissWaitDialog.
     */
    private void refreshAllOfTheToggleSwitches() {
        // First we need to get the count of property notifications
        AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: get the property notifications count");

        // Uses the static _garbeliaDevice as it is when each step runs. Callers make sure it is
        // non-null before starting the chain.
        GarbeliaNotificationsHelper.countPropertyNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.countNotificationsListener() {
            @Override
            public void onNotificationsCounted(boolean countExpected, int count) {
                // If all of the property notifications have been found, then we can proceed to
                // fill in all of the toggles
                if (countExpected) {
                    AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: fetch the property notifications");
                    // Fetching fills the data that updatePropertyNotificationsStatusToggles reads
                    // from the helper's purifier map.
                    GarbeliaNotificationsHelper.fetchNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.fetchNotificationsListener() {
                        @Override
                        public void onAllNotificationsFetched(boolean found) {
                            // Now line up the toggle buttons to match what the notifications say
                            if (found) {
                                AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: all property notifications found");

                                // All of the property notifications are found. Let's go ahead and update the toggles
                                updatePropertyNotificationsStatusToggles();
                                // The dialog is closed only after the controls have been redrawn.
                                MainActivity.getInstance().dismissWaitDialog();
                            } // end if found

                            else {
                                AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: all property notifications still not found");
                                // Even when not all were found, the controls are redrawn from
                                // whatever was fetched, and alerts missing from the map show as
                                // off.
                                updatePropertyNotificationsStatusToggles();
                                MainActivity.getInstance().dismissWaitDialog();
                            } // end if-else found
                        } // end of onAllNotificationsFetched
                    }); // end of fetchNotifications()
                } // end if count

                else {
                    // We found at least one property notification, but not the expected ones, so they
                    // are purged and recreated
                    if (count > 0) {
                        // A count above zero that is not the expected one leads to a clear and a
                        // full recreate, not to a partial repair.
                        AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: did not find expected property notifications, lets purge and create them");

                        // Recreation starts from inside the clear callback even when cleared is
                        // false. The result is only logged.
                        GarbeliaNotificationsHelper.clearAllNotifications(_garbeliaDevice, new GarbeliaNotificationsHelper.clearAllNotificationsListener() {
                            @Override
                            public void onAllNotificationsCleared(boolean cleared) {
                                AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: " + (cleared ? "all expected notifications cleared" : "not all expected notifications cleared"));

                                // Now we can re-create all of the expected notifications
                                GarbeliaNotificationsHelper.createAllNotifications(
                                    _garbeliaDevice,
                                    true,
                                    new GarbeliaNotificationsHelper.createNotificationsListener() {
                                        @Override
                                        public void onAllNotificationsCreated(boolean created) {
                                            // The dialog is closed once here and again after the
                                            // owner-contact step, so it is gone whether or not
                                            // that step calls back.
                                            MainActivity.getInstance().dismissWaitDialog();

                                            Log.w(LOG_TAG, "onAllNotificationsCreated: " + (created ? "all property notifications created" : "not all property notifications were created"));

                                            // Make sure that the owner contact is configured for receiving notifications
                                            GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                                @Override
                                                public void onOwnerContactUpdated(boolean success) {
                                                    // The success flag is only logged; the redraw that
                                                    // follows runs either way.
                                                    Log.e(LOG_TAG, "onOwnerContactUpdated: " + (success ? "properly configured" : "may not be configured for sms notifications"));

                                                    // The redraw comes last, so it reads the map after
                                                    // the recreate and contact steps have finished.
                                                    updatePropertyNotificationsStatusToggles();
                                                    MainActivity.getInstance().dismissWaitDialog();
                                                } // end of onOwnerContactUpdated
                                            }); // end of configureOwnerContactForNotifications
                                        } // end of onAllNotificationsCreated
                                    }); // end of createAllNotifications
                            } // end of onAllNotificationsCleared
                        }); // end of clearAllNotifications
                    } // end if count > 0

                    // We didn't find any property notifications, lets create all of them now and fill in the toggles
                    else {
                        // A count of zero skips the clear step and goes straight to creating all
                        // notifications.
                        AylaLog.e(LOG_TAG, "refreshAllOfTheToggleSwitches: did not find any property notifications, lets create them");

                        // The same true argument as in the purge path, so both paths create
                        // notifications with the same settings.
                        GarbeliaNotificationsHelper.createAllNotifications(
                                _garbeliaDevice,
                                true,
                                new GarbeliaNotificationsHelper.createNotificationsListener() {
                                    @Override
                                    public void onAllNotificationsCreated(boolean created) {
                                        // Closed here and again after the owner-contact step, as
                                        // in the purge path.
                                        MainActivity.getInstance().dismissWaitDialog();

                                        Log.w(LOG_TAG, "onAllNotificationsCreated: " + (created ? "all property notifications created" : "not all property notifications were created"));

                                        // Make sure that the owner contact is configured for receiving notifications
                                        GarbeliaNotificationsHelper.configureOwnerContactForNotifications(new GarbeliaNotificationsHelper.updateOwnerContactListener() {
                                            @Override
                                            public void onOwnerContactUpdated(boolean success) {
                                                // Logged only; the redraw below runs whether or not
                                                // the contact was configured.
                                                Log.e(LOG_TAG, "onOwnerContactUpdated: " + (success ? "properly configured" : "may not be configured for sms notifications"));

                                                // Controls are redrawn from the helper's map once
                                                // creation and contact setup are done.
                                                updatePropertyNotificationsStatusToggles();
                                                MainActivity.getInstance().dismissWaitDialog();
                                            } // end of onOwnerContactUpdated
                                        }); // end of configureOwnerContactForNotifications
                                    } // end of onAllNotificationsCreated
                                }); // end of createAllNotifications
                    } // end if-else count > 0

                } // end of else
            } // end of onNotificationsCounted
        }); // end of countPropertyNotifications
    }

    @Override
    public void onPause() {
        // Only logs; the drawer stays locked while the fragment is paused.
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        // Only logs; nothing is released on stop.
        Log.i(LOG_TAG, "onStop:");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Only logs. The view fields keep pointing at the old views until the next onCreateView
        // binds new ones.
        Log.i(LOG_TAG, "onDestroyView:");

        super.onDestroyView();
    }

    /**
     * The drawer is unlocked here, not in onPause or onStop. It stays locked for as long as this
     * fragment instance exists, even while it is stopped.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");

        // Enable access to the left drawer menu
        MainActivity.getInstance().enableDrawerMenu(true);

        super.onDestroy();
    }

    /**
     * Handles every check-box image. Unless the drawer is open, the tapped pair is flipped at once
     * for feedback, then a request for that one channel is sent: true from a blank image, false
     * from a checked one. The refresh after the request redraws the pair from fetched data.
     */
    @Override
    public void onClick(View v) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
        }
        else {
            // Holds a single channel per tap, unlike the master controls, which send both.
            List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<>();

            // Cases on R.id values compile only when those ids are constant fields, as they are in
            // an application module's R class.
            switch (v.getId()) {
                // Example: a tap on the blank filter SMS box shows the checked image and sends
                // updateReplaceFilterSubscription(true, [SMS]). The Push channel is not in the
                // request and is left as it was.
                case R.id.ivReplaceFilterSmsBlank:
                    _ivReplaceFilterSmsBlankBox.setVisibility(View.INVISIBLE);
                    _ivReplaceFilterSmsCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateReplaceFilterSubscription(true, appTriggerTypeList);
                break;

                // From the checked image the request is false for SMS alone. If Push is also off,
                // the next redraw hides the row and unchecks the master.
                case R.id.ivReplaceFilterSmsChecked:
                    _ivReplaceFilterSmsCheckedBox.setVisibility(View.INVISIBLE);
                    _ivReplaceFilterSmsBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateReplaceFilterSubscription(false, appTriggerTypeList);
                break;

                // Turns on Push only for the filter alert.
                case R.id.ivReplaceFilterPushBlank:
                    _ivReplaceFilterPushBlankBox.setVisibility(View.INVISIBLE);
                    _ivReplaceFilterPushCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceFilterSubscription(true, appTriggerTypeList);
                break;

                // Turns off Push only for the filter alert.
                case R.id.ivReplaceFilterPushChecked:
                    _ivReplaceFilterPushCheckedBox.setVisibility(View.INVISIBLE);
                    _ivReplaceFilterPushBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceFilterSubscription(false, appTriggerTypeList);
                break;

                // The membrane cases follow the same pattern, sending a single channel through
                // updateReplaceMembraneSubscription.
                case R.id.ivReplaceMembraneSmsBlank:
                    _ivReplaceMembraneSmsBlankBox.setVisibility(View.INVISIBLE);
                    _ivReplaceMembraneSmsCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateReplaceMembraneSubscription(true, appTriggerTypeList);
                break;

                case R.id.ivReplaceMembraneSmsChecked:
                    _ivReplaceMembraneSmsCheckedBox.setVisibility(View.INVISIBLE);
                    _ivReplaceMembraneSmsBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateReplaceMembraneSubscription(false, appTriggerTypeList);
                break;

                // Turns on Push only for the membrane alert.
                case R.id.ivReplaceMembranePushBlank:
                    _ivReplaceMembranePushBlankBox.setVisibility(View.INVISIBLE);
                    _ivReplaceMembranePushCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceMembraneSubscription(true, appTriggerTypeList);
                break;

                case R.id.ivReplaceMembranePushChecked:
                    _ivReplaceMembranePushCheckedBox.setVisibility(View.INVISIBLE);
                    _ivReplaceMembranePushBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateReplaceMembraneSubscription(false, appTriggerTypeList);
                break;

                // The low battery cases follow the same pattern through
                // updateLowBatterySubscription.
                case R.id.ivLowBatterySmsBlank:
                    _ivLowBatterySmsBlankBox.setVisibility(View.INVISIBLE);
                    _ivLowBatterySmsCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateLowBatterySubscription(true, appTriggerTypeList);
                break;

                case R.id.ivLowBatterySmsChecked:
                    _ivLowBatterySmsCheckedBox.setVisibility(View.INVISIBLE);
                    _ivLowBatterySmsBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateLowBatterySubscription(false, appTriggerTypeList);
                break;

                // Turns on Push only for the low battery alert.
                case R.id.ivLowBatteryPushBlank:
                    _ivLowBatteryPushBlankBox.setVisibility(View.INVISIBLE);
                    _ivLowBatteryPushCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowBatterySubscription(true, appTriggerTypeList);
                break;

                case R.id.ivLowBatteryPushChecked:
                    _ivLowBatteryPushCheckedBox.setVisibility(View.INVISIBLE);
                    _ivLowBatteryPushBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLowBatterySubscription(false, appTriggerTypeList);
                break;

                // The leak cases follow the same pattern through updateLeakDetectedSubscription.
                case R.id.ivLeakDetectedSmsBlank:
                    _ivLeakDetectedSmsBlankBox.setVisibility(View.INVISIBLE);
                    _ivLeakDetectedSmsCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateLeakDetectedSubscription(true, appTriggerTypeList);
                break;

                case R.id.ivLeakDetectedSmsChecked:
                    _ivLeakDetectedSmsCheckedBox.setVisibility(View.INVISIBLE);
                    _ivLeakDetectedSmsBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                    updateLeakDetectedSubscription(false, appTriggerTypeList);
                break;

                // Turns on Push only for the leak alert.
                case R.id.ivLeakDetectedPushBlank:
                    _ivLeakDetectedPushBlankBox.setVisibility(View.INVISIBLE);
                    _ivLeakDetectedPushCheckedBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLeakDetectedSubscription(true, appTriggerTypeList);
                break;

                // Turns off Push only for the leak alert. An id that matches no case falls through
                // the switch with no request sent.
                case R.id.ivLeakDetectedPushChecked:
                    _ivLeakDetectedPushCheckedBox.setVisibility(View.INVISIBLE);
                    _ivLeakDetectedPushBlankBox.setVisibility(View.VISIBLE);
                    appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                    updateLeakDetectedSubscription(false, appTriggerTypeList);
                break;
            } // end switch v.getid()
        } // end if-else MainActivity.getInstance().isDrawerMenuOpen()
    }
}
