// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

/**
 * One value at an x index, with optional data of the caller's (e.g. its time label).
 */
public class Entry {

	private final float mVal;
	private final int mXIndex;
	private final Object mData;

	public Entry(float val, int xIndex, Object data) {
		mVal = val;
		mXIndex = xIndex;
		mData = data;
	}

	public float getVal() {
		return mVal;
	}

	public int getXIndex() {
		return mXIndex;
	}

	public Object getData() {
		return mData;
	}
}
