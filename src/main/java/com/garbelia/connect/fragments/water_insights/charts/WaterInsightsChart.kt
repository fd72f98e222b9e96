/*
 * Builds and refreshes a seven-day usage chart on a CombinedChart: init styles the axes, legend
 * and marker once, and update() replaces the data from the model. Bars come from
 * model.getBarValuesForWeek(0), one per day at x = 0 to 6. When the model has a goal, the bars are
 * split into met and not-met sets with different colours. Lines for the suggested range, the goal
 * and the seven-day average span the whole x range beneath the bars.
 */
package com.garbelia.connect.fragments.water_insights.charts

import android.content.res.Resources
import android.graphics.DashPathEffect
import android.graphics.Typeface
import android.os.Build
import com.garbelia.connect.R
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.util.UnitOfMeasure
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.utils.Utils
import kotlin.math.roundToInt

class WaterInsightsChart(
    private val view: CombinedChart,
    private val model: WaterInsightsModel,
    private val resources: Resources,
    private val configuration: WaterInsightsChartConfiguration
) {

    private companion object {
        const val LEGEND_LINE_WIDTH = 12f
        /**
         * A 4 dp dash and a 2 dp gap repeat every 6 dp, so a 12 dp legend line shows exactly two
         * dashes.
         */
        private val EXACTLY_TWO_DASHES_IN_LEGEND = DashPathEffect(
            floatArrayOf(Utils.convertDpToPixel(4f), Utils.convertDpToPixel(2f)), 0f
        )
    }

    /**
     * Exhaustive over UnitOfMeasure, so a new unit will not compile until a string is chosen here.
     * The same resource feeds the axis suffix and the marker text.
     */
    private val unitResource = when (configuration.units) {
        UnitOfMeasure.Gallons -> R.string.water_usage_in_gallons
        UnitOfMeasure.Liters -> R.string.water_usage_in_liters
        UnitOfMeasure.Ounces -> R.string.water_usage_in_ounces
        UnitOfMeasure.Milliliters -> R.string.water_usage_in_milliliters
    }

    init {
        // The left axis shows only its line; values are read against the right axis, which carries
        // the labels and the dashed grid.
        view.axisLeft.apply {
            axisLineColor = view.resources.getColor(R.color.border_color, null)
            axisLineWidth = 2f
            axisMinimum = 0f
            view.minOffset = 0f
            setDrawLabels(false)
            setDrawGridLines(false)
        }

        view.axisRight.apply {
            valueFormatter = UnitAxisFormatter(view.resources, unitResource)
            enableGridDashedLine(20f, 18f, 0f)
            gridColor = view.resources.getColor(R.color.light_border_color, null)
            gridLineWidth = 1.5f
            axisLineColor = view.resources.getColor(R.color.border_color, null)
            axisLineWidth = 2f
            axisMinimum = 0f
            textColor = view.resources.getColor(R.color.light_text_color, null)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
        }

        view.xAxis.apply {
            // BOTH_SIDED draws an axis line at top and bottom; the custom renderer then suppresses
            // the top labels.
            position = XAxis.XAxisPosition.BOTH_SIDED
            valueFormatter = DayAxisFormatter(view.resources)
            view.setXAxisRenderer(LabelsOnlyOnBottomXAxisRenderer(view))
            setDrawGridLines(false)
            axisLineColor = view.resources.getColor(R.color.border_color, null)
            axisLineWidth = 2f
            // Bars sit at x = 0 to 6 with width 0.5, so each reaches 0.25 to either side. The
            // extra 0.4 leaves 0.15 of room at both ends, and the reference lines span these same
            // limits.
            axisMinimum = -0.4f
            axisMaximum = 6.4f
            textColor = view.resources.getColor(R.color.light_text_color, null)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
        }

        view.legend.apply {
            textColor = view.resources.getColor(R.color.light_text_color, null)
            textSize = 12f
            // A weight-500 typeface needs API 28, so older devices use the default typeface.
            typeface = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 500, false) else Typeface.DEFAULT
            form = Legend.LegendForm.CIRCLE
            xEntrySpace = 15f
            isWordWrapEnabled = true
        }

        view.apply {
            // Lines are drawn first, so the bars cover the range band and the reference lines.
            drawOrder = arrayOf(CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.BAR)
            extraBottomOffset = 16f
        }

        view.description.isEnabled = false
        view.setScaleEnabled(false)
        view.setPinchZoom(false)
        view.isDragEnabled = false
        // Line sets disable highlighting, so only bars raise this marker.
        view.marker = DailyUsageMarkerView(view.context, unitResource, view)
    }

    fun update() {
        val rawGallonBarValues = model.getBarValuesForWeek(0)
        val goal = model.goal()
        // A null goal gives the plain layout; invalidate() makes the chart redraw with the new
        // data.
        view.data = goal?.let { dataWithGoal(rawGallonBarValues, it) } ?: dataWithoutGoal(rawGallonBarValues)
        view.invalidate()
    }

    private fun dataWithoutGoal(rawGallonBarValues: List<Int>): CombinedData {
        val chartData = CombinedData()
        chartData.setData(lineData(suggestedRangeIfShown(), averageLineIfKnown()))
        // All bars go in one set; withIndex keeps each day's position as its x value.
        chartData.setData(
            barData(
                barDataSet(
                    rawGallonBarValues.withIndex().toList(),
                    configuration.colorResource,
                    R.string.water_insights_chart_main_bars_label_no_goal
                )
            )
        )
        return chartData
    }

    private fun dataWithGoal(rawGallonBarValues: List<Int>, goal: Int): CombinedData {
        // Partition keeps each value's original index, so a day stays at its x position whichever
        // set it lands in. For [40, 90] with only 40 meeting the goal, the met set holds (0, 40)
        // and the other holds (1, 90).
        val (barsWhereGoalMet, barsWhereGoalNotMet) = rawGallonBarValues.withIndex().partition { (_, value) ->
            model.wasGoalMet(value)
        }

        val goalEntries = spanningWholeChart(goal)
        val goalLine = lineDataSet(goalEntries, configuration.goalNameResource).apply {
            color = resources.getColor(R.color.water_insights_chart_goal_line, null)
            form = Legend.LegendForm.LINE
            formSize = LEGEND_LINE_WIDTH
        }

        val chartData = CombinedData()
        chartData.setData(
            barData(
                barDataSet(
                    barsWhereGoalMet,
                    configuration.colorResource,
                    configuration.usageWhenGoalMetResource
                ),
                barDataSet(
                    barsWhereGoalNotMet,
                    R.color.water_insights_chart_goal_not_met,
                    configuration.usageWhenGoalNotMetResource
                )
            )
        )
        // The range band, goal line and average line are added in that order; lineData drops a
        // missing average.
        chartData.setData(lineData(suggestedRangeIfShown(), goalLine, averageLineIfKnown()))
        return chartData
    }

    private fun lineData(vararg dataSets: LineDataSet?) = LineData(dataSets.filterNotNull())

    private fun averageLineIfKnown(): LineDataSet? {
        // Without a known average, the line is left out rather than drawn at zero.
        val average = model.averageWaterUsageOverSevenDays ?: return null
        return lineDataSet(
            spanningWholeChart(average),
            R.string.water_insights_chart_average_label
        ).apply {
            color = resources.getColor(R.color.water_insights_chart_average, null)
            enableDashedLine(20f, 20f, 0f)
            form = Legend.LegendForm.LINE
            formSize = LEGEND_LINE_WIDTH
            formLineDashEffect = EXACTLY_TWO_DASHES_IN_LEGEND
        }
    }

    private fun suggestedRangeIfShown(): LineDataSet {
        return lineDataSet(
            spanningWholeChart(model.suggestedMaximum(resources)),
            R.string.water_insights_chart_suggested_range_label
        ).apply {
            color = resources.getColor(R.color.water_insights_chart_suggested_range, null)
            form = Legend.LegendForm.SQUARE
            // Zero line width hides the top edge, leaving only the fill as the band.
            lineWidth = 0f
            setDrawFilled(true)
            fillColor = color
            // 30% of 255 is 76.5, which rounds to 77.
            fillAlpha = (255 * 0.30).roundToInt()
            // The fill reaches down to the suggested minimum instead of the axis
            fillFormatter = IFillFormatter { _, _ ->
                model.suggestedMinimum(resources).toFloat()
            }
        }
    }

    /**
     * xChartMin and xChartMax follow the fixed axis limits of -0.4 and 6.4, so the line runs edge
     * to edge.
     */
    private fun spanningWholeChart(value: Int) =
        listOf(Entry(view.xChartMin, value.toFloat()), Entry(view.xChartMax, value.toFloat()))

    private fun lineDataSet(points: List<Entry>, labelResource: Int) = LineDataSet(
        points,
        resources.getString(labelResource)
    ).apply {
        // Line sets serve only as reference lines: they have no value labels, no point circles and
        // no touch highlight.
        setDrawValues(false)
        setDrawCircles(false)
        setDrawCircleHole(false)
        setDrawVerticalHighlightIndicator(false)
        lineWidth = 2f
        isHighlightEnabled = false
    }

    /**
     * Width is in x units, half of the 1.0 spacing between days.
     */
    private fun barData(vararg dataSets: BarDataSet) = BarData(dataSets.toList()).apply { barWidth = 0.5f }

    /**
     * Each bar's x is its day index and its height is the raw value.
     */
    private fun barDataSet(values: List<IndexedValue<Int>>, colorRes: Int, labelResource: Int) = BarDataSet(
        values.map { (index, value) -> BarEntry(index.toFloat(), value.toFloat()) },
        resources.getString(labelResource)
    ).apply {
        color = resources.getColor(colorRes, null)
        setDrawValues(false)
    }
}
