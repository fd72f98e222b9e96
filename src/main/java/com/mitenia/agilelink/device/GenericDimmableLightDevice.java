/*
 * Dimmable light view model that keeps all of GenericLightDevice's behaviour and reports its own
 * simple class name as its device type name.
 */
package com.mitenia.agilelink.device;

import com.mitenia.aylasdk.AylaDevice;

public class GenericDimmableLightDevice extends GenericLightDevice {
    /**
     * Log tag to use for this device class
     */
    private static final String LOG_TAG = GenericDimmableLightDevice.class.getSimpleName();

    public GenericDimmableLightDevice(AylaDevice device) {
        super(device);
    }

    @Override
    public String deviceTypeName() {
        // Returns the simple class name, so renaming the class changes the shown type name.
        return LOG_TAG;
    }
}
