// Stand-in for MPAndroidChart's ViewPortHandler (the chart's content area in pixels).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float left, top, right, bottom;

    /**
     * Set directly here; the library derives these bounds from chart size and offsets.
     */
    public void setContent(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float contentLeft() {
        return left;
    }

    public float contentTop() {
        return top;
    }

    public float contentRight() {
        return right;
    }

    public float contentBottom() {
        return bottom;
    }
}
