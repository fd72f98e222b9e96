/*
 * View model for purifier devices, built by GarbeliaViewModelProvider when a device's OEM model
 * matches one of its two purifier strings. getPropertyNames takes the parent's property list and
 * appends the purifier names. friendlyNameForPropertyName maps each of those names to a readable
 * label and hands any other name back to the parent. The four error properties are the only
 * notifiable ones and nothing is schedulable. getItemViewType must return the Garbelia view type
 * so that bindViewHolder's cast to GarbeliaDeviceViewHolder holds, and onClick stops with a toast
 * when the device is neither online nor in LAN mode.
 */
package com.mitenia.agilelink.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;

import java.util.ArrayList;

/**
 * View model for devices whose OEM model the provider maps to the purifier. It adds purifier
 * property names and labels to GarbeliaGenericDevice, binds the Garbelia card, and acts as the
 * click listener for its own card view.
 */
public class GarbeliaPurifierDevice extends GarbeliaGenericDevice implements View.OnClickListener {
    /**
     * Tag for the warning that getPropertyNames logs on each call.
     */
    private static final String LOG_TAG = "Cul-PurifierDevice";

    /**
     * Each name below is a device property key: getPropertyNames adds it to the fetched list and
     * friendlyNameForPropertyName gives it a label, so a new key needs both. The public ones can
     * be read by other classes, and the private ones are used only here.
     */
    public final static String PROPERTY_MODEL_TYPE = "model";
    public final static String PROPERTY_MCU_FW_VERSION = "mcu_fw_version";
    public final static String PROPERTY_OEM_HOST_VERSION = "oem_host_version";
    private final static String PROPERTY_WIFI_SIGNAL_STRENGTH = "rssi";
    private final static String PROPERTY_BATTERY_LEVEL_VOLTS = "battlvl";
    public final static String PROPERTY_CAP_DIP_SWITCH_SETTINGS = "cap";
    private final static String PROPERTY_ERROR_STATUS_OF_LAST_WIFI_REPORT = "error_status";
    public final static String PROPERTY_REPLACE_FILTER_ERROR = "error_filter";
    public final static String PROPERTY_REPLACE_MEMBRANE_ERROR = "error_ro";
    public final static String PROPERTY_LOW_BATTERY_ERROR = "error_lowbatt";
    public final static String PROPERTY_LEAK_ERROR = "error_leak";
    public final static String PROPERTY_REJECTION_PERCENT = "rejection";
    public final static String PROPERTY_DAYS_SINCE_LOW_BATTERY_ERROR = "battlowctr";
    public final static String PROPERTY_SECS_FILTER_FLOW_REMAINING = "fgals";
    public final static String PROPERTY_DAYS_FILTER_LIFE_REMAINING = "fdays";
    public final static String PROPERTY_SECS_FILTERED_WATER_SINCE_MIDNIGHT = "todays_usage";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_1_DAYS_AGO = "filtered_oz_1";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_2_DAYS_AGO = "filtered_oz_2";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_3_DAYS_AGO = "filtered_oz_3";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_4_DAYS_AGO = "filtered_oz_4";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_5_DAYS_AGO = "filtered_oz_5";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_6_DAYS_AGO = "filtered_oz_6";
    public final static String PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_7_DAYS_AGO = "filtered_oz_7";
    private final static String PROPERTY_DAY_REMOTE_BUTTON_PRESSES_COUNT = "btnctr";
    private final static String PROPERTY_DAY_FLOW_SWITCH_CLOSE_COUNT = "flowctr";

    /**
     * Private like the other keys that only this class uses. It is still fetched and labelled like
     * the public keys.
     */
    private final static String PROPERTY_REMOTE_CAP_RESET = "remote_cap_reset";
    public final static String PROPERTY_TOTAL_GALS_SINCE_REGISTERED = "flow_totalizer_all";
    public final static String PROPERTY_TIME_DATE_REGISTRATION = "time_date_registration";

