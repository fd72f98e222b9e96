/*
 * Holds shared constants and lookups: a single instance exposing day and month labels from
 * resources and the default supported language, enums for unit status, bypass, regeneration and
 * salt levels, an EU build flag, and a lookup from an Int to the enum constant carrying that Int.
 * The constructor is private, so callers reach the lookup methods through instance or getInstance.
 */
package com.garbelia.connect.util

import android.content.res.Resources
import com.garbelia.connect.R
import java.util.Calendar
import java.util.Locale

class GarbeliaCommons private constructor() {
    companion object {
        @JvmField
        val instance = GarbeliaCommons()

        fun getInstance() = instance
        /**
         * Only these language codes can be returned by defaultLanguageCode.
         */
        private val supportedLanguages = arrayOf("en", "es", "fr", "it")

        const val ON = 1
        const val OFF = 0
    }

    enum class SystemUnitStatus {
        Initializing,
        Service,
        PreRinse,
        Regen,
        Standby,
        Bypass,
        Error
    }

    enum class BypassModes {
        Bypass_Off,
        Bypass_30_Min,
        Bypass_60_Min,
        Bypass_90_Min,
        Bypass_120_Min,
        Bypass_180_Min,
        Bypass_Perm
    }

    enum class RegenModes {
        Regen_Off,
        Regen_Now,
        Regen_Tonight;
    }

    enum class SaltLevels {
        SALT_OK,
        SALT_LOW,
        SALT_CRITICAL,
        SALT_UNKNOWN
    }

    /**
     * index goes straight into the string array, 0 being its first entry; an index outside the
     * array throws.
     */
    fun getDayOfWeekAbbreviation(index: Int, resources: Resources): String =
        resources.getStringArray(R.array.chart_day_abbreviations)[index]

    /**
     * Expects Calendar month constants, which start at 0 for January; for example 1 gives the
     * February label, and anything outside 0 to 11 gives an empty string.
     */
    fun getMonthOfYear(value: Int, resources: Resources): String = when (value) {
        Calendar.JANUARY -> resources.getString(R.string.filter_usage_life_january_label)
        Calendar.FEBRUARY -> resources.getString(R.string.filter_usage_life_february_label)
        Calendar.MARCH -> resources.getString(R.string.filter_usage_life_march_label)
        Calendar.APRIL -> resources.getString(R.string.filter_usage_life_april_label)
        Calendar.MAY -> resources.getString(R.string.filter_usage_life_may_label)
        Calendar.JUNE -> resources.getString(R.string.filter_usage_life_june_label)
        Calendar.JULY -> resources.getString(R.string.filter_usage_life_july_label)
        Calendar.AUGUST -> resources.getString(R.string.filter_usage_life_august_label)
        Calendar.SEPTEMBER -> resources.getString(R.string.filter_usage_life_september_label)
        Calendar.OCTOBER -> resources.getString(R.string.filter_usage_life_october_label)
        Calendar.NOVEMBER -> resources.getString(R.string.filter_usage_life_november_label)
        Calendar.DECEMBER -> resources.getString(R.string.filter_usage_life_december_label)
        else -> ""
    }

    val defaultLanguageCode: String
        get() {
            val localeLanguage = Locale.getDefault().language

            // Example: a default locale of fr_CA gives "fr"; de_DE is not listed and falls back to
            // "en".
            return supportedLanguages.firstOrNull { it == localeLanguage.lowercase(Locale.getDefault()) } ?: "en"
        }
}

/**
 * Declared var, so it can be reassigned while running; productManualLink reads it on each call.
 */
var isEUBuild: Boolean = "field" == "eu"

/**
 * Scans the constants of T in declaration order and returns the first whose value matches, or null
 * when none does; with duplicate values the earlier constant wins.
 */
inline fun <reified T> mapEnumValue(value: Int): T?
        where T : Mappable, T : Enum<T> {
    return enumValues<T>().firstOrNull { it.value == value }
}
