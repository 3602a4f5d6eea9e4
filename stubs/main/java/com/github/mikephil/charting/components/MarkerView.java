// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A popup the chart draws at the selected value, built from the given layout.
 */
public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	/** Called when a value is selected, to show it in the popup's views. */
	public abstract void refreshContent(Entry e, Highlight highlight);

	/** Offset of the popup's left edge from the value's x position, in pixels. */
	public abstract int getXOffset(float xpos);

	/** Offset of the popup's top edge from the value's y position, in pixels. */
	public abstract int getYOffset(float ypos);

	/**
	 * Measures and lays the popup out at its own size, then draws it at the value's position, kept
	 * inside the chart (the canvas's clip).
	 */
	public void draw(Canvas canvas, float posx, float posy) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		Rect chart = canvas.getClipBounds();
		float x = Math.max(chart.left, Math.min(posx + getXOffset(posx), chart.right - getWidth()));
		float y = Math.max(chart.top, Math.min(posy + getYOffset(posy), chart.bottom - getHeight()));
		canvas.save();
		canvas.translate(x, y);
		draw(canvas);
		canvas.restore();
	}
}
