/*
 * Draws a bitmap centered in a square view, turned to -90 degrees when checked and back to 0 when
 * unchecked. setChecked is the entry point. With animation on, it posts mRotateTask, which moves
 * mDegress by STEP_DEGRESS every DURATION milliseconds on mHandler. Each step goes through
 * drawIcon, which rebuilds the rotation matrix and redraws. The view asks for a square of the
 * bitmap's larger side, and onSizeChanged rescales the bitmap to the final size so onDraw can
 * center it by translation.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.BitmapUtils;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class RotetedSwitchButton extends View {
	private static final long				DURATION	= 40L;															// millis seconds
	private static final int				STEP_DEGRESS = 10;
	private static final String				tag			= Log.getTag(RotetedSwitchButton.class);

	private Bitmap 							mIcon;
	private Paint 							mPaint;
	private Matrix 							mMatrix;
	/**
	 * Angle the animation stops at: -90 when checked, 0 when not.
	 */
	private float							mTargetDegress;
	private float							mDegress;
	private int 							mMeasureWidth;
	private int 							mMeasureHeight;
	
	final private AtomicBoolean				mChecked	= new AtomicBoolean(false);
	final private AtomicBoolean				mWithAnimation	= new AtomicBoolean(true);

	private Runnable			mRotateTask	= new Runnable() {
													
													@Override
													public void run() {													
														// Steps until within 1 degree of the target, in a
														// direction set by mChecked rather than by the sign
														// of the difference. Checking from 0 takes nine
														// stepping ticks, 0 to -10 up to -80 to -90, and
														// then a tenth tick snaps to -90 and redraws.
														boolean moving = Math.abs(mTargetDegress - mDegress) > 1.0f;
														if (moving) {																												
															if (mChecked.get()) {
																mDegress -= STEP_DEGRESS;
															} else {
																mDegress += STEP_DEGRESS;
															}
															mHandler.postDelayed(this, DURATION);
														} else {
															mDegress = mTargetDegress;
														}
														
														drawIcon();
													}
												};
	/**
	 * the handler to process task
	 */
	final private Handler			mHandler	= new Handler()	{
	
	};

	public RotetedSwitchButton(Context context) {
		super(context);
		init(context);
	}

	public RotetedSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.ClippedIconView, defStyle, 0);
			// Attribute indices 0 and 1 of the ClippedIconView styleable give the icon resource
			// and the initial checked state; a missing icon falls back to ic_clip_black_h.
			int resId = a.getResourceId(0, R.drawable.ic_clip_black_h);
			setImageResourceId(resId);
			
			boolean checked = a.getBoolean(1, false);
			mChecked.set(checked);
			// Both angles start equal, so a view created checked shows -90 with no animation.
			mTargetDegress = mDegress = checked ? -90 : 0;
			boolean withAnimation = a.getBoolean(R.styleable.ClippedIconView_clipStatusWithAnimation, true);
			mWithAnimation.set(withAnimation);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
		init(context);
		// drawIcon needs mMatrix from init and a loaded bitmap, so it runs after init and only
		// when an icon was set.
		if (mIcon != null) {
			drawIcon();
		}
	}

	public RotetedSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		mPaint = new Paint();
		mMatrix = new Matrix();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(mMeasureWidth, widthMeasureSpec);
		int heigth = resolveSize(mMeasureHeight, heightMeasureSpec);
		setMeasuredDimension(width, heigth);
	}

	public boolean getWithAnimation() {
		return mWithAnimation.get();
	}
	
	public void setWithAnimation(boolean withAnimation) {
		// Acts as a plain set: the swap happens only when the value differs, and otherwise the
		// flag already holds withAnimation.
		mWithAnimation.compareAndSet(!withAnimation, withAnimation);
	}
	
	public void setImageResourceId(int resId) {
		if (resId != 0) {
			Resources res = getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
			setImage(bitmap);
		}
	}
	
	public void setImage(Bitmap bitmap) {
		if (bitmap == null) {
			Log.w(tag, "@@@ bitmap is null!!!");
		} else {
			mIcon = bitmap;
			// Square sizing on the larger side: a 24 by 32 bitmap asks for 32 by 32.
			mMeasureWidth = mMeasureHeight = Math.max(mIcon.getWidth(), mIcon.getHeight());
			requestLayout();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Bitmap icon = mIcon;
		if (icon == null) {
			return;
		}
		Log.format(tag, ">> onSizeChanged: w=%d, h=%d", w, h);
		Log.format(tag, ">> bitmap: getWidth=%d, getHeight=%d", icon.getWidth(), icon.getHeight());
		// Rescales the bitmap to the view's size through BitmapUtils.fixBitmap and recycles the
		// old one, so later pivots and centering use the new size.
		if (icon.getWidth() != w || icon.getHeight() != h) {
			mIcon = BitmapUtils.fixBitmap(icon, w, h);
			icon.recycle();
		}
	}

	public boolean getChecked() {
		return mChecked.get();
	}
	
	public void setChecked(boolean checked) {
		// Only a real change starts work; setting the current state again does nothing.
		if (mChecked.compareAndSet(!checked, checked)) {
			if (checked) {
				mTargetDegress = -90;
			} else {
				mTargetDegress = 0;
			}
			if (getWithAnimation()) {
				mHandler.post(mRotateTask);					
			} else {
				// Without animation the angle jumps to the target and the icon is redrawn at once.
				mDegress = mTargetDegress;
				drawIcon();
			}
		}			
	}

	private void drawIcon() {		
		// The pivot is the bitmap center computed with integer division, so a 45-pixel width
		// pivots at 22.
		float px = mIcon.getWidth() / 2;
		float py = mIcon.getHeight() / 2;
		mMatrix.setRotate(mDegress, px, py);
		invalidate();
	}
	
	public void setChecked(boolean checked, boolean withAnimation) {
		// The animation choice persists for later setChecked calls.
		setWithAnimation(withAnimation);
		setChecked(checked);
	}
	
	public void switchChecked(boolean withAnimation) {
		setWithAnimation(withAnimation);
		setChecked(!getChecked());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mIcon != null) {
			try {
				// save here and restore in finally keep the centering translation from carrying
				// over into later drawing on this canvas.
				canvas.save();
				
				//translate to center
				float dx = (getWidth() - mIcon.getWidth()) / 2.0f;
				float dy = (getHeight() - mIcon.getHeight()) / 2.0f;	
				canvas.translate(dx, dy);
				canvas.drawBitmap(mIcon, mMatrix, mPaint);
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			} finally {
				canvas.restore();
			}
		}
	}
}
