/*
 * Manages cloud alerts for softener and purifier devices in two families: property triggers on
 * notifiable properties, each with SMS and Android push apps, and connection-lost/restored device
 * notifications, also with SMS and push apps. Public operations send asynchronous SDK requests,
 * count their callbacks in static counters, and call their listener when the counts reach an
 * expected total. Counting, fetching, creating and clearing property triggers also start one
 * shared 7-second timeout. All state is static: trigger caches keyed by property name, a device
 * notification cache, the contact list, and counters zeroed on entry. fetchContacts should come
 * before any creation, and fetchDeviceNotifications fills the cache that device notification
 * creation and removal read.
 */
package com.mitenia.agilelink.util;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaGenericDevice;
import com.mitenia.agilelink.device.GarbeliaPurifierDevice;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ContactManager;
import com.mitenia.agilelink.framework.PushNotification;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaContact;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceNotification;
import com.mitenia.aylasdk.AylaDeviceNotificationApp;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.AylaPropertyTrigger;
import com.mitenia.aylasdk.AylaPropertyTriggerApp;
import com.mitenia.aylasdk.AylaServiceApp;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so every caller shares the same caches, counters and pending timeout.
 * The private constructor keeps the class from being instantiated.
 */
public class GarbeliaNotificationsHelper {
    private static final String LOG_TAG = "Cul-NotificationsHelper";
    /**
     * Caps owner contact creation in updateOwnerContact. The attempt counter is incremented before
     * the strict less-than check, so with 3 the owner contact is requested at most twice, and a
     * third missing result reports failure.
     */
    private static final int CREATE_OWNER_CONTACT_MAX_TRIES = 3;
    /**
     * Delay before timeoutRunnable fires. It covers the whole batch of requests started by one
     * operation, not each request. Every _setTheTimer(true, ...) call restarts it from zero.
     */
    private static final int TIMEOUT_PERIOD = 7000; // milliseconds
    /**
     * Read by every case of both trigger builders. When false, a property gets only its SMS
     * trigger, and only if some contact has a phone number.
     */
    private static final boolean CREATE_PUSH_NOTIFICATIONS = true;
    private static final boolean CREATE_SMS_NOTIFICATIONS = true;
    private static final boolean CREATE_EMAIL_NOTIFICATIONS = false;
    /**
     * fetchContacts adds, as the second recipient, the first contact whose notes equal this text
     * exactly and whose phone number is non-empty. A marked contact without a number is passed
     * over.
     */
    private static final String ADDITIONAL_CONTACT_MARKER = "#ADDITIONAL_CONTACT#";
    private static int _propertiesAttempted;
    /**
     * Progress counters. Each public operation zeroes its own set on entry, its callbacks
     * increment them, and it reports once they reach the totals it computed. Several are shared:
     * _notificationsAttempted by count, fetch and update, and _attemptedDeviceNotifications by
     * every device notification operation. Operations sharing a counter must therefore not run at
     * the same time.
     */
    private static int _propertiesChecked;
    /**
     * Property response count for countPropertyNotifications. fetchNotifications keeps its own,
     * but the two share the fetched and attempted counts.
     */
    private static int _propertiesCheckedForCounting;
    private static int _propertiesAttemptedForCreating;
    private static int _propertiesAttemptedForClearing;
    private static int _notificationsAttempted;
    private static int _successfullyUpdatedNotifications; // service request was successful
    private static int _successfullyFetchedNotifications;
    /**
     * Qualifying SMS and push apps seen by fetchDeviceNotifications. It is compared against the
     * attempt count, which grows by two per notification.
     */
    private static int _successfullyFetchedDeviceNotifications;
    private static int _creationsAttempted;
    private static int _successfullyCreatedNotifications;
    private static int _successfullyCreatedDeviceNotifications;
    /**
     * Attempt count shared by fetch, create, remove and update of device notifications. Each of
     * them zeroes it on entry, so only one should be in progress at a time.
     */
    private static int _attemptedDeviceNotifications;
    private static int _removalsAttempted;
    private static int _successfullyClearedNotifications;
    private static int _successfullyRemovedDeviceNotifications;
    /**
     * Built by the static initializer, which reads strings through MainActivity.getInstance(). The
     * class must therefore be first used after that activity exists; otherwise initialization
     * fails on a null activity.
     */
    private static HashMap<String, PropertyNotifications> _SoftenerPropertyNotificationsMap = createSoftenerPropertyNotificationsMap();
    private static HashMap<String, PropertyNotifications> _PurifierPropertyNotificationsMap = createPurifierPropertyNotificationsMap();
    /**
     * Device notification cache. Each connection notification found or created maps to its SMS and
     * push apps, or to null when fetchDeviceNotifications found none. fetchDeviceNotifications and
     * createDeviceNotificationApp fill it; removal and updateDeviceNotificationsApp prune it.
     * Lookups by key depend on the notification objects' equality, which is why
     * updateDeviceNotificationsApp matches entries by notification type instead.
     */
    private static Map<AylaDeviceNotification, List<AylaDeviceNotificationApp>> _deviceNotificationsMap = new HashMap<>();
    /**
     * Assigned in the delete callback of updateDeviceNotificationsApp. It receives the cached list
     * of the first key with the same notification type, or null when none matches.
     */
    private static List<AylaDeviceNotificationApp> _appList; // temp holder of device notification apps
    /**
     * True while a timeout is pending. timeoutRunnable reports only if it is still true, so
     * clearing it through _setTheTimer(false, null) before a normal report stops the listener from
     * also hearing a timeout. The same Boolean object serves as the lock.
     */
    private static Boolean _waitingForTimeout = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so timeout
     * callbacks run on that thread.
     */
    private static Handler _timeoutHandler = new Handler();
    /**
     * Set during createAllNotifications to the trigger cached for a property before the first SMS
     * app result overwrites it. Reset to null whenever a new trigger is created.
     */
    private static AylaPropertyTrigger _oldSmsPropertyTrigger = null;
    /**
     * Push counterpart of _oldSmsPropertyTrigger, captured and reset the same way.
     */
    private static AylaPropertyTrigger _oldPushPropertyTrigger = null;
    // contact list provided to each of the configured sms trigger apps
    private static List<AylaContact> _contactList = new ArrayList<AylaContact>();
    private static boolean _foundNotificationApp = false; // acquired while updating notification apps
    /**
     * Reset to zero by each profile fetch in configureOwnerContactForNotifications. Raised by each
     * pass of updateOwnerContact that finds no owner contact.
     */
    private static int _createOwnerContactAttempt = 0; // avoiding infinite loops

    private GarbeliaNotificationsHelper() {}

    /**
     * Keys are property display names, matched against AylaProperty.getDisplayName() and against
     * the softener builder's switch cases. Each base name is a localized alert title that the
     * builder also uses as the trigger nickname prefix, followed by Sms or AndroidPush. Count,
     * fetch, update and state queries find a property's triggers by checking that the nickname
     * contains this base name. Base names must therefore not contain one another.
     */
    private static HashMap<String, PropertyNotifications> createSoftenerPropertyNotificationsMap() {
        Activity activity = MainActivity.getInstance();
        AylaLog.w(LOG_TAG, "createSoftenerPropertyNotificationsMap:");
        HashMap<String, PropertyNotifications> myMap = new HashMap<>();
        myMap.put("away_mode_water_use", new PropertyNotifications(activity.getString(R.string.away_mode_usage_alert)));
        myMap.put("manual_salt_level_rem_calc", new PropertyNotifications(activity.getString(R.string.low_salt_alert)));
        myMap.put("sbt_salt_level_low", new PropertyNotifications(activity.getString(R.string.sbt_low_salt_alert)));
        myMap.put("error_flags", new PropertyNotifications(activity.getString(R.string.error_flags_alert)));
        return myMap;
    }

    @SuppressWarnings("unused")
    public static HashMap<String, PropertyNotifications> getSoftenerPropertyNotificationsMap() {
        return _SoftenerPropertyNotificationsMap;
    }

