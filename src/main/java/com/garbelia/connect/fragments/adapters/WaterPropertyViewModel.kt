/*
 * Turns one integer water-property reading into display strings for a name, its units and its
 * value. The constructor computes every field once from the given context's resources, and the
 * companion helpers choose which string resources to use.
 */
package com.garbelia.connect.fragments.adapters

import android.content.Context
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import java.util.Locale

class WaterPropertyViewModel(
        propertyName: String,
        propertyValue: Int,
        context: Context) {
    //region Member variables
    val propertyName: String
    val propertyValue: Int
    val displayName: String
    val units: String
    val displayValue: String
    val displayValueWithUnits: String
    //endregion

    //region Constructor
    init {
        this.propertyName = propertyName
        this.propertyValue = propertyValue
        this.displayName = getDisplayName(propertyName, context)
        this.units = getUnits(propertyName, context)
        // The integer is divided by ten before formatting, so 153 shows as "15.3" in the default
        // locale; zero or negative values leave this empty.
        this.displayValue = if (propertyValue > 0)
            String.format(Locale.getDefault(), "%.1f", propertyValue/10.0f)
        else
            ""
        // Uses the same positive check as above, so non-positive readings show the null-value
        // resource text instead of a number with units.
        this.displayValueWithUnits = if (propertyValue > 0)
            String.format(Locale.getDefault(), "%s %s", this.displayValue, this.units)
        else
            context.getString(R.string.water_prop_null_value_text)
    }
    //endregion

    //region Private static methods
    companion object {
        private fun getDisplayName(name: String, context: Context): String {
            return context.getString(GarbeliaPurifierDeviceBase.getDisplayNameId(name))
        }

        private fun getUnits(name: String, context: Context) : String {
            // Only these five names use the micrograms-per-liter string; any other name, including
            // an unknown one, falls back to milligrams per liter.
            return context.getString(when (name) {
                "arsenic",
                "pfoa_pfos",
                "voc",
                "lead",
                "chromium" -> R.string.water_prop_micrograms_per_liter_text
                else -> R.string.water_prop_milligrams_per_liter_text
            })
        }
    }
    //endregion
}
