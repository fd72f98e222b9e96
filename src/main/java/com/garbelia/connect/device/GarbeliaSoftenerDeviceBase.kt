/*
 * Base class for water softener devices that turns raw device properties into typed readings,
 * sends control commands by writing properties, merges device notifications into the alert map and
 * keeps the Wi-Fi report flag set while polling. Readings are derived on each access from the
 * property store through getIntProperty and getBooleanProperty, so nothing is cached here. The
 * only state the class holds itself is threadWrapper: startPolling creates it and starts a
 * self-rescheduling report task, and stopPolling shuts it down and clears it. Subclasses supply
 * the model-specific values such as totalVolumeToday, unitStatus and the error flags.
 */
package com.garbelia.connect.device

import android.content.Context
import com.garbelia.connect.service.GarbeliaAlert
import com.garbelia.connect.util.GarbeliaCommons
import com.garbelia.connect.util.GarbeliaNotificationsHelper
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.SimpleCounter
import com.garbelia.connect.util.ThreadWrapper
import com.garbelia.connect.util.TimeSpan
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.getCurrentHour
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import kotlin.math.max

/**
 * Subclasses must provide the abstract readings; hourlyWaterUsage depends on totalVolumeToday, and
 * getWaterUsageFromNDaysAgo depends on maximumAgeOfWaterUsageData from the parent.
 */
abstract class GarbeliaSoftenerDeviceBase(dsn: String) : GarbeliaDevice(dsn) {

    companion object {
        // General Properties
        private const val PROPERTY_LOW_SALT_ALERT = "low_salt_alert" // Property for Alerts
        const val PROPERTY_SET_WIFI_REPORT = "wifi_report"
        const val PROPERTY_SET_NEW_DEVICE_REGISTERED = "new_device_registered"
        const val PROPERTY_ACTUAL_DEALER_BYPASS_STATE = "actual_state_dealer_bypass"
        /**
         * Daily keys are built by appending the day count to this prefix, so 3 days ago reads
         * "daily_usage_day_3".
         */
        const val PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE = "daily_usage_day_"
        const val PROPERTY_TOTAL_GALLONS_USED_1_DAY_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"1"
        const val PROPERTY_TOTAL_GALLONS_USED_2_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"2"
        const val PROPERTY_TOTAL_GALLONS_USED_3_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"3"
        const val PROPERTY_TOTAL_GALLONS_USED_4_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"4"
        const val PROPERTY_TOTAL_GALLONS_USED_5_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"5"
        const val PROPERTY_TOTAL_GALLONS_USED_6_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"6"
        const val PROPERTY_TOTAL_GALLONS_USED_7_DAYS_AGO = PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+"7"
        const val PROPERTY_MANUAL_SALT_LEVEL_REM_CALC = "manual_salt_level_rem_calc"
        const val PROPERTY_SET_REGEN_COMMAND = "regen"
        const val PROPERTY_TIME_REMAINING_IN_POSITION = "time_rem_in_position"
        const val PROPERTY_CURRENT_FLOW_RATE = "current_flow_rate"
        const val PROPERTY_REGEN_TONIGHT_PENDING = "regen_tonight_pending"
        const val PROPERTY_DAYS_SALT_REMAINING = "days_salt_remaining"
        const val PROPERTY_CLEAR_WATER_FLOW_ALERT = "clear_water_flow_alert"
        const val PROPERTY_SET_MANUAL_SALT_LEVEL_FILL = "set_manual_salt_level_fill"
        const val PROPERTY_SET_STANDARD_BYPASS = "set_standard_bypass"
        const val PROPERTY_SET_DEALER_BYPASS = "set_dealer_bypass"
        const val PROPERTY_AWAY_MODE_WATER_USE = "away_mode_water_use"
        const val PROPERTY_SET_DATE_TIME = "set_date_time"
        const val PROPERTY_HOUR_USAGE_BASE = "hourly_usage_hour_"
        const val PROPERTY_BW_TIME_MINUTES = "bw_time"
        const val PROPERTY_FILL_TIME_SECONDS = "fill_time"

        /**
         * This is the percent threshold patchAlerts writes, as the text "15", into both alert
         * triggers for the salt-remaining property.
         */
        const val SALT_CRITICAL_LEVEL_PERCENT = 15
        const val SALT_WARN_LEVEL_PERCENT = 25

        /**
         * This is the delay between Wi-Fi report writes, 30 seconds.
         */
        private const val POLLING_INTERVAL_MS = 30000L
    }

