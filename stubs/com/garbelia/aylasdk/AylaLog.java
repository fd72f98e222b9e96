// Stand-in for the Ayla SDK's AylaLog.
package com.garbelia.aylasdk;

import android.util.Log;

public class AylaLog {
    public enum LogLevel { None, Error, Warning, Info, Debug, Verbose }

    /**
     * Each call goes straight to android.util.Log; LogLevel is never consulted, unlike the Ayla
     * SDK, which filters by its configured level.
     */
    public static void d(String tag, String message) { Log.d(tag, message); }

    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void e(String tag, String message) { Log.e(tag, message); }
}
