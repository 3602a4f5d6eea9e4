/*
 * Draws a progress ring with a label. The constructor reads the layout attributes once and stores
 * -1 for any size left unset; onDraw resolves those against the current width and height each time
 * it runs. Each draw paints three concentric strokes (the road and its inner and outer edges),
 * then an arc over the road that sweeps the percentage of 360 degrees, then the text.
 * changePercentage is the only public way to change what is shown, and it schedules a redraw.
 */
package com.evlelor.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring ("road") with an arc loaded over it for a percentage and a text in it, e.g. the reminder
 * interval. Sizes left out of the layout (centre, radii, text location) follow the view's size.
 */
public class CircleRoadProgressForReminder extends View {

	/**
	 * A negative value means the attribute was not given, and onDraw falls back to the view's
	 * centre.
	 */
	private float centerX, centerY;
	private int roadColor, roadInnerCircleColor, roadOuterCircleColor, arcLoadingColor, textColor;
	private float roadStrokeWidth, roadRadius;
	private float roadInnerCircleStrokeWidth, roadInnerCircleRadius;
	private float roadOuterCircleStrokeWidth, roadOuterCircleRadius;
	private float arcLoadingStrokeWidth, arcLoadingDashLength, arcLoadingDistanceBetweenDashes, arcLoadingStartAngle;
	private float textLocationX, textLocationY, textSize;

	private int percentage = 0;
	private String text = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleRoadProgressForReminder(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleRoadProgressWidget);
		centerX = a.getDimension(R.styleable.CircleRoadProgressWidget_circleCenterPointX, -1);
		centerY = a.getDimension(R.styleable.CircleRoadProgressWidget_circleCenterPointY, -1);
		roadColor = a.getColor(R.styleable.CircleRoadProgressWidget_roadColor, 0xFFDDDDDD);
		roadStrokeWidth = a.getDimension(R.styleable.CircleRoadProgressWidget_roadStrokeWidth, 12 * density);
		roadRadius = a.getDimension(R.styleable.CircleRoadProgressWidget_roadRadius, -1);
		roadInnerCircleColor = a.getColor(R.styleable.CircleRoadProgressWidget_roadInnerCircleColor, 0xFFAAAAAA);
		roadInnerCircleStrokeWidth = a.getDimension(R.styleable.CircleRoadProgressWidget_roadInnerCircleStrokeWidth, density);
		roadInnerCircleRadius = a.getDimension(R.styleable.CircleRoadProgressWidget_roadInnerCircleRadius, -1);
		roadOuterCircleColor = a.getColor(R.styleable.CircleRoadProgressWidget_roadOuterCircleColor, 0xFFAAAAAA);
		roadOuterCircleStrokeWidth = a.getDimension(R.styleable.CircleRoadProgressWidget_roadOuterCircleStrokeWidth, density);
		roadOuterCircleRadius = a.getDimension(R.styleable.CircleRoadProgressWidget_roadOuterCircleRadius, -1);
		arcLoadingColor = a.getColor(R.styleable.CircleRoadProgressWidget_arcLoadingColor, 0xFF1E88E5);
		// Defaults to the road's width, so the arc exactly covers the road it runs along.
		arcLoadingStrokeWidth = a.getDimension(R.styleable.CircleRoadProgressWidget_arcLoadingStrokeWidth, roadStrokeWidth);
		// A dash length of 0 keeps the arc solid, because onDraw only adds a dash effect when this
		// is positive.
		arcLoadingDashLength = a.getDimension(R.styleable.CircleRoadProgressWidget_arcLoadingDashLength, 0);
		arcLoadingDistanceBetweenDashes = a.getDimension(R.styleable.CircleRoadProgressWidget_arcLoadingDistanceBetweenDashes, 0);
		// Canvas angles run clockwise from 3 o'clock, so the default of -90 starts the arc at 12
		// o'clock.
		arcLoadingStartAngle = a.getFloat(R.styleable.CircleRoadProgressWidget_arcLoadingStartAngle, -90);
		textLocationX = a.getDimension(R.styleable.CircleRoadProgressWidget_textLocationX, -1);
		textLocationY = a.getDimension(R.styleable.CircleRoadProgressWidget_textLocationY, -1);
		textColor = a.getColor(R.styleable.CircleRoadProgressWidget_textColor, 0xFF333333);
		// The default uses scaledDensity, so it follows the user's font-size setting as well as
		// the screen density.
		textSize = a.getDimension(R.styleable.CircleRoadProgressWidget_textSize,
				18 * getResources().getDisplayMetrics().scaledDensity);
		// Recycle comes only after every attribute read, because the TypedArray must not be used
		// once it is returned.
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Loads the arc to percentage (0-100) of the ring and shows text in it.
	 */
	public void changePercentage(int percentage, String text) {
		this.percentage = percentage;
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = centerX >= 0 ? centerX : getWidth() / 2f;
		float cy = centerY >= 0 ? centerY : getHeight() / 2f;
		// With an unset radius, the ring fits the shorter side less one stroke width. For example,
		// in a 200x300 px view with a 24 px stroke, r = 100 - 24 = 76.
		float r = roadRadius >= 0 ? roadRadius : Math.min(getWidth(), getHeight()) / 2f - roadStrokeWidth;

		// The same paint draws every stroke, so the dash effect from the previous draw's arc must
		// be cleared before the road is drawn.
		paint.setPathEffect(null);
		paint.setColor(roadColor);
		paint.setStrokeWidth(roadStrokeWidth);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(roadInnerCircleColor);
		paint.setStrokeWidth(roadInnerCircleStrokeWidth);
		// A stroke is centred on its radius, so r - width/2 puts the inner edge line on the road's
		// inner border, and r + width/2 puts the outer one on its outer border.
		canvas.drawCircle(cx, cy, roadInnerCircleRadius >= 0 ? roadInnerCircleRadius : r - roadStrokeWidth / 2, paint);
		paint.setColor(roadOuterCircleColor);
		paint.setStrokeWidth(roadOuterCircleStrokeWidth);
		canvas.drawCircle(cx, cy, roadOuterCircleRadius >= 0 ? roadOuterCircleRadius : r + roadStrokeWidth / 2, paint);

		paint.setColor(arcLoadingColor);
		paint.setStrokeWidth(arcLoadingStrokeWidth);
		if (arcLoadingDashLength > 0) {
			paint.setPathEffect(new DashPathEffect(
					new float[] { arcLoadingDashLength, arcLoadingDistanceBetweenDashes }, 0));
		}
		// The sweep is a share of a full turn: 25 percent gives 360 * 25 / 100 = 90 degrees, a
		// quarter ring.
		canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), arcLoadingStartAngle, 360f * percentage / 100,
				false, paint);

		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		float tx = textLocationX >= 0 ? textLocationX : cx;
		// ascent is negative and descent positive, so subtracting their half-sum centres the
		// glyphs on cy. For example, ascent -28 and descent 7 give a baseline at cy + 10.5.
		float ty = textLocationY >= 0 ? textLocationY : cy - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, tx, ty, textPaint);
	}
}