    /**
     * Starts from the parent's map and adds or overrides entries. The set_ command properties
     * start at 255, which hasSaltLevelChanged treats as the manual fill command being finished.
     */
    override fun getPropertyInitializations(): Map<String, Any> {
        val propertyInitializations = super.getPropertyInitializations().toMutableMap()

        propertyInitializations[PROPERTY_CLEAR_WATER_FLOW_ALERT] = 1
        propertyInitializations[PROPERTY_SET_NEW_DEVICE_REGISTERED] = 1
        propertyInitializations[PROPERTY_SET_REGEN_COMMAND] = 255
        propertyInitializations[PROPERTY_SET_DATE_TIME] = ""
        propertyInitializations[PROPERTY_SET_DEALER_BYPASS] = 255
        propertyInitializations[PROPERTY_SET_MANUAL_SALT_LEVEL_FILL] = 255
        propertyInitializations[PROPERTY_SET_STANDARD_BYPASS] = 255
        propertyInitializations[PROPERTY_SET_WIFI_REPORT] = 1

        return propertyInitializations
    }


    /*****************************     HOURLY WATER USAGE METHODS      ****************************************/

    open val hourlyPropNames: List<String> =
        listOf(
                "hourly_usage_hour_1",
                "hourly_usage_hour_2",
                "hourly_usage_hour_3",
                "hourly_usage_hour_4",
                "hourly_usage_hour_5",

                "hourly_usage_hour_6",
                "hourly_usage_hour_7",
                "hourly_usage_hour_8",
                "hourly_usage_hour_9",
                "hourly_usage_hour_10",

                "hourly_usage_hour_11",
                "hourly_usage_hour_12",
                "hourly_usage_hour_13",
                "hourly_usage_hour_14",
                "hourly_usage_hour_15",
                "hourly_usage_hour_16",

                "hourly_usage_hour_17",
                "hourly_usage_hour_18",
                "hourly_usage_hour_19",
                "hourly_usage_hour_20",
                "hourly_usage_hour_21",

                "hourly_usage_hour_22",
                "hourly_usage_hour_23",
                "hourly_usage_hour_24")

    /**
     * Index i reads hourlyPropNames[i], so slot 0 holds "hourly_usage_hour_1" and any override
     * needs at least 24 names. Hours before the current one are summed, and the current hour
     * becomes today's total minus that sum, floored at 0. Later hours are used as read. Example:
     * currentHour 2 with hours 0 and 1 at 10 and 15 and a total of 40 gives hour 2 = 15, while a
     * total of 20 gives 0.
     */
    open val hourlyWaterUsage: List<Measurement<Int>> get() {
        val result: MutableList<Measurement<Int>> = ArrayList(24)
        val currentHour = getCurrentHour(this)
        var volumeHoursBeforeNow = 0

        for (i in 0..23) {
            var volumeThisHour: Int = getIntProperty(hourlyPropNames[i])
            if (i < currentHour) {
                volumeHoursBeforeNow += volumeThisHour
            } else if (i == currentHour) {
                // The current hour is whatever today's total has not yet accounted for
                volumeThisHour = max(0, totalVolumeToday.gallons.toInt() - volumeHoursBeforeNow)
            }

            result.add(Measurement(volumeThisHour, UnitOfMeasure.Gallons))
        }

        return result;
    }

    /*****************************     SYSTEM MEASUREMENT VALUES      ****************************************/

    abstract val serialNumber: String?

    abstract val lastRegenTrigger: Int

    abstract val totalExpectedRegenTime: Int

    open val wasLastRegenTriggerManual: Boolean = false

    open val hasSmartBrineSensor : Boolean = false

    abstract var vacationMode: Boolean

    /**
     * hasSaltLevelChanged compares this value with the percentage it expects after a manual fill.
     */
    open val percentSaltRemaining: Int
        get() {
            return getIntProperty(PROPERTY_MANUAL_SALT_LEVEL_REM_CALC)
        }

    abstract val unitStatus: GarbeliaCommons.SystemUnitStatus

    val currentFlowRate: Measurement<Float>
        get() {
            // The stored value is in tenths, so a raw 37 gives 3.7.
            return Measurement(getIntProperty(PROPERTY_CURRENT_FLOW_RATE) / 10f, UnitOfMeasure.Gallons)
        }

    abstract val totalVolumeToday: Measurement<Int>

    val regenTonightPending: Boolean
        get() {
            return getBooleanProperty(PROPERTY_REGEN_TONIGHT_PENDING)
        }

    open val actualDealerBypassState: Int
        get() {
            return getIntProperty(PROPERTY_ACTUAL_DEALER_BYPASS_STATE)
        }

    val timeRemainingInPosition: Int
        get() {
            return getIntProperty(PROPERTY_TIME_REMAINING_IN_POSITION)
        }

    val daysSaltRemaining: Int
        get() {
            return getIntProperty(PROPERTY_DAYS_SALT_REMAINING)
        }

    abstract val isRegenerating: Boolean

