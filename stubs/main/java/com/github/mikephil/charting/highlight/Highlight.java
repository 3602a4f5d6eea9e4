// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.highlight;

/**
 * The value a touch selected: the index of its data set.
 */
public class Highlight {

	private final int mDataSetIndex;

	public Highlight(int dataSetIndex) {
		mDataSetIndex = dataSetIndex;
	}

	public int getDataSetIndex() {
		return mDataSetIndex;
	}
}
