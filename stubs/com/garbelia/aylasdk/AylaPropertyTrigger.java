// Stand-in for the Ayla SDK's AylaPropertyTrigger.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class AylaPropertyTrigger {
    private String deviceNickname, baseType, triggerType, propertyNickname, value, compareType;
    private Boolean active;
    Integer key;
    AylaProperty property;
    final List<AylaPropertyTriggerApp> apps = new ArrayList<>();

    public String getDeviceNickname() { return deviceNickname; }
    public void setDeviceNickname(String deviceNickname) { this.deviceNickname = deviceNickname; }
    public String getBaseType() { return baseType; }
    public void setBaseType(String baseType) { this.baseType = baseType; }
    public String getTriggerType() { return triggerType; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public String getPropertyNickname() { return propertyNickname; }
    public void setPropertyNickname(String propertyNickname) { this.propertyNickname = propertyNickname; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }

    /**
     * Unlike the SDK, which asks the cloud service, this stub checks in-memory state: a trigger
     * without a property, or missing from its property's trigger list, gets a 404; otherwise the
     * app is appended.
     */
    public AylaAPIRequest createApp(AylaPropertyTriggerApp app, Response.Listener<AylaPropertyTriggerApp> successListener,
                                    ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            if (property == null || !property.cloudProp().triggers.contains(this)) {
                throw new ServerError(404, "{\"error\":\"Trigger not found\"}");
            }
            apps.add(app);
            return app;
        });
    }
}