    @SuppressWarnings("unused")
    public static void showSoftenerPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "showSoftenerPropertyNotificationsMap:");
        for (String propName : _SoftenerPropertyNotificationsMap.keySet()) {
            AylaLog.w(LOG_TAG, _SoftenerPropertyNotificationsMap.get(propName).toString());
        }
    }

    /**
     * Drops the cached triggers and marks both channels inactive for every softener property,
     * keeping the keys and base names. Triggers on the server are untouched; clearAllNotifications
     * is the call that deletes those.
     */
    public static void clearSoftenerPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "clearSoftenerPropertyNotificationsMap:");
        if (_SoftenerPropertyNotificationsMap != null && !_SoftenerPropertyNotificationsMap.isEmpty()) {
            for (String propertyName : _SoftenerPropertyNotificationsMap.keySet()) {
                _SoftenerPropertyNotificationsMap.get(propertyName).setSmsTrigger(null);
                _SoftenerPropertyNotificationsMap.get(propertyName).setSmsState(false);
                _SoftenerPropertyNotificationsMap.get(propertyName).setPushTrigger(null);
                _SoftenerPropertyNotificationsMap.get(propertyName).setPushState(false);
            }
        }
    }

    /**
     * Same shape as the softener map, keyed by the purifier property names that
     * setPropertyAndAppTriggerForPurifier switches on. Each alert title is both the base name and
     * the nickname prefix.
     */
    private static HashMap<String, PropertyNotifications> createPurifierPropertyNotificationsMap() {
        Activity activity = MainActivity.getInstance();
        AylaLog.w(LOG_TAG, "createPurifierPropertyNotificationsMap:");
        HashMap<String, PropertyNotifications> myMap = new HashMap<>();
        myMap.put("error_filter", new PropertyNotifications(activity.getString(R.string.replace_filter_alert)));
        myMap.put("error_ro", new PropertyNotifications(activity.getString(R.string.replace_membrane_alert)));
        myMap.put("error_lowbatt", new PropertyNotifications(activity.getString(R.string.low_battery_alert)));
        myMap.put("error_leak", new PropertyNotifications(activity.getString(R.string.leak_detected_alert)));
        return myMap;
    }

    /**
     * Returns the live shared purifier map.
     */
    public static HashMap<String, PropertyNotifications> getPurifierPropertyNotificationsMap() {
        return _PurifierPropertyNotificationsMap;
    }

    /**
     * Logs each purifier entry at warning level.
     */
    public static void showPurifierPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "showPurifierPropertyNotificationsMap:");
        for (String propName : _PurifierPropertyNotificationsMap.keySet()) {
            AylaLog.w(LOG_TAG, _PurifierPropertyNotificationsMap.get(propName).toString());
        }
    }

    /**
     * Resets the purifier cache the same way clearSoftenerPropertyNotificationsMap resets the
     * softener one.
     */
    public static void clearPurifierPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "clearPurifierPropertyNotificationsMap:");
        if (_PurifierPropertyNotificationsMap != null && !_PurifierPropertyNotificationsMap.isEmpty()) {
            for (String propertyName : _PurifierPropertyNotificationsMap.keySet()) {
                _PurifierPropertyNotificationsMap.get(propertyName).setSmsTrigger(null);
                _PurifierPropertyNotificationsMap.get(propertyName).setSmsState(false);
                _PurifierPropertyNotificationsMap.get(propertyName).setPushTrigger(null);
                _PurifierPropertyNotificationsMap.get(propertyName).setPushState(false);
            }
        }
    }

    /**
     * Returns the live device notification cache.
     */
    public static Map<AylaDeviceNotification, List<AylaDeviceNotificationApp>> get_deviceNotificationsMap() {
        return _deviceNotificationsMap;
    }

    /**
     * Dumps the cache for debugging. For each notification it logs the type; for each app it logs
     * the type, the contact id for SMS apps or the registration id for push apps, and the message.
     * A null app list is logged as NotificationApps='null'.
     */
    public static void showDeviceNotificationsMap() {
        String notificationType;
        String notificationAppType;

        if (!_deviceNotificationsMap.isEmpty()) {
            for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
                // String.valueOf turns a null notification type into the text null instead of
                // throwing.
                notificationType = String.valueOf(notification.getNotificationType());
                AylaLog.w(LOG_TAG, "DeviceNotification{Type='" + notificationType + "',");

                if (_deviceNotificationsMap.get(notification) != null &&
                        !_deviceNotificationsMap.get(notification).isEmpty()) {
                    for (AylaDeviceNotificationApp notificationApp : _deviceNotificationsMap.get(notification)) {
                        notificationAppType = notificationApp.getNotificationType().stringValue();
                        AylaLog.w(LOG_TAG, "\tNotificationApp{Type='" + notificationAppType + "',");
                        if (notificationAppType.equals(DeviceNotificationAppTypes.Sms.stringValue())) {
                            AylaLog.w(LOG_TAG, "\t\tContactId='" + notificationApp.getParameters().contact_id + "',");
                        }
                        if (notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                            AylaLog.w(LOG_TAG, "\t\tRegistrationId='" + notificationApp.getParameters().registration_id + "',");
                        }
                        AylaLog.w(LOG_TAG, "\t\tMessage='" + notificationApp.getParameters().message + "'\n\t},");
                    }
                } else {
                    AylaLog.w(LOG_TAG, "\n\tNotificationApps='null'");
                }
                AylaLog.w(LOG_TAG, "\n}");
            }
        } else {
            AylaLog.w(LOG_TAG, "showDeviceNotificationsMap: empty");
        }
    }

    // sets or cancels a runnable for a timeout callback
    private static void _setTheTimer(boolean enable, Object callback) {
        // Every call first removes all pending callbacks of the shared handler, so a new
        // operation's timer replaces any earlier one and at most one timeout is pending. With
        // enable false it only cancels. The posted runnable holds the listener, which
        // timeoutRunnable later inspects by type.
        synchronized (_waitingForTimeout) {
            _waitingForTimeout = enable;
            _timeoutHandler.removeCallbacksAndMessages(null);
            if (enable && callback != null) {
                _timeoutHandler.postDelayed(new timeoutRunnable(callback), TIMEOUT_PERIOD);
            }
        }
    }

    // count all notifications for a device
    public static void countPropertyNotifications(@NonNull GarbeliaGenericDevice garbeliaGenericDevice,
                                                  final countNotificationsListener listener) {
        // Reads the triggers of every notifiable property and counts those matching the cached
        // base names, without storing them. Each fetchTriggers callback advances the counters, and
        // completion needs every property to have answered. The listener gets true only when
        // exactly two matching triggers per property were seen. If no callback meets the
        // completion condition, the timeout reports the count reached so far.
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        AylaProperty[] notifiableProperties;
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        // The expected total assumes one SMS and one push trigger per notifiable property: a
        // device with 4 notifiable property names expects 8. The total comes from the name list,
        // while the loop walks the property objects.
        int notifiable_properties_count = garbeliaGenericDevice.getNotifiablePropertyNames().length;
        int expected_notifications_count = notifiable_properties_count * 2;

        // Unsupported device types report at once, without starting the timer, and pass the
        // expected total as the count.
        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            notifiableProperties = ((GarbeliaSoftenerDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            notifiableProperties = ((GarbeliaPurifierDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            listener.onNotificationsCounted(false, expected_notifications_count);
            return;
        }

        AylaLog.w(LOG_TAG, "countPropertyNotifications: looking for up to " + expected_notifications_count + " notifications");
        // Started before any request, so a property that never answers still ends the operation
        // after the delay, with the count fetched so far.
        _setTheTimer(true, listener);
        // Zeroed here because the statics outlive each call. _successfullyFetchedNotifications and
        // _notificationsAttempted are also used by fetchNotifications and updateNotifications.
        _successfullyFetchedNotifications = 0;
        _propertiesCheckedForCounting = 0;
        _notificationsAttempted = 0;

        for (final AylaProperty prop : notifiableProperties) {
            prop.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
                @Override
                public void onResponse(AylaPropertyTrigger[] response) {
                    // Counted before the response is inspected, so the completion test sees this
                    // property as answered.
                    _propertiesCheckedForCounting++;
                    if (response != null && response.length > 0) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: property triggers count " + response.length);
                        for (AylaPropertyTrigger trigger : response) {
                            // Each trigger counts as attempted; the decrements below take back
                            // those belonging to no known property or matching neither Sms nor
                            // AndroidPush. A trigger whose nickname lacks the base name is neither
                            // matched nor taken back.
                            _notificationsAttempted++;
                            String propName = prop.getDisplayName();
                            String triggerName = trigger.getPropertyNickname();
                            AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: property " + propName + " has trigger " + triggerName +
                                    ((trigger.getActive()) ? " and is active " : " and is not active"));
                            // The property must be a key of the device type's map, and the
                            // nickname must contain its base name. Sms is checked before
                            // AndroidPush; neither text contains the other, so a nickname matches
                            // at most one branch.
                            if (propertyNotificationsMap.containsKey(propName)) {
                                if (triggerName.contains(propertyNotificationsMap.get(propName).getBaseName())) {
                                    if (triggerName.contains(AppTriggerType.SMS.stringValue())) {
                                        _successfullyFetchedNotifications++;
                                    } else if (triggerName.contains(AppTriggerType.PUSH.stringValue())) {
                                        _successfullyFetchedNotifications++;
                                    } else {
                                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected trigger nickname " + triggerName);
                                        _notificationsAttempted--; // dont count failures as attempted, can skew results
                                    }
                                }
                            } else {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected notifiable property " + propName);
                                _notificationsAttempted--; // dont count failures as attempted, can skew results
                            }
                        }
                        // When this property had triggers, completion only waits for every
                        // property to answer and ignores the attempted count. Example: 4
                        // properties, each with SMS and push triggers, give 8 matches, so the
                        // listener gets true and 8. If one property lacks its SMS trigger, it
                        // reports false and 7.
                        if (_propertiesCheckedForCounting >= notifiable_properties_count) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "countPropertyNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                            listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
                        }
                    } else {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: for property " + prop.getDisplayName() + " no triggers found");
                        // A property with no triggers stands in for its missing SMS and push pair,
                        // so the attempted total can still reach the expected count.
                        _notificationsAttempted = _notificationsAttempted + 2;
                        // Here completion needs every property answered and the attempted total
                        // equal to the expected one. Example with 2 properties: one with two
                        // matching triggers adds 2 and one empty adds 2. If the empty one answers
                        // last, attempted is 4 and the report goes out.
                        if (_propertiesCheckedForCounting >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: " + _successfullyFetchedNotifications + " notifications counted");
                            listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
                        }
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    _propertiesCheckedForCounting++;
                    // A NullPointerException while reading the error or showing it, such as from a
                    // null error object, is logged instead of ending the callback, so the counting
                    // below still happens.
                    try {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                        MainActivity.showToast(error.getDetailMessage());
                    } catch (NullPointerException e) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                    }
                    // A failed fetch also counts as a full pair of attempts, so the operation can
                    // still complete, with a false result.
                    _notificationsAttempted = _notificationsAttempted + 2;
                    if (_propertiesCheckedForCounting >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                        _setTheTimer(false, null);
                        AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                        listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
                    }
                }
            });
            // Checked after each request is sent. It only holds if all properties' callbacks
            // already ran before fetchTriggers returned; otherwise completion is left to the
            // callbacks.
            if (_propertiesCheckedForCounting >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                _setTheTimer(false, null);
                AylaLog.w(LOG_TAG, "countPropertyNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
            }
        } // end of for loop
    }

    // fetches and stores the state of all property notifications of a device
    public static void fetchNotifications(@NonNull GarbeliaGenericDevice garbeliaGenericDevice,
                                          final fetchNotificationsListener listener) {
        // Works like countPropertyNotifications, but also stores each matching trigger and its
        // active flag in the device type's cache, so isSmsActive and isPushActive reflect the
        // server afterwards. Only matches overwrite cache entries. A property whose SMS trigger is
        // missing keeps whatever SMS trigger was cached before, unless the matching clear method
        // ran first.
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        AylaProperty[] notifiableProperties;
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            notifiableProperties = ((GarbeliaSoftenerDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            notifiableProperties = ((GarbeliaPurifierDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            // Unsupported device types report false at once, before the timer is started.
            listener.onAllNotificationsFetched(false);
            return;
        }

        int notifiable_properties_count = garbeliaGenericDevice.getNotifiablePropertyNames().length;
        // Two triggers per property are expected; for example, 4 purifier properties expect 8.
        int expected_notifications_count = notifiable_properties_count * 2;
        AylaLog.w(LOG_TAG, "fetchNotifications: looking for up to " + expected_notifications_count + " notifications");
        // The timeout reports false if the callbacks never meet the exact completion condition
        // below.
        _setTheTimer(true, listener);
        _successfullyFetchedNotifications = 0;
        // _propertiesChecked belongs to this operation alone, but the attempted and fetched counts
        // are shared with countPropertyNotifications, so the two must not overlap.
        _propertiesChecked = 0;
        _notificationsAttempted = 0;

        for (final AylaProperty prop : notifiableProperties) {
            (prop).fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
                @Override
                public void onResponse(AylaPropertyTrigger[] response) {
                    _propertiesChecked++;
                    if (response != null && response.length > 0) {
                        for (AylaPropertyTrigger trigger : response) {
                            _notificationsAttempted++;
                            String propName = prop.getDisplayName();
                            String triggerName = trigger.getPropertyNickname();
                            AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: property " + propName + " has trigger " + triggerName +
                                    ((trigger.getActive()) ? " and is active " : " and is not active"));
                            if (propertyNotificationsMap.containsKey(propName)) {
                                PropertyNotifications stored_notification = propertyNotificationsMap.get(propName);
                                if (triggerName.contains(propertyNotificationsMap.get(propName).getBaseName())) {
                                    if (triggerName.contains(AppTriggerType.SMS.stringValue())) {
                                        // The fetched trigger object is cached for later use, and
                                        // its active flag becomes the cached SMS state.
                                        stored_notification.setSmsTrigger(trigger);
                                        stored_notification.setSmsState(trigger.getActive());
                                        _successfullyFetchedNotifications++;
                                    } else if (triggerName.contains(AppTriggerType.PUSH.stringValue())) {
                                        stored_notification.setPushTrigger(trigger);
                                        stored_notification.setPushState(trigger.getActive());
                                        _successfullyFetchedNotifications++;
                                    } else {
                                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected trigger nickname " + triggerName);
                                        // Triggers that are neither SMS nor push are taken back
                                        // out of the attempted total. A trigger lacking the base
                                        // name is not taken back.
                                        _notificationsAttempted--; // dont count failures as attempted, can skew results
                                    }
                                }
                            } else {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected notifiable property " + propName);
                                _notificationsAttempted--; // dont count failures as attempted, can skew results
                            }
                            // Tested after every trigger, so the report goes out as soon as all
                            // properties have answered and the attempted total equals the expected
                            // one. Example: 4 properties, each returning its SMS and push trigger,
                            // reach 4 answered and 8 attempted at the last trigger and report
                            // true. If the counts never meet exactly, only the timeout reports,
                            // with false.
                            if (_propertiesChecked >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                                _setTheTimer(false, null);
                                AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                                listener.onAllNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count);
                            }
                        }
                    } else {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: for property " + prop.getDisplayName() + " no triggers found");
                        // A property with no triggers counts as its missing SMS and push pair.
                        _notificationsAttempted = _notificationsAttempted + 2;
                        if (_propertiesChecked >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                            listener.onAllNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count);
                        }
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    _propertiesChecked++;
                    try {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                        MainActivity.showToast(error.getDetailMessage());
                    } catch (NullPointerException e) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                    }
                    // A fetch error also counts as the property's pair, letting the batch finish
                    // with false.
                    _notificationsAttempted = _notificationsAttempted + 2;
                    if (_propertiesChecked >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                        _setTheTimer(false, null);
                        AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                        listener.onAllNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count);
                    }
                }
            });
            // Fires only if every callback has already run by the time fetchTriggers returns.
            if (_propertiesChecked >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                _setTheTimer(false, null);
                AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                listener.onAllNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count);
            }
        } // end for loop
    }

    /**
     * Builds one log line per trigger: its nickname, then its app nicknames in braces. For
     * example, an SMS trigger for two contacts ends in ={Sms, Sms, }. The order follows HashMap
     * iteration.
     */
    private static String propertyAndAppTriggersMapToString(HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap) {
        StringBuilder mapAsString = new StringBuilder();

        for (AylaPropertyTrigger propertyTrigger : propertyAndAppTriggersMap.keySet()) {
            mapAsString.append(propertyTrigger.getPropertyNickname()).append("={");
            for (AylaPropertyTriggerApp propertyTriggerApp : propertyAndAppTriggersMap.get(propertyTrigger)) {
                mapAsString.append(propertyTriggerApp.getNickname()).append(", ");
            }
            mapAsString.append("}\n");
        }
        return mapAsString.toString();
    }

    // notifiable properties driven notification creation
    public static void createAllNotifications(@NonNull GarbeliaGenericDevice garbeliaGenericDevice, boolean setActive,
                                              final createNotificationsListener listener) {
        // For each notifiable property, builds the SMS and push triggers and their apps, creates
        // each trigger on the server, then creates each app on the created trigger, caching
        // created triggers and their active flags. Every app outcome, success or failure, and
        // every rejected property advances _creationsAttempted. The listener is called when all
        // properties were handled and attempts reach the expected total, with true only if exactly
        // the expected number of apps was created; otherwise the timeout reports false.
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        AylaProperty[] notifiableProperties;
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            notifiableProperties = ((GarbeliaSoftenerDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            notifiableProperties = ((GarbeliaPurifierDevice) garbeliaGenericDevice).getNotifiableProperties();
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            // Unsupported device types report false at once, without starting the timer.
            listener.onAllNotificationsCreated(false);
            return;
        }

        int notifiable_properties_count = garbeliaGenericDevice.getNotifiablePropertyNames().length;
        // Apps per property are one SMS app per contact plus one push app. fetchContacts puts at
        // most the owner and one marked contact in the list. Two contacts therefore give 2 SMS
        // apps plus 1 push app, i.e. 3, and otherwise the count is 2. With 4 properties and both
        // contacts the expected total is 12.
        int apps_per_property_notification = (getContactList().size() > 1) ? 3 : 2;
        // If no contact has a phone number, only push apps are built, so successes stay at one per
        // property and the result is false. For example, 4 properties expect 8 but create 4.
        int expected_notifications_count = notifiable_properties_count * apps_per_property_notification;
        AylaLog.w(LOG_TAG, "createAllNotifications: " + "attempting to create " + expected_notifications_count + " notifications");
        // Started before the loop, so a batch whose callbacks never reach the expected total
        // reports false after the delay.
        _setTheTimer(true, listener);
        _propertiesAttemptedForCreating = 0;
        _creationsAttempted = 0;
        _successfullyCreatedNotifications = 0;

        for (final AylaProperty property : notifiableProperties) {
            AylaLog.w(LOG_TAG, "createAllNotifications: " + "attempting for property " + property.getDisplayName());
            // setPropertyAndAppTrigger and its builders call back synchronously, so the property
            // counter reaches its total within this loop and only the server requests stay
            // outstanding.
            setPropertyAndAppTrigger(garbeliaGenericDevice.getDevice(), property, setActive,
                    new setPropertyAndAppTriggersListener() {
                        @Override
                        public void onTriggersSet(final HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap) {
                            AylaLog.w(LOG_TAG, "onTriggersSet: returning propertyAndAppTriggersMap [\n" +
                                    propertyAndAppTriggersMapToString(propertyAndAppTriggersMap) + "]");
                            // Counted when the property's triggers are built, before any server
                            // request, so the completion test then only waits on app outcomes.
                            _propertiesAttemptedForCreating++;
                            for (final AylaPropertyTrigger propertyTrigger : propertyAndAppTriggersMap.keySet()) {
                                AylaLog.w(LOG_TAG, "onTriggersSet: now creating trigger " + propertyTrigger.getPropertyNickname());
                                // Each built trigger, one for SMS and one for push when both are
                                // configured, is created separately. The map values hold the apps
                                // to attach after creation.
                                property.createTrigger(propertyTrigger,
                                        new Response.Listener<AylaPropertyTrigger>() {
                                            @Override
                                            public void onResponse(final AylaPropertyTrigger createdPropertyTrigger) {
                                                // Cleared on each trigger creation, so the first app
                                                // result for the new trigger captures the trigger
                                                // cached before it.
                                                _oldSmsPropertyTrigger = null;
                                                _oldPushPropertyTrigger = null;
                                                // now create the trigger apps
                                                for (final AylaPropertyTriggerApp triggerApp : propertyAndAppTriggersMap.get(propertyTrigger)) {
                                                    AylaLog.w(LOG_TAG, "createTrigger->onResponse: property trigger created, now creating trigger app " +
                                                            triggerApp.getNickname());
                                                    // Apps attach to the trigger returned by
                                                    // createTrigger, and that returned trigger, not the
                                                    // request object, is what gets cached.
                                                    createdPropertyTrigger.createApp(triggerApp,
                                                            new Response.Listener<AylaPropertyTriggerApp>() {
                                                                @Override
                                                                public void onResponse(AylaPropertyTriggerApp createdTriggerApp) {
                                                                    AylaLog.w(LOG_TAG, "createApp->onResponse: trigger app created");
                                                                    // Every successful app creation counts as one
                                                                    // attempt. With two SMS apps, the SMS trigger is
                                                                    // cached twice and counted as two successes.
                                                                    _creationsAttempted++;
                                                                    String propName = property.getDisplayName();
                                                                    String triggerNickname = createdPropertyTrigger.getPropertyNickname();
                                                                    // Caching needs the property to be a known key and
                                                                    // the created nickname to contain its base name. An
                                                                    // unmatched nickname still counts as attempted but
                                                                    // not as created.
                                                                    if (propertyNotificationsMap.containsKey(propName) &&
                                                                            triggerNickname.contains(propertyNotificationsMap.get(propName).getBaseName())) {
                                                                        if (triggerNickname.contains(AppTriggerType.SMS.stringValue())) {
                                                                            // Only the first SMS app result after a trigger
                                                                            // creation captures the previously cached trigger,
                                                                            // so a second SMS app does not capture the newly
                                                                            // cached one instead.
                                                                            if (_oldSmsPropertyTrigger == null) {
                                                                                _oldSmsPropertyTrigger = propertyNotificationsMap.get(propName).getSmsTrigger();
                                                                            }
                                                                            propertyNotificationsMap.get(propName).setSmsTrigger(createdPropertyTrigger);
                                                                            propertyNotificationsMap.get(propName).setSmsState(createdPropertyTrigger.getActive());
                                                                            _successfullyCreatedNotifications++;
                                                                        } else if (triggerNickname.contains(AppTriggerType.PUSH.stringValue())) {
                                                                            if (_oldPushPropertyTrigger == null) {
                                                                                _oldPushPropertyTrigger = propertyNotificationsMap.get(propName).getPushTrigger();
                                                                            }
                                                                            propertyNotificationsMap.get(propName).setPushTrigger(createdPropertyTrigger);
                                                                            propertyNotificationsMap.get(propName).setPushState(createdPropertyTrigger.getActive());
                                                                            _successfullyCreatedNotifications++;
                                                                        } else {
                                                                            AylaLog.e(LOG_TAG, "createApp->onResponse: trigger app created for invalid property trigger " +
                                                                                    triggerNickname);
                                                                        }
                                                                    }
                                                                    // Uses >=, so callbacks arriving past the expected
                                                                    // total still finish the batch. Success requires the
                                                                    // created apps to equal the expected total exactly.
                                                                    if (_propertiesAttemptedForCreating >= notifiable_properties_count &&
                                                                            _creationsAttempted >= expected_notifications_count) {
                                                                        _setTheTimer(false, null);
                                                                        AylaLog.w(LOG_TAG, "createAllNotifications: " + "attempted " +
                                                                                _creationsAttempted + ", " + _successfullyCreatedNotifications + " notifications created");
                                                                        listener.onAllNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count);
                                                                    }
                                                                }
                                                            },
                                                            new ErrorListener() {
                                                                // When an app fails, the trigger that was submitted
                                                                // is deleted, and the outcome of that delete is
                                                                // ignored. The failure still counts as one attempt.
                                                                @Override
                                                                public void onErrorResponse(AylaError error) {
                                                                    try {
                                                                        AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, error " +
                                                                                error.getDetailMessage());
                                                                    } catch (NullPointerException e) {
                                                                        AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, no error info");
                                                                    }
                                                                    property.deleteTrigger(propertyTrigger,
                                                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                                @Override
                                                                                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                                                                                }
                                                                            },
                                                                            new ErrorListener() {
                                                                                @Override
                                                                                public void onErrorResponse(AylaError error) {
                                                                                }
                                                                            }
                                                                    );
                                                                    _creationsAttempted++;
                                                                    if (_propertiesAttemptedForCreating >= notifiable_properties_count &&
                                                                            _creationsAttempted >= expected_notifications_count) {
                                                                        _setTheTimer(false, null);
                                                                        AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                                                        listener.onAllNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count);
                                                                    }
                                                                }
                                                            }
                                                    ); // end of createApp listener
                                                }
                                            }
                                        }, new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                try {
                                                    AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, error " +
                                                            error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, no error info");
                                                }
                                                // A trigger that could not be created counts as one
                                                // attempt, however many apps it carried.
                                                _creationsAttempted++;
                                                if (_propertiesAttemptedForCreating >= notifiable_properties_count &&
                                                        _creationsAttempted >= expected_notifications_count) {
                                                    _setTheTimer(false, null);
                                                    AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                                    listener.onAllNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count);
                                                }
                                            }
                                        }
                                ); // end of createTrigger listener
                            } // end of for loop
                        }

                        @Override
                        public void onErrorSettingTriggers(String message) {
                            // A rejected property counts as answered and as having all its
                            // expected apps attempted, so the batch can still finish. For example,
                            // with 2 apps per property, one rejected property adds 2.
                            _propertiesAttemptedForCreating++;
                            AylaLog.e(LOG_TAG, "onErrorSettingTriggers: " + message);
                            _creationsAttempted = _creationsAttempted + apps_per_property_notification;
                            if (_propertiesAttemptedForCreating >= notifiable_properties_count &&
                                    _creationsAttempted >= expected_notifications_count) {
                                _setTheTimer(false, null);
                                AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                listener.onAllNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count);
                            }
                        }
                    });
        } // end of for loop
    }

    // general property and app trigger creation method
    private static void setPropertyAndAppTrigger(@NonNull AylaDevice device, @NonNull AylaProperty property, boolean setActive,
                                                 setPropertyAndAppTriggersListener listener) {
        // Validates the device type and that the property has a cache entry, then hands off to
        // that type's builder. Every path calls exactly one listener method, synchronously.
        AylaLog.w(LOG_TAG, "setPropertyAndAppTrigger: ");
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        String deviceKey = device.getDsn();
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: " + dataModel.getDeviceType(deviceKey).toString() + " is not a supported garbelia device");
            listener.onErrorSettingTriggers(dataModel.getDeviceType(deviceKey).toString() + " is not a supported garbelia device");
            return;
        }

        // The cache keys are the names the builders switch on, so this check stops other names
        // before they reach a builder and produce an empty map.
        if (!propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onErrorSettingTriggers(property.getDisplayName() + " is not a configured notifiable property");
            return;
        }
        // The type is read again to pick the builder. Anything that is not a softener here is a
        // purifier, because other types returned above.
        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            setPropertyAndAppTriggerForSoftener(device, property, setActive, listener);
        } else {
            setPropertyAndAppTriggerForPurifier(device, property, setActive, listener);
        }
    }

    // builds the sms and push property triggers and their apps for a softener property
    private static void setPropertyAndAppTriggerForSoftener(@NonNull AylaDevice device, @NonNull AylaProperty property, boolean setActive,
                                                            setPropertyAndAppTriggersListener listener) {
        // Fills a map from each trigger to the apps to attach to it. An SMS trigger gets one SMS
        // app per contact when any contact has a phone number, and a push trigger gets one Android
        // push app when push creation is enabled. Trigger nicknames are the alert title plus Sms
        // or AndroidPush, which is how the other operations recognize them. The listener receives
        // the map synchronously, or an error when the map stays empty.
        Activity activity = MainActivity.getInstance();
        AylaPropertyTrigger propertySmsTrigger = new AylaPropertyTrigger();
        AylaPropertyTrigger propertyPushTrigger = new AylaPropertyTrigger();
        AylaPropertyTrigger propertyEmailTrigger = new AylaPropertyTrigger();

        // Each trigger names the device by its DSN, copies the property's base type, and gets the
        // requested active state.
        propertySmsTrigger.setDeviceNickname(device.getDsn());
        propertySmsTrigger.setBaseType(property.getBaseType());
        propertySmsTrigger.setActive(setActive);
        propertyPushTrigger.setDeviceNickname(device.getDsn());
        propertyPushTrigger.setBaseType(property.getBaseType());
        propertyPushTrigger.setActive(setActive);
        propertyEmailTrigger.setDeviceNickname(device.getDsn());
        propertyEmailTrigger.setBaseType(property.getBaseType());
        propertyEmailTrigger.setActive(setActive);
        // Keys are the trigger objects; only triggers whose channel is configured below are added.
        HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap = new HashMap<>();
        String trigger_type;
        String compare_type;
        String compare_value;
        String message;
        String trigger_nickname;

        // Cases must match the softener map keys. A name with no case leaves the map empty and
        // ends in onErrorSettingTriggers.
        switch (property.getDisplayName()) {
            case "away_mode_water_use":
                // Absolute comparison: the trigger fires when the property value equals 1.
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.water_usage_alert_msg);
                trigger_nickname = activity.getString(R.string.away_mode_usage_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    // The nickname joins the alert title, which is the cached base name, with the
                    // channel suffix, so count and fetch can find this trigger later.
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    // One SMS app per list entry, so the owner and the marked contact both receive
                    // the message. Every entry is configured, not only entries with phone numbers.
                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    // The push app targets the registration id held in
                    // PushNotification.registrationId and carries the same message as the SMS
                    // apps.
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "manual_salt_level_rem_calc":
                // Less-than comparison against 25: the trigger fires when the property value is
                // below 25, e.g. at 24 but not at 25.
                trigger_type = "compare_absolute";
                compare_type = "<";
                compare_value = "25";
                message = activity.getString(R.string.low_salt_alert_msg);
                trigger_nickname = activity.getString(R.string.low_salt_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: sms triggers not set for " +
                            property.getDisplayName() + ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "sbt_salt_level_low":
                // Fires when the property equals 1. It shares the low salt message with the
                // previous case but has its own alert title, so its triggers keep distinct
                // nicknames and cache entries.
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.low_salt_alert_msg);
                trigger_nickname = activity.getString(R.string.sbt_low_salt_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "error_flags":
                trigger_type = "compare_absolute";
                // Greater than 0: any nonzero error flag value fires the trigger, e.g. 4 but not
                // 0.
                compare_type = ">";
                compare_value = "0";
                message = activity.getString(R.string.error_flags_alert_msg);
                trigger_nickname = activity.getString(R.string.error_flags_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    // Reads the enum field directly; it holds the same AndroidPush text that
                    // stringValue() returns.
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH._stringValue);
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH._stringValue);
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;
        }
        // The map is empty only when no contact has a phone number and push creation is disabled,
        // or when the name matched no case.
        if (propertyAndAppTriggersMap.isEmpty()) {
            listener.onErrorSettingTriggers("no property triggers or trigger apps were set");
        } else {
            listener.onTriggersSet(propertyAndAppTriggersMap);
        }
    }

    // builds the sms and push property triggers and their apps for a purifier property
    private static void setPropertyAndAppTriggerForPurifier(@NonNull AylaDevice device, @NonNull AylaProperty property, boolean setActive,
                                                            setPropertyAndAppTriggersListener listener) {
        // Purifier counterpart of the softener builder, with the same trigger and app layout, the
        // same nickname scheme and the same synchronous callback.
        Activity activity = MainActivity.getInstance();
        AylaPropertyTrigger propertySmsTrigger = new AylaPropertyTrigger();
        AylaPropertyTrigger propertyPushTrigger = new AylaPropertyTrigger();
        AylaPropertyTrigger propertyEmailTrigger = new AylaPropertyTrigger();

        propertySmsTrigger.setDeviceNickname(device.getDsn());
        propertySmsTrigger.setBaseType(property.getBaseType());
        propertySmsTrigger.setActive(setActive);
        propertyPushTrigger.setDeviceNickname(device.getDsn());
        propertyPushTrigger.setBaseType(property.getBaseType());
        propertyPushTrigger.setActive(setActive);
        propertyEmailTrigger.setDeviceNickname(device.getDsn());
        propertyEmailTrigger.setBaseType(property.getBaseType());
        propertyEmailTrigger.setActive(setActive);
        HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap = new HashMap<>();
        String trigger_type;
        String compare_type;
        String compare_value;
        String message;
        String trigger_nickname;

        // Every purifier case fires when its property value equals 1; the cases differ only in
        // alert title and message.
        switch (property.getDisplayName()) {
            case "error_filter":
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.replace_filter_alert_msg);
                trigger_nickname = activity.getString(R.string.replace_filter_alert);

                // SMS apps go to every list entry, under the same condition that at least one
                // entry has a phone number.
                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTriggerForPurifier: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "error_ro":
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.replace_membrane_alert_msg);
                trigger_nickname = activity.getString(R.string.replace_membrane_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTriggerForPurifier: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "error_lowbatt":
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.low_battery_alert_msg);
                trigger_nickname = activity.getString(R.string.low_battery_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTriggerForPurifier: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH.stringValue());
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH.stringValue());
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;

            case "error_leak":
                trigger_type = "compare_absolute";
                compare_type = "==";
                compare_value = "1";
                message = activity.getString(R.string.leak_detected_alert_msg);
                trigger_nickname = activity.getString(R.string.leak_detected_alert);

                if (haveValidSmsContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertySmsTrigger.setTriggerType(trigger_type);
                    propertySmsTrigger.setCompareType(compare_type);
                    propertySmsTrigger.setValue(compare_value);
                    propertySmsTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.SMS.stringValue());

                    for (AylaContact contact : getContactList()) {
                        AylaPropertyTriggerApp appSmsTrigger = new AylaPropertyTriggerApp();
                        appSmsTrigger.setNickname(AppTriggerType.SMS.stringValue());
                        appSmsTrigger.configureAsSMS(contact, message);
                        propertyTriggerApps.add(appSmsTrigger);
                    }
                    propertyAndAppTriggersMap.put(propertySmsTrigger, propertyTriggerApps);
                } else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTriggerForPurifier: sms triggers not set for " + property.getDisplayName() +
                            ", no valid sms contacts found");
                }
                if (CREATE_PUSH_NOTIFICATIONS) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyPushTrigger.setTriggerType(trigger_type);
                    propertyPushTrigger.setCompareType(compare_type);
                    propertyPushTrigger.setValue(compare_value);
                    // Uses the enum field directly, which holds the same text as stringValue().
                    propertyPushTrigger.setPropertyNickname(trigger_nickname + AppTriggerType.PUSH._stringValue);
                    AylaPropertyTriggerApp appPushTrigger = new AylaPropertyTriggerApp();
                    appPushTrigger.setNickname(AppTriggerType.PUSH._stringValue);
                    appPushTrigger.configureAsPushAndroid(PushNotification.registrationId, message, null, null);
                    propertyTriggerApps.add(appPushTrigger);
                    propertyAndAppTriggersMap.put(propertyPushTrigger, propertyTriggerApps);
                }
                break;
        }
        // The map is empty only when no SMS contact exists and push is disabled, or when no case
        // matched.
        if (propertyAndAppTriggersMap.isEmpty()) {
            listener.onErrorSettingTriggers("no property triggers or trigger apps were set");
        } else {
            listener.onTriggersSet(propertyAndAppTriggersMap);
        }
    }

    /**
     * Returns true as soon as one non-null contact has a non-empty phone number; other entries may
     * be null or lack numbers.
     */
    private static boolean haveValidSmsContacts() {
        if (_contactList != null && !_contactList.isEmpty()) {
            for (AylaContact contact : _contactList) {
                if (contact != null && contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static boolean haveValidEmailContacts() {
        if (_contactList != null && !_contactList.isEmpty()) {
            for (AylaContact contact : _contactList) {
                if (contact != null && contact.getEmail() != null && !contact.getEmail().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list itself, which builders and device notification apps read.
     */
    private static List<AylaContact> getContactList() {
        return _contactList;
    }

    /**
     * Rebuilds the recipient list. It is cleared and seeded with the owner contact synchronously,
     * then asynchronously extended by at most one marked additional contact. The listener is
     * called in every case, including fetch errors, so callers cannot tell failure from success.
     * The owner entry, whatever getOwnerContact returned, is present either way.
     */
    public static void fetchContacts(final fetchContactsListener listener) {
        _contactList.clear(); // fresh list;
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();
        // The owner always takes the first slot, which createDeviceNotificationApp uses for device
        // notification SMS apps.
        _contactList.add(cm.getOwnerContact());

        cm.fetchContacts(new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager manager, AylaError error) {
                if (error == null) {
                    List<AylaContact> aylaContacts = manager.getContacts(false);
                    boolean foundValidAdditionalContact = false;
                    AylaContact additionalContact = null;
                    // A null or empty contact list leaves only the owner entry.
                    if (aylaContacts != null && !aylaContacts.isEmpty()) {
                        AylaLog.w(LOG_TAG, "contactListUpdated: got contact list");
                        for (AylaContact contact : aylaContacts) {
                            // The marker match is exact and case-sensitive via equals; contacts
                            // with null notes are skipped.
                            if (contact.getNotes() != null && contact.getNotes().equals(ADDITIONAL_CONTACT_MARKER)) {
                                AylaLog.w(LOG_TAG, "contactListUpdated: found the marked contact I was looking for");
                                if (contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()) {
                                    foundValidAdditionalContact = true;
                                    additionalContact = contact;
                                    // Stops at the first marked contact with a phone number, so at
                                    // most one additional contact is added.
                                    break;
                                }
                            }
                        }
                        if (foundValidAdditionalContact) {
                            _contactList.add(additionalContact);
                        } else {
                            AylaLog.e(LOG_TAG, "contactListUpdated: did not find a valid additional contact");
                        }
                    } else {
                        AylaLog.e(LOG_TAG, "contactListUpdated: no contacts found");
                    }
                } else {
                    String s;
                    // A bracketed suffix is built only when a detail message exists; otherwise the
                    // log reads "info not available".
                    if (error.getDetailMessage() == null) {
                        s = "";
                    } else {
                        s = " [" + error.getDetailMessage() + "]";
                    }

                    AylaLog.e(LOG_TAG, "contactListUpdated: failed to get contact list, error" +
                            ((s.equals("")) ? " info not available" : s));
                }
                // Called alike after success, after finding no additional contact, and after an
                // error.
                listener.onContactsFetched();
            }
        });
    }

    // removes the property triggers of all notifiable properties, except the IOS ones
    public static void clearAllNotifications(@NonNull GarbeliaGenericDevice garbeliaGenericDevice,
                                             final clearAllNotificationsListener listener) {
        // Fetches every notifiable property's triggers and deletes each one whose nickname lacks
        // IOS, whether or not it matches a known base name. The listener is called when the last
        // property's fetch answers, without waiting for the deletes; their counters only feed
        // logging. Cached trigger state is left as it is, so the clear methods for the property
        // maps are needed to reset it.
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        AylaProperty[] notifiableProperties;
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            notifiableProperties = ((GarbeliaSoftenerDevice) garbeliaGenericDevice).getNotifiableProperties();
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            notifiableProperties = ((GarbeliaPurifierDevice) garbeliaGenericDevice).getNotifiableProperties();
        } else {
            // Unsupported device types report false before the timer is started.
            listener.onAllNotificationsCleared(false);
            return;
        }

        int notifiable_properties_count = garbeliaGenericDevice.getNotifiablePropertyNames().length;
        int expected_notifications_count = notifiable_properties_count * 2; // deleting at least this many
        AylaLog.w(LOG_TAG, "clearAllNotifications: expecting at least " + expected_notifications_count + " notifications to be removed");
        // Started so that a property whose fetch never answers still yields false after the delay.
        _setTheTimer(true, listener);
        _propertiesAttemptedForClearing = 0;
        _removalsAttempted = 0;
        _successfullyClearedNotifications = 0;

        // iterate through notifiable properties
        for (final AylaProperty property : notifiableProperties) {
            property.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
                @Override
                public void onResponse(AylaPropertyTrigger[] response) {
                    _propertiesAttemptedForClearing++;
                    if (response != null && response.length > 0) {
                        // iterate through each property trigger, delete all but the IOS ones
                        for (final AylaPropertyTrigger trigger : response) {
                            // A null entry counts toward the removal count but is not deleted.
                            if (trigger != null) {
                                final String triggerNickname = trigger.getPropertyNickname();
                                // Case-sensitive substring test: any nickname containing IOS is
                                // kept.
                                if (!triggerNickname.contains("IOS")) {
                                    AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: deleting property trigger " + triggerNickname);
                                    property.deleteTrigger(trigger,
                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                @Override
                                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                    _removalsAttempted++;
                                                    // Success counts every deleted trigger, matched or
                                                    // not; the branch below only chooses the log level.
                                                    _successfullyClearedNotifications++;
                                                    if (triggerNickname.contains(AppTriggerType.SMS.stringValue()) ||
                                                            triggerNickname.contains(AppTriggerType.PUSH.stringValue())) {
                                                        AylaLog.w(LOG_TAG, "deleteTrigger->onResponse: deleted the trigger");
                                                    } else {
                                                        AylaLog.e(LOG_TAG, "deleteTrigger->onResponse: deleted unknown trigger " + triggerNickname);
                                                    }
                                                }
                                            },
                                            new ErrorListener() {
                                                @Override
                                                public void onErrorResponse(AylaError error) {
                                                    try {
                                                        AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: failed to delete trigger, stale triggers now exist, error " +
                                                                error.getDetailMessage());
                                                    } catch (NullPointerException e) {
                                                        AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: failed to delete trigger, stale triggers now exist, no error info");
                                                    }
                                                    // A failed delete counts as attempted only, and the
                                                    // trigger stays on the server.
                                                    _removalsAttempted++;
                                                }
                                            }
                                    ); // end of deleteTrigger listener
                                } else {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: ignoring IOS property trigger " + triggerNickname);
                                }
                            } else {
                                _removalsAttempted++; // for timing purposes
                            }
                        } // end of for loop for property trigger deletion

                        // The report follows whichever property answers last: true if it had
                        // triggers, false if it had none or its fetch failed. Example: with 4
                        // properties, if the last to answer has no triggers, the result is false
                        // even if the other three had theirs deleted.
                        if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                            listener.onAllNotificationsCleared(true);
                        }
                    } else {
                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: for property no triggers found to delete");
                        if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                            listener.onAllNotificationsCleared(false);
                        }
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    _propertiesAttemptedForClearing++;
                    try {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                        MainActivity.showToast(error.getDetailMessage());
                    } catch (NullPointerException e) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                    }
                    if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                        _setTheTimer(false, null);
                        AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                        listener.onAllNotificationsCleared(false);
                    }
                }
            }); // end fetchTriggers listener
        } // end for loop for notifiable property extraction
    }

    // enables or disables the property triggers of the given types for one property
    public static void updateNotifications(@NonNull GarbeliaGenericDevice garbeliaGenericDevice, @NonNull final AylaProperty property,
                                           final boolean enable, @NonNull final AppTriggerType[] triggerTypes,
                                           final updateNotificationsListener listener) {
        // Sets the active flag of one property's matching SMS and/or push triggers on the server
        // and caches the result. No timeout is started, so a missing callback leaves the listener
        // unanswered. The second listener argument echoes the requested state, not the server's.
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            // Unsupported device types report failure, echoing the requested state.
            listener.onNotificationsUpdated(false, enable);
            return;
        }

        // The property must be one of the device's notifiable names and a cache key; the cache
        // lookups in the callbacks rely on the second check.
        if (!(Arrays.asList(garbeliaGenericDevice.getNotifiablePropertyNames()).contains(property.getDisplayName()))) {
            AylaLog.e(LOG_TAG, "updateNotifications: " + property.getDisplayName() + " is not a notifiable property");
            listener.onNotificationsUpdated(false, enable); // propagate the error
            return;
        }
        if (!propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "updateNotifications: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onNotificationsUpdated(false, enable); // propagate the error
            return;
        }
        final HashMap<String, PropertyNotifications> map = propertyNotificationsMap;
        // One update is expected per requested type: {SMS, PUSH} expects 2, {PUSH} expects 1.
        final int expectedNotificationsToBeUpdated = triggerTypes.length;
        AylaLog.w(LOG_TAG, "updateNotifications: " + ((enable) ? "enabling " + expectedNotificationsToBeUpdated + " notifications for " :
                "disabling " + expectedNotificationsToBeUpdated + " notifications for ") + property.getDisplayName());
        // Shared with count and fetch, so neither should run at the same time as an update.
        _notificationsAttempted = 0;
        _successfullyUpdatedNotifications = 0;

        property.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] response) {
                if (response != null && response.length > 0) {
                    boolean found_matching_trigger = false;
                    // iterate through property triggers trying to find a trigger to update
                    String propName = property.getDisplayName();
                    // Every trigger is tried against every requested type. A trigger matches when
                    // its nickname contains both the base name and the type's suffix, so two
                    // matching triggers of one type are each updated and counted.
                    for (final AylaPropertyTrigger trigger : response) {
                        String triggerNickname = trigger.getPropertyNickname();
                        for (AppTriggerType type : triggerTypes) {
                            if (triggerNickname.contains(map.get(propName).getBaseName()) && triggerNickname.contains(type.stringValue())) {
                                found_matching_trigger = true;
                                AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: updating property trigger " + triggerNickname + " to " +
                                        (enable ? "active" : "inactive"));
                                // The fetched trigger object is changed in place and sent back as
                                // the update.
                                trigger.setActive(enable); // set the desired state
                                property.updateTrigger(trigger,
                                        new Response.Listener<AylaPropertyTrigger>() {
                                            @Override
                                            public void onResponse(AylaPropertyTrigger updatedTrigger) {
                                                _notificationsAttempted++;
                                                // The cached state comes from the server's returned
                                                // trigger, so it reflects what was stored.
                                                if (updatedTrigger.getPropertyNickname().contains(AppTriggerType.SMS.stringValue())) {
                                                    map.get(propName).setSmsState(updatedTrigger.getActive());
                                                    _successfullyUpdatedNotifications++;
                                                } else if (updatedTrigger.getPropertyNickname().contains(AppTriggerType.PUSH.stringValue())) {
                                                    _successfullyUpdatedNotifications++;
                                                    map.get(propName).setPushState(updatedTrigger.getActive());
                                                }
                                                // Only logs a mismatch between the returned flag and
                                                // the request; success was already counted above.
                                                if (updatedTrigger.getActive().equals(enable)) {
                                                    AylaLog.w(LOG_TAG, "updateTrigger->onResponse: set to " + updatedTrigger.getActive());
                                                } else {
                                                    AylaLog.e(LOG_TAG, "updateTrigger->onResponse: failed to set trigger to " + enable);
                                                }

                                                // Reports when attempts reach the number of
                                                // requested types, with true only if every attempt
                                                // succeeded. Example: requesting SMS and push when
                                                // both triggers exist gives 2 attempts and 2
                                                // successes, so true. If only the push trigger
                                                // exists, attempts stop at 1 and nothing is reported
                                                // here.
                                                if (_notificationsAttempted >= expectedNotificationsToBeUpdated) {
                                                    listener.onNotificationsUpdated((_notificationsAttempted == _successfullyUpdatedNotifications), enable);
                                                }
                                            }
                                        },
                                        new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                // A failed update counts as attempted without
                                                // success, making the final result false.
                                                _notificationsAttempted++;
                                                try {
                                                    AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: " + error.getDetailMessage());
                                                    MainActivity.showToast(error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: error information not available");
                                                }
                                                if (_notificationsAttempted >= expectedNotificationsToBeUpdated) {
                                                    listener.onNotificationsUpdated((_notificationsAttempted == _successfullyUpdatedNotifications), enable);
                                                }
                                            }
                                        }
                                ); // end of updateTrigger listener
                            }
                        }
                    } // end of for loop for fetched triggers;
                    // No trigger of any requested type matched, so the caller hears failure right
                    // away.
                    if (!found_matching_trigger) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no matching trigger found to update");
                        listener.onNotificationsUpdated(false, enable);
                    }
                } else {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no triggers found to update");
                    listener.onNotificationsUpdated(false, enable);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                    MainActivity.showToast(error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                }
                listener.onNotificationsUpdated(false, enable);
            }
        }); // end fetch triggers listener
    } // end of update method

    // gets the state of one property trigger type for a property
    public static void getNotificationState(@NonNull GarbeliaGenericDevice garbeliaGenericDevice, @NonNull final AylaProperty property,
                                            @NonNull final AppTriggerType triggerType, final getNotificationStateListener listener) {
        // Looks up one property's trigger of the given type on the server, caches its active flag
        // and reports it; no timeout is started. Every validation failure and every miss reports
        // found false and active false.
        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
        HashMap<String, PropertyNotifications> propertyNotificationsMap;
        String deviceKey = garbeliaGenericDevice.getDevice().getDsn();

        if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.SOFTENER)) {
            propertyNotificationsMap = _SoftenerPropertyNotificationsMap;
        } else if (dataModel.getDeviceType(deviceKey).equals(GarbeliaDataModel.GarbeliaDeviceType.PURIFIER)) {
            propertyNotificationsMap = _PurifierPropertyNotificationsMap;
        } else {
            listener.onNotificationStateAcquired(false, false);
            return;
        }
        if (!(Arrays.asList(garbeliaGenericDevice.getNotifiablePropertyNames()).contains(property.getDisplayName()))) {
            AylaLog.e(LOG_TAG, "getNotificationState: " + property.getDisplayName() + " is not a notifiable property");
            listener.onNotificationStateAcquired(false, false);
            return;
        }
        if (!propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "getNotificationState: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onNotificationStateAcquired(false, false);
            return;
        }
        AylaLog.w(LOG_TAG, "getNotificationState: for property " + property.getDisplayName());
        final HashMap<String, PropertyNotifications> map = propertyNotificationsMap;

        property.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] response) {
                String propName = property.getDisplayName();
                if (response != null && response.length > 0) {
                    boolean found_matching_trigger = false;
                    for (final AylaPropertyTrigger trigger : response) {
                        // Null entries are skipped and logged.
                        if (trigger != null) {
                            String triggerNickname = trigger.getPropertyNickname();
                            // A trigger must contain the base name to be considered, and also the
                            // requested suffix to match.
                            if (triggerNickname.contains(map.get(propName).getBaseName())) {
                                AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: trigger " + triggerNickname +
                                        ((trigger.getActive()) ? " is active" : "is inactive"));
                                if (triggerNickname.contains(triggerType.stringValue())) {
                                    found_matching_trigger = true;
                                    // Only SMS and push states are cached; an EMAIL request whose
                                    // suffix matches a nickname is still reported but not cached.
                                    if (triggerType.equals(AppTriggerType.SMS)) {
                                        map.get(propName).setSmsState(trigger.getActive());
                                    } else if (triggerType.equals(AppTriggerType.PUSH)) {
                                        map.get(propName).setPushState(trigger.getActive());
                                    } else {
                                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: fetched trigger is unsupported trigger type");
                                    }
                                    // Called once for each matching trigger, so several triggers
                                    // of one type produce several reports.
                                    listener.onNotificationStateAcquired(true, trigger.getActive());
                                }
                            }
                        } else {
                            AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: fetched trigger is null");
                        }
                    }
                    // Reports found false when no non-null trigger matched.
                    if (!found_matching_trigger) {
                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no matching triggers found");
                        listener.onNotificationStateAcquired(false, false);
                    }
                } else {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no triggers found");
                    listener.onNotificationStateAcquired(false, false);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                    MainActivity.showToast(error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                }
                listener.onNotificationStateAcquired(false, false);
            }
        }); // end of property trigger listener
    } // end of getNotificationState method

    // device notification management

    public static void fetchDeviceNotifications(@NonNull GarbeliaSoftenerDevice garbeliaDevice,
                                                final fetchDeviceNotificationsListener listener) {
        // Only connection alerts are handled. The target is two app slots for each connection
        // notification found on the device, which gives at most 4.
        AylaDevice device = garbeliaDevice.getDevice();
        // only the connection alerts are handled
        int expected_device_notifications = DeviceNotificationTypes.values().length * 2;
        // Reloads the device notification cache from the server. It clears the cache, lists the
        // device's notifications, and for each connection-lost or connection-restored one fetches
        // its apps, caching the SMS and push ones. Each app fetch outcome adds 2 to the attempts.
        // The listener is called when attempts reach twice the number of qualifying notifications,
        // with true only if exactly two qualifying apps were found per notification. No timeout is
        // started.
        AylaLog.w(LOG_TAG, "fetchDeviceNotifications: expecting " + expected_device_notifications + " device notifications");
        // Cleared before the fetch, so a failed fetch leaves the cache empty and later creation
        // treats every app as missing.
        _deviceNotificationsMap.clear();
        _successfullyFetchedDeviceNotifications = 0;
        _attemptedDeviceNotifications = 0;

        device.fetchNotifications(new Response.Listener<AylaDeviceNotification[]>() {
            @Override
            public void onResponse(AylaDeviceNotification[] notifications) {
                boolean found_device_notification = false;
                int qualifying_notifications = 0;
                // Counting the qualifying notifications first fixes the completion threshold
                // before any app fetch can answer.
                for (AylaDeviceNotification n : notifications) {
                    String t = n.getNotificationType().stringValue();
                    if (t.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) ||
                            t.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                        qualifying_notifications++;
                    }
                }
                // two app slots for each connection notification present on the device
                final int expected_fetched_notifications = qualifying_notifications * 2;

                for (final AylaDeviceNotification notification : notifications) {
                    final String deviceNotificationType = notification.getNotificationType().stringValue();
                    if (deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) ||
                            deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                        AylaLog.w(LOG_TAG, "onResponse: found qualifying device notification [" + deviceNotificationType + "]");
                        found_device_notification = true;
                        // One app fetch per qualifying notification; each successful response
                        // records that notification in the cache.
                        notification.fetchApps(
                                new Response.Listener<AylaDeviceNotificationApp[]>() {
                                    @Override
                                    public void onResponse(AylaDeviceNotificationApp[] response) {
                                        boolean found_notification_app = false;
                                        List<AylaDeviceNotificationApp> attachedNotificationApps = new ArrayList<>();
                                        // A response adds 2 attempts however many apps it holds,
                                        // while each SMS or push app adds one success. Example:
                                        // both notifications with SMS and push give 4 attempts and
                                        // 4 successes, so true. If one holds only a push app, 4
                                        // attempts against 3 successes gives false. A third
                                        // qualifying app, such as a second push registration, also
                                        // gives false.
                                        _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2;
                                        for (AylaDeviceNotificationApp notificationApp : response) {
                                            String notificationAppType = notificationApp.getNotificationType().stringValue();
                                            if (notificationAppType.equals(DeviceNotificationAppTypes.Sms.stringValue()) ||
                                                    notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                                                found_notification_app = true;
                                                AylaLog.w(LOG_TAG, "onResponse: found qualifying notification app [" +
                                                        notificationAppType + "] for [" + deviceNotificationType + "]");
                                                attachedNotificationApps.add(notificationApp);
                                                _successfullyFetchedDeviceNotifications++;
                                            }
                                        }
                                        // A notification with no qualifying apps is cached with a
                                        // null list, so createDeviceNotifications still finds it
                                        // by type and adds both apps.
                                        if (!attachedNotificationApps.isEmpty()) {
                                            _deviceNotificationsMap.put(notification, attachedNotificationApps);
                                        } else {
                                            _deviceNotificationsMap.put(notification, null);
                                        }
                                        // Fires once the last qualifying notification's apps are
                                        // in; the two log lines differ only in wording.
                                        if (_attemptedDeviceNotifications >= expected_fetched_notifications) {
                                            if (!found_notification_app) {
                                                AylaLog.w(LOG_TAG, "fetchDeviceNotifications: no qualifying notification apps found");
                                            } else {
                                                AylaLog.w(LOG_TAG, "fetchDeviceNotifications: " + _successfullyFetchedDeviceNotifications + " device notifications fetched");
                                            }
                                            listener.onDeviceNotificationsFetched(
                                                    _attemptedDeviceNotifications == _successfullyFetchedDeviceNotifications);
                                        }
                                    }
                                }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error) {
                                        try {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                        } catch (NullPointerException e) {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                        }
                                        // A failed app fetch also adds 2, finishing the batch with
                                        // false; that notification stays out of the cache.
                                        _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2;
                                        if (_attemptedDeviceNotifications >= expected_fetched_notifications) {
                                            listener.onDeviceNotificationsFetched(false);
                                        }
                                    }
                                }); // end of fetch device notification apps listener
                    }
                }
                // Covers devices with no connection notifications at all, including an empty list.
                // App fetches for qualifying notifications report separately.
                if (!found_device_notification) {
                    AylaLog.e(LOG_TAG, "onResponse: no qualifying device notifications found");
                    listener.onDeviceNotificationsFetched(false);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                }
                listener.onDeviceNotificationsFetched(false);
            }
        }); // end of fetch device notifications listener
    }

    // creates all device notifications and notification apps
    // if the device notification already exists, it creates the missing notification apps
    public static void createDeviceNotifications(@NonNull final GarbeliaSoftenerDevice garbeliaDevice,
                                                 final createDeviceNotificationsListener listener) {
        // Makes sure both connection notifications exist, each with an SMS and a push app, using
        // the cache from fetchDeviceNotifications. Missing notifications are created with both
        // apps; existing ones get only the apps not already cached. Each of the 4 app slots
        // produces one outcome. The listener is called when all 4 are in, with true only if the
        // number created equals the number found missing. No timeout is started.
        AylaDevice device = garbeliaDevice.getDevice();
        Activity activity = MainActivity.getInstance();

        // only the connection alerts are handled
        int missing_device_notifications = DeviceNotificationTypes.values().length * 2; // two notification apps per device notification
        AylaDeviceNotification foundNotification;

        for (final AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
            // Only non-empty cached lists reduce the missing count; a null entry still leaves both
            // of its apps missing.
            if (_deviceNotificationsMap.get(notification) != null && !_deviceNotificationsMap.get(notification).isEmpty()) {
                missing_device_notifications = missing_device_notifications - _deviceNotificationsMap.get(notification).size();
            }
        }

        // Continuing the example: ConnectionLost's SMS returns AlreadyHave and its push is
        // Created, and ConnectionRestore's SMS and push are both Created. That makes 3 created
        // against 3 expected, so true. Without an SMS contact, ConnectionRestore's SMS ends
        // NotCreated, giving 2 against 3, so false.
        final int expected_device_notifications = missing_device_notifications;
        // every app slot is attempted once, whether created, already present or not created
        final int device_notification_app_slots = DeviceNotificationTypes.values().length * 2;
        AylaLog.w(LOG_TAG, "createDeviceNotifications:  expecting " + expected_device_notifications + " device notifications");
        _successfullyCreatedDeviceNotifications = 0;
        // Zeroed here. The same count is used by the other device notification operations, which
        // should not run at the same time.
        _attemptedDeviceNotifications = 0;

        for (final DeviceNotificationTypes type : DeviceNotificationTypes.values()) {

            // Reset for each type. The cache is searched by type string because its keys are SDK
            // objects from earlier fetches or creations.
            foundNotification = null;
            for (AylaDeviceNotification n : _deviceNotificationsMap.keySet()) {
                if (n.getNotificationType().stringValue().equals(type.stringValue())) {
                    foundNotification = n;
                    break;
                }
            }

            if (foundNotification == null) {

                AylaLog.w(LOG_TAG, "createDeviceNotifications: [" + type + "] not found, creating...");

                final AylaDeviceNotification notification = new AylaDeviceNotification();
                // Type and threshold come from the SDK constant matching this wrapper; the
                // threshold is whatever the device object supplies for that type.
                notification.setNotificationType(convertNotificationType(type));
                notification.setThreshold(garbeliaDevice.getDeviceNotificationThresholdForType(convertNotificationType(type)));

                // Only the two connection types exist, so each new notification gets one of the
                // two localized messages.
                if (type.equals(DeviceNotificationTypes.ConnectionLost)) {
                    notification.setMessage(activity.getString(R.string.connection_off_alert_msg));
                }
                if (type.equals(DeviceNotificationTypes.ConnectionRestore)) {
                    notification.setMessage(activity.getString(R.string.connection_on_alert_msg));
                }

                // Once the notification is created, both app types are attached to the returned
                // notification. That object is not yet a cache key, so the duplicate check finds
                // nothing and createDeviceNotificationApp caches it with its first app.
                device.createNotification(notification, new Response.Listener<AylaDeviceNotification>() {
                    @Override
                    public void onResponse(AylaDeviceNotification response) {
                        AylaLog.w(LOG_TAG, "onResponse: created device notification [" + response.getNotificationType() + "] on [" +
                                garbeliaDevice.getName() + "] with message [" + response.getMessage() + "]");
                        for (final DeviceNotificationAppTypes notificationAppType : DeviceNotificationAppTypes.values()) {
                            createDeviceNotificationApp(convertNotificationAppType(notificationAppType), response,
                                    new createDeviceNotificationAppListener() {
                                        @Override
                                        public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification,
                                                                                   AylaServiceApp.NotificationType notificationAppType,
                                                                                   CreateDeviceNotificationAppResult createResult) {
                                            // Every outcome fills one of the 4 slots; only Created
                                            // adds to the success count.
                                            _attemptedDeviceNotifications++;
                                            if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                                AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: [" + notificationAppType.stringValue() +
                                                        "] for [" + deviceNotification.getNotificationType() + "]");
                                                _successfullyCreatedDeviceNotifications++;
                                            }
                                            // The report waits for all 4 slots across both
                                            // notification types, since the count is shared
                                            // between them.
                                            if (_attemptedDeviceNotifications >= device_notification_app_slots) {
                                                listener.onDeviceNotificationsCreated(
                                                        _successfullyCreatedDeviceNotifications == expected_device_notifications);
                                            }
                                        }
                                    });
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // count both notification apps as attempted
                        _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2; // force completion
                        try {
                            AylaLog.e(LOG_TAG, "onErrorResponse: creating device notification [" +
                                    notification.getNotificationType() + "] error " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: creating device notification [" +
                                    notification.getNotificationType() + "] error info not available");
                        }
                        if (_attemptedDeviceNotifications >= device_notification_app_slots) {
                            listener.onDeviceNotificationsCreated(false);
                        }
                    }
                }); // end of listeners
            } else { // create the missing notification apps
                for (DeviceNotificationAppTypes notificationAppType : DeviceNotificationAppTypes.values()) {
                    // This is counted inside the callback, as in the branch for new
                    // notifications. An AlreadyHave or NotCreated
                    // result still counts as attempted but not as created.
                    createDeviceNotificationApp(convertNotificationAppType(notificationAppType), foundNotification,
                            new createDeviceNotificationAppListener() {
                                @Override
                                public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification,
                                                                           AylaServiceApp.NotificationType notificationAppType,
                                                                           CreateDeviceNotificationAppResult createResult) {
                                    _attemptedDeviceNotifications++;
                                    if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                        AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: [" + notificationAppType.stringValue() +
                                                "] for [" + deviceNotification.getNotificationType() + "]");
                                        _successfullyCreatedDeviceNotifications++;
                                    }
                                    if (_attemptedDeviceNotifications >= device_notification_app_slots) {
                                        listener.onDeviceNotificationsCreated(
                                                _successfullyCreatedDeviceNotifications == expected_device_notifications);
                                    }
                                }
                            });
                }
            }
        }
    } // end of device notification creation method

    // code to help move between similar object hierarchies
    private static AylaDeviceNotification.NotificationType convertNotificationType(@NonNull DeviceNotificationTypes type) {
        // Returns the first SDK constant whose string value equals the wrapper's. Each wrapper is
        // built from an SDK constant, so a match exists for these values.
        for (AylaDeviceNotification.NotificationType type1 : AylaDeviceNotification.NotificationType.values()) {
            if (type1.stringValue().equals(type.stringValue())) {
                return type1;
            }
        }
        return null;
    }

    private static AylaServiceApp.NotificationType convertNotificationAppType(@NonNull DeviceNotificationAppTypes type) {
        // Same string-based mapping for app types. Sms and Push wrap SDK constants, so a match
        // exists.
        for (AylaServiceApp.NotificationType type1 : AylaServiceApp.NotificationType.values()) {
            if (type1.stringValue().equals(type.stringValue())) {
                return type1;
            }
        }
        return null;
    }

    // creates the notification app unless an equivalent one is already known
    private static void createDeviceNotificationApp(final AylaServiceApp.NotificationType notificationAppType,
                                                    final AylaDeviceNotification deviceNotification,
                                                    final createDeviceNotificationAppListener listener) {
        // Each path ends in one listener call, which the slot counting of the callers relies on.
        // The result is AlreadyHave, NotCreated when no SMS contact exists or the server rejects
        // the app, or Created once the server accepts the app and it is added to the cache.
        List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);

        // prevent duplicate notification apps
        if (appList != null) { // then we have some notification apps
            for (AylaDeviceNotificationApp app : appList) {
                // Types are compared by identity, which works for enum constants. Any cached SMS
                // app blocks a new SMS app, but a cached push app blocks only if its registration
                // id equals PushNotification.registrationId. TextUtils.equals treats two nulls as
                // equal.
                if (app.getNotificationType() == notificationAppType) {
                    if (notificationAppType == AylaServiceApp.NotificationType.GooglePush) {
                        // push apps only count as existing for the same registration id
                        if (TextUtils.equals(app.getParameters().registration_id, PushNotification.registrationId)) {
                            AylaLog.e(LOG_TAG, "createDeviceNotificationApp: already have notification app, not creating");
                            listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.AlreadyHave);
                            return;
                        }
                    } else {
                        AylaLog.e(LOG_TAG, "createDeviceNotificationApp: already have notification app, not creating");
                        listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.AlreadyHave);
                        return;
                    }
                }
            }
        }

        AylaDeviceNotificationApp notificationApp = new AylaDeviceNotificationApp();
        notificationApp.setNotificationType(notificationAppType);

        // Only SMS apps need a recipient; without a phone number anywhere in the list, no request
        // is sent.
        if (notificationAppType.stringValue().equals(DeviceNotificationAppTypes.Sms.stringValue())) {
            if (haveValidSmsContacts()) {
                // Device notification SMS apps go only to the first list entry, which
                // fetchContacts fills with the owner contact, and reuse the notification's
                // message.
                notificationApp.configureAsSMS(getContactList().get(0), deviceNotification.getMessage());
            } else {
                AylaLog.e(LOG_TAG, "createDeviceNotificationApp: not creating [" + notificationAppType + "] for [" +
                        deviceNotification.getNotificationType().stringValue() + "], no valid sms contacts found");
                listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.NotCreated);
                return;
            }
        }
        if (notificationAppType.stringValue().equals(DeviceNotificationAppTypes.Push.stringValue())) {
            // Push apps reuse the notification's message and target the current registration id.
            notificationApp.configureAsPushAndroid(PushNotification.registrationId, deviceNotification.getMessage(), null, null);
        }
        AylaLog.w(LOG_TAG, "createDeviceNotificationApp: creating [" + notificationAppType + "] for [" +
                deviceNotification.getNotificationType().stringValue() + "]");
        deviceNotification.createApp(notificationApp, new Response.Listener<AylaDeviceNotificationApp>() {
            @Override
            public void onResponse(AylaDeviceNotificationApp response) {
                AylaLog.w(LOG_TAG, "onResponse: created [" + response.getNotificationType() + "] for [" +
                        deviceNotification.getNotificationType().stringValue() + "] with message [" + response.getMessage() + "]");
                // The new app is appended to the cached list for this notification object; a new
                // list is created when the key is missing or mapped to null.
                if (_deviceNotificationsMap.get(deviceNotification) != null) {
                    List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);
                    appList.add(response);
                } else {
                    List<AylaDeviceNotificationApp> appList = new ArrayList<>();
                    appList.add(response);
                    _deviceNotificationsMap.put(deviceNotification, appList);
                }
                listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.Created);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "onErrorResponse: failed to create [" + notificationAppType +
                            "] error " + error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "onErrorResponse: failed to create [" + notificationAppType +
                            "] error info not available");
                }
                // A server rejection is reported as NotCreated, so the caller counts the slot as
                // attempted.
                listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.NotCreated);
            }
        }); // end of create notification app listener
    } // end of device notification app creation method

    // methods for removal of device notifications
    public static void removeAllDeviceNotifications(@NonNull GarbeliaSoftenerDevice garbeliaDevice,
                                                    final removeAllDeviceNotificationsListener listener) {
        // Deletes the device's notifications. Connection notifications have their apps deleted
        // first, and each successful app delete is followed by a delete of the notification; other
        // types are deleted at once. The expected total is the number of apps in the cache. The
        // listener is called once, when attempts reach that total, with true only if attempts
        // equal the cached apps removed. No timeout is started.
        AylaDevice device = garbeliaDevice.getDevice();
        int device_notifications_count = 0;

        for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
            if (_deviceNotificationsMap.get(notification) != null && !_deviceNotificationsMap.get(notification).isEmpty()) {
                // Example: both connection notifications cached with SMS and push give 4; an empty
                // cache gives 0.
                device_notifications_count = device_notifications_count + _deviceNotificationsMap.get(notification).size();
            }
        }
        final int expected_notifications_to_be_removed = device_notifications_count;
        AylaLog.w(LOG_TAG, "removeAllDeviceNotifications: expecting " + expected_notifications_to_be_removed + " device notifications to be removed");
        _attemptedDeviceNotifications = 0;
        _successfullyRemovedDeviceNotifications = 0;
        // A one-element array acts as a flag the anonymous callbacks can change, so only the first
        // check that passes reports.
        final boolean[] removal_reported = {false};

        device.fetchNotifications(new Response.Listener<AylaDeviceNotification[]>() {
            @Override
            public void onResponse(AylaDeviceNotification[] notifications) {
                boolean found_notification = false;

                // Notifications of every type are removed; only connection notifications go
                // through the app step.
                for (final AylaDeviceNotification deviceNotification : notifications) {
                    final String deviceNotificationType = deviceNotification.getNotificationType().stringValue();
                    if (deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) ||
                            deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                        found_notification = true;
                        deviceNotification.fetchApps(
                                new Response.Listener<AylaDeviceNotificationApp[]>() {
                                    @Override
                                    public void onResponse(AylaDeviceNotificationApp[] response) {
                                        // The cached list is looked up with the fetched object as
                                        // key. If that object is not found, no success is counted
                                        // for its apps, even when their deletes succeed.
                                        List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);
                                        boolean found_notification_app = false;
                                        // do the notification app delete step followed by the delete of the notification
                                        for (final AylaDeviceNotificationApp notificationApp : response) {
                                            found_notification_app = true;
                                            final String notificationAppType = notificationApp.getNotificationType().stringValue();
                                            // Attempts are counted as deletes are sent; successes
                                            // are counted in the callbacks.
                                            _attemptedDeviceNotifications++;
                                            AylaLog.w(LOG_TAG, "onResponse: deleting notification app [" + notificationApp.getNotificationType() +
                                                    "] for device notification [" + deviceNotificationType + "]");
                                            deviceNotification.deleteApp(notificationApp,
                                                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                        @Override
                                                        public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                            AylaLog.w(LOG_TAG, "onResponse: notification app successfully deleted");
                                                            // clean up code...
                                                            if (appList != null && !appList.isEmpty()) {
                                                                for (Iterator<AylaDeviceNotificationApp> it = appList.iterator(); it.hasNext(); ) {
                                                                    AylaDeviceNotificationApp item = it.next();
                                                                    // Removes every cached app of the deleted app's
                                                                    // type, each adding one success.
                                                                    if (notificationAppType.equals(item.getNotificationType().stringValue())) {
                                                                        _successfullyRemovedDeviceNotifications++;
                                                                        it.remove();
                                                                    }
                                                                }
                                                            }
                                                            AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" +
                                                                    deviceNotification.getNotificationType().stringValue() + "]");
                                                            // The notification delete is sent from each
                                                            // successful app delete, so a notification with two
                                                            // apps gets two delete requests; the cache entry
                                                            // goes at the first success.
                                                            device.deleteNotification(deviceNotification,
                                                                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                        @Override
                                                                        public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                            AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                                                            // The cache entry is dropped only when the server
                                                                            // confirms the notification delete.
                                                                            _deviceNotificationsMap.remove(deviceNotification);
                                                                        }
                                                                    }, new ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(AylaError error) {
                                                                            try {
                                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " +
                                                                                        error.getDetailMessage());
                                                                            } catch (NullPointerException e) {
                                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                                                            }
                                                                        }
                                                                    }); // end of delete device notification listener
                                                        } // end of delete notification app listener
                                                    }, new ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(AylaError error) {
                                                            try {
                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting notification app, error " +
                                                                        error.getDetailMessage());
                                                            } catch (NullPointerException e) {
                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting notification app, error info not available");
                                                            }
                                                        }
                                                    }); // end of deleteApp listener
                                        }
                                        // without notification apps delete the notification directly
                                        if (!found_notification_app) {
                                            AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" +
                                                    deviceNotification.getNotificationType().stringValue() + "]");
                                            device.deleteNotification(deviceNotification,
                                                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                        @Override
                                                        public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                            AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                                            _deviceNotificationsMap.remove(deviceNotification);
                                                        }
                                                    }, new ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(AylaError error) {
                                                            try {
                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " +
                                                                        error.getDetailMessage());
                                                            } catch (NullPointerException e) {
                                                                AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                                            }
                                                        }
                                                    }); // end of delete device notification listener
                                        }
                                        // Reports once the expected total is reached. For example,
                                        // with 4 cached apps this passes after the fourth app
                                        // delete has been sent.
                                        if (!removal_reported[0] && _attemptedDeviceNotifications >= expected_notifications_to_be_removed) {
                                            removal_reported[0] = true;
                                            listener.onAllNotificationsRemoved((_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications));
                                        }
                                    } // end of fetch notification apps response
                                }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error) {
                                        // A failed app fetch counts one attempt without success.
                                        ++_attemptedDeviceNotifications;
                                        try {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                        } catch (NullPointerException e) {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                        }
                                        if (!removal_reported[0] && _attemptedDeviceNotifications >= expected_notifications_to_be_removed) {
                                            removal_reported[0] = true;
                                            listener.onAllNotificationsRemoved((_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications));
                                        }
                                    }
                                }); // end of fetchApps listener
                    } else {
                        // other device notifications are deleted right away
                        AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" +
                                deviceNotification.getNotificationType().stringValue() + "]");
                        // Notifications of other types are deleted without touching the counters.
                        device.deleteNotification(deviceNotification,
                                new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                    @Override
                                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                        AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                        _deviceNotificationsMap.remove(deviceNotification);
                                    }
                                }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error) {
                                        try {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " +
                                                    error.getDetailMessage());
                                        } catch (NullPointerException e) {
                                            AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                        }
                                    }
                                }); // end of delete device notification listener
                    }
                    // Checked after each notification in the outer loop. With an empty cache the
                    // expected total is 0, so the first notification already reports true.
                    if (!removal_reported[0] && _attemptedDeviceNotifications >= expected_notifications_to_be_removed) {
                        removal_reported[0] = true;
                        listener.onAllNotificationsRemoved((_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications));
                    }
                }
                // Reached only when no connection notification was found and nothing has reported
                // yet, e.g. on a device with no notifications at all.
                if (!found_notification && !removal_reported[0]) {
                    AylaLog.e(LOG_TAG, "onResponse: no device notifications found for removal");
                    listener.onAllNotificationsRemoved(false);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                }
                listener.onAllNotificationsRemoved(false);
            }
        }); // end of fetchNotifications listener
    } // end of removeAllDeviceNotifications method

    /**
     * Activates or deactivates one app type on both connection notifications. Deactivation deletes
     * each matching app; activation creates the app only where none of that type exists. The
     * expected total is DeviceNotificationAppTypes.values().length, which is 2, one outcome per
     * connection notification. Successes count only cached apps removed or apps Created, and the
     * listener gets true when attempts equal successes. If no connection notification exists, they
     * are created from the cache instead.
     */
    public static void updateDeviceNotificationsApp(@NonNull final GarbeliaSoftenerDevice garbeliaDevice,
                                                    final DeviceNotificationAppTypes notificationAppTypeToUpdate,
                                                    final boolean enable, final updateDeviceNotificationsAppListener listener) {
        AylaLog.w(LOG_TAG, "updateDeviceNotificationsApp: for device notifications " + Arrays.toString(DeviceNotificationTypes.values()) +
                " setting [" + notificationAppTypeToUpdate + "] to " + (enable ? "active" : "inactive"));
        AylaDevice device = garbeliaDevice.getDevice();
        // Example: deactivating push where both notifications hold one cached push app gives 2
        // deletes, 2 attempts and 2 cached removals, so true.
        final int expected_notifications_to_be_updated = DeviceNotificationAppTypes.values().length;
        _attemptedDeviceNotifications = 0;
        _successfullyUpdatedNotifications = 0;

        device.fetchNotifications(new Response.Listener<AylaDeviceNotification[]>() {
            @Override
            public void onResponse(AylaDeviceNotification[] notifications) {
                boolean found_notification = false;

                for (final AylaDeviceNotification deviceNotification : notifications) {
                    final String deviceNotificationType = deviceNotification.getNotificationType().stringValue();
                    if (deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) ||
                            deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                        found_notification = true;
                        // The flag is static, but it is reset and read within each fetchApps
                        // callback, so each notification is judged on its own apps.
                        _foundNotificationApp = false;
                        deviceNotification.fetchApps(new Response.Listener<AylaDeviceNotificationApp[]>() {
                            @Override
                            public void onResponse(AylaDeviceNotificationApp[] response) {
                                _foundNotificationApp = false;
                                for (final AylaDeviceNotificationApp notificationApp : response) {
                                    String notificationAppType = notificationApp.getNotificationType().stringValue();
                                    // update the notification app state
                                    if (notificationAppType.equals(notificationAppTypeToUpdate.stringValue())) {
                                        _foundNotificationApp = true;
                                        if (!enable) {
                                            AylaLog.w(LOG_TAG, "onResponse: deactivating notification app [" + notificationApp.getNotificationType() +
                                                    "] for [" + deviceNotificationType + "]");
                                            // deactivating means deleting the notification app
                                            deviceNotification.deleteApp(notificationApp,
                                                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                        @Override
                                                        public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                            // Counted in the callback, so the completion test
                                                            // sees this delete as finished.
                                                            _attemptedDeviceNotifications++;
                                                            AylaLog.w(LOG_TAG, "onResponse: notification app is now inactive");
                                                            // remove it from the device notification app list
                                                            _appList = null;
                                                            // The cached list is found by notification type
                                                            // rather than by key, because the fetched object
                                                            // might not be a cache key.
                                                            for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
                                                                if (notification.getNotificationType().equals(deviceNotification.getNotificationType())) {
                                                                    _appList = _deviceNotificationsMap.get(notification);
                                                                    break;
                                                                }
                                                            }
                                                            if (_appList != null && !_appList.isEmpty()) {
                                                                try {
                                                                    for (Iterator<AylaDeviceNotificationApp> it = _appList.iterator(); it.hasNext(); ) {
                                                                        AylaDeviceNotificationApp item = it.next();
                                                                        // matched by notification app type
                                                                        if (notificationApp.getNotificationType().stringValue().equals(item.getNotificationType().stringValue())) {
                                                                            _successfullyUpdatedNotifications++;
                                                                            it.remove();
                                                                        }
                                                                    }
                                                                } catch (ConcurrentModificationException e) {
                                                                    AylaLog.e(LOG_TAG, "onResponse: concurrent modification of the appList");
                                                                }
                                                            } else {
                                                                AylaLog.w(LOG_TAG, "onResponse: empty appList");
                                                            }
                                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                AylaLog.w(LOG_TAG, "onResponse: attempted notifications " + _attemptedDeviceNotifications +
                                                                        ", notifications updated " + _successfullyUpdatedNotifications);
                                                                listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                                            }
                                                        }
                                                    }, new ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(AylaError error) {
                                                            _attemptedDeviceNotifications++;
                                                            try {
                                                                AylaLog.w(LOG_TAG, "onErrorResponse: deactivating notification app, error " + error.getDetailMessage());
                                                            } catch (NullPointerException e) {
                                                                AylaLog.w(LOG_TAG, "onErrorResponse: deactivating notification app, error info not available");
                                                            }
                                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                                            }
                                                        }
                                                    }); // end of delete app listener
                                        } else {
                                            // An app that is already active counts as attempted
                                            // without a success.
                                            _attemptedDeviceNotifications++;
                                            AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] already active");
                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                            }
                                        }
                                    }
                                } // end of for loop
                                if (!_foundNotificationApp) { // this should only happen when the notification app is inactive
                                    if (enable) {
                                        AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] not active, activating");
                                        // Activation goes through createDeviceNotificationApp,
                                        // whose cache-based duplicate check can answer
                                        // AlreadyHave, which is counted without a success.
                                        createDeviceNotificationApp(convertNotificationAppType(notificationAppTypeToUpdate),
                                                deviceNotification, new createDeviceNotificationAppListener() {
                                                    @Override
                                                    public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification,
                                                                                               AylaServiceApp.NotificationType notificationAppType,
                                                                                               CreateDeviceNotificationAppResult createResult) {
                                                        _attemptedDeviceNotifications++;
                                                        if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                                            AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: notification app ["
                                                                    + notificationAppTypeToUpdate.stringValue() + "] is now active");
                                                            _successfullyUpdatedNotifications++;
                                                        }
                                                        if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                            listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                                        }
                                                    }
                                                });
                                    } else {
                                        // An app that is already inactive counts as attempted
                                        // without a success.
                                        ++_attemptedDeviceNotifications;
                                        AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] already inactive");
                                        if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                            listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                        }
                                    }
                                }
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                try {
                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                }
                                // A failed app fetch counts one attempt.
                                _attemptedDeviceNotifications++;
                                if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                    listener.onNotificationsAppUpdated((_attemptedDeviceNotifications == _successfullyUpdatedNotifications));
                                }
                            }
                        }); // end of fetch device notification app listener
                    }
                }
                // If the device has no connection notification at all, both are created from the
                // cached state, and that result is passed on.
                if (!found_notification) { // no device notifications found
                    AylaLog.e(LOG_TAG, "onResponse: no device notifications found for updating, lets create them from scratch");
                    createDeviceNotifications(garbeliaDevice,
                            new createDeviceNotificationsListener() {
                                @Override
                                public void onDeviceNotificationsCreated(boolean createdAll) {
                                    AylaLog.e(LOG_TAG, "onDeviceNotificationsCreated: " +
                                            (createdAll ? "created all device notifications" : "not all device notifications created"));
                                    // The creation result becomes the update result.
                                    listener.onNotificationsAppUpdated(createdAll);
                                }
                            });
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                }
                listener.onNotificationsAppUpdated(false);
            }
        }); // end of updateDeviceNotifications->fetchNotifications listener
    } // end of Update DeviceNotifications method

    // refreshes the user profile and copies it into the owner contact
    public static void configureOwnerContactForNotifications(final updateOwnerContactListener listener) {
        // Fetches the user's profile, stores it as the current user, resets the retry counter and
        // copies the profile into the owner contact. Errors report false and show a toast.
        final Activity activity = MainActivity.getInstance();

        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser response) {
                AylaLog.w(LOG_TAG, "onResponse: from fetchUserProfile [" + response.toString() + "]");
                // The fresh profile becomes the session's current user before the contact is
                // updated from it.
                AMAPCore.sharedInstance().setCurrentUser(response);
                _createOwnerContactAttempt = 0;
                updateOwnerContact(response, listener);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String error_msg = "";
                try {
                    // The listener is called first, so it runs even when the error object is null
                    // and reading it throws.
                    listener.onOwnerContactUpdated(false);
                    error_msg = error.getDetailMessage();
                    AylaLog.e(LOG_TAG, "onErrorResponse: from fetchUserProfile, error [" + error.getDetailMessage() + "]");
                } catch (NullPointerException e) {
                    AylaLog.e(LOG_TAG, "onErrorResponse: from fetchUserProfile, error info not available");
                }
                // A missing message leaves error_msg empty, shown as [] after the generic text.
                MainActivity.showToast(activity.getString(R.string.unknown_error) + " [" + error_msg + "]");
            }
        }); // end of fetchUserProfile listener
    }

    // copies the user profile into the owner contact, creating the owner contact when missing
    private static void updateOwnerContact(AylaUser user, final updateOwnerContactListener listener) {
        // Copies name, phone, country and display name from the profile into the owner contact,
        // turns on SMS and email notification wishes, normalizes the number and saves the contact
        // through the contact manager. The save result goes to the listener.
        final Activity activity = MainActivity.getInstance();
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();
        AylaContact ownerContact = cm.getOwnerContact();

        // A missing owner contact is requested and the method calls itself again. The recursion
        // ends when the owner appears or the attempt cap is hit: with the cap of 3, attempts 1 and
        // 2 request creation and attempt 3 reports false.
        if (ownerContact == null) {
            _createOwnerContactAttempt++;
            if (_createOwnerContactAttempt < CREATE_OWNER_CONTACT_MAX_TRIES) {
                AylaLog.w(LOG_TAG, "updateOwnerContact: no owner contact found! creating...");
                // The recursive call reads getOwnerContact again right after this request.
                cm.createOwnerContact();
                updateOwnerContact(user, listener);
            } else {
                AylaLog.e(LOG_TAG, "updateOwnerContact: create owner contact retries exhausted...");
                listener.onOwnerContactUpdated(false);
            }
            return;
        }

        AylaLog.w(LOG_TAG, "updateOwnerContact: contactId " + ownerContact.getId() + ", updating...");
        ownerContact.setFirstname(user.getFirstname());
        ownerContact.setLastname(user.getLastname());
        ownerContact.setPhoneCountryCode(user.getPhoneCountryCode());
        ownerContact.setPhoneNumber(user.getPhone());
        ownerContact.setCountry(user.getCountry());
        // String concatenation turns a null name part into the text null, so a missing last name
        // gives the first name followed by " null".
        ownerContact.setDisplayName(user.getFirstname() + " " + user.getLastname());
        // Both notification wishes are set on every update, whatever the contact held before.
        ownerContact.setWantsSmsNotification(true);
        ownerContact.setWantsEmailNotification(true);
        // Normalization runs before the save, so the stored contact holds the normalized number.
        ContactManager.normalizePhoneNumber(ownerContact);

        cm.updateContact(ownerContact, new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager manager, AylaError error) {
                // Success depends on the error alone; the owner lookup only feeds the log.
                if (error == null) {
                    AylaContact owner = manager.getOwnerContact();
                    AylaLog.w(LOG_TAG, "contactListUpdated: from updateOwnerContact, success" +
                            ((owner != null) ? ", contactId " + owner.getId() : ", owner contact info not available"));
                    listener.onOwnerContactUpdated(true);
                } else {
                    AylaLog.e(LOG_TAG, "contactListUpdated: from updateOwnerContact" +
                            ((error.getDetailMessage() != null && !error.getDetailMessage().isEmpty()) ?
                                    ", error [" + error.getDetailMessage() + "]" : ", error info not available"));
                    MainActivity.showToast(activity.getString(R.string.settings_error_changing_profile));
                    listener.onOwnerContactUpdated(false);
                }
            }
        }); // end of updateContact listener
    }

    /**
     * The boolean is true only when exactly two matching triggers per notifiable property were
     * counted. The int is the number matched so far, and it is also passed on timeout.
     */
    public interface countNotificationsListener {
        void onNotificationsCounted(boolean any, int count);
    }

    /**
     * True only when exactly two matching triggers per notifiable property were fetched and
     * cached; false for an unsupported type or on timeout.
     */
    public interface fetchNotificationsListener {
        void onAllNotificationsFetched(boolean any);
    }

    /**
     * True only when the number of created apps equals the expected total; false on timeout.
     */
    public interface createNotificationsListener {
        void onAllNotificationsCreated(boolean any);
    }

    /**
     * Private callback for the trigger builders; exactly one method is called, synchronously, per
     * build.
     */
    private interface setPropertyAndAppTriggersListener {
        void onErrorSettingTriggers(String message);

        void onTriggersSet(HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap);
    }

    /**
     * Carries no result; it only signals that the contact list has been rebuilt, whatever
     * happened.
     */
    public interface fetchContactsListener {
        void onContactsFetched();
    }

    /**
     * True when the last property to answer had triggers to delete; false otherwise and on
     * timeout.
     */
    public interface clearAllNotificationsListener {
        void onAllNotificationsCleared(boolean any);
    }

    /**
     * The first flag is true only when every requested update succeeded; the second echoes the
     * requested state.
     */
    public interface updateNotificationsListener {
        void onNotificationsUpdated(boolean any, boolean active);
    }

    /**
     * Found false always comes with active false; active is the server flag of a matched trigger.
     */
    public interface getNotificationStateListener {
        void onNotificationStateAcquired(boolean found, boolean active);
    }

    /**
     * True only when every qualifying notification had exactly two qualifying apps.
     */
    public interface fetchDeviceNotificationsListener {
        void onDeviceNotificationsFetched(boolean any);
    }

    /**
     * True only when the number of apps created equals the number found missing in the cache.
     */
    public interface createDeviceNotificationsListener {
        void onDeviceNotificationsCreated(boolean any);
    }

    /**
     * True only when attempted deletes equal cached apps removed. An empty cache yields true as
     * soon as the device lists any notification.
     */
    public interface removeAllDeviceNotificationsListener {
        void onAllNotificationsRemoved(boolean any);
    }

    /**
     * True when attempts equal successes. When no connection notification existed, it carries the
     * creation result instead.
     */
    public interface updateDeviceNotificationsAppListener {
        void onNotificationsAppUpdated(boolean any);
    }

    /**
     * True only after the contact manager saved the owner contact without error.
     */
    public interface updateOwnerContactListener {
        void onOwnerContactUpdated(boolean success);
    }

    /**
     * The string values are the suffixes appended to trigger nicknames and used as app nicknames;
     * triggers are recognized by substring match on them. The builders use only SMS and PUSH.
     */
    public enum AppTriggerType {
        SMS("Sms"),
        EMAIL("Email"),
        PUSH("AndroidPush");

        private String _stringValue;

        AppTriggerType(String value) {
            _stringValue = value;
        }

        public String stringValue() {
            return _stringValue;
        }
    }

    /**
     * The order of values() is the order in which apps are created for each notification.
     * values().length, which is 2, is also the expected count in updateDeviceNotificationsApp.
     */
    public enum DeviceNotificationAppTypes {
        Sms(AylaServiceApp.NotificationType.SMS),
        Push(AylaServiceApp.NotificationType.GooglePush);

        private final AylaServiceApp.NotificationType _value;

        DeviceNotificationAppTypes(AylaServiceApp.NotificationType value) {
            _value = value;
        }

        public String stringValue() {
            // Delegates to the SDK type, so these are the same strings the SDK app types report.
            return _value.stringValue();
        }
    }

    /**
     * Only Created counts as a success in the callers' slot counting; the other two still count as
     * attempts.
     */
    private enum CreateDeviceNotificationAppResult {
        Created,
        NotCreated,
        AlreadyHave
    }

    /**
     * The two connection types. values().length times two gives the 4 app slots used by fetch and
     * create.
     */
    private enum DeviceNotificationTypes {
        ConnectionLost(AylaDeviceNotification.NotificationType.ConnectionLost),
        ConnectionRestore(AylaDeviceNotification.NotificationType.ConnectionRestore);

        private final AylaDeviceNotification.NotificationType _value;

        DeviceNotificationTypes(AylaDeviceNotification.NotificationType value) {
            _value = value;
        }

        String stringValue() {
            return _value.stringValue();
        }
    }

    /**
     * Called exactly once per createDeviceNotificationApp call.
     */
    private interface createDeviceNotificationAppListener {
        void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification, AylaServiceApp.NotificationType notificationAppType,
                                            CreateDeviceNotificationAppResult createResult);
    }

    /**
     * Posted by _setTheTimer and run on the handler's thread after the delay. It reports only if
     * no normal completion cleared the flag first.
     */
    protected final static class timeoutRunnable implements Runnable {
        Object _callback;

        timeoutRunnable(@NonNull Object callback) {
            _callback = callback;
        }

        @Override
        public void run() {
            synchronized (_waitingForTimeout) {
                // The flag is cleared before reporting, so the timeout reports at most once per
                // start.
                if (_waitingForTimeout) {
                    _waitingForTimeout = false;
                    AylaLog.w(LOG_TAG, "_runAtTimeout: callback with false");
                    // Fetch, create, clear and count listeners receive the timeout result. The
                    // countNotificationsListener armed by countPropertyNotifications gets the
                    // number of notifications counted so far.
                    if (_callback instanceof fetchNotificationsListener) {
                        ((fetchNotificationsListener) _callback).onAllNotificationsFetched(false);
                    }
                    if (_callback instanceof createNotificationsListener) {
                        ((createNotificationsListener) _callback).onAllNotificationsCreated(false);
                    }
                    if (_callback instanceof clearAllNotificationsListener) {
                        ((clearAllNotificationsListener) _callback).onAllNotificationsCleared(false);
                    }
                    if (_callback instanceof countNotificationsListener) {
                        ((countNotificationsListener) _callback).onNotificationsCounted(false, _successfullyFetchedNotifications);
                    }
                } else {
                    // Reached if the runnable runs after the flag was already cleared.
                    AylaLog.w(LOG_TAG, "_runAtTimeout: canceled");
                }
            }
        }
    }

    /**
     * Per-property cache of the SMS and push triggers last fetched or created, with their active
     * flags. The base name is fixed at construction and is the nickname prefix used for matching.
     * The states reflect the last fetch, create, update or state query, not the server's current
     * value.
     */
    public static class PropertyNotifications {
        private String baseName;
        private AylaPropertyTrigger smsTrigger;
        private AylaPropertyTrigger pushTrigger;
        private boolean smsTriggerState;
        private boolean pushTriggerState;

        @SuppressWarnings("SameParameterValue")
        PropertyNotifications(@NonNull String baseName) {
            this.baseName = baseName;
            this.smsTrigger = null;
            this.pushTrigger = null;
            this.smsTriggerState = false;
            this.pushTriggerState = false;
        }

        String getBaseName() {
            return baseName;
        }

        AylaPropertyTrigger getSmsTrigger() {
            return smsTrigger;
        }

        void setSmsTrigger(AylaPropertyTrigger smsTrigger) {
            this.smsTrigger = smsTrigger;
        }

        AylaPropertyTrigger getPushTrigger() {
            return pushTrigger;
        }

        void setPushTrigger(AylaPropertyTrigger pushTrigger) {
            this.pushTrigger = pushTrigger;
        }

        /**
         * Returns the cached value without asking the server; fetchNotifications or
         * getNotificationState refresh it.
         */
        public boolean isSmsActive() {
            return smsTriggerState;
        }

        void setSmsState(boolean smsTriggerState) {
            this.smsTriggerState = smsTriggerState;
        }

        public boolean isPushActive() {
            return pushTriggerState;
        }

        void setPushState(boolean pushTriggerState) {
            this.pushTriggerState = pushTriggerState;
        }

        /**
         * Multi-line form used by the show methods; the triggers print through their own toString.
         */
        @Override
        public String toString() {
            return "PropertyNotifications{" +
                    "baseName='" + baseName + "'," +
                    "\n\tsmsTrigger=" + smsTrigger +
                    ",\n\tpushTrigger=" + pushTrigger +
                    ",\n\tsmsTriggerState=" + smsTriggerState +
                    ",\n\tpushTriggerState=" + pushTriggerState +
                    "\n}";
        }
    }
}
