// Stand-in for the Ayla SDK's AylaDeviceNotificationApp.
package com.garbelia.aylasdk;

public class AylaDeviceNotificationApp extends AylaServiceApp {
}
