/*
 * Stand-in for AChartEngine 1.2.0 (not served by any registry): the pie chart that
 * AChartEnginePieChartActivity and CustomPieChart use, drawn from its series.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A pie of the series: one slice per value, sized by its share of the total, starting at the
 * start angle of the renderer and going clockwise; each slice is labelled beside the pie and
 * listed in the legend below it.
 */
public class PieChart implements Serializable {
    private final CategorySeries dataset;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(renderer.getTextTypeface());
        paint.setTextSize(renderer.getLabelsTextSize());
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int count = dataset.getItemCount();
        String[] titles = new String[count];
        double total = 0;
        for (int i = 0; i < count; i++) {
            titles[i] = dataset.getCategory(i);
            total += Math.max(0, dataset.getValue(i));
        }
        int legendSize = drawLegend(canvas, renderer, titles, x, x + width, height, 10, count, 0, paint, true);
        int bottom = y + height - legendSize;
        int radius = (int) (Math.min(width, bottom - y) * 0.3);
        int centerX = x + width / 2;
        int centerY = (y + bottom) / 2;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        List<RectF> prevLabelsBounds = new ArrayList<>();
        float currentAngle = renderer.getStartAngle();
        for (int i = 0; i < count; i++) {
            float angle = total > 0 ? (float) (Math.max(0, dataset.getValue(i)) / total * 360) : 0;
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, currentAngle, angle, true, paint);
            paint.setColor(0xFFFFFFFF);
            drawLabel(canvas, titles[i], renderer, prevLabelsBounds, centerX, centerY, currentAngle, angle,
                    centerX, centerY, radius, radius + 20, 10, paint, true, false);
            currentAngle += angle;
        }
        drawLegend(canvas, renderer, titles, x, x + width, height, 10, count, 0, paint, false);
        drawTitle(canvas, x, y, 0, paint);
    }

    /** Writes the slice label beyond the middle of its arc, moved down past earlier labels. */
    protected void drawLabel(Canvas canvas, String labelText, DefaultRenderer renderer, List<RectF> prevLabelsBounds,
                             int center, int scale, float currentAngle, float angle, float centerX, float centerY,
                             int shortRadius, int longRadius, int radiusOffset, Paint paint, boolean visibleLabels,
                             boolean visibleValues) {
        if (!visibleLabels) {
            return;
        }
        double middle = Math.toRadians(currentAngle + angle / 2);
        float textWidth = paint.measureText(labelText);
        float labelX = (float) (centerX + Math.cos(middle) * longRadius);
        float labelY = (float) (centerY + Math.sin(middle) * longRadius);
        if (Math.cos(middle) < 0) {
            labelX -= textWidth;
        }
        labelX = Math.max(0, Math.min(labelX, canvas.getWidth() - textWidth));
        RectF bounds = new RectF(labelX, labelY - paint.getTextSize(), labelX + textWidth, labelY);
        for (RectF previous : prevLabelsBounds) {
            if (RectF.intersects(previous, bounds)) {
                bounds.offset(0, previous.bottom - bounds.top + 2);
            }
        }
        prevLabelsBounds.add(bounds);
        canvas.drawText(labelText, bounds.left, bounds.bottom, paint);
    }

    /** Lists the titles at the bottom, one swatch and title per line; returns the height used. */
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right,
                             int legendSize, int padding, int scalesCount, int extraHeight, Paint paint,
                             boolean calculate) {
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        int lineHeight = (int) (size + padding);
        int height = lineHeight * titles.length + padding;
        if (!calculate) {
            int top = legendSize - height + padding;
            for (int i = 0; i < titles.length; i++) {
                int lineTop = top + i * lineHeight;
                paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                canvas.drawRect(left + padding, lineTop, left + padding + size, lineTop + size, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(titles[i], left + 2 * padding + size, lineTop + size, paint);
            }
        }
        paint.setTextSize(renderer.getLabelsTextSize());
        return height;
    }

    /** The series title at the top, centred. */
    public void drawTitle(Canvas canvas, int x, int y, int titleHeight, Paint paint) {
        String title = dataset.getTitle();
        if (title != null && !title.isEmpty()) {
            canvas.drawText(title, x + (canvas.getWidth() - paint.measureText(title)) / 2, y + paint.getTextSize(), paint);
        }
    }
}