    abstract val hasActionError: Boolean

    abstract val hasCriticalError: Boolean

    /**
     * Only raw values from 1 to 254 count as a timed bypass, so 0, 255 and the 4095 lockout value
     * do not.
     */
    val isInTimedBypass: Boolean get() {
        val timeRemInPosition = timeRemainingInPosition
        return 1 <= timeRemInPosition && timeRemInPosition < 255
    }

    /**
     * Both conditions must hold: the position timer reads exactly 4095 and the dealer bypass state
     * is 1.
     */
    fun isInDealerBypassLockout(): Boolean {
        return (timeRemainingInPosition == 4095
                && actualDealerBypassState == 1)
    }

    var standardBypassMode: Int
        get() {
            return getIntProperty(PROPERTY_SET_STANDARD_BYPASS)
        }
        set(newMode) {
            setPropertyValue(PROPERTY_SET_STANDARD_BYPASS, newMode)
        }

    /**
     * Only an exact 1 counts as reported, and any other value makes setWifiReport write the flag
     * again.
     */
    val wifiReport: Boolean
        get() {
            return getIntProperty(PROPERTY_SET_WIFI_REPORT) == 1
        }

    /*****************************     ALERTS      ****************************************/


    override fun getAlertMap(context: Context, successHandler: Consumer<Map<String, GarbeliaAlert>>) {
        // The property alerts from the parent are copied, then the device notifications are
        // fetched. Each notification type either copies an existing alert in or creates a new one.
        // The counter is built with the number of types and the final callback, and it is
        // incremented once per type on either path.
        super.getAlertMap(context, Consumer { propAlertMap ->
            val notificationsMap = propAlertMap.toMutableMap()
            GarbeliaNotificationsHelper.fetchDeviceNotifications(this, GarbeliaNotificationsHelper.FetchNotificationsListener { notifications ->
                val notificationTypes = GarbeliaNotificationsHelper.DeviceNotificationType.values()
                val counter = SimpleCounter(notificationTypes.size, {
                    successHandler.accept(notificationsMap)
                })

                for (type in notificationTypes) {
                    if (notifications.containsKey(type.stringValue())) {
                        // A null entry under a present key adds nothing, but the counter is still
                        // incremented so the total is still reached.
                        val existingNotification: GarbeliaAlert? = notifications[type.stringValue()] as GarbeliaAlert?
                        if (existingNotification != null) {
                            notificationsMap.put(type.stringValue(), existingNotification)
                        }
                        counter.increment()
                    } else {
                        // Creation finishes in a callback, so the map entry and increment for a
                        // missing type can arrive after the loop has ended. The stored alert
                        // carries only the type string.
                        GarbeliaNotificationsHelper.createDeviceNotifications(this, type, context, {
                            notificationsMap.put(type.stringValue(), GarbeliaAlert(type.stringValue()))
                            counter.increment()
                        })
                    }
                }
            })
        })
    }

    /**
     * Without a context nothing is fetched or changed.
     */
    override fun patchAlerts(context: Context?) {
        if (context == null) {
            return
        }
        deviceService.fetchPropertyAlertsForDevice(dsn,PROPERTY_MANUAL_SALT_LEVEL_REM_CALC, { alert: GarbeliaAlert ->
            val lowSaltTrigger = SALT_CRITICAL_LEVEL_PERCENT.toString()
            // An update is sent when the push trigger differs from "15", or when the SMS trigger
            // is non-empty and differs. For example, SMS "" with push "15" stays unchanged, while
            // SMS "20" rewrites both triggers to "15".
            if ((alert.smsTriggerValue != "" && alert.smsTriggerValue != lowSaltTrigger)
                    || alert.pushTriggerValue != lowSaltTrigger) {
                alert.smsTriggerValue = lowSaltTrigger
                alert.pushTriggerValue = lowSaltTrigger
                deviceService.updatePropertyAlertsForDevice(dsn, alert, {
                })
            }
        }, { _: Error ->

        })
    }

    /**
     * Ages up to maximumAgeOfWaterUsageData are read from this device's daily keys, and older ages
     * are passed to the parent.
     */
    override fun getWaterUsageFromNDaysAgo(daysAgo: Int): Measurement<Int>? {
        return if (daysAgo <= maximumAgeOfWaterUsageData) {
            return Measurement(
                    getIntProperty(PROPERTY_TOTAL_GALLONS_USED_DAYS_AGO_BASE+daysAgo),
                    UnitOfMeasure.Gallons)
        } else {
            super.getWaterUsageFromNDaysAgo(daysAgo)
        }
    }

    /*****************************     PROPERTY SETTER METHODS      ****************************************/