    public final static String PROPERTY_DIP1_TDS = "dip1_tds";


    // contaminant level
    public final static String PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL = "arsenic";
    public final static String PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL = "chlorine";
    public final static String PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL = "lead";
    public final static String PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL = "nitrates";
    public final static String PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL = "nitrites";
    public final static String PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL = "copper";
    public final static String PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL = "fluoride";
    public final static String PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL = "tds";
    public final static String PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL = "chromium";
    public final static String PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL = "chloramine";
    public final static String PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL = "voc";
    public final static String PROPERTY_GARBELIA_DEALER_ID = "dealer_id_number";
    // new_device_registered
    public final static String PROPERTY_NEW_DEVICE_REGISTERED = "new_device_registered";
    // low power mode
    public final static String PROPERTY_LOW_POWER_MODE = "low_power_mode";
    // gal usage
    public final static String PROPERTY_JAN_GALS_USAGE = "monthly_usage_jan";
    public final static String PROPERTY_FEB_GALS_USAGE = "monthly_usage_feb";
    public final static String PROPERTY_MAR_GALS_USAGE = "monthly_usage_mar";
    public final static String PROPERTY_APR_GALS_USAGE = "monthly_usage_apr";
    public final static String PROPERTY_MAY_GALS_USAGE = "monthly_usage_may";
    public final static String PROPERTY_JUN_GALS_USAGE = "monthly_usage_jun";
    public final static String PROPERTY_JUL_GALS_USAGE = "monthly_usage_jul";
    public final static String PROPERTY_AUG_GALS_USAGE = "monthly_usage_aug";
    public final static String PROPERTY_SEP_GALS_USAGE = "monthly_usage_sep";
    public final static String PROPERTY_OCT_GALS_USAGE = "monthly_usage_oct";
    public final static String PROPERTY_NOV_GALS_USAGE = "monthly_usage_nov";
    public final static String PROPERTY_DEC_GALS_USAGE = "monthly_usage_dec";
    // ro type
    public final static String PROPERTY_RO_SYSTEM_TYPE = "ro_system_type";





    /**
     * Stores nothing of its own; all device state stays in the parent, which receives the
     * AylaDevice.
     */
    public GarbeliaPurifierDevice(AylaDevice device) {
        super(device);
    }

    @Override
    public String deviceTypeName() {
        // A fixed string, the same for every purifier whatever its reported name or model.
        return "Garbelia Water Purifier";
    }

    @Override
    public String[] getSchedulablePropertyNames() {
        // Returns an empty array rather than null, so callers can loop over it and simply find no
        // property to schedule.
        return new String[0];
    }

    @Override
    public String[] getNotifiablePropertyNames() {
        // The same four keys, in the same order, that getNotifiableProperties looks up, so index i
        // in one array matches index i in the other.
        return new String[] {
                PROPERTY_REPLACE_FILTER_ERROR,
                PROPERTY_REPLACE_MEMBRANE_ERROR,
                PROPERTY_LOW_BATTERY_ERROR,
                PROPERTY_LEAK_ERROR,
        };
    }

    public AylaProperty[] getNotifiableProperties() {
        // Looks up each error key on the wrapped device at call time. Before properties have been
        // fetched, an entry holds whatever _device.getProperty returns for a key it does not yet
        // have.
        return new AylaProperty[] {
                _device.getProperty(PROPERTY_REPLACE_FILTER_ERROR),
                _device.getProperty(PROPERTY_REPLACE_MEMBRANE_ERROR),
                _device.getProperty(PROPERTY_LOW_BATTERY_ERROR),
                _device.getProperty(PROPERTY_LEAK_ERROR),
        };
    }

