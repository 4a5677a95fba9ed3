/*
 * Draws a striped bar along y = 0: four 10 px white segments alternate with three equal blue
 * segments spanning the view's width. An endless translate animation, started during construction,
 * slides the whole view from -50 to +50 px every 250 ms.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ZebraLine extends View {

	Paint mWhite = null, mBlue = null;

	static final int WIDTH = 10, HEIGHT = 10;

	Animation mAnimation;

	public ZebraLine(Context context) {
		super(context);
		init(context);
	}

	public ZebraLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ZebraLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		mWhite = new Paint();
		mWhite.setStrokeWidth(WIDTH);
		mWhite.setAntiAlias(true);
		mWhite.setColor(Color.WHITE);
		mWhite.setStyle(Paint.Style.STROKE);
		mBlue = new Paint();
		mBlue.setStrokeWidth(WIDTH);
		mBlue.setAntiAlias(true);
		mBlue.setColor(0xff0099FF);
		mBlue.setStyle(Paint.Style.STROKE);
		// fillAfter keeps the final offset, and RESTART jumps back to -50 on each repeat.
		mAnimation = new TranslateAnimation(-50.0f, 50.0f, 0, 0);
		mAnimation.setFillAfter(true);
		mAnimation.setDuration(250);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.RESTART);
		startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: width 340 gives (340 - 40) / 3 = 100, so the segments end at 10, 110, 120, 220,
		// 230, 330 and 340. With width 341 the remainder leaves 1 px undrawn at the right.
		int cellWidth = (getWidth() - (4 * WIDTH)) / 3;
		canvas.drawLine(0, 0, WIDTH, 0, mWhite);
		int offset = WIDTH;
		float startX = offset;
		offset += cellWidth;
		canvas.drawLine(startX, 0, offset, 0, mBlue);
		startX = offset;
		offset += WIDTH;
		canvas.drawLine(startX, 0, offset, 0, mWhite);
		startX = offset;
		offset += cellWidth;
		canvas.drawLine(startX, 0, offset, 0, mBlue);
		startX = offset;
		offset += WIDTH;
		canvas.drawLine(startX, 0, offset, 0, mWhite);
		startX = offset;
		offset += cellWidth;
		canvas.drawLine(startX, 0, offset, 0, mBlue);
		startX = offset;
		offset += WIDTH;
		canvas.drawLine(startX, 0, offset, 0, mWhite);
	}
}
