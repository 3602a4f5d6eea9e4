// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * A polyline through each data set's entries in the data set's colour, filled down to 0 when asked;
 * the selected value gets highlight lines in the data set's highlight colour.
 */
public class LineChart extends Chart<LineData> {

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawData(Canvas canvas) {
		for (LineDataSet set : mData.getDataSets()) {
			List<Entry> entries = set.getEntries();
			if (entries.isEmpty())
				continue;
			Path line = new Path();
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				if (i == 0)
					line.moveTo(xPosition(e.getXIndex()), yPosition(e.getVal()));
				else
					line.lineTo(xPosition(e.getXIndex()), yPosition(e.getVal()));
			}
			if (set.isDrawFilledEnabled()) {
				Path fill = new Path(line);
				// The fill always closes down to y 0 here; the library's default fill formatter
				// fills to 0 only when the set's values span zero, and otherwise fills to the axis
				// minimum or maximum.
				fill.lineTo(xPosition(entries.get(entries.size() - 1).getXIndex()), yPosition(0f));
				fill.lineTo(xPosition(entries.get(0).getXIndex()), yPosition(0f));
				fill.close();
				mRenderPaint.setStyle(Paint.Style.FILL);
				mRenderPaint.setColor(set.getFillColor());
				mRenderPaint.setAlpha(85);
				canvas.drawPath(fill, mRenderPaint);
			}
			mRenderPaint.setStyle(Paint.Style.STROKE);
			mRenderPaint.setStrokeWidth(dp(1.5f));
			mRenderPaint.setColor(set.getColor(0));
			canvas.drawPath(line, mRenderPaint);
			if (set.isDrawCirclesEnabled()) {
				mRenderPaint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < entries.size(); i++) {
					// Circles take the data set's line colours here; the library's LineDataSet
					// keeps separate circle colours for them.
					mRenderPaint.setColor(set.getColor(i));
					canvas.drawCircle(xPosition(entries.get(i).getXIndex()), yPosition(entries.get(i).getVal()), dp(3f),
							mRenderPaint);
				}
			}
		}
	}

	@Override
	protected void drawHighlight(Canvas canvas, Highlight highlight, Entry entry) {
		LineDataSet set = mData.getDataSets().get(highlight.getDataSetIndex());
		RectF content = mViewPortHandler.getContentRect();
		float x = xPosition(entry.getXIndex());
		float y = yPosition(entry.getVal());
		mRenderPaint.setStyle(Paint.Style.STROKE);
		mRenderPaint.setStrokeWidth(dp(1f));
		mRenderPaint.setColor(set.getHighLightColor());
		if (set.isVerticalHighlightIndicatorEnabled())
			canvas.drawLine(x, content.top, x, content.bottom, mRenderPaint);
		if (set.isHorizontalHighlightIndicatorEnabled())
			canvas.drawLine(content.left, y, content.right, y, mRenderPaint);
	}
}
