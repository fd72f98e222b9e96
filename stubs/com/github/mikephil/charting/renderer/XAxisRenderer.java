// Stand-in for MPAndroidChart's XAxisRenderer (draws the x-axis labels).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    /** One label per whole x value in range, above and/or below the content as the axis position says. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        float gap = Utils.convertDpToPixel(4f);
        XAxis.XAxisPosition position = mXAxis.getPosition();
        ValueFormatter formatter = mXAxis.getValueFormatter();
        // Unlike the library, which labels the entries the axis computes from its label count and
        // granularity, this stub labels every whole x value in the transformer's range.
        for (int x = (int) Math.ceil(mTrans.getXMin()); x <= mTrans.getXMax(); x++) {
            String label = formatter == null ? String.valueOf(x) : formatter.getFormattedValue(x);
            float px = mTrans.pixelX(x);
            if (position != XAxis.XAxisPosition.BOTTOM) {
                drawLabel(c, label, px, mViewPortHandler.contentTop() - gap, new MPPointF(0.5f, 1f), 0f);
            }
            if (position != XAxis.XAxisPosition.TOP) {
                drawLabel(c, label, px, mViewPortHandler.contentBottom() + gap, new MPPointF(0.5f, 0f), 0f);
            }
        }
    }

    /** Draws the label centred on x; anchor.y 0 puts its top at y, 1 its bottom. The angle is ignored. */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        labelPaint.setColor(mXAxis.getTextColor());
        labelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        labelPaint.setTypeface(mXAxis.getTypeface());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float anchorY = anchor == null ? 0f : anchor.y;
        c.drawText(formattedLabel, x, y + (1f - anchorY) * labelPaint.getTextSize(), labelPaint);
    }
}
