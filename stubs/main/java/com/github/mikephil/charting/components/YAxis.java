// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

/**
 * A y axis (left or right): evenly spaced value labels beside the values.
 */
public class YAxis extends AxisBase {

	public enum YAxisLabelPosition {
		OUTSIDE_CHART
	}

	private int mLabelCount = 6;

	/** Taken and ignored by the plain drawing. */
	public void setPosition(YAxisLabelPosition position) {
	}

	/** force asks for exactly count labels; the stand-in always draws count labels. */
	public void setLabelCount(int count, boolean force) {
		mLabelCount = count;
	}

	public int getLabelCount() {
		return mLabelCount;
	}
}
