// Stand-in for the Ayla SDK's AylaPropertyTriggerApp.
package com.garbelia.aylasdk;

public class AylaPropertyTriggerApp extends AylaServiceApp {
}
