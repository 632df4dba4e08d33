/*
 * Builds an AChartEngine pie chart from parallel lists of slice values and labels and places it in
 * a given layout. setupChart styles the shared renderer and appends one slice and one colour
 * renderer per value to the shared series. createChart then builds the chart view once, wiring a
 * click to zoom out and a pan to cancel that click; later calls only repaint. setupChart should
 * run before the first createChart, because an empty series hides the container instead of adding
 * the view.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

class AChartEnginePieChartActivity {

    // Pie Chart Section Names
    private final CategorySeries mSeries = new CategorySeries("");
    // Pie Chart Section Value Colors
    private static final int[] COLORS = new int[] {
            Color.argb(200, 128, 0, 0), //Maroon
            Color.argb(200, 165, 42, 42),//Brown
            Color.argb(200, 220, 20, 60),//Crimson
            Color.argb(200, 205, 92, 92),//IndianRed
            Color.argb(200, 255, 127, 80),//Coral
            Color.argb(200, 240, 128, 128),//LightCoral
            Color.argb(200, 255, 160, 122),//LightSalmon
            Color.argb(200, 255, 69, 0),//OrangeRed
            Color.argb(200, 255, 140, 0),//DarkOrange
            Color.argb(200, 255, 165, 0),//Orange
            Color.argb(200, 184, 134, 11),//DarkGoldenRod
            Color.argb(200, 218, 165, 32)//GoldenRod

    };
    // Instance that is used to control PieChart
    private final DefaultRenderer mRenderer = new DefaultRenderer();
    /**
     * Created on the first createChart call; until then setupChart does not repaint.
     */
    private GraphicalView mChartView;

    private final Typeface tf;
    private final Context context;

    //number of zoom-out steps taken before the zoom is reset
    private int zoomLevel = 0;

    //set while panning so that a pan is not handled as a click
    private boolean isPanning = false;


    AChartEnginePieChartActivity(Context context, Activity activity, Typeface tf) {
        this.context = context;
        this.tf = tf;
    }



    /**
     * Each call appends to the series and renderer without clearing earlier slices, and sect_v
     * must have at least as many entries as sect_n.
     */
    void setupChart(ArrayList<Double> sect_n, ArrayList<String> sect_v) {

        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.BLACK);
        mRenderer.setAntialiasing(true);
        mRenderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.fontsize14sp));
        mRenderer.setLegendTextSize(context.getResources().getDimensionPixelSize(R.dimen.fontsize14sp));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String TAG_PREFSSETTINGSUSESIMPLEFONT = new Utils(context).getTAG_PREFSSETTINGSUSESIMPLEFONT();
        // The custom typeface is applied unless the simple-font preference is on; it defaults to
        // off.
        boolean simpleFont = prefs.getBoolean(TAG_PREFSSETTINGSUSESIMPLEFONT, false);
        if (!simpleFont) {  //Set typeface settings
            mRenderer.setTextTypeface(tf);
        }
        mRenderer.setZoomEnabled(true);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setStartAngle(90);
        mRenderer.setExternalZoomEnabled(true);
        mRenderer.setPanEnabled(true);

        for (int i = 0; i < sect_n.size(); i++) {

            // Adding a slice with its values and name to the Pie Chart
            String mPercentage = "";
            // Zero or negative values show "?" in the label: a value of 12.5 named "Gold" reads
            // "Gold 12.5%", while 0 reads "Gold ?%".
            if (sect_n.get(i) > 0) {
                mPercentage = mPercentage + sect_n.get(i);
            } else {
                mPercentage = "?";
            }
            mSeries.add(sect_v.get(i) + " " + mPercentage + "%", sect_n.get(i));

            // Colours cycle by slice index modulo the 12-entry table, so the 13th slice reuses the
            // first colour.
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            // Adding colors to the slices
            renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
            mRenderer.addSeriesRenderer(renderer);
        }

        if (mChartView != null) {
            mChartView.repaint();
        }
    }

    void createChart(LinearLayout chartview)
    {

        if (mChartView == null) {
            CustomPieChart chart = new CustomPieChart(mSeries, mRenderer, tf, context);
            mChartView = new GraphicalView(context, chart);
            mRenderer.setClickEnabled(true);
            mRenderer.setSelectableBuffer(10);

            // The pan flag suppresses only the click that follows the pan, since the click handler
            // always clears it.
            mChartView.addPanListener(() -> isPanning = true);

            mChartView.setOnClickListener(v -> {
                if(!isPanning) {
                    // The first and second clicks each zoom out one step; the third zooms out,
                    // then resets the zoom and the counter to 0.
                    zoomLevel = zoomLevel + 1;
                    mChartView.zoomOut();
                    if (zoomLevel >= 3) {
                        zoomLevel = 0;
                        mChartView.zoomReset();
                    }
                }
                isPanning = false;
            });

            // With no slices the container is hidden and the view is not added; a later call takes
            // the repaint branch and still does not add it.
            if(mSeries.getItemCount() > 0) {
                chartview.setVisibility(View.VISIBLE);
                chartview.addView(mChartView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }else
            {
                chartview.setVisibility(View.GONE);
            }
        } else {
            mChartView.repaint();
        }
    }


}
