// Stand-in for the Ayla SDK's AylaLog.
package com.garbelia.aylasdk;

public class AylaLog {
    public enum LogLevel { None, Error, Warning, Info, Debug, Verbose }
}
