/*
 * Defines the shared state of a water purifier device on top of GarbeliaDevice. Values are read
 * and written by string property keys through the inherited getIntProperty, getStringProperty and
 * setPropertyValue helpers. The companion holds the key names and turns a contaminant key into a
 * string resource for display. Subclasses supply filter, alert and volume details through the
 * abstract members. This class seeds default property values, exposes daily and monthly usage as
 * measurements, and derives the registration date from a timestamp it writes at initialization.
 */
package com.garbelia.connect.device

import com.garbelia.connect.R
import com.garbelia.connect.model.FilterModel
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * Takes the device serial string and passes it unchanged to GarbeliaDevice. The getters in this
 * class have custom get() bodies with no backing field, so each access reads the current property
 * value.
 */
abstract class GarbeliaPurifierDeviceBase(dsn: String) : GarbeliaDevice(dsn) {

    companion object {
        /**
         * Set to 1 by getPropertyInitializations below.
         */
        const val PROPERTY_NEW_DEVICE_REGISTERED = "new_device_registered"

        /**
         * The contaminant keys from here through voc are each seeded to 0 at initialization, and
         * each has a display name in getDisplayNameId.
         */
        const val PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL = "arsenic"
        const val PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL = "chlorine"
        const val PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL = "lead"
        const val PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL = "nitrates"
        const val PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL = "nitrites"
        const val PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL = "copper"
        const val PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL = "fluoride"
        const val PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL = "tds"
        const val PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL = "chromium"
        const val PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL = "chloramine"
        const val PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL = "voc"

        const val PROPERTY_REJECTION_PERCENT = "rejection"
        /**
         * Private, so other code reaches this key only through roSystemType.
         */
        private const val PROPERTY_RO_SYSTEM_TYPE = "ro_system_type"

        /**
         * Today's running total is read as ounces by totalOuncesToday, unlike the monthly keys
         * below, which are read as gallons.
         */
        const val PROPERTY_FILTERED_WATER_SINCE_MIDNIGHT = "todays_usage"
        /**
         * The twelve monthly keys are read in January-to-December order by monthlyWaterUsage.
         */
        const val PROPERTY_JAN_GALS_USAGE = "monthly_usage_jan"
        const val PROPERTY_FEB_GALS_USAGE = "monthly_usage_feb"
        const val PROPERTY_MAR_GALS_USAGE = "monthly_usage_mar"
        const val PROPERTY_APR_GALS_USAGE = "monthly_usage_apr"
        const val PROPERTY_MAY_GALS_USAGE = "monthly_usage_may"
        const val PROPERTY_JUN_GALS_USAGE = "monthly_usage_jun"
        const val PROPERTY_JUL_GALS_USAGE = "monthly_usage_jul"
        const val PROPERTY_AUG_GALS_USAGE = "monthly_usage_aug"
        const val PROPERTY_SEP_GALS_USAGE = "monthly_usage_sep"
        const val PROPERTY_OCT_GALS_USAGE = "monthly_usage_oct"
        const val PROPERTY_NOV_GALS_USAGE = "monthly_usage_nov"
        const val PROPERTY_DEC_GALS_USAGE = "monthly_usage_dec"

        /**
         * Written as a local-time timestamp string at initialization and parsed back by
         * deviceRegisteredAtDate.
         */
        const val PROPERTY_TIME_DATE_REGISTRATION = "time_date_registration"

        /**
         * Resolves a property key, from this class or from GarbeliaSRODevice, to its string
         * resource. Any other key, such as "tds_1" or "rejection", falls to the
         * unknown-contaminant name rather than failing.
         */
        fun getDisplayNameId(propertyName: String): Int = when (propertyName) {
            PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_arsenic
            PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_chlorine
            PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_lead
            PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_nitrates
            PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_nitrites
            PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_copper
            PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_fluoride
            PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_tds
            PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_chromium
            PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_chloramine
            PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL -> R.string.water_prop_voc
            GarbeliaSRODevice.PROPERTY_BARIUM -> R.string.water_prop_barium
            GarbeliaSRODevice.PROPERTY_RADIUM -> R.string.water_prop_radium
            GarbeliaSRODevice.PROPERTY_PFOA_PFOS -> R.string.water_prop_pfoa_pfos
            GarbeliaSRODevice.PROPERTY_TURBIDITY -> R.string.water_prop_turbidity
            GarbeliaSRODevice.PROPERTY_CYST -> R.string.water_prop_cyst
            GarbeliaSRODevice.PROPERTY_MTBE -> R.string.water_prop_mtbe
            GarbeliaSRODevice.PROPERTY_CADMIUM -> R.string.water_prop_cadmium
            GarbeliaSRODevice.PROPERTY_MERCURY -> R.string.water_prop_mercury
            GarbeliaSRODevice.PROPERTY_SELENIUM -> R.string.water_prop_selenium
            else -> R.string.health_unknown_contaminant_name
        }
    }