    @Override
    public String friendlyNameForPropertyName(String propertyName)
    {
        // A switch on a String throws NullPointerException when propertyName is null, so callers
        // must pass a non-null name.
        switch (propertyName) {
            case PROPERTY_MODEL_TYPE:
                return "purifier model type";
            case PROPERTY_MCU_FW_VERSION:
                return "mcu firmware version";
            case PROPERTY_OEM_HOST_VERSION:
                return "oem host version";
            case PROPERTY_WIFI_SIGNAL_STRENGTH:
                return "wifi signal strength";
            case PROPERTY_BATTERY_LEVEL_VOLTS:
                return "battery level in volts";
            case PROPERTY_CAP_DIP_SWITCH_SETTINGS:
                return "capacity dip switch settings";
            case PROPERTY_ERROR_STATUS_OF_LAST_WIFI_REPORT:
                return "error status of the last wifi report";
            case PROPERTY_REPLACE_FILTER_ERROR:
                return "replace filter error alert";
            case PROPERTY_REPLACE_MEMBRANE_ERROR:
                return "high tds error alert";
            case PROPERTY_LOW_BATTERY_ERROR:
                return "low battery error alert";
            case PROPERTY_LEAK_ERROR:
                return "leak error error alert";
            case PROPERTY_REJECTION_PERCENT:
                return "rejection percent";
            case PROPERTY_DAYS_SINCE_LOW_BATTERY_ERROR:
                return "days since last battery error";
            case PROPERTY_SECS_FILTER_FLOW_REMAINING:
                return "seconds of filter flow remaining";
            case PROPERTY_DAYS_FILTER_LIFE_REMAINING:
                return "days of filter life remaining";
            case PROPERTY_SECS_FILTERED_WATER_SINCE_MIDNIGHT:
                return "seconds of filtered water since midnight";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_1_DAYS_AGO:
                return "water usage in the last 24 hours";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_2_DAYS_AGO:
                return "accumulated filtered seconds from two days ago";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_3_DAYS_AGO:
                return "accumulated filtered seconds from three days ago";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_4_DAYS_AGO:
                return "accumulated filtered seconds from four days ago";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_5_DAYS_AGO:
                return "accumulated filtered seconds from five days ago";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_6_DAYS_AGO:
                return "accumulated filtered seconds from six days ago";
            case PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_7_DAYS_AGO:
                return "accumulated filtered seconds from seven days ago";
            case PROPERTY_DAY_REMOTE_BUTTON_PRESSES_COUNT:
                return "remote button presses in the last 24hours";
            case PROPERTY_DAY_FLOW_SWITCH_CLOSE_COUNT:
                return "flow switch close count in the last 24 hours";

            case PROPERTY_JAN_GALS_USAGE:
                return "usage in gallons for january";
            case PROPERTY_FEB_GALS_USAGE:
                return "usage in gallons for february";
            case PROPERTY_MAR_GALS_USAGE:
                return "usage in gallons for march";
            case PROPERTY_APR_GALS_USAGE:
                return "usage in gallons for april";
            case PROPERTY_MAY_GALS_USAGE:
                return "usage in gallons for may";
            case PROPERTY_JUN_GALS_USAGE:
                return "usage in gallons for june";
            case PROPERTY_JUL_GALS_USAGE:
                return "usage in gallons for july";
            case PROPERTY_AUG_GALS_USAGE:
                return "usage in gallons for august";
            case PROPERTY_SEP_GALS_USAGE:
                return "usage in gallons for september";
            case PROPERTY_OCT_GALS_USAGE:
                return "usage in gallons for october";
            case PROPERTY_NOV_GALS_USAGE:
                return "usage in gallons for november";
            case PROPERTY_DEC_GALS_USAGE:
                return "usage in gallons for december";

            case PROPERTY_DIP1_TDS:
                return "dip 1 switch tds";

            case PROPERTY_GARBELIA_DEALER_ID:
                return "garbelia dealer id";

            case PROPERTY_NEW_DEVICE_REGISTERED:
                return "new device registered";

            case PROPERTY_LOW_POWER_MODE:
                return "low power mode";

            case PROPERTY_REMOTE_CAP_RESET:
                return "remote capacity reset";

            case PROPERTY_TOTAL_GALS_SINCE_REGISTERED:
                return "total gallons since registered";

            case PROPERTY_TIME_DATE_REGISTRATION:
                return "device system time";

            case PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL:
                return "arsenic contaminant level being filtered";
            case PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL:
                return "chlorine contaminant level being filtered";
            case PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL:
                return "lead contaminant level being filtered";
            case PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL:
                return "nitrates contaminant level being filtered";
            case PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL:
                return "nitrites contaminant level being filtered";
            case PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL:
                return "copper contaminant level being filtered";
            case PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL:
                return "fluoride contaminant level being filtered";
            case PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL:
                return "tds contaminant level being filtered";
            case PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL:
                return "chromium contaminant level being filtered";
            case PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL:
                return "chloramine contaminant level being filtered";
            case PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL:
                return "voc contaminant level being filtered";
            case PROPERTY_RO_SYSTEM_TYPE:
                return "purifier configuration type";

            default:
                // Names not listed here, such as the parent's own properties, get the parent's
                // label, so generic properties keep their text on a purifier.
                return super.friendlyNameForPropertyName(propertyName);
        }
    }

