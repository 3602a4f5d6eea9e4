// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The data of a BarChart.
 */
public class BarData extends ChartData<BarDataSet> {

	public BarData(List<String> xVals, BarDataSet dataSet) {
		super(xVals, dataSet);
	}
}