    enum class SaltLevel{
        /**
         * setSaltLevel sends codes 0 to 3 for the first four entries and -1 for the rest.
         * getSaltLevelPercentageFromEnum gives every entry a percentage.
         */
        ONE_QUARTER,
        ONE_HALF,
        THREE_QUARTER,
        MAX,
        NO_LEVEL,
        ONE_THIRD,
        TWO_THIRD
    }

    fun clearWaterFlowAlert() {
        // A Boolean is written to a property whose initial value is the integer 1.
        setPropertyValue(PROPERTY_CLEAR_WATER_FLOW_ALERT, true)
    }

    open fun setRegenControl(command: Int) {
        setPropertyValue(PROPERTY_SET_REGEN_COMMAND, command)
    }

    /**
     * The current wrapper also serves as the polling token, and pollWifiReport reschedules only
     * while this field still refers to the same instance.
     */
    @Volatile
    private var threadWrapper: ThreadWrapper? = null

    private fun pollWifiReport() {
        threadWrapper?.let { pollWifiReport(it) }
    }

    /**
     * The report is written before the identity check, so one write can still happen after
     * stopPolling. After stopPolling clears the field, or startPolling replaces it, the old chain
     * stops rescheduling.
     */
    private fun pollWifiReport(wrapper: ThreadWrapper) {
        setWifiReport()
        if (threadWrapper === wrapper) {
            wrapper.startSingleThreadTask(Runnable { pollWifiReport(wrapper) }, TimeSpan(POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS))
        }
    }

    open fun setWifiReport() {
        // The write is skipped while the device already reports 1, so each poll only writes when
        // the flag has dropped.
        if (!wifiReport) {
            setPropertyValue(PROPERTY_SET_WIFI_REPORT, 1)
        }
    }

    /**
     * The call returns once the command is written and the listener is created, and the outcome
     * arrives later through onSuccess or onFailure. The listener's condition is
     * hasSaltLevelChanged with the target percentage.
     */
    open fun setSaltLevel(saltLevel: SaltLevel, onSuccess : () -> Unit, onFailure : () -> Unit){
        var saltLevelControlValue: Int
        when(saltLevel){
            SaltLevel.ONE_QUARTER -> saltLevelControlValue = 0
            SaltLevel.ONE_HALF -> saltLevelControlValue = 1
            SaltLevel.THREE_QUARTER -> saltLevelControlValue = 2
            SaltLevel.MAX -> saltLevelControlValue = 3
            else -> saltLevelControlValue = -1
        }

        setPropertyValue(PROPERTY_SET_MANUAL_SALT_LEVEL_FILL, saltLevelControlValue)
        // Example: ONE_HALF writes code 1 and waits until the fill property is back at 255 and
        // percentSaltRemaining equals 50.
        val salt_percent = getSaltLevelPercentageFromEnum(saltLevel)
        DeviceChangeListener(dsn,
                {
                    hasSaltLevelChanged(salt_percent)
                },
                onSuccess,
                onFailure
        )
    }

    /**
     * The fill command reading 255 again means it has been consumed. Both conditions are checked,
     * so a matching percentage alone is not enough.
     */
    open protected fun hasSaltLevelChanged(salt_percent_expected:Int): Boolean{
        val setManualLevelFill = getIntProperty(PROPERTY_SET_MANUAL_SALT_LEVEL_FILL)
        val remSaltLevelPercent = percentSaltRemaining
        return setManualLevelFill == 255
                && remSaltLevelPercent == salt_percent_expected
    }

    /**
     * Each entry maps to a fixed percentage. ONE_THIRD gives 30, TWO_THIRD gives 70 and NO_LEVEL
     * gives 0.
     */
    fun getSaltLevelPercentageFromEnum(saltLevel: SaltLevel): Int {
        var salt = 0
        when (saltLevel) {
            SaltLevel.ONE_QUARTER -> {
                salt = 25
            }
            SaltLevel.ONE_HALF -> {
                salt = 50
            }
            SaltLevel.THREE_QUARTER -> {
                salt = 75
            }
            SaltLevel.MAX -> {
                salt = 100
            }
            SaltLevel.NO_LEVEL -> {
                salt = 0
            }
            SaltLevel.ONE_THIRD -> {
                salt = 30
            }
            SaltLevel.TWO_THIRD -> {
                salt = 70
            }
        }
        return salt
    }

    /**
     * A second call while polling is running does nothing. The first report is written right away
     * on the calling thread, and later reports are scheduled through the wrapper.
     */
    override fun startPolling() {
        if (threadWrapper == null) {
            threadWrapper = ThreadWrapper()
            pollWifiReport()


        }
    }

    override fun stopPolling() {
        // The field is cleared after shutdown so that any pollWifiReport still running sees a
        // different wrapper and does not reschedule.
        threadWrapper?.shutdown()
        threadWrapper = null
    }

}