    @Override
    protected ArrayList<String> getPropertyNames() {
        // The parent's names come first and the purifier names are appended after them. No
        // duplicate check is made, so a key the parent already lists would appear twice.
        ArrayList<String> properties = super.getPropertyNames();

        // Logged at warning level every time the list is built, not only on first use.
        Log.w(LOG_TAG, "getPropertyNames:  adding property names");
        properties.add(PROPERTY_MODEL_TYPE);
        properties.add(PROPERTY_MCU_FW_VERSION);
        properties.add(PROPERTY_OEM_HOST_VERSION);
        properties.add(PROPERTY_WIFI_SIGNAL_STRENGTH);
        properties.add(PROPERTY_BATTERY_LEVEL_VOLTS);
        properties.add(PROPERTY_CAP_DIP_SWITCH_SETTINGS);
        properties.add(PROPERTY_ERROR_STATUS_OF_LAST_WIFI_REPORT);
        properties.add(PROPERTY_REPLACE_FILTER_ERROR);
        properties.add(PROPERTY_REPLACE_MEMBRANE_ERROR);
        properties.add(PROPERTY_LOW_BATTERY_ERROR);
        properties.add(PROPERTY_LEAK_ERROR);
        properties.add(PROPERTY_REJECTION_PERCENT);
        properties.add(PROPERTY_DAYS_SINCE_LOW_BATTERY_ERROR);
        properties.add(PROPERTY_SECS_FILTER_FLOW_REMAINING);
        properties.add(PROPERTY_DAYS_FILTER_LIFE_REMAINING);
        properties.add(PROPERTY_SECS_FILTERED_WATER_SINCE_MIDNIGHT);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_1_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_2_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_3_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_4_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_5_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_6_DAYS_AGO);
        properties.add(PROPERTY_ACCUMULATED_FILTERED_OUNCES_FROM_7_DAYS_AGO);
        properties.add(PROPERTY_DAY_REMOTE_BUTTON_PRESSES_COUNT);
        properties.add(PROPERTY_DAY_FLOW_SWITCH_CLOSE_COUNT);

        // The twelve monthly usage keys are added in calendar order, January to December.
        properties.add(PROPERTY_JAN_GALS_USAGE);
        properties.add(PROPERTY_FEB_GALS_USAGE);
        properties.add(PROPERTY_MAR_GALS_USAGE);
        properties.add(PROPERTY_APR_GALS_USAGE);
        properties.add(PROPERTY_MAY_GALS_USAGE);
        properties.add(PROPERTY_JUN_GALS_USAGE);
        properties.add(PROPERTY_JUL_GALS_USAGE);
        properties.add(PROPERTY_AUG_GALS_USAGE);
        properties.add(PROPERTY_SEP_GALS_USAGE);
        properties.add(PROPERTY_OCT_GALS_USAGE);
        properties.add(PROPERTY_NOV_GALS_USAGE);
        properties.add(PROPERTY_DEC_GALS_USAGE);

