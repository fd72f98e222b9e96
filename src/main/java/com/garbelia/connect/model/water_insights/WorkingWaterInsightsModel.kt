/*
 * Supplies working-water usage figures for the water insights views. The figures are read from
 * softener devices in the data model and converted into the data model's working-water unit. The
 * suggested bounds come from string resources, in liters or gallons depending on
 * builtForEuropeanUnion, and the goal comes from a gallon budget in the goals model. Daily figures
 * come from one "active" softener, picked per day by rank and registration age, so today's value
 * and older history can come from different devices.
 */
package com.garbelia.connect.model.water_insights

import android.content.res.Resources
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.Measurement
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.builtForEuropeanUnion
import kotlin.math.roundToInt

class WorkingWaterInsightsModel : WaterInsightsModel() {
    override fun suggestedMinimum(resources: Resources): Int {
        return if (builtForEuropeanUnion()) {
            // toInt on the resource string throws NumberFormatException unless the string is a
            // plain integer.
            Measurement(resources.getString(R.string.working_water_insights_suggested_min_eu).toInt(), UnitOfMeasure.Liters).convert(units).toInt()
        } else {
            Measurement(resources.getString(R.string.working_water_insights_suggested_min_na).toInt(), UnitOfMeasure.Gallons).convert(units).toInt()
        }
    }

    override fun suggestedMaximum(resources: Resources): Int {
        return if (builtForEuropeanUnion()) {
            Measurement(resources.getString(R.string.working_water_insights_suggested_max_eu).toInt(), UnitOfMeasure.Liters).convert(units).toInt()
        } else {
            Measurement(resources.getString(R.string.working_water_insights_suggested_max_na).toInt(), UnitOfMeasure.Gallons).convert(units).toInt()
        }
    }

    /**
     * Returns the property key for one day of stored history; device types other than Evolife use
     * the one-digit form.
     */
    override fun sampleHistoricalUsageProperty(device: GarbeliaDevice): String {
        return when (device) {
            // Evolife units number their days with two digits.
            is GarbeliaEvolifeDevice -> "daily_usage_day_01"
            else -> "daily_usage_day_1"
        }
    }

    override val averageWaterUsageToday: Int get() {
        val device = getActiveSoftener(0)
        // Gives 0 rather than null when there is no softener. The cast always holds because
        // applicableDevices keeps only GarbeliaSoftenerDeviceBase.
        return device?.let { softener ->
            (softener as GarbeliaSoftenerDeviceBase).totalVolumeToday.convert(units).toInt()
        } ?: 0
    }

    /**
     * Returns null when no softener was registered at least daysAgo days ago, or when that device
     * has no value for that day.
     */
    override fun getTotalWaterUsageNDaysAgo(daysAgo: Int): Int? {
        val device = getActiveSoftener(daysAgo)
        return if (device == null) {
            null
        } else {
            device.getWaterUsageFromNDaysAgo(daysAgo)?.convert(units)
        }
    }

    /**
     * With no goal, usage is compared with itself, so the goal counts as met: goal null and usage
     * 80 gives 80 <= 80, which is true.
     */
    override fun wasGoalMet(usage: Int) = usage <= (goal() ?: usage)

    override val applicableDevices get() = dataModel.garbeliaDevices.filterIsInstance<GarbeliaSoftenerDeviceBase>()

    val currentActiveSoftener get() = getActiveSoftener(0)

    /**
     * The budget is in gallons, is converted to the current units, and is rounded to the nearest
     * whole number.
     */
    override fun goal(): Int? =
            Measurement(goalsModel?.data?.value?.workingWaterBudget, UnitOfMeasure.Gallons).convert(units)?.roundToInt()

    /**
     * Only devices registered at least nDaysAgo days ago qualify, then the lowest rank wins. For
     * example, two rank-3 devices registered 10 and 3 days ago with nDaysAgo 5 leave only the
     * first. With nDaysAgo 0 both qualify, and the 3-day one sorts first.
     */
    private fun getActiveSoftener(nDaysAgo: Int): GarbeliaDevice? {
        return applicableDevices.filter { device ->
            device.deviceRegisteredAgeInDays >= nDaysAgo
        }.sortedWith { softenerA, softenerB ->
            // Prioritize SmartHE softeners that aren't filter-only first, and HEConnect softeners second.
            val softenerARank = getDeviceRank(softenerA)
            val softenerBRank = getDeviceRank(softenerB)
            // Devices of equal rank share a type, so checking only softenerA's type picks the
            // tie-break for both.
            if (softenerARank != softenerBRank) {
                softenerARank.compareTo(softenerBRank)
            } else if (softenerA.deviceType == GarbeliaDataModel.GarbeliaDeviceType.HEConnect) {
                // HEConnect devices are sorted by DSN in descending order.
                softenerB.dsn.compareTo(softenerA.dsn)
            } else {
                // The smaller age sorts first, so the most recently registered device wins.
                softenerA.deviceRegisteredAgeInDays.compareTo(softenerB.deviceRegisteredAgeInDays)
            }
        }.firstOrNull()
    }

    /**
     * Filter-only SmartHE units fall to rank 3. The cast assumes every SmartHE device is a
     * GarbeliaGBXDevice.
     */
    private fun getDeviceRank(device: GarbeliaDevice) =
            if (device.deviceType == GarbeliaDataModel.GarbeliaDeviceType.SmartHE && !(device as GarbeliaGBXDevice).isFilterOnly) {
                1
            } else if (device.deviceType == GarbeliaDataModel.GarbeliaDeviceType.HEConnect) {
                2
            } else {
                3
            }

    /**
     * Every conversion in this class targets this unit.
     */
    override val units: UnitOfMeasure get() = dataModel.workingWaterUnitOfMeasure

    /**
     * A missing survey, a missing size or a zero size all fall back to 1.
     */
    private fun getHouseholdSize(): Int {
        val result = surveyModel.data.value
        return result?.householdSize.let {
            if (it == null || it == 0) {
                1
            } else {
                it
            }
        }
    }

    /**
     * roundToInt rounds ties toward positive infinity, so 12.5 becomes 13, and it throws on NaN.
     */
    override fun normalizeUsageValue(value: Number) = value.toDouble().roundToInt()
}
