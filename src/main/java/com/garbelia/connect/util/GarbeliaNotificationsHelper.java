/*
 * Static helpers that drive batches of Ayla cloud calls for a softener device: clearing property
 * triggers, reading the connection-lost and connection-restore notifications into GarbeliaAlert
 * objects, creating those notifications, and switching their SMS and push apps on or off. The
 * batch methods count finished requests with a SimpleCounter, treating failures as finished, so
 * the caller's callback runs once the whole batch has answered. clearAlerts also arms a timer on a
 * static Handler, so a slow batch still releases its caller after the timeout. Arming that timer
 * from any call cancels whatever timeout was pending.
 */
package com.garbelia.connect.util;

import android.content.Context;
import android.os.Handler;

import com.garbelia.aylasdk.AylaContact;
import com.garbelia.aylasdk.AylaDevice;
import com.garbelia.aylasdk.AylaDeviceNotification;
import com.garbelia.aylasdk.AylaDeviceNotificationApp;
import com.garbelia.aylasdk.AylaProperty;
import com.garbelia.aylasdk.AylaPropertyTrigger;
import com.garbelia.aylasdk.AylaServiceApp;
import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase;
import com.garbelia.connect.framework.AMAPCore;
import com.garbelia.connect.framework.PushNotification;
import com.garbelia.connect.service.GarbeliaAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is loaded with functions that abide by synchronous or a-sync
 * patterns to ensure that executing logic only takes place after a set of
 * network requests are fulfilled.
 */
public class GarbeliaNotificationsHelper {

    /**
     * Receives the alerts keyed by notification type string; the timeout path delivers an empty
     * map through this same method.
     */
    public interface FetchNotificationsListener {
        void onAllNotificationsFetched(HashMap<String, GarbeliaAlert> alerts);
    }

    public enum AppTriggerType {
        SMS("Sms"),
        EMAIL("Email"),
        PUSH("AndroidPush");

        private final String value;

