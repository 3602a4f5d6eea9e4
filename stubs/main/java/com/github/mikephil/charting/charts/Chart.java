// Stand-in for MPAndroidChart 2.x (a chart renderer not served here): holds only what the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * What the bar and line charts share: settings, axes, legend, x labels, values, the marker view and
 * tapping. Entry i sits in the middle of the i-th of equal slots across the content area; values are
 * scaled from min(0, smallest) to the largest. A touch (ACTION_UP) in the content area selects the
 * entry nearest the touch x and refreshes the marker view, which is then drawn at that value; a touch
 * elsewhere, or on a chart without entries, clears the selection.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends ViewGroup {

	private static final DecimalFormat AXIS_FORMAT = new DecimalFormat("###,###,##0.#");

	protected T mData;
	private String mDescription = "";
	private boolean mDrawMarkerViews = true;
	private MarkerView mMarkerView;
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mPhaseY = 1f;
	private float mYMin;
	private float mYMax = 1f;
	private Highlight mHighlight;
	private Entry mHighlightedEntry;

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setData(T data) {
		mData = data;
		mHighlight = null;
		mHighlightedEntry = null;
		invalidate();
	}

	public void setDescription(String description) {
		mDescription = description;
		invalidate();
	}

	// The plain drawing has no zoom, drag, scaling or grid background: these settings are taken and ignored.
	public void setPinchZoom(boolean enabled) {
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setDragDecelerationEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setDrawMarkerViews(boolean enabled) {
		mDrawMarkerViews = enabled;
	}

	public void setMarkerView(MarkerView markerView) {
		mMarkerView = markerView;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Legend getLegend() {
		return mLegend;
	}

	/** Grows the values from 0 to their height over durationMillis. */
	public void animateY(int durationMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseY = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			selectNearest(event.getX());
		return true;
	}

	private void selectNearest(float x) {
		calculateOffsets();
		RectF content = mViewPortHandler.getContentRect();
		Entry nearest = null;
		int nearestSet = -1;
		if (mData != null && x >= content.left && x <= content.right) {
			float best = Float.MAX_VALUE;
			List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
			for (int d = 0; d < sets.size(); d++) {
				for (Entry e : sets.get(d).getEntries()) {
					float distance = Math.abs(xPosition(e.getXIndex()) - x);
					if (distance < best) {
						best = distance;
						nearest = e;
						nearestSet = d;
					}
				}
			}
		}
		if (nearest == null) {
			mHighlight = null;
			mHighlightedEntry = null;
		} else {
			mHighlight = new Highlight(nearestSet);
			mHighlightedEntry = nearest;
			if (mMarkerView != null)
				mMarkerView.refreshContent(nearest, mHighlight);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// the chart draws everything itself and lays out no children
	}

	@Override
	protected void onDraw(Canvas canvas) {
		calculateOffsets();
		// With no data this stub draws nothing, unlike MPAndroidChart, which draws its no-data
		// text.
		if (mData == null)
			return;
		drawXAxis(canvas);
		drawYAxis(canvas, mAxisLeft, true);
		drawYAxis(canvas, mAxisRight, false);
		drawData(canvas);
		if (mHighlight != null)
			drawHighlight(canvas, mHighlight, mHighlightedEntry);
		drawValues(canvas);
		drawLegend(canvas);
		drawDescription(canvas);
		if (mHighlight != null && mDrawMarkerViews && mMarkerView != null)
			mMarkerView.draw(canvas, xPosition(mHighlightedEntry.getXIndex()), yPosition(mHighlightedEntry.getVal()));
	}

	/** Draws the data sets in the content area. */
	protected abstract void drawData(Canvas canvas);

	/** Marks the selected value; nothing by default. */
	protected void drawHighlight(Canvas canvas, Highlight highlight, Entry entry) {
	}

	/** The baseline of an entry's value text; mTextPaint is set up for values. */
	protected float valueY(Entry e) {
		return yPosition(e.getVal()) - dp(4f);
	}

	protected float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	protected float slotWidth() {
		int count = Math.max(1, mData.getXVals().size());
		return mViewPortHandler.getContentRect().width() / count;
	}

	protected float xPosition(int xIndex) {
		return mViewPortHandler.getContentRect().left + (xIndex + 0.5f) * slotWidth();
	}

	protected float yPosition(float value) {
		RectF content = mViewPortHandler.getContentRect();
		return content.bottom - (value * mPhaseY - mYMin) * content.height() / (mYMax - mYMin);
	}

	private void calculateOffsets() {
		float pad = dp(4f);
		float left = pad;
		float top = pad;
		float right = getWidth() - pad;
		float bottom = getHeight() - pad;
		if (mData != null) {
			// The range ends at the largest value with no extra room above it, unlike
			// MPAndroidChart's y axis, which adds a top space by default.
			mYMin = Math.min(0f, mData.getYMin());
			mYMax = Math.max(mData.getYMax(), mYMin);
			if (mYMax == mYMin)
				mYMax = mYMin + 1f;
			if (mLegend.isEnabled()) {
				float rowHeight = legendRowHeight() + pad;
				if (mLegend.getPosition() == LegendPosition.ABOVE_CHART_LEFT)
					top += rowHeight;
				else
					bottom -= rowHeight;
			}
			if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
				applyText(mXAxis);
				bottom -= textHeight() + pad;
			}
			if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled())
				left += axisLabelWidth(mAxisLeft) + pad;
			if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled())
				right -= axisLabelWidth(mAxisRight) + pad;
		}
		mViewPortHandler.setContent(left, top, Math.max(left, right), Math.max(top, bottom));
	}

	private void applyText(ComponentBase component) {
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextSize(dp(component.getTextSize()));
		mTextPaint.setTypeface(component.getTypeface());
		mTextPaint.setColor(component.getTextColor());
	}

	private float textHeight() {
		return mTextPaint.descent() - mTextPaint.ascent();
	}

	private float axisLabelWidth(YAxis axis) {
		applyText(axis);
		float widest = 0f;
		for (int i = 0; i < axis.getLabelCount(); i++)
			widest = Math.max(widest, mTextPaint.measureText(axisLabel(axis, i)));
		return widest;
	}

	/** The i-th of the axis' evenly spaced labels, from the smallest value up. */
	private String axisLabel(YAxis axis, int i) {
		return AXIS_FORMAT.format(mYMin + (mYMax - mYMin) * i / Math.max(1, axis.getLabelCount() - 1));
	}

	private float legendRowHeight() {
		applyText(mLegend);
		return Math.max(dp(mLegend.getFormSize()), textHeight());
	}

	private void drawXAxis(Canvas canvas) {
		if (!mXAxis.isEnabled())
			return;
		RectF content = mViewPortHandler.getContentRect();
		mRenderPaint.setStyle(Paint.Style.STROKE);
		mRenderPaint.setStrokeWidth(dp(1f));
		mRenderPaint.setColor(mXAxis.getAxisLineColor());
		canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mRenderPaint);
		List<String> labels = mData.getXVals();
		if (!mXAxis.isDrawLabelsEnabled() || labels.isEmpty())
			return;
		applyText(mXAxis);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		float widest = 0f;
		for (String label : labels)
			widest = Math.max(widest, mTextPaint.measureText(label));
		float space = mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("h");
		int every = Math.max(1, (int) Math.ceil((widest + space) / slotWidth()));
		float y = content.bottom + dp(4f) - mTextPaint.ascent();
		// each label kept whole inside the chart's left and right edges
		for (int i = 0; i < labels.size(); i += every) {
			float half = mTextPaint.measureText(labels.get(i)) / 2;
			canvas.drawText(labels.get(i), Math.max(half, Math.min(xPosition(i), getWidth() - half)), y, mTextPaint);
		}
	}

	private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
		if (!axis.isEnabled())
			return;
		RectF content = mViewPortHandler.getContentRect();
		float x = leftSide ? content.left : content.right;
		mRenderPaint.setStyle(Paint.Style.STROKE);
		mRenderPaint.setStrokeWidth(dp(1f));
		mRenderPaint.setColor(axis.getAxisLineColor());
		canvas.drawLine(x, content.top, x, content.bottom, mRenderPaint);
		if (!axis.isDrawLabelsEnabled())
			return;
		applyText(axis);
		mTextPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
		float textX = leftSide ? x - dp(4f) : x + dp(4f);
		int steps = Math.max(1, axis.getLabelCount() - 1);
		for (int i = 0; i < axis.getLabelCount(); i++) {
			float y = content.bottom - content.height() * i / steps;
			canvas.drawText(axisLabel(axis, i), textX, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2f,
					mTextPaint);
		}
	}

	private void drawValues(Canvas canvas) {
		ValueFormatter formatter = mData.getValueFormatter();
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextSize(dp(mData.getValueTextSize()));
		mTextPaint.setTypeface(mData.getValueTypeface());
		mTextPaint.setColor(mData.getValueTextColor());
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
		for (int d = 0; d < sets.size(); d++) {
			if (!sets.get(d).isDrawValuesEnabled())
				continue;
			for (Entry e : sets.get(d).getEntries()) {
				String text = formatter != null
						? formatter.getFormattedValue(e.getVal(), e, d, mViewPortHandler)
						: String.valueOf(e.getVal());
				canvas.drawText(text, xPosition(e.getXIndex()), valueY(e), mTextPaint);
			}
		}
	}

	/** One row: a colour square and a label per data set, or per stack where stacks are named. */
	private void drawLegend(Canvas canvas) {
		if (!mLegend.isEnabled())
			return;
		float rowHeight = legendRowHeight();
		float form = dp(mLegend.getFormSize());
		float top = mLegend.getPosition() == LegendPosition.ABOVE_CHART_LEFT ? dp(4f)
				: getHeight() - dp(4f) - rowHeight;
		float x = mViewPortHandler.getContentRect().left;
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mRenderPaint.setStyle(Paint.Style.FILL);
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			String[] labels = set instanceof BarDataSet && ((BarDataSet) set).getStackLabels() != null
					? ((BarDataSet) set).getStackLabels() : new String[] { set.getLabel() };
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] == null || labels[i].isEmpty())
					continue;
				mRenderPaint.setColor(set.getColor(i));
				float formTop = top + (rowHeight - form) / 2f;
				canvas.drawRect(x, formTop, x + form, formTop + form, mRenderPaint);
				x += form + dp(4f);
				canvas.drawText(labels[i], x, top + (rowHeight - textHeight()) / 2f - mTextPaint.ascent(), mTextPaint);
				x += mTextPaint.measureText(labels[i]) + dp(mLegend.getXEntrySpace());
			}
		}
	}

	private void drawDescription(Canvas canvas) {
		if (mDescription == null || mDescription.isEmpty())
			return;
		RectF content = mViewPortHandler.getContentRect();
		mTextPaint.setTextSize(dp(8f));
		mTextPaint.setTypeface(null);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(mDescription, content.right - dp(4f), content.bottom - dp(4f), mTextPaint);
	}
}
