// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled series of entries with its colours.
 */
public abstract class DataSet<T extends Entry> {

	private final List<T> mEntries;
	private final String mLabel;
	private final List<Integer> mColors = new ArrayList<Integer>();
	private boolean mDrawValues = true;

	public DataSet(List<T> entries, String label) {
		mEntries = entries;
		mLabel = label;
		mColors.add(Color.rgb(140, 234, 255));
	}

	public List<T> getEntries() {
		return mEntries;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColor(int color) {
		mColors.clear();
		mColors.add(color);
	}

	public void setColors(int[] colors) {
		mColors.clear();
		for (int color : colors)
			mColors.add(color);
	}

	/** The colour for index (an entry or a stack index), cycling through the colours set. */
	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}
}
