/*
 * Formats right y-axis values as whole numbers and adds the unit text only on the zero label; for
 * example, 0 is passed into the suffix string, while 120.4 shows as 120.
 */
package com.garbelia.connect.fragments.water_insights.charts

import android.content.res.Resources
import androidx.annotation.StringRes
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

class UnitAxisFormatter(private val resources: Resources, @StringRes private val suffix: Int) : ValueFormatter() {

    override fun getFormattedValue(position: Float): String {
        return if (position == 0f) resources.getString(suffix, position.roundToInt()) else position.roundToInt().toString()
    }
}
