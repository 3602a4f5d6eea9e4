// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What the x and y axes share.
 */
public abstract class AxisBase extends ComponentBase {

	private int mAxisLineColor = Color.GRAY;
	private boolean mDrawLabels = true;

	public void setAxisLineColor(int color) {
		mAxisLineColor = color;
	}

	public int getAxisLineColor() {
		return mAxisLineColor;
	}

	/** Taken and ignored by the plain drawing. */
	public void setDrawGridLines(boolean enabled) {
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return mDrawLabels;
	}
}
