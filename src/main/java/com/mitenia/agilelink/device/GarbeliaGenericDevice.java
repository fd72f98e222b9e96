/*
 * Device list model that wraps an AylaDevice, draws its card and reads and writes its datapoints
 * by property name. bindViewHolder fills a GarbeliaDeviceViewHolder with the product name, a
 * spinner while no properties are loaded, and a text colour chosen by icon mode, online state and
 * sharing. The typed getters look up a property by name and fall back to false, 0, null or the
 * "not_found" marker, logging an error, when it is absent or has no value. setProperty turns
 * booleans into 1 or 0 before setDatapoint, and reports a missing property to the listener with a
 * Precondition error instead.
 */
package com.mitenia.agilelink.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ViewModel;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceNotification;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.error.AylaError;

/**
 * Generic device model shown as a card in the device list.
 */
public class GarbeliaGenericDevice extends ViewModel {
    private static final String LOG_TAG = "Cul-GenericDevice";
    /**
     * Marker returned by getStringPropertyRaw so callers can tell a missing property, which yields
     * this text, from a present one with no value, which yields null.
     */
    private static final String PROPERTY_NOT_FOUND = "not_found";

    public GarbeliaGenericDevice(AylaDevice device) {
        super(device);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // The list must create GarbeliaDeviceViewHolder for this model; any other holder type
        // throws ClassCastException here.
        GarbeliaDeviceViewHolder vh = (GarbeliaDeviceViewHolder) viewHolder;

        vh._deviceNameTextView.setText(_device.getProductName());

        // Colours come from the shared core context rather than from the holder's view.
        Resources res = AMAPCore.sharedInstance().getContext().getResources();
        int textColor;
        // In icon mode the spinner is always hidden, and the normal text colour is used whatever
        // the online state.
        if (isIcon()) {
            vh._spinner.setVisibility(View.GONE);
            textColor = res.getColor(R.color.card_text);
        } else {
            // Show the spinning wheel until we have properties
            vh._spinner.setVisibility((getDevice().getProperties() == null) ? View.VISIBLE : View.GONE);
            // Online or offline is decided first and the shared check then overrides it, so a
            // shared device that is offline still gets card_shared_text.
            textColor = isOnline() ? res.getColor(R.color.card_text) :
                    res.getColor(R.color.disabled_text);

            // Shared devices use the shared card text color
            if (getDevice().getGrant() != null) {
                textColor = res.getColor(R.color.card_shared_text);
            }
        }

        vh._deviceNameTextView.setTextColor(textColor);

        // Done last, after every view has been updated for this model.
        vh._currentDeviceModel = this;
    }

    @Override
    public int getItemViewType() {
        // Every generic device uses the single view type 0.
        return 0;
    }

    @Override
    public Fragment getDetailsFragment() {
        return null;
    }

    @Override
    public Fragment getScheduleFragment() {
        return null;
    }

    @Override
    public int getGridViewSpan() {
        return 1;
    }

    @Override
    public String getName() {
        return getDevice().getProductName();
    }

