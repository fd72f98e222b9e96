// Stand-in for MPAndroidChart's Description (the chart's description text; only its switch is used).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
