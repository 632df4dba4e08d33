/*
 * Stand-in for AChartEngine 1.2.0 (not served by any registry): the pie chart that
 * AChartEnginePieChartActivity and CustomPieChart use, drawn from its series.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PieChart;
import org.achartengine.tools.PanListener;

import java.util.ArrayList;
import java.util.List;

/** Shows a chart; it can be zoomed out step by step, reset, and dragged (panned). */
public class GraphicalView extends View {
    private static final float ZOOM_STEP = 1.5f;
    private final PieChart chart;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<>();
    private float scale = 1;
    private float panX, panY, downX, downY;

    public GraphicalView(Context context, PieChart chart) {
        super(context);
        this.chart = chart;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void zoomOut() {
        scale /= ZOOM_STEP;
        repaint();
    }

    public void zoomReset() {
        scale = 1;
        panX = 0;
        panY = 0;
        repaint();
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY) > 10) {
            panX += event.getX() - downX;
            panY += event.getY() - downY;
            downX = event.getX();
            downY = event.getY();
            for (PanListener listener : panListeners) {
                listener.panApplied();
            }
            invalidate();
        }
        return super.onTouchEvent(event);
    }
}
