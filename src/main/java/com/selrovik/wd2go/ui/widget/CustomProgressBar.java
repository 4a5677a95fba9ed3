/*
 * Draws a rounded-rectangle progress bar whose filled width is position / (max - min) of the
 * view's width. Measurement sizes the view from its 12 px text paint in horizontal mode and from
 * the min–max range in vertical mode. Drawing calls the empty onDrawBackground hook first, so a
 * subclass can paint behind the fill.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressBar extends View {
	public static final int HORIZONTAL = 0x0000;
	public static final int VERTICAL = 0x0001;
	/**
	 * initProgressBar sets the defaults: horizontal, range 0 to 100, position 0.
	 */
	private int min, max, position, backgroundColor, foregroundColor, textColor, orientation;
	private Paint paint, backgroundPaint;
	private String processingText;
	private float radius = 2.5f;
	private RectF rect;

	public CustomProgressBar(Context context) {
		super(context);
		initProgressBar();
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initProgressBar();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mWidth = MeasureWidth(widthMeasureSpec);
		int mHeight = MeasureHeight(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * Horizontal: text line height plus vertical padding plus 5, capped at the spec size.
	 * Vertical: the range max - min, capped the same way; for example range 0 to 100 inside a 300
	 * px spec gives 100.
	 */
	private int MeasureHeight(int measureSpec) {
		int res = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		if (orientation == HORIZONTAL) {
			float textHeight = paint.descent() - paint.ascent();
			res = (int) (textHeight);
			res+=getPaddingTop()+getPaddingBottom();
			res += 5;
			res = Math.min(specSize, res);
		} else {
			res = Math.min(specSize, (max - min));
		}
		return res;
	}

	/**
	 * Horizontal width stays at the spec size when the mode is EXACTLY or no text is set;
	 * otherwise it is text width plus horizontal padding plus 20, capped. Vertical width is 20, or
	 * the spec size if smaller.
	 */
	private int MeasureWidth(int measureSpec) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);
		int res = specSize;
		if (orientation == HORIZONTAL) {
			if (specMode != MeasureSpec.EXACTLY && processingText != null) {
				float textWidth = paint.measureText(processingText);
				res = (int) textWidth;
				res+=getPaddingLeft()+getPaddingRight();
				res += 20;
				res = Math.min(specSize, res);
			}
		} else {
			res = 20;
			res = Math.min(specSize, res);
		}
		return res;
	}

	private void initProgressBar() {
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		paint = new Paint();
		paint.setTextSize(12f);
		paint.setStyle(Paint.Style.FILL);

		orientation = HORIZONTAL;
		min = 0;
		max = 100;

		backgroundColor = 0x5D605D00;
		foregroundColor = 0xFF9977FF;
		textColor = 0xFFFFFFFF;
		position = 0;

		backgroundPaint.setColor(backgroundColor);
		paint.setColor(foregroundColor);
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
		paint.setColor(foregroundColor);
	}

	protected void onDraw(Canvas canvas) {
		onDrawBackground(canvas);
		paint.setColor(foregroundColor);
		// The float cast avoids integer division: position 25 of range 0 to 100 on a 200 px view
		// gives 25 / 100 * 200 = 50 px.
		float progressPosition = (float) position / (max - min) * getWidth();
		rect = new RectF(0, 0, progressPosition, getHeight());
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	protected void onDrawBackground(Canvas canvas) {
	}

	public final String getProcessingText() {
		return processingText;
	}

	public final void setProcessingText(String processingText) {
		this.processingText = processingText;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public final void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		backgroundPaint.setColor(backgroundColor);
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public final int getProgress() {
		return position;
	}

	/**
	 * Only this setter calls invalidate(); the color, range and text setters take effect at the
	 * next redraw.
	 */
	public final void setProgress(int position) {
		this.position = position;
		invalidate();
	}

	public final int getMin() {
		return min;
	}

	public final void setMin(int min) {
		this.min = min;
	}

	public final int getMax() {
		return max;
	}

	public final void setMax(int max) {
		this.max = max;
	}

	/**
	 * No relayout is requested, so the new orientation applies at the next measure pass.
	 */
	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
