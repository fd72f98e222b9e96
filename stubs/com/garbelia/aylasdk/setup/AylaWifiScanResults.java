// Stand-in for the Ayla SDK's AylaWifiScanResults.
package com.garbelia.aylasdk.setup;

public class AylaWifiScanResults {
    public Result[] results;

    public static class Result {
        public String ssid, type, security, bssid;
        public int chan, signal, bars;
    }
}