    @Override
    public Drawable getDeviceDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.generic_device);
    }

    @Override
    public int getDeviceNotificationThresholdForType(AylaDeviceNotification.NotificationType type) {
        // The switch has only a default branch, so every notification type gets 300.
        int timeout = 300;
        switch (type) {
            default:
                break;
        }
        return timeout;
    }

    /**
     * A missing property calls the listener at once with a null result and a Precondition error,
     * and no datapoint is sent. Boolean values are sent as numbers, for example true becomes 1,
     * while all other values pass through unchanged under the property's own name.
     */
    public void setProperty(String propertyName, Object propertyValue, SetDatapointListener listener) {
        AylaProperty<?> property = getProperty(propertyName);
        if ( property == null ) {
            Log.e(LOG_TAG, "setProperty: " + propertyName + " not found");
            AylaError error = new AylaError(AylaError.ErrorType.Precondition, "property "
                    + propertyName + " not found");
            listener.setDatapointComplete(null, error);
        } else if ( Boolean.class.isInstance(propertyValue)) {
            setDatapoint(property.getName(), (Boolean) propertyValue ? 1 : 0, listener);
        } else {
            setDatapoint(property.getName(), propertyValue, listener);
        }
    }

    public boolean getBooleanProperty(String propertyName) {
        AylaProperty<?> property = getProperty(propertyName);
        // Return false if attribute does not exist, otherwise return attribute value
        if (property != null) {
            if (property.getValue() != null) {
                // The value must be an Integer, or this cast throws ClassCastException; any
                // non-zero number counts as true, so 2 gives true.
                int intVal = (Integer) property.getValue();
                return intVal != 0;
            } else {
                Log.e(LOG_TAG, "getBooleanProperty: " + propertyName + " not initialized, " +
                        "returning false");
            }
        } else {
            Log.e(LOG_TAG, "getBooleanProperty: " + propertyName + " not found, returning false" );
        }
        return false;
    }

    public int getIntProperty(String propertyName) {
        AylaProperty<?> property = getProperty(propertyName);
        // Return 0 if attribute does not exist, otherwise return attribute value
        if (property != null) {
            if (property.getValue() != null) {
                // Only Integer values work here; any other value type throws ClassCastException
                // from the cast.
                return (Integer) property.getValue();
            } else {
                Log.e(LOG_TAG, "getIntProperty: " + propertyName + " not initialized, " +
                        "returning 0");
            }
        } else {
            Log.e(LOG_TAG, "getIntProperty: " + propertyName + " not found, returning 0" );
        }
        return 0;
    }

    public float getFloatProperty(String propertyName) {
        AylaProperty<?> property = getProperty(propertyName);
        // Return 0 if attribute does not exist, otherwise return attribute value
        if (property != null) {
            if (property.getValue() != null) {
                // Parsing the text form accepts any numeric type, so an Integer 5 gives 5.0 and
                // "21.5" gives 21.5, but non-numeric text throws NumberFormatException.
                return Float.parseFloat(property.getValue().toString());
            } else {
                Log.e(LOG_TAG, "getFloatProperty: " + propertyName + " not initialized, " +
                        "returning 0");
            }
        } else {
            Log.e(LOG_TAG, "getFloatProperty: " + propertyName + " not found, returning 0" );
        }
        return 0;
    }

    public String getStringProperty(String propertyName) {
        String strVal;
        AylaProperty<?> property = getProperty(propertyName);
        // Return null if attribute does not exist, otherwise return attribute value
        if ( property != null) {
            if (property.getValue() != null) {
                try {
                    // String values are trimmed, so " on " becomes "on"; a non-string value fails
                    // the cast and falls back to toString, so an Integer 3 gives "3".
                    strVal = ((String) property.getValue()).trim();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    strVal = property.getValue().toString();
                }
            } else {
                // The value is null on this branch, so the result is null, and unlike the other
                // getters nothing is logged.
                strVal = (String) property.getValue();
            }
        } else {
            strVal = null;
            Log.e(LOG_TAG, "getStringProperty: " + propertyName + " not found, returning null" );
        }
        return strVal;
    }

    public String getStringPropertyRaw(String propertyName) {
        String strVal;
        AylaProperty<?> property = getProperty(propertyName);
        // Return PROPERTY_NOT_FOUND if attribute does not exist, otherwise return attribute value
        if ( property != null) {
            if (property.getValue() != null) {
                try {
                    // Same conversion as getStringProperty; only the missing-property result
                    // differs.
                    strVal = ((String) property.getValue()).trim();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    strVal = property.getValue().toString();
                }
            } else {
                strVal = (String) property.getValue();
            }
        } else {
            strVal = PROPERTY_NOT_FOUND;
            Log.e(LOG_TAG, "getStringPropertyRaw: " + propertyName + " not found, " +
                    "returning null" );
        }
        return strVal;
    }
}