        AppTriggerType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return this.value;
        }
    }

    /**
     * Limits the helper to two connection notification kinds; updateDeviceNotificationsApp walks
     * values(), so adding a constant changes its counter target.
     */
    public enum DeviceNotificationType {
        ConnectionLost(AylaDeviceNotification.NotificationType.ConnectionLost),
        ConnectionRestore(AylaDeviceNotification.NotificationType.ConnectionRestore);

        private final AylaDeviceNotification.NotificationType value;

        DeviceNotificationType(AylaDeviceNotification.NotificationType value) {
            this.value = value;
        }

        public String stringValue() {
            return this.value.stringValue();
        }

        public AylaDeviceNotification.NotificationType notificationType() {
            return this.value;
        }
    }

    /**
     * App channels the helper toggles on a notification; buildDeviceNotificationApp configures
     * only these two, and fetchDeviceNotifications maps them to the alert's SMS and push flags.
     */
    public enum DeviceNotificationAppType {
        Sms(AylaServiceApp.NotificationType.SMS),
        Push(AylaServiceApp.NotificationType.FCMPush);

        private final AylaServiceApp.NotificationType value;

        DeviceNotificationAppType(AylaServiceApp.NotificationType value) {
            this.value = value;
        }

        public String stringValue() {
            return this.value.stringValue();
        }

        public AylaServiceApp.NotificationType notificationType() {
            return this.value;
        }
    }

    /**
     * Delay in milliseconds, as passed to postDelayed, before an armed timeout gives up on a
     * batch.
     */
    private static final int TIMEOUT_PERIOD = 7000;
    /**
     * Created when the class initializes, so timeouts run on the looper of the thread that first
     * loads the helper; every call shares it, so only one timeout can be pending at a time.
     */
    private static Handler _timeoutHandler = new Handler();
    /**
     * True while a timeout is armed and has not yet fired or been disarmed; the timeout runnable
     * acts only while it reads true.
     */
    private static Boolean _waitingForTimeout = false;

    /**
     * Delayed task that, if the batch has not finished first, clears the flag and releases the
     * waiting caller.
     */
    protected final static class timeoutRunnable implements Runnable {

        Object _callback = null;

        timeoutRunnable(Object callback) {
            _callback = callback;
        }

        public void run() {
            synchronized (_waitingForTimeout) {
                // Skipped when the batch already finished and disarmed the timer.
                if (_waitingForTimeout) {
                    _waitingForTimeout = false;
                    if (null != _callback) {
                        // The two checks are independent, so a callback implementing both
                        // interfaces is notified both ways.
                        if (_callback instanceof FetchNotificationsListener) {
                            // Return an empty set
                            FetchNotificationsListener listener = (FetchNotificationsListener) _callback;
                            listener.onAllNotificationsFetched(new HashMap<String, GarbeliaAlert>());
                        }
                        if (_callback instanceof Runnable) {
                            Runnable listener = (Runnable) _callback;
                            listener.run();
                        }
                    }
                }
            }
        }
    }

    /**
     * Arms or disarms the shared timeout; pending tasks are dropped first, so arming again
     * replaces the earlier timeout and disarming leaves nothing queued.
     */
    private static void _setTheTimer(boolean enable, Object callback) {
        synchronized (_waitingForTimeout) {
            _waitingForTimeout = enable;
            // A null token removes every pending callback and message posted to this handler.
            _timeoutHandler.removeCallbacksAndMessages(null);
            if (enable) {
                if (null != callback) {
                    // Don't keep this if there is no callback
                    _timeoutHandler.postDelayed(new timeoutRunnable(callback), GarbeliaNotificationsHelper.TIMEOUT_PERIOD);
                }
            }
        }
    }

    private GarbeliaNotificationsHelper() {
    }

    /**
     * Returns at most one contact, the owner, and only when a non-empty phone number is set; an
     * empty list makes buildDeviceNotificationApp refuse to build an SMS app.
     */
    public static List<AylaContact> getValidSmsContacts() {
        List<AylaContact> validContacts = new ArrayList<>();
        AylaContact owner = AMAPCore.sharedInstance().getContactManager().getOwnerContact();
        if (owner != null) {
            // Only contacts with a phone number can receive SMS
            if ((null != owner.getPhoneNumber()) && (!owner.getPhoneNumber().isEmpty())) {
                validContacts.add(owner);
            }
        }
        return validContacts;
    }

    /**
     * Deletes each property's triggers except those whose nickname contains IOS, then runs
     * callback once, after every trigger fetch has answered or after the timeout. Completion
     * counts trigger fetches, not deletions, so the callback can run while deletes are still in
     * flight.
     */
    public static void clearAlerts(AylaProperty<?>[] properties, Runnable callback) {
        final int totalCount = properties.length;

        // The timer is armed before the counter is built. With an empty array the counter fires in
        // its constructor and cancels the timer straight away.
        // Whichever of the timer or the completion comes first is the only one to run the callback.
        final AtomicBoolean callbackRun = new AtomicBoolean(false);
        final Runnable runCallbackOnce = () -> {
            if (callbackRun.compareAndSet(false, true)) {
                callback.run();
            }
        };
        _setTheTimer(true, runCallbackOnce);
        SimpleCounter simpleCounter = new SimpleCounter(totalCount, () -> {
            _setTheTimer(false, null);
            runCallbackOnce.run();
        });

        for (AylaProperty<?> property : properties) {
            // Each property adds exactly one increment, from either the success or the error path.
            property.fetchTriggers(
                    triggers -> {
                        if (null != triggers) {
                            int count = triggers.length;
                            if (count > 0) {
                                for (AylaPropertyTrigger propertyTrigger_ : triggers) {
                                    // delete everything not created for iOS devices
                                    if (null != propertyTrigger_) {
                                        final AylaPropertyTrigger trigger = propertyTrigger_;
                                        // The match is a case-sensitive substring test, so a
                                        // nickname containing IOS anywhere is kept.
                                        if (!trigger.getPropertyNickname().contains("IOS")) {
                                            property.deleteTrigger(
                                                    trigger,
                                                    ignored -> {}, // don't care if you've finished
                                                    ignored -> {}  // don't care if it didn't work
                                            );
                                        }
                                    }
                                }
                            }
                        }
                        // Deletes are only requested here, not awaited; null or empty trigger
                        // arrays still count as done.
                        simpleCounter.increment();
                    },
                    error -> simpleCounter.increment()
            );
        }
    }

    /**
     * Builds one GarbeliaAlert per connection type, marking SMS and push active from its attached
     * apps. Later notifications of an already seen type are deleted. The listener fires once every
     * notification is handled.
     */
    public static void fetchDeviceNotifications(GarbeliaSoftenerDeviceBase deviceBase, FetchNotificationsListener listener) {

        AylaDevice device = deviceBase.getDevice();
        HashMap<String, GarbeliaAlert> cullAlerts = new HashMap<>();

        device.fetchNotifications(notifications -> {

            // The target counts every fetched notification, including skipped types, so each
            // branch below must increment exactly once; with none fetched the listener fires here
            // with an empty map.
            SimpleCounter simpleCounter = new SimpleCounter(notifications.length, () -> {
                // send the data back to the listener
                listener.onAllNotificationsFetched(cullAlerts);
            });

            for (AylaDeviceNotification notification : notifications) {

                String typeString = notification.getNotificationType().stringValue();
                // We only care about Connection Lost and Connection Restore
                if (typeString.equals(GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionRestore.stringValue()) ||
                        typeString.equals(GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionLost.stringValue())) {

                    // The alert is stored before its apps are fetched, so a second notification of
                    // the same type in this loop is already a duplicate. Example: Lost, Restore,
                    // Lost and another type give target 4, two alerts, one delete and one direct
                    // increment.
                    if (cullAlerts.containsKey(typeString)) {
                        device.deleteNotification(notification,
                                response -> {
                                    // increment anyway
                                    simpleCounter.increment();
                                },
                                error -> {
                                    // increment anyway
                                    simpleCounter.increment();
                                });
                    } else {
                        GarbeliaAlert alert = new GarbeliaAlert(typeString);
                        cullAlerts.put(typeString, alert);

                        // The flags are only set true here, never cleared; any SMS or push app on
                        // the first notification of a type marks that channel active.
                        notification.fetchApps(notificationApps -> {
                            // using the DeviceNotificationAppType to check which apps are active
                            for (AylaDeviceNotificationApp deviceNotificationApp : notificationApps) {
                                String nType = deviceNotificationApp.getNotificationType().stringValue();
                                if (nType.equals(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms.stringValue())) {
                                    alert.setSmsActive(true);
                                }
                                if (nType.equals(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push.stringValue())) {
                                    alert.setPushActive(true);
                                }
                            }

                            simpleCounter.increment();
                        }, error -> {

                            // increment anyway
                            simpleCounter.increment();
                        });
                    }
                } else {
                    // Be sure to increment b/c this was skipped
                    simpleCounter.increment();
                }
            }
        }, error -> {
            // Nothing has been added yet on this path, so the listener receives an empty map.
            listener.onAllNotificationsFetched(cullAlerts);
        });
    }

    /**
     * Creates one connection notification whose threshold comes from the device base and whose
     * message is the localized text for its type; callback runs once on either outcome, so callers
     * cannot tell success from failure.
     */
    public static void createDeviceNotifications(GarbeliaSoftenerDeviceBase deviceBase, GarbeliaNotificationsHelper.DeviceNotificationType notificationType, Context context, Runnable callback) {

        AylaDevice device = deviceBase.getDevice();

        AylaDeviceNotification deviceNotification = new AylaDeviceNotification();
        deviceNotification.setNotificationType(notificationType.notificationType());
        deviceNotification.setThreshold(deviceBase.getDeviceNotificationThresholdForType());
        if (notificationType.equals(GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionLost)) {
            deviceNotification.setMessage(context.getString(R.string.connection_off_alert_msg));
        } else if (notificationType.equals(GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionRestore)) {
            deviceNotification.setMessage(context.getString(R.string.connection_on_alert_msg));
        }

        device.createNotification(deviceNotification, response -> {

            // Continue whether or not the notification was created
            callback.run();
        }, error -> callback.run());
    }

    public static void updateDeviceNotificationsApp(GarbeliaSoftenerDeviceBase deviceBase, List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypes, boolean shouldCreate, Runnable callback) {

        // Iterate over all stored Device notification types
        AylaDevice device = deviceBase.getDevice();

        // Each notification type contributes exactly appTypes.size() increments on every path
        // below. Example: both types with [Sms, Push] give target 4. An empty list gives target 0,
        // so callback runs here before anything is fetched.
        SimpleCounter simpleCounter = new SimpleCounter(GarbeliaNotificationsHelper.DeviceNotificationType.values().length * appTypes.size(), callback);


        // Get all the notifications for the device
        device.fetchNotifications(deviceNotifications -> {

            for (GarbeliaNotificationsHelper.DeviceNotificationType type : GarbeliaNotificationsHelper.DeviceNotificationType.values()) {

                // Only the first notification of each type is updated; any later one of the same
                // type is left as it is.
                AylaDeviceNotification matchingNotification = Arrays.stream(deviceNotifications)
                        .filter(notification -> notification.getNotificationType().equals(type.notificationType()))
                        .findFirst()
                        .orElse(null);
                if (matchingNotification != null) {

                    matchingNotification.fetchApps(deviceNotificationApps -> {

                        for (GarbeliaNotificationsHelper.DeviceNotificationAppType appType : appTypes) {
                            // Each call runs its callback exactly once, giving one increment per
                            // app type.
                            updateDeviceNotificationApp(matchingNotification, deviceNotificationApps, appType, shouldCreate, () -> {
                                simpleCounter.increment();
                            });
                        }
                    }, error -> {
                        // Counts the whole type as done when its apps can't be read.
                        simpleCounter.increment(appTypes.size());
                    });
                } else {
                    // Don't try to create apps when there is no notification for this device
                    simpleCounter.increment(appTypes.size());
                }
            }
        }, error -> callback.run());
    }

    /**
     * Brings one app type of one notification to the wanted state: create it when missing and
     * shouldCreate, delete it when present and not, otherwise leave it. Every branch, including a
     * failed create or delete, runs callback exactly once.
     */
    private static void updateDeviceNotificationApp(AylaDeviceNotification matchingNotification, AylaDeviceNotificationApp[] notificationApps, GarbeliaNotificationsHelper.DeviceNotificationAppType appType, Boolean shouldCreate, Runnable callback) {

        AylaDeviceNotificationApp existingMailApp = null;
        // Only the first app of the matching channel is considered; any other app of that channel
        // is not touched.
        for (AylaDeviceNotificationApp app : notificationApps) {
            if (app.getNotificationType().equals(appType.notificationType())) {
                // Match, keep it and stop searching
                existingMailApp = app;
                break;
            }
        }

        if (shouldCreate && (existingMailApp == null)) {
            AylaDeviceNotificationApp notificationApp = buildDeviceNotificationApp(appType.notificationType(), matchingNotification);
            // Null means SMS has no owner with a phone number, so creation is skipped.
            if (notificationApp != null) {
                matchingNotification.createApp(notificationApp,
                        // If we created the app
                        response -> callback.run(),
                        // If we didn't create the app
                        response -> callback.run()
                );
            } else {
                // Can't create because information is invalid
                callback.run();
            }
        } else if (!shouldCreate && (existingMailApp != null)) {
            matchingNotification.deleteApp(existingMailApp,
                    // If we deleted the app
                    response -> callback.run(),
                    // If we didn't delete the app
                    response -> callback.run()
            );
        } else {
            // We are in the right state, let's keep moving
            callback.run();
        }

    }

    /**
     * Returns an app carrying the notification's message for SMS or FCM push, or null when SMS has
     * no valid contact. SMS goes only to the first valid contact, the owner, and push uses the
     * registration id PushNotification holds at that moment.
     */
    private static AylaDeviceNotificationApp buildDeviceNotificationApp(AylaServiceApp.NotificationType notificationType, AylaDeviceNotification notification) {

        AylaDeviceNotificationApp notificationApp = new AylaDeviceNotificationApp();
        notificationApp.setNotificationType(notificationType);

        if (notificationType.stringValue().equals(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms.stringValue())) {
            List<AylaContact> validSmsAppContacts = GarbeliaNotificationsHelper.getValidSmsContacts();
            if (validSmsAppContacts.isEmpty()) {
                return null;
            }

            notificationApp.configureAsSMS(validSmsAppContacts.get(0), notification.getMessage());
        } else if (notificationType.stringValue().equals(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push.stringValue())) {
            notificationApp.configureAsPushFCM(PushNotification._registrationId, notification.getMessage(), null, null);
        }

        return notificationApp;
    }
}
