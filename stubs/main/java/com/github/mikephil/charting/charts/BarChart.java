// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Bars from 0 to each value; a stacked entry's values are drawn one above the other in the data
 * set's colours, in stack order.
 */
public class BarChart extends Chart<BarData> {

	private boolean mDrawValueAboveBar = true;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Taken and ignored by the plain drawing. */
	public void setDrawBarShadow(boolean enabled) {
	}

	public void setDrawValueAboveBar(boolean enabled) {
		mDrawValueAboveBar = enabled;
		invalidate();
	}

	@Override
	protected void drawData(Canvas canvas) {
		mRenderPaint.setStyle(Paint.Style.FILL);
		for (BarDataSet set : mData.getDataSets()) {
			float halfWidth = slotWidth() * (1f - set.getBarSpacePercent() / 100f) / 2f;
			List<BarEntry> entries = set.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				BarEntry e = entries.get(i);
				float x = xPosition(e.getXIndex());
				float[] vals = e.getVals();
				if (vals == null) {
					mRenderPaint.setColor(set.getColor(i));
					drawBar(canvas, x, halfWidth, 0f, e.getVal());
				} else {
					float base = 0f;
					for (int k = 0; k < vals.length; k++) {
						mRenderPaint.setColor(set.getColor(k));
						drawBar(canvas, x, halfWidth, base, base + vals[k]);
						base += vals[k];
					}
				}
			}
		}
	}

	private void drawBar(Canvas canvas, float x, float halfWidth, float from, float to) {
		float y1 = yPosition(from);
		float y2 = yPosition(to);
		canvas.drawRect(x - halfWidth, Math.min(y1, y2), x + halfWidth, Math.max(y1, y2), mRenderPaint);
	}

	@Override
	protected float valueY(Entry e) {
		if (mDrawValueAboveBar)
			return super.valueY(e);
		return yPosition(e.getVal()) + dp(4f) - mTextPaint.ascent();
	}
}
