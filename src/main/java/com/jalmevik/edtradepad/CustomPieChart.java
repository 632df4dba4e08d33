/*
 * Draws an achartengine pie chart whose labels, legend and title use a supplied typeface unless a
 * stored preference selects the simple font. Each of the three overridden drawing hooks reads that
 * preference on every call and, when it is off, sets the typeface on the Paint it was given. It
 * then hands off to PieChart, so layout and drawing logic stay those of the library. The
 * SharedPreferences and Utils instances are created once in the constructor and shared by all
 * three hooks.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import java.util.List;

import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class CustomPieChart extends PieChart {

    private static final long serialVersionUID = 1L;
    /**
     * Applied to chart text for the lifetime of this chart; the constructor stores it as given.
     */
    private final Typeface tf;
    private final SharedPreferences prefs;
    private final Utils utils;

    CustomPieChart(CategorySeries dataSet, DefaultRenderer renderer, Typeface tf, Context context) {
        super(dataSet, renderer);
        this.tf = tf;
        // The preferences are fetched once here, but each value is read fresh at draw time, so a
        // changed setting affects the next redraw without building a new chart.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        utils = new Utils();
    }

    @Override
    protected void drawLabel(Canvas canvas, String labelText, DefaultRenderer renderer,
                             List<RectF> prevLabelsBounds, int center, int scale,
                             float currentAngle, float angle, float centerX, float centerY,
                             int shortRadius, int longRadius, int radiusOffset,
                             Paint paint, boolean visibleLabels, boolean visibleValues) {
        // The preference defaults to false when absent, so the custom typeface is used unless the
        // simple-font setting is explicitly true. When it is true the paint is left untouched,
        // keeping whatever typeface it already carries.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) paint.setTypeface(tf);
        super.drawLabel(canvas, labelText, renderer, prevLabelsBounds, center, scale,
                currentAngle, angle, centerX, centerY, shortRadius, longRadius, radiusOffset,
                paint, visibleLabels, visibleValues);
    }

    @Override
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left,
                             int right, int legendSize, int padding, int scalesCount, int extraHeight,
                             Paint paint, boolean calculate) {
        // Setting the typeface before the superclass call means any legend text it measures or
        // draws here uses it. The returned int is passed back unchanged.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) paint.setTypeface(tf);
        return super.drawLegend(canvas, renderer, titles, left, right, legendSize, padding,
                scalesCount, extraHeight, paint, calculate);
    }

    @Override
    public void drawTitle(Canvas canvas, int x, int y, int titleHeight, Paint paint) {
        // Same preference check as the other two hooks, so title, labels and legend always follow
        // one setting.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) paint.setTypeface(tf);
        super.drawTitle(canvas, x, y, titleHeight, paint);
    }
}
