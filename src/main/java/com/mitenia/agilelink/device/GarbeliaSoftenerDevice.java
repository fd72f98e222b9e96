/*
 * Describes one device, wrapped around an AylaDevice, to the app's device framework; the device
 * type name it reports is a water softener. It supplies the keys of the device's properties, a
 * display name for each key, which keys drive notifications, an icon, and how the device's list
 * entry is drawn. getPropertyNames appends this device's keys to the list the parent class
 * returns, and friendlyNameForPropertyName maps each of those keys back to itself while passing
 * any other key to the parent. getNotifiablePropertyNames and getNotifiableProperties expose the
 * same four keys, once as plain strings and once as property objects read from the inherited
 * _device. bindViewHolder fills a GarbeliaDeviceViewHolder from _device, GarbeliaDataModel and the
 * online state, and onClick only checks that the device is reachable.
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
 * The class is its own View.OnClickListener, so one object both describes the device and receives
 * clicks on its views. It declares no instance fields; _device and the state queries such as
 * isOnline, isInLanMode, isIcon and getDeviceState are inherited from GarbeliaGenericDevice, so
 * all per-device state lives in the parent.
 */
public class GarbeliaSoftenerDevice extends GarbeliaGenericDevice implements View.OnClickListener {

    /**
     * Log tag used in this class only by the Log.w call in getPropertyNames, so filtering the log
     * on it shows each time the property key list is built.
     */
    private final static String LOG_TAG = "Cul-SoftenerDevice";
    /**
     * The string value of each constant is the exact key passed to _device.getProperty, added by
     * getPropertyNames and matched by the switch in friendlyNameForPropertyName. Renaming a
     * constant changes nothing at run time, but changing its value changes which property is read.
     * Public constants can be referenced from other classes; private ones only from within this
     * class.
     */
    public static final String PROPERTY_GBE_FW_VERSION = "gbe_fw_version";
    public static final String PROPERTY_GBE_FW_RELEASE_DATE = "gbe_fw_release_date";
    public static final String PROPERTY_WIFI_MCU_VERSION = "wifi_mcu_version";
    /**
     * Private key, yet it still leaves the class as a plain string through getPropertyNames and as
     * the display name returned by friendlyNameForPropertyName.
     */
    private static final String PROPERTY_LOW_SALT_ALERT = "low_salt_alert";
    private static final String PROPERTY_EXCESSIVE_WATER_FLOW_ALERT = "excessive_water_flow_alert";
    private static final String PROPERTY_SALT_BRIDGING_ERROR_ALERT = "salt_bridging_error_alert";
    private static final String PROPERTY_BRINE_BLOCKED_ERROR_ALERT = "brine_blocked_error_alert";
    private static final String PROPERTY_BRINE_TANK_OVERFILL_ERROR_ALERT = "brine_tank_overfill_error_alert";
    private static final String PROPERTY_LEAK_TO_DRAIN_ERROR_ALERT = "leak_to_drain_error_alert";
    private static final String PROPERTY_AQUA_SALT_ERROR_ALERT = "aqua_salt_error_alert";
    private static final String PROPERTY_MOTOR_HOME_ERROR_ALERT = "motor_home_error_alert";
    private static final String PROPERTY_POSITION_ERROR_ALERT = "position_error_alert";
    private static final String PROPERTY_EXT_FILTER_ALARM_ALERT = "ext_filter_alarm_alert";
    private static final String PROPERTY_CHEM_FEED_ALARM_ALERT = "chem_feed_alarm_alert";
    /**
     * Public, unlike the private alert keys declared just above it, so other classes can name this
     * key directly.
     */
    public static final String PROPERTY_GBE_SERIAL_NUMBER = "gbe_serial_number";
    public static final String PROPERTY_SYSTEM_TYPE = "system_type";
    /**
     * The values of these private constants are still visible to callers, because getPropertyNames
     * returns them and the switch echoes them back as display names.
     */
    private static final String PROPERTY_EMAIL_REASON = "email_reason";
    private static final String PROPERTY_TOTAL_REGENS_SINCE_INSTALL = "total_regens_since_install";
    private static final String PROPERTY_TOTAL_GALLONS_SINCE_INSTALL = "total_gallons_since_install";
    public static final String PROPERTY_TOTAL_GALLONS_TODAY = "total_gallons_today";
    private static final String PROPERTY_DAYS_SINCE_LAST_REGEN = "days_since_last_regen";
    private static final String PROPERTY_AVG_NO_OF_DAYS_BTWN_REG = "avg_no_of_days_btwn_reg";
    private static final String PROPERTY_HARDNESS_IN_GRAINS_PER_GALLON = "hardness_in_grains_per_gallon";
    private static final String PROPERTY_SALT_DOSAGE_IN_LBS = "salt_dosage_in_lbs";
    /**
     * Public key; it is also one of the many keys whose display name is the key itself.
     */
    public static final String PROPERTY_DAYS_SALT_REMAINING = "days_salt_remaining";
    public static final String PROPERTY_DEALER_ID_NUMBER = "dealer_id_number";
    public static final String PROPERTY_LAST_REGEN_TRIGGER = "last_regen_trigger";
    public static final String PROPERTY_UNIT_STATUS = "unit_status";
    /**
     * One of the four keys returned by getNotifiablePropertyNames and looked up by
     * getNotifiableProperties.
     */
    public static final String PROPERTY_ERROR_FLAGS = "error_flags";
    private static final String PROPERTY_AVERAGE_DAILY_USAGE = "average_daily_usage";
    /**
     * Also one of the four notifiable keys, alongside the error flags and the two salt level keys
     * declared further down.
     */
    public static final String PROPERTY_AWAY_MODE_WATER_USE = "away_mode_water_use";
    private static final String PROPERTY_SBT_SENSOR_INSTALLED = "sbt_sensor_installed";
    private static final String PROPERTY_WIFI_MODULE_DSN = "wifi_module_dsn";
    private static final String PROPERTY_AUX_INPUT_STATUS = "aux_input_status";
    private static final String PROPERTY_SLS_INITIAL = "sls_initial";
    private static final String PROPERTY_SLS_CURRENT = "sls_current";
    private static final String PROPERTY_SLS_LAST_REGEN = "sls_last_regen";
    /**
     * Mixed-case values; the String switch matches keys case-sensitively, so a key spelled with a
     * lower-case z would miss its case and fall through to the parent's display name.
     */
    private static final String PROPERTY_AQUA_SENSOR_ZRATIO_CURRENT = "aqua_sensor_Zratio_current";
    private static final String PROPERTY_AQUA_SENSOR_ZMIN = "aqua_sensor_Zmin";
    /**
     * The values are short keys such as avg_mon and avg_thr, not the longer wording of the
     * constant names; only the value is used when looking a property up.
     */
    private static final String PROPERTY_AVG_MON_GALLONS_USED = "avg_mon";
    private static final String PROPERTY_AVG_TUE_GALLONS_USED = "avg_tue";
    private static final String PROPERTY_AVG_WED_GALLONS_USED = "avg_wed";
    private static final String PROPERTY_AVG_THR_GALLONS_USED = "avg_thr";
    private static final String PROPERTY_AVG_FRI_GALLONS_USED = "avg_fri";
    private static final String PROPERTY_AVG_SAT_GALLONS_USED = "avg_sat";
    private static final String PROPERTY_AVG_SUN_GALLONS_USED = "avg_sun";
    private static final String PROPERTY_IRON_SETTING = "iron_setting";
    private static final String PROPERTY_TOTAL_CAPACITY_GALLONS = "total_capacity_gallons";
    private static final String PROPERTY_RESERVE_CAPACITY_GALLONS = "reserve_capacity_gallons";
    private static final String PROPERTY_RESERVE_CAPACITY_PERCENTAGE = "reserve_capacity_percentage";
    private static final String PROPERTY_CAPACITY_REMAINING_GALLONS = "capacity_remaining_gallons";
    private static final String PROPERTY_REGEN_INTERVAL_DAYS_SETTING = "regen_interval_days_setting";
    private static final String PROPERTY_DAY_OF_WEEK_MODES = "day_of_week_modes";
    private static final String PROPERTY_BRINING_TYPE = "brining_type";
    private static final String PROPERTY_PRERINSE_HOURS_OF_NO_FLOW = "prerinse_hours_of_no_flow";
    private static final String PROPERTY_PRERINSE_MINUTES_DURATION = "prerinse_minutes_duration";
    private static final String PROPERTY_BEEPER_INSTALLED = "beeper_installed";
    private static final String PROPERTY_SET_CONTRAST_SETTING = "set_contrast";
    private static final String PROPERTY_AUX_INPUT_SECONDS = "aux_input_seconds";
    private static final String PROPERTY_AUX_INPUT_TYPE = "aux_input_type";
    /**
     * Another mixed-case value, with a capital K; the same case-sensitive matching applies as for
     * the sensor keys above.
     */
    private static final String PROPERTY_FLOW_METER_K_FACTOR = "flow_meter_K_factor";
    private static final String PROPERTY_FLOW_PROFILES_MIN_FLOW = "flow_profiles_min_flow";
    private static final String PROPERTY_FLOW_PROFILES_MAX_FLOW = "flow_profiles_max_flow";
    private static final String PROPERTY_FLOW_PROFILES_R1_MINUTES = "flow_profile_R1_minutes";
    private static final String PROPERTY_FLOW_PROFILES_R2_MINUTES = "flow_profile_R2_minutes";
    private static final String PROPERTY_FLOW_PROFILES_R3_MINUTES = "flow_profile_R3_minutes";
    private static final String PROPERTY_FLOW_PROFILES_R4_MINUTES = "flow_profile_R4_minutes";
    private static final String PROPERTY_FLOW_PROFILES_R5_MINUTES = "flow_profile_R5_minutes";
    private static final String PROPERTY_FLOW_PROFILES_R6_MINUTES = "flow_profile_R6_minutes";
    private static final String PROPERTY_LAST_REGEN_DATE_TIME = "last_regen_date_time";
    private static final String PROPERTY_NEXT_REGEN_ON_DATE = "next_regen_on_date";
    private static final String PROPERTY_EVERY_XX_GALLONS_UPDATE = "every_xx_gallons_update";
    /**
     * Public constant whose value is the shortened key time_rem_in_position; code in other classes
     * should refer to the constant instead of spelling the key from the constant's name.
     */
    public static final String PROPERTY_TIME_REMAINING_IN_POSITION = "time_rem_in_position";
    private static final String PROPERTY_VALVE_POSITION = "valve_position";
    /**
     * The value puts the words in a different order from the constant name,
     * actual_state_dealer_bypass; PROPERTY_SET_DEALER_BYPASS further down is a separate key with
     * its own case and list entry.
     */
    public static final String PROPERTY_ACTUAL_DEALER_BYPASS_STATE = "actual_state_dealer_bypass";
    /**
     * Entirely upper-case key; the case-sensitive match means only the exact spelling DAS reaches
     * this case.
     */
    private static final String PROPERTY_DAS_SETTING = "DAS";
    /**
     * The key carries the suffix _1; it is the only register key this class declares.
     */
    public static final String PROPERTY_CONFIG_REGISTER = "config_register_1";
    /**
     * One of the four notifiable keys; getNotifiablePropertyNames and getNotifiableProperties both
     * list it in third place.
     */
    public static final String PROPERTY_SBT_SALT_LEVEL_LOW = "sbt_salt_level_low";
    /**
     * Also notifiable, listed second in both notifiable methods, after the error flags key.
     */
    public static final String PROPERTY_MANUAL_SALT_LEVEL_REM_CALC = "manual_salt_level_rem_calc";
    /**
     * Seven keys daily_usage_day_1 to daily_usage_day_7; the number in each constant name equals
     * the suffix of its value, so PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO is daily_usage_day_3.
     */
    public static final String PROPERTY_TOTAL_GALLONS_USED_1_DAY_AGO = "daily_usage_day_1";
    public static final String PROPERTY_TOTAL_GALLONS_USED_2_DAYS_AGO = "daily_usage_day_2";
    public static final String PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO = "daily_usage_day_3";
    public static final String PROPERTY_TOTAL_GALLONS_USED_4_DAYS_AGO = "daily_usage_day_4";
    public static final String PROPERTY_TOTAL_GALLONS_USED_5_DAYS_AGO = "daily_usage_day_5";
    public static final String PROPERTY_TOTAL_GALLONS_USED_6_DAYS_AGO = "daily_usage_day_6";
    public static final String PROPERTY_TOTAL_GALLONS_USED_7_DAYS_AGO = "daily_usage_day_7";
    /**
     * Twenty-four keys hourly_usage_hour_1 to hourly_usage_hour_24, numbered from 1; code that
     * builds one of these keys from a zero-based hour index must add 1, so index 0 maps to
     * hourly_usage_hour_1 and index 23 to hourly_usage_hour_24.
     */
    public static final String PROPERTY_HOUR_1_USAGE = "hourly_usage_hour_1";
    public static final String PROPERTY_HOUR_2_USAGE = "hourly_usage_hour_2";
    public static final String PROPERTY_HOUR_3_USAGE = "hourly_usage_hour_3";
    public static final String PROPERTY_HOUR_4_USAGE = "hourly_usage_hour_4";
    public static final String PROPERTY_HOUR_5_USAGE = "hourly_usage_hour_5";
    public static final String PROPERTY_HOUR_6_USAGE = "hourly_usage_hour_6";
    public static final String PROPERTY_HOUR_7_USAGE = "hourly_usage_hour_7";
    public static final String PROPERTY_HOUR_8_USAGE = "hourly_usage_hour_8";
    public static final String PROPERTY_HOUR_9_USAGE = "hourly_usage_hour_9";
    public static final String PROPERTY_HOUR_10_USAGE = "hourly_usage_hour_10";
    public static final String PROPERTY_HOUR_11_USAGE = "hourly_usage_hour_11";
    public static final String PROPERTY_HOUR_12_USAGE = "hourly_usage_hour_12";
    public static final String PROPERTY_HOUR_13_USAGE = "hourly_usage_hour_13";
    public static final String PROPERTY_HOUR_14_USAGE = "hourly_usage_hour_14";
    public static final String PROPERTY_HOUR_15_USAGE = "hourly_usage_hour_15";
    public static final String PROPERTY_HOUR_16_USAGE = "hourly_usage_hour_16";
    public static final String PROPERTY_HOUR_17_USAGE = "hourly_usage_hour_17";
    public static final String PROPERTY_HOUR_18_USAGE = "hourly_usage_hour_18";
    public static final String PROPERTY_HOUR_19_USAGE = "hourly_usage_hour_19";
    public static final String PROPERTY_HOUR_20_USAGE = "hourly_usage_hour_20";
    public static final String PROPERTY_HOUR_21_USAGE = "hourly_usage_hour_21";
    public static final String PROPERTY_HOUR_22_USAGE = "hourly_usage_hour_22";
    public static final String PROPERTY_HOUR_23_USAGE = "hourly_usage_hour_23";
    public static final String PROPERTY_HOUR_24_USAGE = "hourly_usage_hour_24";
    /**
     * Public keys from here to the end are listed after the hourly keys in both the switch and
     * getPropertyNames.
     */
    public static final String PROPERTY_REGEN_TONIGHT_PENDING = "regen_tonight_pending";
    public static final String PROPERTY_SET_CALL_IN_FREQUENCY = "set_call_in_frequency";
    /**
     * The value is the bare word regen, without the set_ prefix most of its neighbours carry; the
     * constant name and its key differ here.
     */
    public static final String PROPERTY_SET_REGEN_COMMAND = "regen";
    public static final String PROPERTY_SET_DEALER_BYPASS = "set_dealer_bypass";
    public static final String PROPERTY_SET_VACATION_MODE = "set_vacation_mode";
    /**
     * Another key without a set_ prefix, wifi_report, despite the SET in the constant name.
     */
    public static final String PROPERTY_SET_WIFI_REPORT = "wifi_report";
    public static final String PROPERTY_SET_STANDARD_BYPASS = "set_standard_bypass";
    public static final String PROPERTY_SET_DATE_TIME = "set_date_time";
    public static final String PROPERTY_SET_MANUAL_SALT_LEVEL_FILL = "set_manual_salt_level_fill";
    public static final String PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION = "set_exc_water_flow_alert";
    public static final String PROPERTY_SET_GALLONS_UPDATE = "set_gallons_update";
    public static final String PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS = "set_vac_water_flow_alert";
    public static final String PROPERTY_CLEAR_WATER_FLOW_ALERT = "clear_water_flow_alert";
    /**
     * The value new_device_registered again lacks the set_ prefix suggested by the constant name.
     */
    public static final String PROPERTY_SET_NEW_DEVICE_REGISTERED = "new_device_registered";
    /**
     * Declared after the set_ group, but both the switch and getPropertyNames place it among the
     * earlier keys, just after every_xx_gallons_update, so declaration order does not decide list
     * order.
     */
    public static final String PROPERTY_CURRENT_FLOW_RATE = "current_flow_rate";
    /**
     * These four keys are likewise declared last but placed right after the weekday averages in
     * the switch and in the key list.
     */
    public static final String PROPERTY_BD_RINSE_MINUTES = "BD_rinse";
    public static final String PROPERTY_F_RINSE_MINUTES = "F_rinse";
    public static final String PROPERTY_FILL_TIME_SECONDS = "fill_time";
    public static final String PROPERTY_BW_TIME_MINUTES = "bw_time";

