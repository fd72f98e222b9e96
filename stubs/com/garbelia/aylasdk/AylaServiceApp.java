// Stand-in for the Ayla SDK's AylaServiceApp.
package com.garbelia.aylasdk;

public class AylaServiceApp {
    public enum NotificationType {
        SMS("sms"), Email("email"), FCMPush("push_fcm");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    private String nickname;
    private NotificationType notificationType;
    private Integer contactId;
    private String phoneNumber, registrationId, message;

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public NotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(NotificationType notificationType) { this.notificationType = notificationType; }
    public String getMessage() { return message; }

    public void configureAsSMS(AylaContact contact, String message) {
        notificationType = NotificationType.SMS;
        contactId = contact.getId();
        phoneNumber = contact.getPhoneNumber();
        this.message = message;
    }

    /**
     * sound and metaData are ignored in this stub, unlike the Ayla SDK, which keeps them for the
     * push message.
     */
    public void configureAsPushFCM(String registrationId, String message, String sound, String metaData) {
        notificationType = NotificationType.FCMPush;
        this.registrationId = registrationId;
        this.message = message;
    }
}