        properties.add(PROPERTY_DIP1_TDS);

        properties.add(PROPERTY_GARBELIA_DEALER_ID);

        properties.add(PROPERTY_NEW_DEVICE_REGISTERED);

        properties.add(PROPERTY_LOW_POWER_MODE);

        // Remote cap reset, the gallon total and the registration time are fetched together, after
        // the low power mode key.
        properties.add(PROPERTY_REMOTE_CAP_RESET);
        properties.add(PROPERTY_TOTAL_GALS_SINCE_REGISTERED);
        properties.add(PROPERTY_TIME_DATE_REGISTRATION);

        properties.add(PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL);
        properties.add(PROPERTY_RO_SYSTEM_TYPE);
        return properties;
    }

    @Override
    public Drawable getDeviceDrawable(Context context) {
        // Always the same drawable, whatever the device's online or error state. The
        // single-argument getDrawable uses the app theme that the context's resources carry.
        return context.getResources().getDrawable(R.drawable.evb);
    }

    @Override
    public void onClick(View v) {
        // A ViewModel is a OnClickListener for its own View. Check the view ID here
        if ((!isOnline()) && (!isInLanMode())) {
            // The toast uses the MainActivity instance as its context rather than the clicked
            // view's context.
            Toast.makeText(MainActivity.getInstance(), R.string.offline_no_functionality, Toast.LENGTH_SHORT).show();
            return;
        }

        v.getId();
    }

    /**
     * Must equal the provider's ITEM_VIEW_TYPE_GARBELIA_DEVICE, so that viewHolderForViewType
     * builds a GarbeliaDeviceViewHolder. The cast in bindViewHolder depends on this.
     */
    @Override
    public int getItemViewType() {
        return GarbeliaViewModelProvider.ITEM_VIEW_TYPE_GARBELIA_DEVICE;
    }

    /**
     * The default behavior is to bind the device name and status to the viewholder.
     * Override if your device should do more
     * @param holder View holder for list
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The parent binds first, so the name, status and colours set below take the place of
        // anything the parent put on the same views.
        super.bindViewHolder(holder);
        // Colours are read from the app context held by AMAPCore rather than from the holder's
        // view.
        Resources res = AMAPCore.sharedInstance().getContext().getResources();
        // The cast holds only for holders built for ITEM_VIEW_TYPE_GARBELIA_DEVICE. Any other
        // holder type throws ClassCastException here.
        GarbeliaDeviceViewHolder cdvh = (GarbeliaDeviceViewHolder) holder;
        // The name shown is the product name that GarbeliaDataModel looks up by DSN, not the name
        // reported by the device.
        cdvh._deviceNameTextView.setText(GarbeliaDataModel.getInstance().getDeviceProductName(_device.getDsn()));
        cdvh._deviceStatusTextView.setText(getDeviceState());
        int textColor;
        // In icon mode the spinner is always hidden and the text always uses the normal card
        // colour, even when the device is offline.
        if (isIcon()) {
            cdvh._spinner.setVisibility(View.GONE);
            textColor = res.getColor(R.color.card_text);
        } else {
            // don't show spinner if we've already loaded properties
            boolean showSpinner = (getDevice().getProperties() == null);
            cdvh._spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
            // For example, an offline device that is not in icon mode gets disabled_text for both
            // its name and its status.
            textColor = isOnline() ?
                    res.getColor(R.color.card_text) : res.getColor(R.color.disabled_text);
        }
        // Name and status always share one colour, chosen by the branch above.
        cdvh._deviceNameTextView.setTextColor(textColor);
        cdvh._deviceStatusTextView.setTextColor(textColor);
    }

    @Override
    public int getGridViewSpan() {
        // The card takes a single column in grid layouts.
        return 1;
    }
}
