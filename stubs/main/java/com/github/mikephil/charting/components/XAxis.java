// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The x axis: the data's x labels, drawn below the values.
 */
public class XAxis extends AxisBase {

	public enum XAxisPosition {
		BOTTOM
	}

	private int mSpaceBetweenLabels = 4;

	/** Taken and ignored by the plain drawing. */
	public void setPosition(XAxisPosition position) {
	}

	/** The least space between two drawn labels, in characters; labels that would crowd are skipped. */
	public void setSpaceBetweenLabels(int characters) {
		mSpaceBetweenLabels = characters;
	}

	public int getSpaceBetweenLabels() {
		return mSpaceBetweenLabels;
	}
}
