// Stand-in for MPAndroidChart's CombinedChart (a view that draws bar and line data; no labels but the x axis's, no gestures, no animation).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws bars, lines and the x axis's labels in drawOrder, scaled by one shared transformer. Unlike
 * the library, it draws no legend, description, marker, entry circles or value texts, and with no
 * data set it draws nothing, where the library shows a no-data message.
 */
public class CombinedChart extends View {
    public enum DrawOrder { BAR, LINE }

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    /** One value-to-pixel mapping serves both y-axis dependencies. */
    private final Transformer transformer = new Transformer(viewPortHandler);
    private XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, transformer);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData data;
    private MarkerView marker;
    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private float minOffset = 15f;
    private float extraBottomOffset;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean dragEnabled = true;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * Ignores which: both axis dependencies share one transformer, where the library keeps a
     * separate one for each axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return transformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        xAxisRenderer = renderer;
    }

    public CombinedData getData() {
        return data;
    }

    public void setData(CombinedData data) {
        this.data = data;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public DrawOrder[] getDrawOrder() {
        return drawOrder;
    }

    public void setDrawOrder(DrawOrder[] drawOrder) {
        this.drawOrder = drawOrder;
    }

    /** In dp. */
    public float getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /** In dp. */
    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    public void setExtraBottomOffset(float extraBottomOffset) {
        this.extraBottomOffset = extraBottomOffset;
    }

    /**
     * getXChartMin and getXChartMax give the axis's stored values, which stay 0 unless set,
     * because setRanges never writes the data's range back to the axis; the library returns the
     * computed range.
     */
    public float getXChartMin() {
        return xAxis.getAxisMinimum();
    }

    public float getXChartMax() {
        return xAxis.getAxisMaximum();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float offset = Utils.convertDpToPixel(minOffset);
        float labelSpace = xAxis.isEnabled() ? Utils.convertDpToPixel(xAxis.getTextSize() + 8f) : 0f;
        viewPortHandler.setContent(offset, offset + labelSpace, getWidth() - offset,
                getHeight() - offset - labelSpace - Utils.convertDpToPixel(extraBottomOffset));
        setRanges();
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.BAR && data.getBarData() != null) {
                drawBars(canvas, data.getBarData());
            } else if (order == DrawOrder.LINE && data.getLineData() != null) {
                drawLines(canvas, data.getLineData());
            }
        }
        xAxisRenderer.renderAxisLabels(canvas);
    }

    /** The x range is the x axis's minimum and maximum where set, else the data's; y starts at zero unless the left axis says otherwise. */
    private void setRanges() {
        List<Entry> entries = new ArrayList<>();
        float halfBar = 0f;
        if (data.getBarData() != null) {
            halfBar = data.getBarData().getBarWidth() / 2f;
            for (BarDataSet set : data.getBarData().getDataSets()) {
                entries.addAll(set.getEntries());
            }
        }
        if (data.getLineData() != null) {
            for (LineDataSet set : data.getLineData().getDataSets()) {
                entries.addAll(set.getEntries());
            }
        }
        // yMin and yMax start at 0, so unless the left axis sets them the y range always spans
        // zero, where the library fits it to the data; the right axis is never read.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (Entry e : entries) {
            xMin = Math.min(xMin, e.getX() - halfBar);
            xMax = Math.max(xMax, e.getX() + halfBar);
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
        if (xAxis.isAxisMinCustom() || entries.isEmpty()) xMin = xAxis.getAxisMinimum();
        if (xAxis.isAxisMaxCustom() || entries.isEmpty()) xMax = xAxis.getAxisMaximum();
        if (axisLeft.isAxisMinCustom()) yMin = axisLeft.getAxisMinimum();
        if (axisLeft.isAxisMaxCustom()) yMax = axisLeft.getAxisMaximum();
        transformer.setRange(xMin, xMax > xMin ? xMax : xMin + 1f, yMin, yMax > yMin ? yMax : yMin + 1f);
    }

    private void drawBars(Canvas canvas, BarData barData) {
        float halfBar = barData.getBarWidth() / 2f;
        float base = transformer.pixelY(Math.max(0f, transformer.getYMin()));
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        for (BarDataSet set : barData.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float top = transformer.pixelY(e.getY());
                canvas.drawRect(transformer.pixelX(e.getX() - halfBar), Math.min(top, base),
                        transformer.pixelX(e.getX() + halfBar), Math.max(top, base), paint);
            }
        }
    }

    private void drawLines(Canvas canvas, LineData lineData) {
        for (LineDataSet set : lineData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            if (set.isDrawFilledEnabled()) {
                float fillTo = set.getFillFormatter() == null
                        ? transformer.getYMin() : set.getFillFormatter().getFillLinePosition(set, this);
                Path fill = new Path();
                fill.moveTo(transformer.pixelX(entries.get(0).getX()), transformer.pixelY(fillTo));
                for (Entry e : entries) {
                    fill.lineTo(transformer.pixelX(e.getX()), transformer.pixelY(e.getY()));
                }
                fill.lineTo(transformer.pixelX(entries.get(entries.size() - 1).getX()), transformer.pixelY(fillTo));
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            if (set.getLineWidth() > 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
                paint.setPathEffect(set.getDashPathEffect());
                paint.setColor(set.getColor());
                for (int i = 1; i < entries.size(); i++) {
                    Entry a = entries.get(i - 1), b = entries.get(i);
                    canvas.drawLine(transformer.pixelX(a.getX()), transformer.pixelY(a.getY()),
                            transformer.pixelX(b.getX()), transformer.pixelY(b.getY()), paint);
                }
            }
        }
    }
}
