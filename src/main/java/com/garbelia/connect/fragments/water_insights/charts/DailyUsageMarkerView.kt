/*
 * Shows a tooltip above a highlighted bar in the seven-day chart, giving that day's usage with a
 * unit suffix and its full date. Bar x positions 0 to 6 map to six days ago through today.
 */
package com.garbelia.connect.fragments.water_insights.charts

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import androidx.annotation.StringRes
import com.garbelia.connect.R
import com.garbelia.connect.util.orderedAccordingToLocale
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlin.math.roundToLong

@SuppressLint("ViewConstructor")
class DailyUsageMarkerView(context: Context, @StringRes private val usageSuffix: Int, chart: CombinedChart):
    MarkerView(context, R.layout.water_insights_chart_daily_usage_marker) {

    val usageText: TextView = findViewById(R.id.usage)
    val dateText: TextView = findViewById(R.id.date)

    init {
        chartView = chart
    }

    override fun refreshContent(entry: Entry, highlight: Highlight) {
        // Turns the x index into a date counting back from today: x = 6 is today, and x = 2 gives
        // 6 - 2 = 4 days ago.
        val date = LocalDate.now().minusDays(6 - entry.x.roundToLong())
        val dateFormat = orderedAccordingToLocale("EEEE, d MMMM", "EEEE, MMMM d", context)
        usageText.text = getContext().resources.getString(usageSuffix, entry.y.roundToInt())
        dateText.text = date.format(DateTimeFormatter.ofPattern(dateFormat))
        super.refreshContent(entry, highlight)
    }

    override fun getOffset(): MPPointF {
        // Shifts the marker left by half its width and up by its full height, so it sits centred
        // above the touched point.
        return MPPointF((-width / 2).toFloat(), (-height).toFloat())
    }
}
