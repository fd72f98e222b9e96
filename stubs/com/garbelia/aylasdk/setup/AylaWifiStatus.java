// Stand-in for the Ayla SDK's AylaWifiStatus.
package com.garbelia.aylasdk.setup;

public class AylaWifiStatus {
}
