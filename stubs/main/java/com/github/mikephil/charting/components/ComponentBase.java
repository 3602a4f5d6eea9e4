// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * What axes and the legend share: shown or not, and their text.
 */
public abstract class ComponentBase {

	private boolean mEnabled = true;
	private Typeface mTypeface;
	private float mTextSize = 10f;
	private int mTextColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}

	/** Text size in dp. */
	public void setTextSize(float size) {
		mTextSize = size;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}
}
