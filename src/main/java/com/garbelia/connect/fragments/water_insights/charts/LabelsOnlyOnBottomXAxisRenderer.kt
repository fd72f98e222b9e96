/*
 * Keeps x-axis labels only along the bottom edge. With the axis set to BOTH_SIDED, the axis line
 * is still drawn at both top and bottom.
 */
package com.garbelia.connect.fragments.water_insights.charts

import android.graphics.Canvas
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF

class LabelsOnlyOnBottomXAxisRenderer(chart: CombinedChart) : XAxisRenderer(
    chart.viewPortHandler,
    chart.xAxis,
    chart.getTransformer(YAxis.AxisDependency.RIGHT)
) {
    override fun drawLabel(
        c: Canvas?,
        formattedLabel: String?,
        x: Float,
        y: Float,
        anchor: MPPointF?,
        angleDegrees: Float
    ) {
        // Labels for the top edge are placed above the content area's bottom, so this check drops
        // them.
        if (y >= mViewPortHandler.contentBottom()) {
            super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees)
        }
    }
}
