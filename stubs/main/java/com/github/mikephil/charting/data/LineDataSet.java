// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * A line through its entries, optionally filled below and with circles on the values.
 */
public class LineDataSet extends DataSet<Entry> {

	private boolean mDrawCircles = true;
	private boolean mDrawFilled = false;
	private int mFillColor = Color.rgb(140, 234, 255);
	private int mHighLightColor = Color.rgb(255, 187, 115);
	private boolean mDrawHorizontalHighlightIndicator = true;
	private boolean mDrawVerticalHighlightIndicator = true;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled() {
		return mDrawCircles;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public boolean isDrawFilledEnabled() {
		return mDrawFilled;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	public int getHighLightColor() {
		return mHighLightColor;
	}

	public void setDrawHorizontalHighlightIndicator(boolean enabled) {
		mDrawHorizontalHighlightIndicator = enabled;
	}

	public boolean isHorizontalHighlightIndicatorEnabled() {
		return mDrawHorizontalHighlightIndicator;
	}

	public void setDrawVerticalHighlightIndicator(boolean enabled) {
		mDrawVerticalHighlightIndicator = enabled;
	}

	public boolean isVerticalHighlightIndicatorEnabled() {
		return mDrawVerticalHighlightIndicator;
	}
}
