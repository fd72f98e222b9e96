/*
 * Labels x positions 0 to 6 of the weekly chart with weekday abbreviations, and shows the last one
 * as today.
 */
package com.garbelia.connect.fragments.water_insights.charts

import android.content.res.Resources
import com.garbelia.connect.R
import com.garbelia.connect.util.GarbeliaCommons
import com.github.mikephil.charting.formatter.ValueFormatter
import java.time.LocalDate

class DayAxisFormatter(private val resources: Resources) : ValueFormatter() {

    override fun getFormattedValue(position: Float): String {
        if (position == 6f) {
            return resources.getString(R.string.water_insights_chart_axis_today)
        }
        // Truncates the position, so 3.0 gives the day three days before today; the weekday
        // ordinal counts from Monday at 0.
        val date = LocalDate.now().minusDays(6 - position.toLong())
        return GarbeliaCommons.getInstance().getDayOfWeekAbbreviation(date.dayOfWeek.ordinal, resources)
    }
}
