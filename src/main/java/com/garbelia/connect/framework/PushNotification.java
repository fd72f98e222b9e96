package com.garbelia.connect.framework;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers this install for push messages; alerts and device notifications are sent to
 * _registrationId.
 */
public class PushNotification {
    /** This install's Firebase Cloud Messaging registration token, null until it is known. */
    public static String _registrationId;

    /** The sender and app ids come from the Firebase configuration the messaging client reads. */
    public static void init(String senderId, String appId) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> _registrationId = token);
    }
}