    /**
     * Hands the wrapped AylaDevice straight to the parent constructor and keeps nothing itself;
     * methods that need device data reach it through the inherited _device or getDevice().
     */
    public GarbeliaSoftenerDevice(AylaDevice device) {
        super(device);
    }

    /**
     * Returns the same fixed label for every instance, whatever the wrapped device reports about
     * itself.
     */
    @Override
    public String deviceTypeName() {
        return "Garbelia Water Softener";
    }

    /**
     * Maps a property key to the text shown for it. Each key named in a case here maps to itself,
     * so the UI shows raw keys such as days_salt_remaining; any other key goes to the parent's
     * implementation. A null propertyName throws NullPointerException, since a Java switch on a
     * null String does.
     */
    @Override
    public String friendlyNameForPropertyName(String propertyName) {
        // Assigned on every branch, including default, so it is definitely assigned when the
        // method returns.
        String friendlyName;
        // Case labels must be distinct compile-time constants, so two constants in this switch
        // sharing one value would stop the class from compiling; this keeps the listed keys free
        // of duplicates.
        switch (propertyName) {
            // Firmware Version Numbers
            case PROPERTY_GBE_FW_VERSION:
                // Example: friendlyNameForPropertyName("gbe_fw_version") matches this case and
                // returns "gbe_fw_version" unchanged.
                friendlyName = PROPERTY_GBE_FW_VERSION;
                break;
            case PROPERTY_GBE_FW_RELEASE_DATE:
                friendlyName = PROPERTY_GBE_FW_RELEASE_DATE;
                break;
            case PROPERTY_WIFI_MCU_VERSION:
                friendlyName = PROPERTY_WIFI_MCU_VERSION;
                break;
            // Controller Alarms
            case PROPERTY_LOW_SALT_ALERT:
                // Each alert key below follows the same pattern: the display name is the key, with
                // no translation or formatting applied.
                friendlyName = PROPERTY_LOW_SALT_ALERT;
                break;
            case PROPERTY_EXCESSIVE_WATER_FLOW_ALERT:
                friendlyName = PROPERTY_EXCESSIVE_WATER_FLOW_ALERT;
                break;
            case PROPERTY_SALT_BRIDGING_ERROR_ALERT:
                friendlyName = PROPERTY_SALT_BRIDGING_ERROR_ALERT ;
                break;
            case PROPERTY_BRINE_BLOCKED_ERROR_ALERT:
                friendlyName = PROPERTY_BRINE_BLOCKED_ERROR_ALERT;
                break;
            case PROPERTY_BRINE_TANK_OVERFILL_ERROR_ALERT:
                friendlyName = PROPERTY_BRINE_TANK_OVERFILL_ERROR_ALERT;
                break;
            case PROPERTY_LEAK_TO_DRAIN_ERROR_ALERT:
                friendlyName = PROPERTY_LEAK_TO_DRAIN_ERROR_ALERT;
                break;
            case PROPERTY_AQUA_SALT_ERROR_ALERT:
                friendlyName = PROPERTY_AQUA_SALT_ERROR_ALERT;
                break;
            case PROPERTY_MOTOR_HOME_ERROR_ALERT:
                friendlyName = PROPERTY_MOTOR_HOME_ERROR_ALERT;
                break;
            case PROPERTY_POSITION_ERROR_ALERT:
                friendlyName = PROPERTY_POSITION_ERROR_ALERT;
                break;
            case PROPERTY_EXT_FILTER_ALARM_ALERT:
                friendlyName = PROPERTY_EXT_FILTER_ALARM_ALERT;
                break;
            case PROPERTY_CHEM_FEED_ALARM_ALERT:
                friendlyName = PROPERTY_CHEM_FEED_ALARM_ALERT;
                break;
            // The serial number key sits among the alert cases here and in getPropertyNames,
            // before system_type.
            case PROPERTY_GBE_SERIAL_NUMBER:
                friendlyName = PROPERTY_GBE_SERIAL_NUMBER;
                break;
            // System Numbers and Information
            case PROPERTY_SYSTEM_TYPE:
                friendlyName = PROPERTY_SYSTEM_TYPE;
                break;
            case PROPERTY_EMAIL_REASON:
                friendlyName = PROPERTY_EMAIL_REASON;
                break;
            case PROPERTY_TOTAL_REGENS_SINCE_INSTALL:
                friendlyName = PROPERTY_TOTAL_REGENS_SINCE_INSTALL;
                break;
            case PROPERTY_TOTAL_GALLONS_SINCE_INSTALL:
                friendlyName = PROPERTY_TOTAL_GALLONS_SINCE_INSTALL;
                break;
            // This public key resolves here, so a caller passing "total_gallons_today" never
            // reaches the parent's display name for it.
            case PROPERTY_TOTAL_GALLONS_TODAY:
                friendlyName = PROPERTY_TOTAL_GALLONS_TODAY;
                break;
            case PROPERTY_DAYS_SINCE_LAST_REGEN:
                friendlyName = PROPERTY_DAYS_SINCE_LAST_REGEN;
                break;
            case PROPERTY_AVG_NO_OF_DAYS_BTWN_REG:
                friendlyName = PROPERTY_AVG_NO_OF_DAYS_BTWN_REG;
                break;
            case PROPERTY_HARDNESS_IN_GRAINS_PER_GALLON:
                friendlyName = PROPERTY_HARDNESS_IN_GRAINS_PER_GALLON;
                break;
            case PROPERTY_SALT_DOSAGE_IN_LBS:
                friendlyName = PROPERTY_SALT_DOSAGE_IN_LBS;
                break;
            case PROPERTY_DAYS_SALT_REMAINING:
                friendlyName = PROPERTY_DAYS_SALT_REMAINING;
                break;
            case PROPERTY_DEALER_ID_NUMBER:
                friendlyName = PROPERTY_DEALER_ID_NUMBER;
                break;
            case PROPERTY_LAST_REGEN_TRIGGER:
                friendlyName = PROPERTY_LAST_REGEN_TRIGGER;
                break;
            case PROPERTY_UNIT_STATUS:
                friendlyName = PROPERTY_UNIT_STATUS;
                break;
            case PROPERTY_ERROR_FLAGS:
                friendlyName = PROPERTY_ERROR_FLAGS;
                break;
            case PROPERTY_AVERAGE_DAILY_USAGE:
                friendlyName = PROPERTY_AVERAGE_DAILY_USAGE;
                break;
                // The indentation deepens from here on, but these cases belong to the same switch;
                // only each break ends a branch.
                case PROPERTY_AWAY_MODE_WATER_USE:
                    friendlyName = PROPERTY_AWAY_MODE_WATER_USE;
                    break;
                case PROPERTY_SBT_SENSOR_INSTALLED:
                    friendlyName = PROPERTY_SBT_SENSOR_INSTALLED;
                    break;
                case PROPERTY_WIFI_MODULE_DSN:
                    friendlyName = PROPERTY_WIFI_MODULE_DSN;
                    break;
                case PROPERTY_AUX_INPUT_STATUS:
                    friendlyName = PROPERTY_AUX_INPUT_STATUS;
                    break;
                case PROPERTY_SLS_INITIAL:
                    friendlyName = PROPERTY_SLS_INITIAL;
                    break;
                case PROPERTY_SLS_CURRENT:
                    friendlyName = PROPERTY_SLS_CURRENT;
                    break;
                case PROPERTY_SLS_LAST_REGEN:
                    friendlyName = PROPERTY_SLS_LAST_REGEN;
                    break;
                case PROPERTY_AQUA_SENSOR_ZRATIO_CURRENT:
                    friendlyName = PROPERTY_AQUA_SENSOR_ZRATIO_CURRENT;
                    break;
                case PROPERTY_AQUA_SENSOR_ZMIN:
                    friendlyName = PROPERTY_AQUA_SENSOR_ZMIN;
                    break;
                case PROPERTY_AVG_MON_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_MON_GALLONS_USED;
                    break;
                case PROPERTY_AVG_TUE_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_TUE_GALLONS_USED;
                    break;
                case PROPERTY_AVG_WED_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_WED_GALLONS_USED;
                    break;
                case PROPERTY_AVG_THR_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_THR_GALLONS_USED;
                    break;
                case PROPERTY_AVG_FRI_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_FRI_GALLONS_USED;
                    break;
                case PROPERTY_AVG_SAT_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_SAT_GALLONS_USED;
                    break;
                case PROPERTY_AVG_SUN_GALLONS_USED:
                    friendlyName = PROPERTY_AVG_SUN_GALLONS_USED;
                    break;
                // The four timing keys follow the weekday averages here, matching their position
                // in getPropertyNames.
                case PROPERTY_BW_TIME_MINUTES:
                    friendlyName = PROPERTY_BW_TIME_MINUTES;
                    break;
                case PROPERTY_BD_RINSE_MINUTES:
                    friendlyName = PROPERTY_BD_RINSE_MINUTES;
                    break;
                case PROPERTY_F_RINSE_MINUTES:
                    friendlyName = PROPERTY_F_RINSE_MINUTES;
                    break;
                case PROPERTY_FILL_TIME_SECONDS:
                    friendlyName = PROPERTY_FILL_TIME_SECONDS;
                    break;
                // Matches only the exact upper-case string DAS.
                case PROPERTY_DAS_SETTING:
                    friendlyName = PROPERTY_DAS_SETTING;
                    break;
                case PROPERTY_IRON_SETTING:
                    friendlyName = PROPERTY_IRON_SETTING;
                    break;
                case PROPERTY_TOTAL_CAPACITY_GALLONS:
                    friendlyName = PROPERTY_TOTAL_CAPACITY_GALLONS;
                    break;
                case PROPERTY_RESERVE_CAPACITY_GALLONS:
                    friendlyName = PROPERTY_RESERVE_CAPACITY_GALLONS;
                    break;
                case PROPERTY_RESERVE_CAPACITY_PERCENTAGE:
                    friendlyName = PROPERTY_RESERVE_CAPACITY_PERCENTAGE;
                    break;
                case PROPERTY_CAPACITY_REMAINING_GALLONS:
                    friendlyName = PROPERTY_CAPACITY_REMAINING_GALLONS;
                    break;
                case PROPERTY_REGEN_INTERVAL_DAYS_SETTING:
                    friendlyName = PROPERTY_REGEN_INTERVAL_DAYS_SETTING;
                    break;
                case PROPERTY_DAY_OF_WEEK_MODES:
                    friendlyName = PROPERTY_DAY_OF_WEEK_MODES;
                    break;
                case PROPERTY_BRINING_TYPE:
                    friendlyName = PROPERTY_BRINING_TYPE;
                    break;
                case PROPERTY_PRERINSE_HOURS_OF_NO_FLOW:
                    friendlyName = PROPERTY_PRERINSE_HOURS_OF_NO_FLOW;
                    break;
                case PROPERTY_PRERINSE_MINUTES_DURATION:
                    friendlyName = PROPERTY_PRERINSE_MINUTES_DURATION;
                    break;
                case PROPERTY_BEEPER_INSTALLED:
                    friendlyName = PROPERTY_BEEPER_INSTALLED;
                    break;
                case PROPERTY_SET_CONTRAST_SETTING:
                    friendlyName = PROPERTY_SET_CONTRAST_SETTING;
                    break;
                case PROPERTY_AUX_INPUT_SECONDS:
                    friendlyName = PROPERTY_AUX_INPUT_SECONDS;
                    break;
                case PROPERTY_AUX_INPUT_TYPE:
                    friendlyName = PROPERTY_AUX_INPUT_TYPE;
                    break;
                case PROPERTY_FLOW_METER_K_FACTOR:
                    friendlyName = PROPERTY_FLOW_METER_K_FACTOR;
                    break;
                case PROPERTY_FLOW_PROFILES_MIN_FLOW:
                    friendlyName = PROPERTY_FLOW_PROFILES_MIN_FLOW;
                    break;
                case PROPERTY_FLOW_PROFILES_MAX_FLOW:
                    friendlyName = PROPERTY_FLOW_PROFILES_MAX_FLOW;
                    break;
                case PROPERTY_FLOW_PROFILES_R1_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R1_MINUTES;
                    break;
                case PROPERTY_FLOW_PROFILES_R2_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R2_MINUTES;
                    break;
                case PROPERTY_FLOW_PROFILES_R3_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R3_MINUTES;
                    break;
                case PROPERTY_FLOW_PROFILES_R4_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R4_MINUTES;
                    break;
                case PROPERTY_FLOW_PROFILES_R5_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R5_MINUTES;
                    break;
                case PROPERTY_FLOW_PROFILES_R6_MINUTES:
                    friendlyName = PROPERTY_FLOW_PROFILES_R6_MINUTES;
                    break;
                // This key is also returned by getNotifiablePropertyNames, so changing its value
                // changes both its display name and the notification list.
                case PROPERTY_MANUAL_SALT_LEVEL_REM_CALC:
                    friendlyName = PROPERTY_MANUAL_SALT_LEVEL_REM_CALC;
                    break;
                case PROPERTY_LAST_REGEN_DATE_TIME:
                    friendlyName = PROPERTY_LAST_REGEN_DATE_TIME;
                    break;
                case PROPERTY_NEXT_REGEN_ON_DATE:
                    friendlyName = PROPERTY_NEXT_REGEN_ON_DATE;
                    break;
                case PROPERTY_EVERY_XX_GALLONS_UPDATE:
                    friendlyName = PROPERTY_EVERY_XX_GALLONS_UPDATE;
                    break;
                // Sits between every_xx_gallons_update and time_rem_in_position here, matching
                // getPropertyNames.
                case PROPERTY_CURRENT_FLOW_RATE:
                    friendlyName = PROPERTY_CURRENT_FLOW_RATE;
                    break;
                case PROPERTY_TIME_REMAINING_IN_POSITION:
                    friendlyName = PROPERTY_TIME_REMAINING_IN_POSITION;
                    break;
                case PROPERTY_VALVE_POSITION:
                    friendlyName = PROPERTY_VALVE_POSITION;
                    break;
                case PROPERTY_ACTUAL_DEALER_BYPASS_STATE:
                    friendlyName = PROPERTY_ACTUAL_DEALER_BYPASS_STATE;
                    break;
                case PROPERTY_CONFIG_REGISTER:
                    friendlyName = PROPERTY_CONFIG_REGISTER;
                    break;
                // The seven daily keys resolve to themselves; for instance daily_usage_day_7
                // returns daily_usage_day_7.
                case PROPERTY_TOTAL_GALLONS_USED_1_DAY_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_1_DAY_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_2_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_2_DAYS_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_4_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_4_DAYS_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_5_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_5_DAYS_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_6_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_6_DAYS_AGO;
                    break;
                case PROPERTY_TOTAL_GALLONS_USED_7_DAYS_AGO:
                    friendlyName = PROPERTY_TOTAL_GALLONS_USED_7_DAYS_AGO;
                    break;
                // The twenty-four hourly keys follow the same self-mapping; hourly_usage_hour_24
                // returns hourly_usage_hour_24.
                case PROPERTY_HOUR_1_USAGE:
                    friendlyName = PROPERTY_HOUR_1_USAGE;
                    break;
                case PROPERTY_HOUR_2_USAGE:
                    friendlyName = PROPERTY_HOUR_2_USAGE;
                    break;
                case PROPERTY_HOUR_3_USAGE:
                    friendlyName = PROPERTY_HOUR_3_USAGE;
                    break;
                case PROPERTY_HOUR_4_USAGE:
                    friendlyName = PROPERTY_HOUR_4_USAGE;
                    break;
                case PROPERTY_HOUR_5_USAGE:
                    friendlyName = PROPERTY_HOUR_5_USAGE;
                    break;
                case PROPERTY_HOUR_6_USAGE:
                    friendlyName = PROPERTY_HOUR_6_USAGE;
                    break;
                case PROPERTY_HOUR_7_USAGE:
                    friendlyName = PROPERTY_HOUR_7_USAGE;
                    break;
                case PROPERTY_HOUR_8_USAGE:
                    friendlyName = PROPERTY_HOUR_8_USAGE;
                    break;
                case PROPERTY_HOUR_9_USAGE:
                    friendlyName = PROPERTY_HOUR_9_USAGE;
                    break;
                case PROPERTY_HOUR_10_USAGE:
                    friendlyName = PROPERTY_HOUR_10_USAGE;
                    break;
                case PROPERTY_HOUR_11_USAGE:
                    friendlyName = PROPERTY_HOUR_11_USAGE;
                    break;
                case PROPERTY_HOUR_12_USAGE:
                    friendlyName = PROPERTY_HOUR_12_USAGE;
                    break;
                case PROPERTY_HOUR_13_USAGE:
                    friendlyName = PROPERTY_HOUR_13_USAGE;
                    break;
                case PROPERTY_HOUR_14_USAGE:
                    friendlyName = PROPERTY_HOUR_14_USAGE;
                    break;
                case PROPERTY_HOUR_15_USAGE:
                    friendlyName = PROPERTY_HOUR_15_USAGE;
                    break;
                case PROPERTY_HOUR_16_USAGE:
                    friendlyName = PROPERTY_HOUR_16_USAGE;
                    break;
                case PROPERTY_HOUR_17_USAGE:
                    friendlyName = PROPERTY_HOUR_17_USAGE;
                    break;
                case PROPERTY_HOUR_18_USAGE:
                    friendlyName = PROPERTY_HOUR_18_USAGE;
                    break;
                case PROPERTY_HOUR_19_USAGE:
                    friendlyName = PROPERTY_HOUR_19_USAGE;
                    break;
                case PROPERTY_HOUR_20_USAGE:
                    friendlyName = PROPERTY_HOUR_20_USAGE;
                    break;
                case PROPERTY_HOUR_21_USAGE:
                    friendlyName = PROPERTY_HOUR_21_USAGE;
                    break;
                case PROPERTY_HOUR_22_USAGE:
                    friendlyName = PROPERTY_HOUR_22_USAGE;
                    break;
                case PROPERTY_HOUR_23_USAGE:
                    friendlyName = PROPERTY_HOUR_23_USAGE;
                    break;
                case PROPERTY_HOUR_24_USAGE:
                    friendlyName = PROPERTY_HOUR_24_USAGE;
                    break;
                case PROPERTY_REGEN_TONIGHT_PENDING:
                    friendlyName = PROPERTY_REGEN_TONIGHT_PENDING;
                    break;
                // Notifiable key, handled here like any other by returning the key itself.
                case PROPERTY_SBT_SALT_LEVEL_LOW:
                    friendlyName = PROPERTY_SBT_SALT_LEVEL_LOW;
                    break;
                case PROPERTY_SET_CALL_IN_FREQUENCY:
                    friendlyName = PROPERTY_SET_CALL_IN_FREQUENCY;
                    break;
                // The case matches the value regen, not the words in the constant name.
                case PROPERTY_SET_REGEN_COMMAND:
                    friendlyName = PROPERTY_SET_REGEN_COMMAND;
                    break;
                case PROPERTY_SET_DEALER_BYPASS:
                    friendlyName = PROPERTY_SET_DEALER_BYPASS;
                    break;
                case PROPERTY_SET_VACATION_MODE:
                    friendlyName = PROPERTY_SET_VACATION_MODE;
                    break;
                case PROPERTY_SET_WIFI_REPORT:
                    friendlyName = PROPERTY_SET_WIFI_REPORT;
                    break;
                case PROPERTY_SET_STANDARD_BYPASS:
                    friendlyName = PROPERTY_SET_STANDARD_BYPASS;
                    break;
                case PROPERTY_SET_DATE_TIME:
                    friendlyName = PROPERTY_SET_DATE_TIME;
                    break;
                case PROPERTY_SET_MANUAL_SALT_LEVEL_FILL:
                    friendlyName = PROPERTY_SET_MANUAL_SALT_LEVEL_FILL;
                    break;
                case PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION:
                    friendlyName = PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION;
                    break;
                case PROPERTY_SET_GALLONS_UPDATE:
                    friendlyName = PROPERTY_SET_GALLONS_UPDATE;
                    break;
                case PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS:
                    friendlyName = PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS;
                    break;
                // The clear_water_flow_alert key also resolves to itself, like the set_ keys
                // around it.
                case PROPERTY_CLEAR_WATER_FLOW_ALERT:
                    friendlyName = PROPERTY_CLEAR_WATER_FLOW_ALERT;
                    break;
                case PROPERTY_SET_NEW_DEVICE_REGISTERED:
                    friendlyName = PROPERTY_SET_NEW_DEVICE_REGISTERED;
                    break;
            // Any key not listed above, including keys the parent adds to the property list, gets
            // the parent's display name; this class adds nothing for them.
            default:
                friendlyName = super.friendlyNameForPropertyName(propertyName);
                break;
        }
        // The result is the key itself or the parent's answer; this method builds no new text of
        // its own.
        return friendlyName;
    }

