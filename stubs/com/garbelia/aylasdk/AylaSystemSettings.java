// Stand-in for the Ayla SDK's AylaSystemSettings.
package com.garbelia.aylasdk;

import android.content.Context;

public class AylaSystemSettings {
    public enum ServiceType { Development, Field }

    public enum ServiceLocation { USA, Europe }

    public Context context;
    public String appId, appSecret;
    public ServiceType serviceType = ServiceType.Field;
    public ServiceLocation serviceLocation = ServiceLocation.USA;
    public boolean allowDSS, allowLANLogin;
    public String[] dssSubscriptionTypes;
}
