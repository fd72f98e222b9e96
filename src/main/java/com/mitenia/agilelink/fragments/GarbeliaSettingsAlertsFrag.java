/*
 * Shows and edits a water softener's alert settings. There are two master channel controls, text
 * and push, and per-alert subscriptions for low salt, error flags, away usage and connection
 * status. Each setting is drawn both as a ToggleButton and as a Switch, and the Switch family is
 * hidden below API level 21. A user change reaches a listener, which calls an update method unless
 * the static _ignoreInternalChanges flag is set. That method shows a wait dialog and chains
 * asynchronous GarbeliaNotificationsHelper calls, each started from the previous callback, and
 * ends in refreshAllOfTheToggleSwitches. The refresh fetches property notifications, then device
 * notifications, recomputes every control from the helper's maps and dismisses the dialog. The
 * device and the flags are static, and the device is set by onSelect, which must have run before
 * any update method uses it.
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
import android.widget.LinearLayout;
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

public class GarbeliaSettingsAlertsFrag extends Fragment implements View.OnClickListener {
    private final static String LOG_TAG = "Cul-SettingsAlertsPage";
    /**
     * Softener whose notifications are read and written. It is assigned only in onSelect, and
     * because it is static it is shared by every instance of this fragment and outlives any one
     * view.
     */
    private static GarbeliaSoftenerDevice _garbeliaDevice = null;
    // suppresses listener callbacks while toggles are set programmatically
    private static boolean _ignoreInternalChanges = false;
    /**
     * Starts true and is set true again in onStop. onResume clears it on the resume that reloads
     * data, so onSelect runs from onResume only on the first resume after a stop or after class
     * load while the tab is selected, not on every resume.
     */
    private static boolean _appStopped = true;

    /**
     * Each setting has a ToggleButton and a Switch with the same meaning. The refresh methods
     * always set both members of a pair, so whichever family is visible shows the same state.
     */
    private ToggleButton _toggleTextNotification;
    private ToggleButton _togglePushNotification;
    private Switch _switchTextNotification;
    private Switch _switchPushNotification;
    private ToggleButton _toggleLowSaltSubscription;
    private ToggleButton _toggleErrorMessagesSubscription;
    private ToggleButton _toggleAwayUsageSubscription;
    private ToggleButton _toggleConnectionStatusSubscription;
    private Switch _switchLowSaltSubscription;
    private Switch _switchErrorMessagesSubscription;
    private Switch _switchAwayUsageSubscription;
    private Switch _switchConnectionStatusSubscription;

    //Fonts
    private Typeface _rubikRegular;

    /**
     * Singleton model used by onSelect to learn the type of the current device and to obtain the
     * softener object for its key.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Platform API level, read once when the fragment object is built. It decides in onCreateView
     * which widget family is shown and, through visibility, which family globalTogglesChecked
     * reads.
     */
    private int _currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Set only through setTabSelected; onResume reloads the settings only while this is true.
     */
    private boolean _tabSelected = false;

    /**
     * Builds an instance with no arguments; the device and all control states come later from
     * onSelect.
     */
    public static GarbeliaSettingsAlertsFrag newInstance() {
        GarbeliaSettingsAlertsFrag f = new GarbeliaSettingsAlertsFrag();
        return f;
    }

    /**
     * Inflates the layout, binds every control, applies the font and then installs the
     * checked-change listeners. It leaves _ignoreInternalChanges true, so no listener acts on a
     * checked change until onResume clears the flag.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.garbelia_settings_alerts, container, false);

        _toggleTextNotification = (ToggleButton)view.findViewById(R.id.tbTextNotifications);
        _togglePushNotification = (ToggleButton)view.findViewById(R.id.tbPushNotifications);
        _switchTextNotification = (Switch)view.findViewById(R.id.swTextNotifications);
        _switchPushNotification = (Switch)view.findViewById(R.id.swPushNotifications);
        _toggleLowSaltSubscription = (ToggleButton)view.findViewById(R.id.tbLowSaltNotifications);
        _toggleErrorMessagesSubscription = (ToggleButton)view.findViewById(R.id.tbErrorFlagsNotifications);
        _toggleAwayUsageSubscription = (ToggleButton)view.findViewById(R.id.tbAwayUsageNotifications);
        _toggleConnectionStatusSubscription = (ToggleButton)view.findViewById(R.id.tbDeviceConnectionStatusNotifications);
        _switchLowSaltSubscription = (Switch)view.findViewById(R.id.swLowSaltNotifications);
        _switchErrorMessagesSubscription = (Switch)view.findViewById(R.id.swErrorFlagsNotifications);
        _switchAwayUsageSubscription = (Switch)view.findViewById(R.id.swAwayUsageNotifications);
        _switchConnectionStatusSubscription = (Switch)view.findViewById(R.id.swDeviceConnectionStatusNotifications);

        Log.i(LOG_TAG, "Your version of Android: " + _currentApiVersion);
        // Below API level 21 the Switch controls are hidden and the ToggleButtons shown. At 21 or
        // above, the visibilities from the layout file are kept as they are.
        if (_currentApiVersion < 21) {
            _switchTextNotification.setVisibility(View.GONE);
            _switchPushNotification.setVisibility(View.GONE);
            _switchLowSaltSubscription.setVisibility(View.GONE);
            _switchErrorMessagesSubscription.setVisibility(View.GONE);
            _switchAwayUsageSubscription.setVisibility(View.GONE);
            _switchConnectionStatusSubscription.setVisibility(View.GONE);

            _toggleTextNotification.setVisibility(View.VISIBLE);
            _togglePushNotification.setVisibility(View.VISIBLE);
            _toggleLowSaltSubscription.setVisibility(View.VISIBLE);
            _toggleErrorMessagesSubscription.setVisibility(View.VISIBLE);
            _toggleConnectionStatusSubscription.setVisibility(View.VISIBLE);
        }

        //Change fonts
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // The format call yields the asset path fonts/Rubik-Regular.ttf. The Typeface must exist
        // before traverseChildViews runs, since that walk applies this field.
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s","Rubik-Regular.ttf"));

        LinearLayout topmost_ll = (LinearLayout)view.findViewById(R.id.llAlertInfoTop);
        // Sets the font on every TextView under the top layout. That includes the buttons and
        // switches, because they are TextView subclasses.
        traverseChildViews(topmost_ll);

        // Held true from here until onResume, so the listeners attached below ignore any checked
        // state the view receives before the fragment is resumed.
        _ignoreInternalChanges = true;
        // Both members of a master pair share the same target method, so a change from either
        // family has the same effect.
        _toggleTextNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateAllSmsNotifications(isChecked);
                }
            }
        });
        _switchTextNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateAllSmsNotifications(isChecked);
                }
            }
        });
        _togglePushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateAllPushNotifications(isChecked);
                }
            }
        });
        _switchPushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateAllPushNotifications(isChecked);
                }
            }
        });

        // Subscription listeners forward to methods that first require a master channel to be on
        // and otherwise undo the change.
        _toggleLowSaltSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateLowSaltSubscription(isChecked);
                }
            }
        });
        _switchLowSaltSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateLowSaltSubscription(isChecked);
                }
            }
        });

        _toggleErrorMessagesSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateErrorFlagsSubscription(isChecked);
                }
            }
        });
        _switchErrorMessagesSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateErrorFlagsSubscription(isChecked);
                }
            }
        });

        // Unlike the other subscriptions, this handler does its checks inline. While the drawer is
        // open nothing happens. When both master ToggleButtons are off, it undoes the user's
        // change and shows a toast, so the button cannot stay on without a channel. The check
        // reads only the ToggleButtons, while the channel list below reads the toggle or the
        // switch of each pair.
        _toggleAwayUsageSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
                } else if (!_ignoreInternalChanges) {
                    if (!_toggleTextNotification.isChecked() && !_togglePushNotification.isChecked()) {
                        // Setting the flag around setChecked keeps this same listener from running
                        // again for the reset.
                        _ignoreInternalChanges = true;
                        buttonView.setChecked(false);
                        _ignoreInternalChanges = false;
                        MainActivity.showToast(getString(R.string.subscription_depends_on_notification_msg));
                    } else {
                        // The dialog stays up until refreshAllOfTheToggleSwitches completes, which
                        // happens from the helper callback below.
                        MainActivity.getInstance().showWaitDialog(
                                getString(R.string.update_away_usage_title),
                                getString(R.string.update_away_usage_msg));
                        // Channels are taken from either family of each pair. For example, text on
                        // and push off gives the list [SMS], and the array passed on has length
                        // one.
                        List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
                        if (_toggleTextNotification.isChecked() || _switchTextNotification.isChecked()) {
                            appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
                        }
                        if (_togglePushNotification.isChecked() || _switchPushNotification.isChecked()) {
                            appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
                        }
                        // An array of exactly the list's size lets toArray fill and return this
                        // same array instead of allocating one.
                        GarbeliaNotificationsHelper.AppTriggerType[] appTriggerTypes = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
                        // Writes the away_mode_water_use property notifications for the collected
                        // channels. The callback ignores its flags and reloads all controls, which
                        // also closes the wait dialog.
                        GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                _garbeliaDevice.getProperty("away_mode_water_use"),
                                isChecked,
                                appTriggerTypeList.toArray(appTriggerTypes),
                                new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                    @Override
                                    public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                        refreshAllOfTheToggleSwitches();
                                    }
                                }
                        );
                    }
                }
            }
        });
        /*
         * awayUsage requires SMS and/or Push notifications be defined, otherwise, set to false
         */
        _toggleAwayUsageSubscription.setEnabled(false);

        // Connection status changes go to updateDeviceNotifications, which works on device-level
        // notification apps rather than on a property.
        _toggleConnectionStatusSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateDeviceNotifications(isChecked);
                }
            }
        });
        _switchConnectionStatusSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!_ignoreInternalChanges) {
                    updateDeviceNotifications(isChecked);
                }
            }
        });

        Log.i(LOG_TAG, "onCreateView: complete");
        return view;
    }

    /**
     * Turns the text channel on or off across all alerts with four steps, each started from the
     * previous callback, so the steps never overlap. The first three set the
     * manual_salt_level_rem_calc, sbt_salt_level_low and error_flags property notifications with
     * the SMS trigger, and the fourth sets the device-level Sms app. A step reported as not
     * updated is only logged and the next one still starts. The last callback refreshes the
     * controls, and that refresh also closes the wait dialog.
     */
    private void updateAllSmsNotifications(boolean isChecked) {
        // While the drawer is open the request is dropped, and the control keeps the state the
        // user gave it until the next refresh.
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateAllSmsNotifications: ignoring while left drawer menu is open");
        } else {
            MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_sms_notifications_title),
                    getString(R.string.update_sms_notification_msg));
            Log.i(LOG_TAG, "updateAllSmsNotifications: " + (isChecked ? "enable" : "disable") + " texts");
            // A single-element trigger array reused by all three property steps. It and isChecked
            // are captured by the nested callbacks, so both must stay effectively final.
            GarbeliaNotificationsHelper.AppTriggerType triggerTypes[] = { GarbeliaNotificationsHelper.AppTriggerType.SMS };
            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                    _garbeliaDevice.getProperty("manual_salt_level_rem_calc"),
                    isChecked,
                    triggerTypes,
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            Log.i(LOG_TAG, "updateAllSmsNotifications: " +
                                    (updated ? "manual low salt notification set to" : "failed to set manual low salt notification to") +
                                    (enabled ? " active" : " inactive")
                            );
                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                    _garbeliaDevice.getProperty("sbt_salt_level_low"),
                                    isChecked,
                                    triggerTypes,
                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                        @Override
                                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                            Log.i(LOG_TAG, "updateAllSmsNotifications: " +
                                                    (updated ? "sbt low salt notification set to" : "failed to set sbt low salt notification to") +
                                                    (enabled ? " active" : " inactive")
                                            );
                                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                                    _garbeliaDevice.getProperty("error_flags"),
                                                    isChecked,
                                                    triggerTypes,
                                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                                        @Override
                                                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                                            Log.i(LOG_TAG, "updateAllSmsNotifications: " +
                                                                    (updated ? "error flags notification set to" : "failed to set error flags notification to") +
                                                                    (enabled ? " active" : " inactive")
                                                            );
                                                            // The final step changes the device-level
                                                            // notification apps for SMS. The log reports
                                                            // isChecked, not the enabled value of an earlier
                                                            // callback.
                                                            GarbeliaNotificationsHelper.updateDeviceNotificationsApp(
                                                                    _garbeliaDevice,
                                                                    GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms,
                                                                    isChecked,
                                                                    new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                                                                        @Override
                                                                        public void onNotificationsAppUpdated(boolean success) {
                                                                            Log.i(LOG_TAG, "updateAllSmsNotifications: " +
                                                                                    (success ? "device notification set to" : "failed to set device notification to") +
                                                                                    (isChecked ? " active" : " inactive")
                                                                            );
                                                                            // The refresh reads the notifications back through
                                                                            // the helper, so the controls end up showing what
                                                                            // the helper reports, not simply what was clicked.
                                                                            refreshAllOfTheToggleSwitches();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * The same four-step chain as updateAllSmsNotifications, but with the PUSH trigger and the
     * Push device app type. A change to the order or to the properties in one method is not
     * reflected in the other.
     */
    private void updateAllPushNotifications(boolean isChecked) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateAllPushNotifications: ignoring while left drawer menu is open");
        } else {
            MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_push_notifications_title),
                    getString(R.string.update_push_notification_msg));
            Log.i(LOG_TAG, "updateAllPushNotifications: " + (isChecked ? "enable" : "disable") + " pushes");
            GarbeliaNotificationsHelper.AppTriggerType triggerTypes[] = { GarbeliaNotificationsHelper.AppTriggerType.PUSH };
            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                    _garbeliaDevice.getProperty("manual_salt_level_rem_calc"),
                    isChecked,
                    triggerTypes,
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            Log.i(LOG_TAG, "updateAllPushNotifications: " +
                                    (updated ? "manual low salt notification set to" : "failed to set manual low salt notification to") +
                                    (enabled ? " active" : " inactive")
                            );
                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                    _garbeliaDevice.getProperty("sbt_salt_level_low"),
                                    isChecked,
                                    triggerTypes,
                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                        @Override
                                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                            Log.i(LOG_TAG, "updateAllPushNotifications: " +
                                                    (updated ? "sbt low salt notification set to" : "failed to set sbt low salt notification to") +
                                                    (enabled ? " active" : " inactive")
                                            );
                                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                                    _garbeliaDevice.getProperty("error_flags"),
                                                    isChecked,
                                                    triggerTypes,
                                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                                        @Override
                                                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                                            Log.i(LOG_TAG, "updateAllPushNotifications: " +
                                                                    (updated ? "error flags notification set to" : "failed to set error flags notification to") +
                                                                    (enabled ? " active" : " inactive")
                                                            );
                                                            GarbeliaNotificationsHelper.updateDeviceNotificationsApp(
                                                                    _garbeliaDevice,
                                                                    GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push,
                                                                    isChecked,
                                                                    new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                                                                        @Override
                                                                        public void onNotificationsAppUpdated(boolean success) {
                                                                            Log.i(LOG_TAG, "updateAllPushNotifications: " +
                                                                                    (success ? "device notification set to" : "failed to set device notification to") +
                                                                                    (isChecked ? " active" : " inactive")
                                                                            );
                                                                            refreshAllOfTheToggleSwitches();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Reports whether either master channel is on, reading only the visible family: the
     * ToggleButtons when the push toggle is visible, otherwise the Switches when the push switch
     * is visible. If neither push control is visible it returns false. Example: below API level
     * 21, with the text toggle off and the push toggle on, checked becomes false | (false | true),
     * which is true.
     */
    private boolean globalTogglesChecked() {
        boolean checked = false;

        if (_togglePushNotification.getVisibility() == View.VISIBLE) {
            // Bitwise | on booleans evaluates both sides but gives the same result as ||.
            checked |= _toggleTextNotification.isChecked() | _togglePushNotification.isChecked();
        } else if (_switchPushNotification.getVisibility() == View.VISIBLE) {
            checked |= _switchTextNotification.isChecked() | _switchPushNotification.isChecked();
        }

        return checked;
    }

    /**
     * Writes the low-salt subscription to both salt properties, manual_salt_level_rem_calc and
     * then sbt_salt_level_low, for each master channel that is on, and then refreshes. With no
     * channel on, it clears both low-salt controls and shows a toast instead of calling the
     * helper.
     */
    private void updateLowSaltSubscription(boolean isChecked) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateLowSaltSubscription: ignoring while left drawer menu is open");
        } else if (!globalTogglesChecked()) {
            // Both members of the pair are cleared so they agree. The flag is set around the
            // resets so they do not call back into this method.
            _ignoreInternalChanges = true;
            _toggleLowSaltSubscription.setChecked(false);
            _switchLowSaltSubscription.setChecked(false);
            _ignoreInternalChanges = false;
            MainActivity.showToast(getString(R.string.subscription_depends_on_notification_msg));
        } else {
            // Reaching this branch means globalTogglesChecked saw a checked text or push control.
            // One of the two ifs below is therefore true, and the channel list has at least one
            // entry.
            MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_low_salt_title),
                    getString(R.string.update_low_salt_msg));
            List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            if (_toggleTextNotification.isChecked() || _switchTextNotification.isChecked()) {
                Log.i(LOG_TAG, "updateLowSaltSubscription: " + (isChecked ? "enable" : "disable") + " sms");
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
            }
            if (_togglePushNotification.isChecked() || _switchPushNotification.isChecked()) {
                Log.i(LOG_TAG, "updateLowSaltSubscription: " + (isChecked ? "enable" : "disable") + " push");
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
            }
            // Sized to the list so toArray returns this array. The second toArray call below
            // refills the same array with the same elements.
            GarbeliaNotificationsHelper.AppTriggerType appTriggerTypes[] = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                    _garbeliaDevice.getProperty("manual_salt_level_rem_calc"),
                    isChecked,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            Log.i(LOG_TAG, "updateLowSaltSubscription: " +
                                    (updated ? "all manual low salt notifications set to" : "failed to set all manual low salt notifications to") +
                                    (enabled ? " active" : " inactive")
                            );
                            // The second salt property starts only from the first one's callback,
                            // and its callback performs the refresh that closes the dialog.
                            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                                    _garbeliaDevice.getProperty("sbt_salt_level_low"),
                                    isChecked,
                                    appTriggerTypeList.toArray(appTriggerTypes),
                                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                                        @Override
                                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                                            Log.i(LOG_TAG, "updateLowSaltSubscription: " +
                                                    (updated ? "all sbt low salt notifications set to" : "failed to set all sbt low salt notifications to") +
                                                    (enabled ? " active" : " inactive")
                                            );
                                            refreshAllOfTheToggleSwitches();
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Like updateLowSaltSubscription, but for the single error_flags property, so only one helper
     * call is made. It dismisses the wait dialog itself and then refreshes, and the refresh
     * dismisses the dialog again when its reload ends.
     */
    private void updateErrorFlagsSubscription(boolean isChecked) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateErrorFlagsSubscription: ignoring while left drawer menu is open");
        } else if (!globalTogglesChecked()) {
            _ignoreInternalChanges = true;
            _toggleErrorMessagesSubscription.setChecked(false);
            _switchErrorMessagesSubscription.setChecked(false);
            _ignoreInternalChanges = false;
            MainActivity.showToast(getString(R.string.subscription_depends_on_notification_msg));
        } else {
            MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_error_flags_title),
                    getString(R.string.update_error_flags_msg));
            List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            if (_toggleTextNotification.isChecked() || _switchTextNotification.isChecked()) {
                Log.i(LOG_TAG, "updateErrorFlagsSubscription: " + (isChecked ? "enable" : "disable") + " sms");
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
            }
            if (_togglePushNotification.isChecked() || _switchPushNotification.isChecked()) {
                Log.i(LOG_TAG, "updateErrorFlagsSubscription: " + (isChecked ? "enable" : "disable") + " push");
                appTriggerTypeList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
            }
            GarbeliaNotificationsHelper.AppTriggerType appTriggerTypes[] = new GarbeliaNotificationsHelper.AppTriggerType[appTriggerTypeList.size()];
            GarbeliaNotificationsHelper.updateNotifications(_garbeliaDevice,
                    _garbeliaDevice.getProperty("error_flags"),
                    isChecked,
                    appTriggerTypeList.toArray(appTriggerTypes),
                    new GarbeliaNotificationsHelper.updateNotificationsListener() {
                        @Override
                        public void onNotificationsUpdated(boolean updated, boolean enabled) {
                            Log.i(LOG_TAG, "updateErrorFlagsSubscription: " +
                                    (updated ? "all error flags notifications set to" : "failed to set all error flags notifications to") +
                                    (enabled ? " active" : " inactive")
                            );
                            MainActivity.getInstance().dismissWaitDialog();
                            refreshAllOfTheToggleSwitches();
                        }
                    });
        }
    }

    /**
     * Changes the device-level notification apps, which back the connection status control, with
     * one call per active channel: the first list entry, then the second from its callback if
     * there is one. Example: text and push on gives [Sms, Push] and two chained calls. Text alone
     * gives [Sms], one call, and the else branch finishes. The guard above keeps the list
     * non-empty, so get(0) always has an element.
     */
    private void updateDeviceNotifications(boolean isChecked) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "updateDeviceNotifications: ignoring while left drawer menu is open");
        } else if (!globalTogglesChecked()) {
            _ignoreInternalChanges = true;
            _toggleConnectionStatusSubscription.setChecked(false);
            _switchConnectionStatusSubscription.setChecked(false);
            _ignoreInternalChanges = false;
            MainActivity.showToast(getString(R.string.subscription_depends_on_notification_msg));
        } else {
            MainActivity.getInstance().showWaitDialog(
                    getString(R.string.update_connection_status_title),
                    getString(R.string.update_connection_status_msg));
            // Captured by the callbacks below, so it must stay effectively final. Its order, Sms
            // before Push, fixes the order of the calls.
            List<GarbeliaNotificationsHelper.DeviceNotificationAppTypes> deviceNotificationAppTypes = new ArrayList<GarbeliaNotificationsHelper.DeviceNotificationAppTypes>();
            if (_toggleTextNotification.isChecked() || _switchTextNotification.isChecked()) {
                Log.i(LOG_TAG, "updateDeviceNotifications: " + (isChecked ? "enable sms" : "disable sms"));
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Sms);
            }
            if (_togglePushNotification.isChecked() || _switchPushNotification.isChecked()) {
                Log.i(LOG_TAG, "updateDeviceNotifications: " + (isChecked ? "enable push" : "disable push"));
                deviceNotificationAppTypes.add(GarbeliaNotificationsHelper.DeviceNotificationAppTypes.Push);
            }
            // Only the first channel is sent here. The second starts from this callback so the two
            // requests do not overlap.
            GarbeliaNotificationsHelper.updateDeviceNotificationsApp(
                    _garbeliaDevice,
                    deviceNotificationAppTypes.get(0),
                    isChecked,
                    new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                        @Override
                        public void onNotificationsAppUpdated(boolean success) {
                            Log.i(LOG_TAG, "updateDeviceNotifications: for " + deviceNotificationAppTypes.get(0).stringValue() +
                                    (success ? " device notifications set to" : " not all device notifications to") +
                                    (isChecked ? " active" : " inactive")
                            );
                            if (deviceNotificationAppTypes.size() > 1) {
                                GarbeliaNotificationsHelper.updateDeviceNotificationsApp(_garbeliaDevice,
                                        deviceNotificationAppTypes.get(1),
                                        isChecked,
                                        new GarbeliaNotificationsHelper.updateDeviceNotificationsAppListener() {
                                            @Override
                                            public void onNotificationsAppUpdated(boolean success) {
                                                Log.i(LOG_TAG, "updateDeviceNotifications: for " + deviceNotificationAppTypes.get(1).stringValue() +
                                                        (success ? " device notifications set to" : "not all device notifications to") +
                                                        (isChecked ? " active" : " inactive")
                                                );
                                                MainActivity.getInstance().dismissWaitDialog();
                                                refreshAllOfTheToggleSwitches();
                                            }
                                        });
                            } else {
                                MainActivity.getInstance().dismissWaitDialog();
                                refreshAllOfTheToggleSwitches();
                            }
                        }
                    });
        }
    }

    /**
     * Recurses depth first into child view groups that have children and sets the font on each
     * other child that is a TextView. A ViewGroup with no children is not entered and, not being a
     * TextView, is left unchanged.
     */
    private void traverseChildViews(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if ((parent.getChildAt(i) instanceof ViewGroup) && (((ViewGroup) parent.getChildAt(i)).getChildCount() > 0)) {
                traverseChildViews((ViewGroup) parent.getChildAt(i));
            } else if (parent.getChildAt(i) instanceof TextView) {
                ((TextView) parent.getChildAt(i)).setTypeface(_rubikRegular);
            }
        }
    }

    /**
     * Clears the ignore flag so user changes reach the handlers from now on. It then reloads
     * through onSelect only when the app was stopped and this tab is selected, and clears the
     * stopped flag so later resumes skip the reload.
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume");

        super.onResume();
        // onCreateView left the flag true; this is the point where listener actions begin.
        _ignoreInternalChanges = false;
        if (_appStopped && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    /**
     * Only records the value; it starts no load. onResume reads it to decide whether to call
     * onSelect.
     */
    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Resolves the device for MainActivity's current key. For a softener it stores the device and
     * enables the text, push, error, low-salt and connection controls, but not away usage. It then
     * shows a wait dialog and fetches contacts, and from that callback refreshes all controls,
     * which closes the dialog. For any other device type, or with no key, it disables every
     * control, away usage included, and makes no fetch.
     */
    public void onSelect() {
        if (MainActivity.have_deviceKey()) {
            if (_dataModel.getDeviceType(MainActivity.get_deviceKey()).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
                // Stored in the static field, so the update methods use this device until onSelect
                // runs again.
                _garbeliaDevice = _dataModel.getSoftenerDevice(MainActivity.get_deviceKey());
                _toggleTextNotification.setEnabled(true);
                _togglePushNotification.setEnabled(true);
                _toggleErrorMessagesSubscription.setEnabled(true);
                _toggleLowSaltSubscription.setEnabled(true);
                _toggleConnectionStatusSubscription.setEnabled(true);
                _switchTextNotification.setEnabled(true);
                _switchPushNotification.setEnabled(true);
                _switchErrorMessagesSubscription.setEnabled(true);
                _switchLowSaltSubscription.setEnabled(true);
                _switchConnectionStatusSubscription.setEnabled(true);
                MainActivity.getInstance().showWaitDialog(
                        getString(R.string.get_notifications_settings_title),
                        getString(R.string.get_notifications_settings_msg));
                Log.i(LOG_TAG, "onSelect: lets refresh the contact list");
                // Contacts are fetched before any notifications; the notification reload starts
                // only from this callback.
                GarbeliaNotificationsHelper.fetchContacts(new GarbeliaNotificationsHelper.fetchContactsListener() {
                    @Override
                    public void onContactsFetched() {
                        Log.i(LOG_TAG, "onSelect: refresh all of the toggle switches");
                        refreshAllOfTheToggleSwitches();
                    }
                });
            } else {
                Log.e(LOG_TAG, "onSelect: not configuring notifications for purifier devices at this time");
                MainActivity.showToast("Not configuring notifications for Garbelia Purifiers at this time");
                _toggleTextNotification.setEnabled(false);
                _togglePushNotification.setEnabled(false);
                _toggleErrorMessagesSubscription.setEnabled(false);
                _toggleLowSaltSubscription.setEnabled(false);
                _toggleAwayUsageSubscription.setEnabled(false);
                _toggleConnectionStatusSubscription.setEnabled(false);
                _switchTextNotification.setEnabled(false);
                _switchPushNotification.setEnabled(false);
                _switchErrorMessagesSubscription.setEnabled(false);
                _switchLowSaltSubscription.setEnabled(false);
                _switchAwayUsageSubscription.setEnabled(false);
                _switchConnectionStatusSubscription.setEnabled(false);
            }
        } else {
            Log.e(LOG_TAG, "onSelect: no device to fetch alert notifications status for");
            _toggleTextNotification.setEnabled(false);
            _togglePushNotification.setEnabled(false);
            _toggleErrorMessagesSubscription.setEnabled(false);
            _toggleLowSaltSubscription.setEnabled(false);
            _toggleAwayUsageSubscription.setEnabled(false);
            _toggleConnectionStatusSubscription.setEnabled(false);
            _switchTextNotification.setEnabled(false);
            _switchPushNotification.setEnabled(false);
            _switchErrorMessagesSubscription.setEnabled(false);
            _switchLowSaltSubscription.setEnabled(false);
            _switchAwayUsageSubscription.setEnabled(false);
            _switchConnectionStatusSubscription.setEnabled(false);
        }
    }

    /**
     * Sets the low-salt and error-flag pairs from the helper's property map. Low salt is on when
     * either salt property has SMS or push active, and error flags is on when error_flags does.
     * Example: manual_salt_level_rem_calc with SMS active and sbt_salt_level_low with nothing
     * active gives lowSaltStatusResult = false | (true || false) = true. Other names and a null
     * key are skipped, and an absent property leaves its result false.
     */
    private void updatePropertyNotificationsStatusToggles() {
        HashMap<String, GarbeliaNotificationsHelper.PropertyNotifications> propertyNotificationsMap = GarbeliaNotificationsHelper.getSoftenerPropertyNotificationsMap();
        boolean lowSaltStatusResult = false;
        boolean errorFlagsStatusResult = false;

        for (String propertyName : propertyNotificationsMap.keySet()) {
            if (propertyName != null) {
                if (propertyName.equals("sbt_salt_level_low") || propertyName.equals("manual_salt_level_rem_calc")) {
                    lowSaltStatusResult |= (propertyNotificationsMap.get(propertyName).isSmsActive() || propertyNotificationsMap.get(propertyName).isPushActive());
                }
                if (propertyName.equals("error_flags")) {
                    errorFlagsStatusResult |= (propertyNotificationsMap.get(propertyName).isSmsActive() || propertyNotificationsMap.get(propertyName).isPushActive());
                }
            }
        }
        // Writes under the ignore flag so these programmatic changes do not start new update
        // chains.
        _ignoreInternalChanges = true;
        _toggleLowSaltSubscription.setChecked(lowSaltStatusResult);
        _switchLowSaltSubscription.setChecked(lowSaltStatusResult);
        _toggleErrorMessagesSubscription.setChecked(errorFlagsStatusResult);
        _switchErrorMessagesSubscription.setChecked(errorFlagsStatusResult);
        _ignoreInternalChanges = false;
    }

    /**
     * Connection status is on when any app of any device notification in the helper's map is SMS
     * or GooglePush. A null notification or null app list is skipped, and an empty map gives
     * false.
     */
    private void updateDeviceConnectionStatusToggle() {
        boolean statusResult = false;

        Map<AylaDeviceNotification, List<AylaDeviceNotificationApp>> deviceNotificationsMap = GarbeliaNotificationsHelper.get_deviceNotificationsMap();
        for (AylaDeviceNotification deviceNotification : deviceNotificationsMap.keySet()) {
            if ((deviceNotification != null) && (deviceNotificationsMap.get(deviceNotification) != null)) {
                for (AylaDeviceNotificationApp notificationApp : deviceNotificationsMap.get(deviceNotification)) {
                    statusResult |= notificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.SMS)
                            || notificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.GooglePush);
                }
            }
        }
        _ignoreInternalChanges = true;
        _toggleConnectionStatusSubscription.setChecked(statusResult);
        _switchConnectionStatusSubscription.setChecked(statusResult);
        _ignoreInternalChanges = false;
    }

    /**
     * The master channel states combine both sources. Text is on if any of the three alert
     * properties has SMS active or any device notification app is SMS; push works the same way
     * with push active or GooglePush. Example: a single GooglePush app on a device notification
     * and no active property turns push on and text off.
     */
    private void updateGlobalSmsPushStatusToggles() {
        boolean globalSmsStatusResult = false;
        boolean globalPushStatusResult = false;
        HashMap<String, GarbeliaNotificationsHelper.PropertyNotifications> propertyNotificationsMap = GarbeliaNotificationsHelper.getSoftenerPropertyNotificationsMap();

        for (String propertyName : propertyNotificationsMap.keySet()) {
            if (propertyName != null) {
                AylaLog.i(LOG_TAG, "updateGlobalSmsPushStatusToggles: found [" + propertyName + "] property notifications");
                if (propertyName.equals("sbt_salt_level_low") || propertyName.equals("manual_salt_level_rem_calc")) {
                    globalSmsStatusResult |= propertyNotificationsMap.get(propertyName).isSmsActive();
                    globalPushStatusResult |= propertyNotificationsMap.get(propertyName).isPushActive();
                }
                if (propertyName.equals("error_flags")) {
                    globalSmsStatusResult |= propertyNotificationsMap.get(propertyName).isSmsActive();
                    globalPushStatusResult |= propertyNotificationsMap.get(propertyName).isPushActive();
                }
            }
        }

        Map<AylaDeviceNotification, List<AylaDeviceNotificationApp>> deviceNotificationsMap = GarbeliaNotificationsHelper.get_deviceNotificationsMap();
        for (AylaDeviceNotification deviceNotification : deviceNotificationsMap.keySet()) {
            if ((deviceNotification != null) && (deviceNotificationsMap.get(deviceNotification) != null)) {
                for (AylaDeviceNotificationApp notificationApp : deviceNotificationsMap.get(deviceNotification)) {
                    AylaLog.i(LOG_TAG, "updateGlobalSmsPushStatusToggles: found notification app [" +
                    notificationApp.getNotificationType() + "] for [" +
                    deviceNotification.getNotificationType() + "]");
                    globalSmsStatusResult |= notificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.SMS);
                    globalPushStatusResult |= notificationApp.getNotificationType().equals(AylaServiceApp.NotificationType.GooglePush);
                }
            }
        }

        _ignoreInternalChanges = true;
        _toggleTextNotification.setChecked(globalSmsStatusResult);
        _switchTextNotification.setChecked(globalSmsStatusResult);
        _togglePushNotification.setChecked(globalPushStatusResult);
        _switchPushNotification.setChecked(globalPushStatusResult);
        _ignoreInternalChanges = false;
    }

    /**
     * Reloads both kinds of notification in a fixed order, property notifications first and device
     * notifications second, with each fetch started from the previous callback. Only then are the
     * controls recomputed, because the three update methods read the maps these fetches fill. The
     * found flags passed to the callbacks do not change the path. The wait dialog shown by
     * onSelect or an update method is dismissed at the end.
     */
    private void refreshAllOfTheToggleSwitches() {
        AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: fetch the property notifications first");
        GarbeliaNotificationsHelper.fetchNotifications(_garbeliaDevice,
                new GarbeliaNotificationsHelper.fetchNotificationsListener() {
                    @Override
                    public void onAllNotificationsFetched(boolean found) {
                        AylaLog.i(LOG_TAG, "refreshAllOfTheToggleSwitches: fetch the device notifications second");
                        GarbeliaNotificationsHelper.fetchDeviceNotifications(_garbeliaDevice,
                                new GarbeliaNotificationsHelper.fetchDeviceNotificationsListener() {
                                    @Override
                                    public void onDeviceNotificationsFetched(boolean foundAll) {
                                        // Each of these three methods writes its own controls, so
                                        // their order does not change the result.
                                        updatePropertyNotificationsStatusToggles();
                                        updateDeviceConnectionStatusToggle();
                                        updateGlobalSmsPushStatusToggles();
                                        MainActivity.getInstance().dismissWaitDialog();
                                    }
                                }
                        );
                    }
                });
    }


    /**
     * onPause, onDestroyView and onDestroy only log and call through to the superclass.
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");

        // Marks the app as stopped so the next resume with this tab selected reloads the settings.
        // The flag is static, so a stop in any instance affects all of them.
        _appStopped = true;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "onDestroyView:");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");

        super.onDestroy();
    }

    /**
     * Required by View.OnClickListener. It only logs while the drawer is open and otherwise does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
        }
    }
}
