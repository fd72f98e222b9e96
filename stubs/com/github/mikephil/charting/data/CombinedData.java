// Stand-in for MPAndroidChart's CombinedData (the line and bar data of a combined chart).
package com.github.mikephil.charting.data;

public class CombinedData {
    private LineData lineData;
    private BarData barData;

    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    public void setData(BarData barData) {
        this.barData = barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }
}
