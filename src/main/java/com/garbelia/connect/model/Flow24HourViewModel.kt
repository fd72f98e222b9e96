/*
 * Builds chart data for a softener's hourly water usage. refresh converts each hourly reading into
 * the working unit, then keeps the list, the peak and the average. maxYValue derives a chart
 * ceiling from the peak. Until refresh runs, these values stay empty or zero.
 */
package com.garbelia.connect.model

import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.util.Measurement
import kotlin.math.ceil
import kotlin.math.max

class Flow24HourViewModel(val system: GarbeliaSoftenerDeviceBase) {
    /**
     * Read once at construction, so a later change of unit needs a new view model.
     */
    private val units = GarbeliaDataModel.instance.workingWaterUnitOfMeasure
    private var maxHourlyUsage : Long = 0
    private var averageHourlyUsage: Long = 0
    var hourlyUsageValues = listOf<Measurement<Int>>()
        private set

    fun refresh() {
        val usageValues = mutableListOf<Measurement<Int>>()
        var total = 0

        maxHourlyUsage = 0
        for (item in system.hourlyWaterUsage) {
            val usage = item.convert(units)
            total += usage
            maxHourlyUsage = max(maxHourlyUsage, usage.toLong())
            usageValues.add(Measurement(usage, units))
        }
        this.hourlyUsageValues = usageValues
        // Integer division truncates, so a total of 50 over 24 readings gives an average of 2.
        this.averageHourlyUsage = (total / usageValues.size).toLong()
    }

        val maxYValue: Long
            /*
          Depending on the magnitude of the maximum usage, round up to the nearest 10, 100, or 1,000.
         */
            get() {
                if (maxHourlyUsage <= 10) return 10
                if (maxHourlyUsage <= 100) return maxHourlyUsage
                // For example, 345 gives ceil(34.5) = 35, so the result is 350, while 12345
                // reaches the final branch and gives ceil(12.345) = 13, so 13000.
                if (maxHourlyUsage <= 1000) return 10 * ceil(maxHourlyUsage / 10.0).toLong()
                return if (maxHourlyUsage <= 10000) (100 * ceil(maxHourlyUsage / 100.0)).toLong() else (1000 * ceil(
                    maxHourlyUsage / 1000.0
                )).toLong()
            }

    fun getAverageHourlyUsage(): Long {
        return averageHourlyUsage
    }
}
