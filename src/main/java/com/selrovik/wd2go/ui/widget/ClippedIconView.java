/*
 * Draws a clip marker bitmap beside an optional file icon, and animates it between four states
 * built from two bit flags: clip (1) and edit (4). setStatus is the entry point. It rebuilds the
 * marker bitmap when the clip bit flips. When animation is requested, it either slides the
 * measured width toward a new size or rotates the marker, each by reposting a Runnable on mHandler
 * every DURATION milliseconds. caculateMeasure supplies the size that onMeasure reads through
 * mMeasureWidth and mMeasureHeight. onDraw reads the mMoving and mRotating flags set by the tasks
 * to decide where the marker goes.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.BitmapUtils;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClippedIconView extends View {
	private static final long	DURATION	= 40L;		// millis seconds
	private static final int	STEP_DEGRESS = 10;
	private static final int	STEP_MOVE	= 2;
	
	
	
	/**
	 * Transparency level handed to BitmapUtils.toTransparentBitmap for the clipped marker when the
	 * view is a child; see getClipIcon.
	 */
	private static final int	CHILD_TRANS	= 50;
	
	/**
	 * Status is a bit set: CLIP and EDIT combine into the four public values 0, 1, 4 and 5, which
	 * isClipped and isEditable test.
	 */
	static final int STATUS_CLIP = 1;
	static final int STATUS_EDIT = 4;
	
	public static final int STATUS_UNCLIP = 0;
	public static final int STATUS_CLIPPED = STATUS_CLIP;
	public static final int STATUS_EDIT_UNCLIP = STATUS_EDIT;
	public static final int STATUS_EDIT_CLIP = STATUS_EDIT | STATUS_CLIP;
	
	private static final String	tag			= Log.getTag(ClippedIconView.class);

	final private AtomicBoolean	mIsChild	= new AtomicBoolean(false);
	final private AtomicBoolean	mIsGridView	= new AtomicBoolean(false);
	/**
	 * Set by a press or move and cleared by any other touch action or by setStatus; onDraw uses it
	 * to put a gray rounded background behind the marker in edit states.
	 */
	final private AtomicBoolean	mIsTouched	= new AtomicBoolean(false);
	
	private Paint				mPaint;
	private Matrix				mMatrix;
	private Paint 				mBgPaint;
	private Rect				mSrcRect;
	private Rect				mTgtRect;
	/**
	 * Cached marker bitmap, built lazily by getClipIcon and replaced by refreshClipIcon when the
	 * clip bit or the child flag changes.
	 */
	private Bitmap				mClipIcon;
	private Drawable			mFileIcon;
	private volatile int		mResId;
	/**
	 * Current marker rotation in degrees; setStatus starts it at 90 or -90 and mRotateTask steps
	 * it toward zero.
	 */
	private float				mDegress;
	
	/**
	 * Status before the latest setStatus call; the slide animation measures its starting size from
	 * it.
	 */
	private int					mOldStatus;
	private int					mStatus;
	private int mMeasureWidth;
	private int mMeasureHeight;
	
	/**
	 * Created on the thread that constructs the view, so both animation tasks run on that thread's
	 * looper.
	 */
	final private Handler				mHandler			= new Handler() {
	
	};

	final private AtomicBoolean	mRotating	= new AtomicBoolean(false);
	private Runnable			mRotateTask	= new Runnable() {
													
													@Override
													public void run() {
														// Rotation continues only while the angle is above
														// one step and at most 90. Clipped counts down: the
														// ticks at 90, 80 ... 20 each step and repost, and
														// the tick that finds 10 stops and resets the angle
														// to 0.
														float degress = Math.abs(mDegress);
														mRotating.set(degress > STEP_DEGRESS && degress <= 90);
														invalidate();
														if (mRotating.get()) {
															Bitmap clipIcon = getClipIcon();
															// Integer division, so a 45-pixel-wide marker pivots
															// at x = 22.
															float px = clipIcon.getWidth() / 2;
															float py = clipIcon.getHeight() / 2;
															if (isClipped()) {
																mDegress -= STEP_DEGRESS;
															} else {
																mDegress += STEP_DEGRESS;
															}
															mMatrix.setRotate(mDegress, px, py);
															mHandler.postDelayed(this, DURATION);

														} else {
															mDegress = 0;
														}
													}
												};
	final private AtomicBoolean mMoving = new AtomicBoolean(false);
	private Runnable			mMoveTask	= new Runnable() {
													
													@Override
													public void run() {
														// Target width of the slide; setStatus sets mTgtRect
														// before posting this task.
														int pxOld = mTgtRect.width();

														mMoving.set(mMeasureWidth != pxOld);
														// Layout is requested before stepping, so onMeasure
														// picks up the width reached by the previous tick.
														requestLayout();

														if (mMoving.get()) {															
															// step towards the target width without overshooting it
															if (isEditable()) {
																// Grows when the new status is editable and shrinks
																// otherwise. Example: a 40-pixel icon measures 60
																// when not editable and 80 when editable, so
																// entering edit takes ten steps of 2, and the next
																// tick finds the widths equal and ends the slide.
																mMeasureWidth = Math.min(mMeasureWidth + STEP_MOVE, pxOld);
															} else {
																mMeasureWidth = Math.max(mMeasureWidth - STEP_MOVE, pxOld);
															}
															
															mHandler.postDelayed(this, DURATION);
														}														
													}
												};

	public ClippedIconView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Styled attributes are read before init, so init measures with the status and file icon taken
	 * from XML; the TypedArray is recycled even if reading throws.
	 */
	public ClippedIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.ClippedIconView, defStyle, 0);
			mStatus = a.getInt(R.styleable.ClippedIconView_clipStatus, STATUS_UNCLIP);
			int iconResId = a.getResourceId(R.styleable.ClippedIconView_clipStatusIcon, 0);
			if (iconResId != 0) {
				setIconResId(iconResId);
			}
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
		init(context);
	}

	public ClippedIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		mPaint = new Paint();
		mMatrix = new Matrix();
		
		// Sizes the view from the current status before first layout; with no file icon this
		// decodes the marker through getClipIcon.
		Rect bounds = caculateMeasure(mStatus);
		mMeasureWidth = bounds.width();
		mMeasureHeight = bounds.height();
		mBgPaint = new Paint();
		mBgPaint.setColor(Color.GRAY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// compareAndSet flips the flag only on a real change, so a stream of MOVE events redraws
		// once rather than on every event.
		boolean isTouched = (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE);

		if (mIsTouched.compareAndSet(!isTouched, isTouched)) {			
			invalidate();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			final int width = getWidth();
			final int height = getHeight();

			final Bitmap clipIcon = getClipIcon();
			int cW, cH;
			// cW and cH are the file icon's size when there is one and the marker's otherwise; the
			// vertical offset and the touch background use them. Bounds of height 1 or less count
			// as unset, so the intrinsic size is used.
			if (mFileIcon == null) {
				cW = clipIcon.getWidth();
				cH = clipIcon.getHeight();
			} else {
				if (mFileIcon.getBounds().height() > 1) {
					cW = mFileIcon.getBounds().width();
					cH = mFileIcon.getBounds().height();
				} else {
					cW = mFileIcon.getIntrinsicWidth();
					cH = mFileIcon.getIntrinsicHeight();
				}
			}
			
			int cl = 0;
			// Vertically centered: a view height of 48 with an icon height of 32 gives a top of 8.
			int ct = (height - cH) / 2;
			int cr = 0;
			int cb = 0;

			if (mFileIcon != null) {
				// The file icon is centered horizontally only in a grid with no status bits set;
				// otherwise it sits flush against the right edge.
				if (mIsGridView.get() && mStatus == STATUS_UNCLIP) {
					cl = (width - cW) / 2;
					ct = ct;
					cr = cl + cW;
					cb = ct + cH;

					mFileIcon.setBounds(cl, ct, cr, cb);
					mFileIcon.draw(canvas);
				} else {
					cl = width - cW;
					ct = ct;
					cr = cl + cW;
					cb = ct + cH;

					mFileIcon.setBounds(cl, ct, cr, cb);
					mFileIcon.draw(canvas);
				}
			}

			// The first matching case wins. Rotating draws through mMatrix at the origin. Sliding
			// draws at the left when clipped, or two icon widths from the right when not. A
			// settled nonzero status draws at the left. A settled STATUS_UNCLIP draws no marker.
			if (mRotating.get()) {
				cl = 0;
				ct = ct;
				cr = cl + cW;
				cb = ct + cH;
				
				canvas.drawBitmap(clipIcon, mMatrix, mPaint);
			} else if (mMoving.get()) {
				if (isClipped()) {
					cl = 0;
				} else {
					cl = width - cW * 2;
				}
				cr = cl + cW;
				ct = ct;
				cb = ct + cH;
				canvas.drawBitmap(clipIcon, cl, ct, mPaint);
			} else if (mStatus != STATUS_UNCLIP) {
				if (mIsTouched.get() && (mStatus == STATUS_EDIT_CLIP || mStatus == STATUS_EDIT_UNCLIP)) {
					RectF rect = new RectF(0, 0, cW, cH);
					canvas.drawRoundRect(rect, 5, 5, mBgPaint);
				}
				
				cl = 0;
				ct = ct;
				cr = cl + cW;
				cb = ct + cH;
				canvas.drawBitmap(clipIcon, cl, ct, mPaint);				
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	/**
	 * Synchronized with refreshClipIcon so the cache is not swapped during a build. Clipped and
	 * unclipped states load different drawables. A child in clipped state gets a translucent copy,
	 * and the decoded original is recycled.
	 */
	private synchronized Bitmap getClipIcon() {
		if (mClipIcon == null) {
			int resId;
			if (isClipped()) {
				resId = R.drawable.ic_clip_black_h;
			} else {
				resId = R.drawable.ic_clip_white_v;
			}
			Bitmap clipBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					resId);
			if (mIsChild.get() && isClipped()) {
				mClipIcon = BitmapUtils.toTransparentBitmap(clipBitmap,
						CHILD_TRANS);
				clipBitmap.recycle();
			} else {
				mClipIcon = clipBitmap;
			}
		}

		return mClipIcon;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize applies the parent's spec: EXACTLY wins, AT_MOST caps the wanted size, and
		// UNSPECIFIED takes it as is.
		int width = resolveSize(mMeasureWidth, widthMeasureSpec);
		int heigth = resolveSize(mMeasureHeight, heightMeasureSpec);
		setMeasuredDimension(width, heigth);
	}
	
    /**
     * Edit states want twice the icon width and others 1.5 times, rounded; the height is the
     * icon's. Example: a 30-pixel icon gives 60 or 45.
     */
    private Rect caculateMeasure(int status) {
		int originWidth;
		int originHeight;
		if (mFileIcon == null) {
			originWidth = getClipIcon().getWidth();
			originHeight = getClipIcon().getHeight();
		} else {
			if (mFileIcon.getBounds().height() > 1) {
				originWidth = mFileIcon.getBounds().width();
				originHeight = mFileIcon.getBounds().height();
			} else {
				originWidth = mFileIcon.getIntrinsicWidth();
				originHeight = mFileIcon.getIntrinsicHeight();
			}
		}
		
		int w;
		int h;
		if (isEditable(status)) {
			w = 2 * originWidth;
			h = originHeight;
		} else {
			w = Math.round(originWidth * 1.5f);
			h = originHeight * 1;
		}
	
		return new Rect(0, 0, w, h);
	}
	
    public int getStatus() {
	    return mStatus;
    }
	
	/**
	 * Recycles the old marker and decodes the new one at once, so the next measure or draw sees
	 * the bitmap matching the current clip bit and child flag.
	 */
	private synchronized void refreshClipIcon() {
		if (mClipIcon != null && !mClipIcon.isRecycled()) {
			mClipIcon.recycle();
		}
		mClipIcon = null;
		getClipIcon();
	}

	public void setStatus(int status) {
		setStatus(status, false);
	}

	public void setStatus(int status, boolean withAnimation) {
		// The touch flag is cleared on every call. If it was set, the finally block redraws even
		// when the status is unchanged and the method returns early.
		boolean invalid = (mIsTouched.compareAndSet(true, false)); // reset touched status
		try {
			if (mStatus == status) {
				return;
			}
			mOldStatus = mStatus;
			mStatus = status;
			
			// The marker drawable depends on the clip bit, so it is rebuilt only when that bit
			// differs.
			if (isClipped(mOldStatus) != isClipped(mStatus)) {
				refreshClipIcon();
			}

			// Only the edit bit changes the measured size; a clip-only change keeps the size and
			// needs just a redraw or a rotation.
			boolean scaleChanged = (mOldStatus & STATUS_EDIT) != (mStatus & STATUS_EDIT);
			if (!withAnimation) {
				//set status directly
				if (scaleChanged) {
					Rect bounds = caculateMeasure(mStatus);
					mMeasureWidth = bounds.width();
					mMeasureHeight = bounds.height();
					requestLayout();	
				} else {
					invalid = true;
				}
				// Without animation the change is complete, so the old and new statuses match.
				mOldStatus = mStatus;
			} else if (scaleChanged) {
				//bitmap scale with animation
				mSrcRect = caculateMeasure(mOldStatus);
				// The slide starts from the old status's size, or from the current width if a slide
				// is still running, and moves toward the new one's.
				if (!mMoving.get()) {
					mMeasureWidth = mSrcRect.width();
				}
				mMeasureHeight = mSrcRect.height();
				
				mTgtRect = caculateMeasure(mStatus);
				
				// Any pending slide tick is removed before posting, so a restart does not queue a
				// second slide loop.
				mHandler.removeCallbacks(mMoveTask);
				mMoving.set(true);
				mHandler.post(mMoveTask);
			} else if (isEditable()) {	
				//bitmap rotation with animation
				if (isClipped()) {
					// A clip-only change in edit mode starts the marker a quarter turn away, and
					// mRotateTask turns it back to 0: down from 90 when clipped, up from -90 when
					// unclipped.
					mDegress = 90;
				} else {
					mDegress = -90;
				}
				mHandler.post(mRotateTask);
			} else {
				//clip info change but it invisible
				invalid = true;
			}
		} finally {
			if (invalid) {
				invalidate();
			}
		}
	}

	/**
	 * Ignored when resId matches the current one, even if fileIcon differs. Bounds are not set
	 * here, so measuring and drawing use the intrinsic size until onDraw sets them.
	 */
	public void setIcon(int resId, Drawable fileIcon) {
		if (mResId != resId) {
			mResId = resId;
			mFileIcon = fileIcon;

			Rect bounds = caculateMeasure(mStatus);
			mMeasureWidth = bounds.width();
			mMeasureHeight = bounds.height();
			requestLayout();	
		}
	}
	
	/**
	 * Loads the drawable, sets its bounds to its intrinsic size, then remeasures for the current
	 * status.
	 */
	public void setIconResId(int iconResId) {
		if (mResId != iconResId) {
			mResId = iconResId;
			mFileIcon = getContext().getResources().getDrawable(iconResId);
			mFileIcon.setBounds(0, 0, mFileIcon.getIntrinsicWidth(),
					mFileIcon.getIntrinsicHeight());	

			Rect bounds = caculateMeasure(mStatus);
			mMeasureWidth = bounds.width();
			mMeasureHeight = bounds.height();
			requestLayout();	
		}
	}

	/**
	 * The marker is rebuilt only when the flag actually changes, since the child flag selects the
	 * translucent variant.
	 */
	public void setChild(boolean isChild) {
		if (mIsChild.compareAndSet(!isChild, isChild)) {
			refreshClipIcon();
		}
	}

	public boolean isChild() {
		return mIsChild.get();
	}

	public synchronized boolean isClipped() {
		return isClipped(mStatus);
	}
	
	static boolean isClipped(final int status) {
		return (status & STATUS_CLIP) != 0;
	}

	public synchronized boolean isEditable() {
		return isEditable(mStatus);
	}
	
	static boolean isEditable(final int status) {
		return (status & STATUS_EDIT) != 0;
	}

	public void setIsGridView(boolean isGridView) {
		mIsGridView.set(isGridView);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		
		// Clearing the listener also turns clickability off, so the view stops handling taps as
		// clicks.
		if (l == null && isClickable()) {
			setClickable(false);
		}
	}
	
	
}
