// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The area of a chart view the data is drawn in (the view minus axis labels and legend).
 */
public class ViewPortHandler {

	private final RectF mContentRect = new RectF();

	public void setContent(float left, float top, float right, float bottom) {
		mContentRect.set(left, top, right, bottom);
	}

	public RectF getContentRect() {
		return mContentRect;
	}
}
