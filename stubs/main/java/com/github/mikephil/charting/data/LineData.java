// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The data of a LineChart.
 */
public class LineData extends ChartData<LineDataSet> {

	public LineData(List<String> xVals, LineDataSet dataSet) {
		super(xVals, dataSet);
	}
}
