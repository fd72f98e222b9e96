/*
 * Central holder for the app's shared constants, enums and small helpers, reached through one
 * eagerly created singleton. It defines service-state values, NOP command markers, salt
 * thresholds, status-byte masks and trigger-mode strings, plus enums for the softener's states and
 * modes. The helpers turn day and month numbers into localized strings read from the running
 * MainActivity. The connection-state strings stay null until setContext runs, so that call must
 * come before any code reads them.
 */
package com.mitenia.agilelink.util;

import android.app.AlertDialog;
import android.content.Context;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

public class GarbeliaCommons {
    /**
     * SERVICE_STATE
     *
     * Value of SERVICE_STATE
     */
    public static final int ON = 1;
    /**
     * ON and OFF are the two SERVICE_STATE values, 1 and 0.
     */
    public static final int OFF = 0;

    /**
     * COMMAND_AND_REGEN_STATE
     *
     * NOP
     */
    public static final int NOP = 255;      // 0b 1111 1111

    /**
     * COMMAND_AND_REGEN_STATE EXTRA INFORMATION
     *
     * NOP (specific to NOP command)
     */
    public static final int NOP_EXTRA = 4095;   // 0b 1111 1111 1111

    /**
     * SALT BYTE
     * Salt level thresholds in percent.
     */
    public static final int SALT_CRITICAL_LEVEL_PERCENT = 10;
    /**
     * Salt percentages are compared against these levels, with the critical level of 10 below the
     * OK level of 25.
     */
    public static final int SALT_OK_LEVEL_PERCENT = 25;

    /**
     * SERVICE STATUS BYTE - BIT 7 (Sensor Installed)
     */
    public static final int SBT_SENSOR_INSTALLED_BIT = 128;
    /**
     * SERVICE STATUS BYTE - BIT 10 (Low Salt Level Error Bit)
     */
    public static final int LOW_SALT_LEVEL_ERROR_BIT = 1024;

    /**
     * DayOfWeek day constants.
     */
    public static String SUNDAY_DAYOFWEEK;
    public static String MONDAY_DAYOFWEEK;
    public static String TUESDAY_DAYOFWEEK;
    public static String WEDNESDAY_DAYOFWEEK;
    public static String THURSDAY_DAYOFWEEK;
    public static String FRIDAY_DAYOFWEEK;
    public static String SATURDAY_DAYOFWEEK;


    /**
     * Maps a one-based day number starting on Sunday to its localized name, with both 0 and 7
     * giving Saturday; for example 3 gives the tuesday_dayofweek string.
     * MainActivity.getInstance() must return a live activity at call time.
     */
    public String getDayOfWeek(int dayNum) {
        String dayString = "";

        switch (dayNum) {
            // Both 0 and 7 map to Saturday
            case 0:
            case 7:
                dayString = MainActivity.getInstance().getString(R.string.saturday_dayofweek);
                break;
            case 1:
                dayString = MainActivity.getInstance().getString(R.string.sunday_dayofweek);
                break;
            case 2:
                dayString = MainActivity.getInstance().getString(R.string.monday_dayofweek);
                break;
            case 3:
                dayString = MainActivity.getInstance().getString(R.string.tuesday_dayofweek);
                break;
            case 4:
                dayString = MainActivity.getInstance().getString(R.string.wednesday_dayofweek);
                break;
            case 5:
                dayString = MainActivity.getInstance().getString(R.string.thursday_dayofweek);
                break;
            case 6:
                dayString = MainActivity.getInstance().getString(R.string.friday_dayofweek);
                break;
        }
        // Any dayNum outside 0 to 7 falls through the switch and returns the empty string.
        return dayString;
    }

