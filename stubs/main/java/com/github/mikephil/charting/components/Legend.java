// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

/**
 * One row of colour squares with the data set's (or stacks') labels, above or below the chart.
 */
public class Legend extends ComponentBase {

	public enum LegendPosition {
		ABOVE_CHART_LEFT, BELOW_CHART_LEFT
	}

	public enum LegendForm {
		SQUARE
	}

	private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
	private float mFormSize = 8f;
	private float mXEntrySpace = 6f;

	public void setPosition(LegendPosition position) {
		mPosition = position;
	}

	public LegendPosition getPosition() {
		return mPosition;
	}

	/** Taken and ignored by the plain drawing. */
	public void setForm(LegendForm form) {
	}

	/** Size of the colour square in dp. */
	public void setFormSize(float size) {
		mFormSize = size;
	}

	public float getFormSize() {
		return mFormSize;
	}

	/** Space between two legend entries in dp. */
	public void setXEntrySpace(float space) {
		mXEntrySpace = space;
	}

	public float getXEntrySpace() {
		return mXEntrySpace;
	}
}
