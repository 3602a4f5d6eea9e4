// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart's x labels and data sets, and how values drawn on it look.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

	private final List<String> mXVals;
	private final List<T> mDataSets = new ArrayList<T>();
	private float mValueTextSize = 10f;
	private Typeface mValueTypeface;
	private int mValueTextColor = Color.BLACK;
	private ValueFormatter mValueFormatter;

	public ChartData(List<String> xVals, T dataSet) {
		mXVals = xVals;
		mDataSets.add(dataSet);
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	/**
	 * The minimum and maximum are found again from every entry on each call, so entries changed
	 * after construction count at once; the library works them out once and updates them only when
	 * told the data changed.
	 */
	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T set : mDataSets)
			for (Entry e : set.getEntries())
				min = Math.min(min, e.getVal());
		return min == Float.MAX_VALUE ? 0f : min;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T set : mDataSets)
			for (Entry e : set.getEntries())
				max = Math.max(max, e.getVal());
		return max == -Float.MAX_VALUE ? 0f : max;
	}

	/** Text size in dp. */
	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public void setValueTypeface(Typeface typeface) {
		mValueTypeface = typeface;
	}

	public Typeface getValueTypeface() {
		return mValueTypeface;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public int getValueTextColor() {
		return mValueTextColor;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return mValueFormatter;
	}
}