    /**
     * Month numbers are zero-based, the same numbering as java.util.Calendar.MONTH, so 0 is
     * January and 11 is December; the names come from the filter usage life label resources.
     */
    public String getMonthOfYear(int monthNum) {
        String monthString = "";

        switch (monthNum) {
            case 0:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_january_label);
                break;
            case 1:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_february_label);
                break;
            case 2:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_march_label);
                break;
            case 3:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_april_label);
                break;
            case 4:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_may_label);
                break;
            case 5:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_june_label);
                break;
            case 6:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_july_label);
                break;
            case 7:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_august_label);
                break;
            case 8:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_september_label);
                break;
            case 9:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_october_label);
                break;
            case 10:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_november_label);
                break;
            case 11:
                monthString = MainActivity.getInstance().getString(R.string.filter_usage_life_december_label);
                break;
        }
        // Any monthNum outside 0 to 11 returns the empty string.
        return monthString;
    }

    /**
     * Enum that defines the days of the week
     */
    public enum DaysOfTheWeek {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday;

        /**
         * Wraps around at the end of the week: Saturday has ordinal 6, and 6 < 7 - 1 is false, so
         * it returns Sunday; every other day returns the constant declared after it.
         */
        public DaysOfTheWeek getNext() {
            return this.ordinal() < DaysOfTheWeek.values().length - 1
                    ? DaysOfTheWeek.values()[this.ordinal() + 1]
                    : Sunday;
        }

        /**
         * Wraps the other way: Sunday has ordinal 0 and returns Saturday, and every other day
         * returns the constant declared before it.
         */
        public DaysOfTheWeek getPrevious() {
            return this.ordinal() > 0
                    ? DaysOfTheWeek.values()[this.ordinal() - 1]
                    : Saturday;
        }

    }

    /**
     * Enum that tracks the general state of the softener.
     */
    public enum SystemUnitStatus {
        Initializing,
        Service,
        PreRinse,
        Regen,
        StandbyBypass,
        Error
    }

    /**
     * Enum that defines the status of the Softener's Salt level
     */
    public enum SaltLevels {
        SALT_OK,
        SALT_LOW,
        SALT_CRITICAL,
        SALT_UNKNOWN
    }

    /**
     * Enum that defines the possible modes for regeneration
     */
    public enum RegenModes {
        Regen_Off,
        Regen_Now,
        Regen_Tonight
    }

    /**
     * Constants run from off, through timed bypasses of 30 to 180 minutes in rising order, to
     * permanent bypass.
     */
    public enum BypassModes {
        Bypass_Off,
        Bypass_30_Min,
        Bypass_60_Min,
        Bypass_90_Min,
        Bypass_120_Min,
        Bypass_180_Min,
        Bypass_Perm
    }


    /**
     * Enum that defines what can trigger the softener to go into regen
     */
    public enum RegenTriggers {
        Manual,
        Aqua_Sensor,
        Flow_Meter,
        Day_Of_Week,
        Regen_Interval,
        Progressive_Flow,
        Auxiliary_In,
        First_Time_Setup,
        Power_Outage,
        Motor_Error,
        Ext_Regen_Mode,
        Ext_Regen_Now
    }

    // Singleton instance
    private static final GarbeliaCommons _instance = new GarbeliaCommons();

    // Private Constructor
    private GarbeliaCommons() {
    }

    private Context _context;

    /**
     * These connection-state labels are null until setContext fills them from string resources.
     */
    public static String AIRPLANE_MODE;
    public static String ONLINE;
    public static String LAN_MODE;
    public static String OFFLINE;
    public static String UNKNOWN;
    public static String NO_DEVICE;

    private AlertDialog _infoDialog = null;

    public static final String TRIGGER_ALWAYS = "always";
    public static final String TRIGGER_ON_CHANGE = "on_change";
    public static final String TRIGGER_COMPARE_ABSOLUTE = "compare_absolute";

    /**
     * Takes no argument and reads the context from MainActivity.getInstance(), so the activity
     * must exist when this is called. Calling it again reloads the labels, which picks up a change
     * of locale.
     */
    public void setContext() {
        Context context = MainActivity.getInstance();
        AIRPLANE_MODE = context.getString(R.string.airplane_mode);
        ONLINE = context.getString(R.string.online);
        LAN_MODE = context.getString(R.string.lan_mode_enabled);
        OFFLINE = context.getString(R.string.offline);
        UNKNOWN = context.getString(R.string.device_state_unknown);
        NO_DEVICE = context.getString(R.string.no_devices);
    }

    // Return the singleton
    public static final GarbeliaCommons getInstance() {
        // The instance is built during class initialization, so every call returns the same object
        // and needs no locking.
        return _instance;
    }

    /**
     * Blocks the calling thread, so calling it on the UI thread freezes the screen. A negative
     * value makes Thread.sleep throw IllegalArgumentException, which is not caught here.
     */
    public void waitSeconds(double seconds) {
        try {
            // The cast truncates to whole milliseconds: 1.5 gives 1500 ms, and 0.0004 gives 0, so
            // there is no wait at all.
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

}
