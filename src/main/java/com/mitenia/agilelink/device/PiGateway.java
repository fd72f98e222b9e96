/*
 * Gateway view model that adds four property names to those GenericGateway fetches, shows the gray
 * generic gateway icon and asks for same-LAN registration.
 */
package com.mitenia.agilelink.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.mitenia.agilelink.R;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceGateway;

import java.util.ArrayList;

public class PiGateway extends GenericGateway {
    public PiGateway(AylaDeviceGateway device) {
        super(device);
    }

    @Override
    public Drawable getDeviceDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_generic_gateway_gray);
    }

    @Override
    public String deviceTypeName() {
        return "Pi Gateway";
    }

    @Override
    protected ArrayList<String> getPropertyNames() {
        // The parent's names come first, and these four are appended without a duplicate check.
        ArrayList<String> props = super.getPropertyNames();
        props.add("add_sensor_nodes");
        props.add("add_tstat_nodes");
        props.add("log");
        props.add("num_nodes");
        return props;
    }

    @Override
    public AylaDevice.RegistrationType registrationType() {
        // A fixed value that ignores the wrapped device's own settings.
        return AylaDevice.RegistrationType.SameLan;
    }
}