    /** Always defaults to 7 days. */
    override val maximumAgeOfWaterUsageData
        get() = 7L

    /**
     * The abstract members below are supplied per subclass; the alert arrays list property keys
     * grouped by alert kind.
     */
    abstract val compatibleFilterModels: Array<FilterModel>

    abstract val membraneAlertProperties: Array<String>

    abstract val batteryAlertProperties: Array<String>

    abstract val leakAlertProperties: Array<String>

    abstract val filterAlertProperties: Array<String>

    abstract val percentOfFilterLifeRemaining: Int

    abstract val tdsReduction: Int

    abstract val totalVolumeFiltered: Measurement<Int>

    /**
     * Delegates both ways to the stored ro_system_type property; there is no local field holding
     * the value.
     */
    var roSystemType: Int
        get() = getIntProperty(PROPERTY_RO_SYSTEM_TYPE)
        set(value) = setPropertyValue(PROPERTY_RO_SYSTEM_TYPE, value)

    abstract var lowPowerMode: Boolean

    /**
     * Starts from the parent's defaults and then adds this class's keys, so a key also set by the
     * parent takes the value given here. GarbeliaSRODevice calls this in turn and layers its own
     * keys on top.
     */
    override fun getPropertyInitializations(): Map<String, Any> {
        val properties = mutableMapOf<String, Any>()

        properties.putAll(super.getPropertyInitializations())
        properties[PROPERTY_NEW_DEVICE_REGISTERED] = 1
        properties[PROPERTY_ARSENIC_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_CHLORINE_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_LEAD_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_NITRATES_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_NITRITES_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_COPPER_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_FLUORIDE_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_TDS_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_CHROMIUM_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_CHLORAMINE_FILTERED_CONTAMINANT_LEVEL] = 0
        properties[PROPERTY_VOC_FILTERED_CONTAMINANT_LEVEL] = 0
        // The pattern has no zone or offset, so the stored text is in the phone's local time; for
        // example, 2 p.m. local time is written with hour 14.
        val registrationDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
        properties[PROPERTY_TIME_DATE_REGISTRATION] = registrationDate

        return properties
    }

    /**
     * The nullable result lets callers see when no registration date can be produced from the
     * stored string.
     */
    override val deviceRegisteredAtDate: LocalDate? get() {
        return parseRegisteredAtDate(getStringProperty(PROPERTY_TIME_DATE_REGISTRATION))
    }

    /**
     * Uses ounces, the same unit GarbeliaSRODevice uses for its per-day history.
     */
    val totalOuncesToday: Measurement<Int> get() =
        Measurement(getIntProperty(PROPERTY_FILTERED_WATER_SINCE_MIDNIGHT), UnitOfMeasure.Ounces)

    /**
     * Returns twelve gallon measurements where index 0 is January and index 11 is December,
     * whatever the current month is.
     */
    val monthlyWaterUsage: List<Measurement<Int>> get() {
        val propertyNames = listOf(
            PROPERTY_JAN_GALS_USAGE,
            PROPERTY_FEB_GALS_USAGE,
            PROPERTY_MAR_GALS_USAGE,
            PROPERTY_APR_GALS_USAGE,
            PROPERTY_MAY_GALS_USAGE,
            PROPERTY_JUN_GALS_USAGE,
            PROPERTY_JUL_GALS_USAGE,
            PROPERTY_AUG_GALS_USAGE,
            PROPERTY_SEP_GALS_USAGE,
            PROPERTY_OCT_GALS_USAGE,
            PROPERTY_NOV_GALS_USAGE,
            PROPERTY_DEC_GALS_USAGE,
        )

        // Each call re-reads every key, so the list reflects property values at the moment of the
        // call.
        return propertyNames.map { propertyName ->
            Measurement(getIntProperty(propertyName), UnitOfMeasure.Gallons)
        }
    }

    /**
     * Open so subclasses can change it; GarbeliaSRODevice does not override it.
     */
    open val hasTdsEnabled: Boolean get() = true
}
