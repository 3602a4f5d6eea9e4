// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.data;

/**
 * A bar: one value, or a stack of values whose sum is the bar's value.
 */
public class BarEntry extends Entry {

	private final float[] mVals;

	public BarEntry(float[] vals, int xIndex, Object data) {
		super(sum(vals), xIndex, data);
		mVals = vals;
	}

	public BarEntry(float val, int xIndex) {
		super(val, xIndex, null);
		mVals = null;
	}

	/** The stack values, bottom first, or null for a single-value bar. */
	public float[] getVals() {
		return mVals;
	}

	private static float sum(float[] vals) {
		float sum = 0f;
		for (float val : vals)
			sum += val;
		return sum;
	}
}
