// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Bars; stacked bars take their colours in stack order and may name each stack for the legend.
 */
public class BarDataSet extends DataSet<BarEntry> {

	private float mBarSpacePercent = 15f;
	private String[] mStackLabels;

	public BarDataSet(List<BarEntry> yVals, String label) {
		super(yVals, label);
	}

	/** Space between bars in percent of a bar's slot; below 0 the bars overlap. */
	public void setBarSpacePercent(float percent) {
		mBarSpacePercent = percent;
	}

	public float getBarSpacePercent() {
		return mBarSpacePercent;
	}

	public void setStackLabels(String[] labels) {
		mStackLabels = labels;
	}

	public String[] getStackLabels() {
		return mStackLabels;
	}
}