    /**
     * Builds a new empty array on each call, so no property of this device is offered for
     * scheduling; callers receive length zero, not null.
     */
    @Override
    public String[] getSchedulablePropertyNames() {
        return new String[0];
    }

    /**
     * The four keys whose changes can drive notifications. The order here matches
     * getNotifiableProperties element by element, so a change to one method should be made to the
     * other in the same position.
     */
    @Override
    public String[] getNotifiablePropertyNames() {
        return new String[]{PROPERTY_ERROR_FLAGS, PROPERTY_MANUAL_SALT_LEVEL_REM_CALC, PROPERTY_SBT_SALT_LEVEL_LOW, PROPERTY_AWAY_MODE_WATER_USE};
    }

    /**
     * Looks up the same four keys on the wrapped device at call time, so each call returns a new
     * array built from whatever property objects _device holds then, in the order of
     * getNotifiablePropertyNames.
     */
    public AylaProperty[] getNotifiableProperties() {
        return new AylaProperty[] {
                _device.getProperty(PROPERTY_ERROR_FLAGS),
                _device.getProperty(PROPERTY_MANUAL_SALT_LEVEL_REM_CALC),
                _device.getProperty(PROPERTY_SBT_SALT_LEVEL_LOW),
                _device.getProperty(PROPERTY_AWAY_MODE_WATER_USE),
        };
    }


