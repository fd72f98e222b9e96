/*
 * Supplies drinking-water figures to the shared insights calculations, counting only purifier
 * devices and reporting amounts in the data model's drinking-water unit. The base class asks it
 * for per-day totals, today's usage, the goal and the suggested range. Each usage figure is
 * divided per person by the survey's household size before it is reported. Suggested limits come
 * from string resources, in liters for EU builds and in ounces otherwise, and are converted to the
 * user's unit.
 */
package com.garbelia.connect.model.water_insights

import android.content.res.Resources
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.builtForEuropeanUnion
import kotlin.math.roundToInt

class DrinkingWaterInsightsModel : WaterInsightsModel() {
    /**
     * toInt truncates after conversion, so a converted 2.9 gives 2; the resource string must parse
     * as a float or toFloat throws.
     */
    override fun suggestedMinimum(resources: Resources): Int {
        return if (builtForEuropeanUnion()) {
            Measurement(
                resources.getString(R.string.drinking_water_insights_suggested_min_eu).toFloat(),
                UnitOfMeasure.Liters
            ).convert(units).toFloat()
        } else {
            Measurement(
                resources.getString(R.string.drinking_water_insights_suggested_min_na).toFloat(),
                UnitOfMeasure.Ounces
            ).convert(units).toFloat()
        }.toInt()
    }

    override fun suggestedMaximum(resources: Resources): Int {
        return if (builtForEuropeanUnion()) {
            Measurement(
                resources.getString(R.string.drinking_water_insights_suggested_max_eu).toFloat(),
                UnitOfMeasure.Liters
            ).convert(units).toFloat()
        } else {
            Measurement(
                resources.getString(R.string.drinking_water_insights_suggested_max_na).toFloat(),
                UnitOfMeasure.Ounces
            ).convert(units).toFloat()
        }.toInt()
    }

    override val averageWaterUsageToday: Int
        get() {
            var sum = 0

            for (device in applicableDevices) {
                // Each device total is converted and truncated before summing, and the sum is then
                // split per household member.
                sum += (device as GarbeliaPurifierDeviceBase).totalOuncesToday.convert(units).toInt()
            }

            return normalizeUsageValue(sum)
        }

    override val applicableDevices: List<GarbeliaDevice>
        get() {
            return dataModel
                .garbeliaDevices
                .filterIsInstance<GarbeliaPurifierDeviceBase>()
        }

    override val units: UnitOfMeasure
        get() {
            return dataModel.drinkingWaterUnitOfMeasure
        }

    /**
     * ClearLink devices report filtered volume under a different property name; the base class
     * uses this name to find when history was last updated.
     */
    override fun sampleHistoricalUsageProperty(device: GarbeliaDevice): String {
        return when (device.deviceType) {
            GarbeliaDataModel.GarbeliaDeviceType.ClearLink -> "filtered_oz_1"
            else -> "filtered_water_1"
        }
    }

    override fun getTotalWaterUsageNDaysAgo(daysAgo: Int): Int? {
        // Skips devices registered fewer than daysAgo days ago. Returns null rather than 0 when no
        // device has data for that day, so callers can tell a missing day from zero usage.
        return applicableDevices
            .filter { it.deviceRegisteredAgeInDays >= daysAgo }
            .mapNotNull { it.getWaterUsageFromNDaysAgo(daysAgo) }
            .takeIf { it.isNotEmpty() }
            ?.sumOf { it.convert(units) }
    }

    override fun goal(): Int? {
        val goalInOunces = goalsModel?.data?.value?.dailyConsumptionGoal
        return Measurement(goalInOunces, UnitOfMeasure.Ounces).convert(units)?.roundToInt()
    }

    /**
     * With no goal the threshold is 0, so any non-negative usage counts as met.
     */
    override fun wasGoalMet(usage: Int): Boolean = usage >= (goal() ?: 0)

    override fun normalizeUsageValue(value: Number): Int {
        val household = householdSize().toDouble()

        // For example, 90 units in a household of 4 gives 22.5, which rounds to 23.
        return (value.toDouble() / household).roundToInt()
    }

    private fun householdSize(): Int {
        // Missing survey data, or a size of zero or less, falls back to 1, so the division never
        // uses zero.
        val size = surveyModel.data.value?.householdSize ?: 1
        return if (size > 0) size else 1
    }
}
