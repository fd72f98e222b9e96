// Stand-in for MPAndroidChart's IFillFormatter (where a filled line's fill ends).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.LineDataSet;

public interface IFillFormatter {
    float getFillLinePosition(LineDataSet dataSet, CombinedChart chart);
}
