/*
 * Stand-in for AChartEngine 1.2.0 (not served by any registry): the pie chart that
 * AChartEnginePieChartActivity and CustomPieChart use, drawn from its series.
 */
package org.achartengine.renderer;

import java.io.Serializable;

public class SimpleSeriesRenderer implements Serializable {
    private int color = 0xFF0000FF;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