    /**
     * Builds the full key list: the parent's list first, then this device's keys appended in a
     * fixed order. ArrayList keeps duplicates, so a key the parent already returns would appear
     * twice. Whether the list is freshly made or shared depends on the parent's implementation.
     */
    @Override
    protected ArrayList<String> getPropertyNames() {
        // Starting from the parent's list keeps the parent's own keys ahead of this device's keys.
        ArrayList<String> propertyNames = super.getPropertyNames();
        // Logs at warning level on each call, before any key is added.
        Log.w(LOG_TAG, "getPropertyNames:  adding property names");
        // The adds below follow the same order as the case labels in friendlyNameForPropertyName,
        // which makes a key present in one place but missing in the other easy to spot.
        propertyNames.add(PROPERTY_GBE_FW_VERSION);
        propertyNames.add(PROPERTY_GBE_FW_RELEASE_DATE);
        propertyNames.add(PROPERTY_WIFI_MCU_VERSION);
        propertyNames.add(PROPERTY_LOW_SALT_ALERT);
        propertyNames.add(PROPERTY_EXCESSIVE_WATER_FLOW_ALERT);
        propertyNames.add(PROPERTY_SALT_BRIDGING_ERROR_ALERT);
        propertyNames.add(PROPERTY_BRINE_BLOCKED_ERROR_ALERT);
        propertyNames.add(PROPERTY_BRINE_TANK_OVERFILL_ERROR_ALERT);
        propertyNames.add(PROPERTY_LEAK_TO_DRAIN_ERROR_ALERT);
        propertyNames.add(PROPERTY_AQUA_SALT_ERROR_ALERT);
        propertyNames.add(PROPERTY_MOTOR_HOME_ERROR_ALERT);
        propertyNames.add(PROPERTY_POSITION_ERROR_ALERT);
        propertyNames.add(PROPERTY_EXT_FILTER_ALARM_ALERT);
        propertyNames.add(PROPERTY_CHEM_FEED_ALARM_ALERT);
        propertyNames.add(PROPERTY_GBE_SERIAL_NUMBER);
        propertyNames.add(PROPERTY_SYSTEM_TYPE);
        propertyNames.add(PROPERTY_EMAIL_REASON);
        propertyNames.add(PROPERTY_TOTAL_REGENS_SINCE_INSTALL);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_SINCE_INSTALL);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_TODAY);
        propertyNames.add(PROPERTY_DAYS_SINCE_LAST_REGEN);
        propertyNames.add(PROPERTY_AVG_NO_OF_DAYS_BTWN_REG);
        propertyNames.add(PROPERTY_HARDNESS_IN_GRAINS_PER_GALLON);
        propertyNames.add(PROPERTY_SALT_DOSAGE_IN_LBS);
        propertyNames.add(PROPERTY_DAYS_SALT_REMAINING);
        propertyNames.add(PROPERTY_DEALER_ID_NUMBER);
        propertyNames.add(PROPERTY_LAST_REGEN_TRIGGER);
        propertyNames.add(PROPERTY_UNIT_STATUS);
        // The error flags key is added here in the middle of the list, though it is also first in
        // the notifiable lists.
        propertyNames.add(PROPERTY_ERROR_FLAGS);
        propertyNames.add(PROPERTY_AVERAGE_DAILY_USAGE);
        propertyNames.add(PROPERTY_AWAY_MODE_WATER_USE);
        propertyNames.add(PROPERTY_SBT_SENSOR_INSTALLED);
        propertyNames.add(PROPERTY_WIFI_MODULE_DSN);
        propertyNames.add(PROPERTY_AUX_INPUT_STATUS);
        propertyNames.add(PROPERTY_SLS_INITIAL);
        propertyNames.add(PROPERTY_SLS_CURRENT);
        propertyNames.add(PROPERTY_SLS_LAST_REGEN);
        propertyNames.add(PROPERTY_AQUA_SENSOR_ZRATIO_CURRENT);
        propertyNames.add(PROPERTY_AQUA_SENSOR_ZMIN);
        propertyNames.add(PROPERTY_AVG_MON_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_TUE_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_WED_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_THR_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_FRI_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_SAT_GALLONS_USED);
        propertyNames.add(PROPERTY_AVG_SUN_GALLONS_USED);
        // The four timing keys are added straight after the weekday averages, not where their
        // constants are declared.
        propertyNames.add(PROPERTY_BW_TIME_MINUTES);
        propertyNames.add(PROPERTY_BD_RINSE_MINUTES);
        propertyNames.add(PROPERTY_F_RINSE_MINUTES);
        propertyNames.add(PROPERTY_FILL_TIME_SECONDS);
        propertyNames.add(PROPERTY_DAS_SETTING);
        propertyNames.add(PROPERTY_IRON_SETTING);
        propertyNames.add(PROPERTY_TOTAL_CAPACITY_GALLONS);
        propertyNames.add(PROPERTY_RESERVE_CAPACITY_GALLONS);
        propertyNames.add(PROPERTY_RESERVE_CAPACITY_PERCENTAGE);
        propertyNames.add(PROPERTY_CAPACITY_REMAINING_GALLONS);
        propertyNames.add(PROPERTY_REGEN_INTERVAL_DAYS_SETTING);
        propertyNames.add(PROPERTY_DAY_OF_WEEK_MODES);
        propertyNames.add(PROPERTY_BRINING_TYPE);
        propertyNames.add(PROPERTY_PRERINSE_HOURS_OF_NO_FLOW);
        propertyNames.add(PROPERTY_PRERINSE_MINUTES_DURATION);
        propertyNames.add(PROPERTY_BEEPER_INSTALLED);
        propertyNames.add(PROPERTY_SET_CONTRAST_SETTING);
        propertyNames.add(PROPERTY_AUX_INPUT_SECONDS);
        propertyNames.add(PROPERTY_AUX_INPUT_TYPE);
        propertyNames.add(PROPERTY_FLOW_METER_K_FACTOR);
        propertyNames.add(PROPERTY_FLOW_PROFILES_MIN_FLOW);
        propertyNames.add(PROPERTY_FLOW_PROFILES_MAX_FLOW);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R1_MINUTES);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R2_MINUTES);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R3_MINUTES);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R4_MINUTES);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R5_MINUTES);
        propertyNames.add(PROPERTY_FLOW_PROFILES_R6_MINUTES);
        propertyNames.add(PROPERTY_MANUAL_SALT_LEVEL_REM_CALC);
        propertyNames.add(PROPERTY_LAST_REGEN_DATE_TIME);
        propertyNames.add(PROPERTY_NEXT_REGEN_ON_DATE);
        propertyNames.add(PROPERTY_EVERY_XX_GALLONS_UPDATE);
        // Added here, between every_xx_gallons_update and time_rem_in_position, although its
        // constant is declared among the last.
        propertyNames.add(PROPERTY_CURRENT_FLOW_RATE);
        propertyNames.add(PROPERTY_TIME_REMAINING_IN_POSITION);
        propertyNames.add(PROPERTY_VALVE_POSITION);
        propertyNames.add(PROPERTY_ACTUAL_DEALER_BYPASS_STATE);
        propertyNames.add(PROPERTY_CONFIG_REGISTER);
        // Seven daily keys in ascending order, day 1 first.
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_1_DAY_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_2_DAYS_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_4_DAYS_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_5_DAYS_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_6_DAYS_AGO);
        propertyNames.add(PROPERTY_TOTAL_GALLONS_USED_7_DAYS_AGO);
        // Twenty-four hourly keys in ascending order, hour 1 first and hour 24 last.
        propertyNames.add(PROPERTY_HOUR_1_USAGE);
        propertyNames.add(PROPERTY_HOUR_2_USAGE);
        propertyNames.add(PROPERTY_HOUR_3_USAGE);
        propertyNames.add(PROPERTY_HOUR_4_USAGE);
        propertyNames.add(PROPERTY_HOUR_5_USAGE);
        propertyNames.add(PROPERTY_HOUR_6_USAGE);
        propertyNames.add(PROPERTY_HOUR_7_USAGE);
        propertyNames.add(PROPERTY_HOUR_8_USAGE);
        propertyNames.add(PROPERTY_HOUR_9_USAGE);
        propertyNames.add(PROPERTY_HOUR_10_USAGE);
        propertyNames.add(PROPERTY_HOUR_11_USAGE);
        propertyNames.add(PROPERTY_HOUR_12_USAGE);
        propertyNames.add(PROPERTY_HOUR_13_USAGE);
        propertyNames.add(PROPERTY_HOUR_14_USAGE);
        propertyNames.add(PROPERTY_HOUR_15_USAGE);
        propertyNames.add(PROPERTY_HOUR_16_USAGE);
        propertyNames.add(PROPERTY_HOUR_17_USAGE);
        propertyNames.add(PROPERTY_HOUR_18_USAGE);
        propertyNames.add(PROPERTY_HOUR_19_USAGE);
        propertyNames.add(PROPERTY_HOUR_20_USAGE);
        propertyNames.add(PROPERTY_HOUR_21_USAGE);
        propertyNames.add(PROPERTY_HOUR_22_USAGE);
        propertyNames.add(PROPERTY_HOUR_23_USAGE);
        propertyNames.add(PROPERTY_HOUR_24_USAGE);
        propertyNames.add(PROPERTY_REGEN_TONIGHT_PENDING);
        propertyNames.add(PROPERTY_SBT_SALT_LEVEL_LOW);
        propertyNames.add(PROPERTY_SET_CALL_IN_FREQUENCY);
        // Adds the key regen, the value of PROPERTY_SET_REGEN_COMMAND.
        propertyNames.add(PROPERTY_SET_REGEN_COMMAND);
        propertyNames.add(PROPERTY_SET_DEALER_BYPASS);
        propertyNames.add(PROPERTY_SET_VACATION_MODE);
        propertyNames.add(PROPERTY_SET_WIFI_REPORT);
        propertyNames.add(PROPERTY_SET_STANDARD_BYPASS);
        propertyNames.add(PROPERTY_SET_DATE_TIME);
        propertyNames.add(PROPERTY_SET_MANUAL_SALT_LEVEL_FILL);
        propertyNames.add(PROPERTY_SET_EXC_WATER_FLOW_ALERT_DURATION);
        propertyNames.add(PROPERTY_SET_GALLONS_UPDATE);
        propertyNames.add(PROPERTY_SET_VAC_WATER_FLOW_ALERT_GALLONS);
        propertyNames.add(PROPERTY_CLEAR_WATER_FLOW_ALERT);
        propertyNames.add(PROPERTY_SET_NEW_DEVICE_REGISTERED);
        // Returns the list object obtained from the parent, now extended with this device's keys.
        return propertyNames;
    }

    /**
     * Returns the same drawable resource for every instance, regardless of state or connection;
     * the Context only supplies the Resources to load it from.
     */
    @Override
    public Drawable getDeviceDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.evb);
    }


    //
    // Methods related to UI elements
    //

    @Override
    public void onClick(View v) {
        // The device counts as reachable when isOnline() or isInLanMode() is true; only when both
        // are false is the click refused.
        boolean connected = isOnline() || isInLanMode();

        if (!connected) {
            // The toast takes its Context from MainActivity.getInstance() rather than from the
            // clicked view.
            Toast.makeText(MainActivity.getInstance(), R.string.offline_no_functionality, Toast.LENGTH_SHORT).show();
            // Returning here ends the click for an unreachable device right after the toast;
            // reachable devices fall through to the end with no further action.
            return;
        }

        // No click actions are handled for this device
        v.getId();
    }

    /**
     * bindViewHolder casts the holder to GarbeliaDeviceViewHolder. The view type returned here
     * must be the one the adapter pairs with that holder, or the cast throws ClassCastException.
     */
    @Override
    public int getItemViewType() {
        // The value 1 is also what getGridViewSpan returns, but the two are independent: this one
        // picks the holder type, the other sets the span.
        return 1;
    }

    /**
     * Fills one list entry for this device. The parent's bind runs first, so any text or colour
     * the parent sets on these same views is overwritten by the assignments below.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        super.bindViewHolder(holder);

        // Resources come from the context held by AMAPCore.sharedInstance(), not from the holder's
        // own views.
        Context context = AMAPCore.sharedInstance().getContext();
        Resources r = context.getResources();
        // This cast fails for any holder type other than GarbeliaDeviceViewHolder.
        GarbeliaDeviceViewHolder garbeliaHolder = (GarbeliaDeviceViewHolder) holder;

        // Set the device name
        String customName = GarbeliaDataModel.getInstance().getDeviceProductName(_device.getDsn());
        // Shows the product name stored in GarbeliaDataModel under this device's DSN, not the name
        // reported by the device itself.
        garbeliaHolder._deviceNameTextView.setText(customName);
        // Status text from the inherited getDeviceState() is set on every bind, so rebinding after
        // a state change shows the new state.
        garbeliaHolder._deviceStatusTextView.setText(getDeviceState());

        // Assigned on each path below before use, so both text views always receive a colour.
        int textColor;

        // Show/hide the loading spinner based on if we have properties or not
        if (isIcon()) {
            // We are rendering in an icon, don't show it
            garbeliaHolder._spinner.setVisibility(View.GONE);
            // Icons always use card_text, even for an offline device, so icon mode does not show
            // the offline state through colour.
            textColor = r.getColor(R.color.card_text);
        } else {
            // We are rendering as a card; show the spinner if the property list is not populated
            garbeliaHolder._spinner.setVisibility(
                    (getDevice().getProperties() == null) ? View.VISIBLE : View.GONE);
            // Worked case: a card for an offline device whose properties are still null shows the
            // spinner and uses disabled_text; once online with properties loaded, the spinner is
            // gone and card_text is used.
            if (isOnline()) {
                textColor = r.getColor(R.color.card_text);
            } else {
                textColor = r.getColor(R.color.disabled_text);
            }
        }
        // Name and status share the one colour chosen above, so they never differ in colour from
        // each other.
        garbeliaHolder._deviceNameTextView.setTextColor(textColor);
        garbeliaHolder._deviceStatusTextView.setTextColor(textColor);
    }

    /**
     * The device takes a span of one in the grid, whatever its state or display mode.
     */
    @Override
    public int getGridViewSpan() {
        return 1;
    }
}
