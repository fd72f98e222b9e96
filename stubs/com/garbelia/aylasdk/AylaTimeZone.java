// Stand-in for the Ayla SDK's AylaTimeZone.
package com.garbelia.aylasdk;

public class AylaTimeZone {
    public String tzId;
}
