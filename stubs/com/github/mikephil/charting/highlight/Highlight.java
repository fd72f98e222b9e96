// Stand-in for MPAndroidChart's Highlight (a highlighted value; the stand-in chart highlights nothing).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
