/*
 * Drives a page-curl slideshow. Each incoming photo becomes a letterboxed, screen-sized bitmap
 * that is handed to a PhotoPageCurlView by writing its public fields directly. showNextBitmap
 * fills whichever of the view's two slots is not on top and flips mWhichChild. It then posts a
 * plain redraw for the first photo, or the curl animation for later ones. Screen size is read from
 * the display again before each scaling pass, so rotation is picked up. On start or configuration
 * change, the kept originals are rescaled to the new size. showNextBitmap and
 * onConfigurationChanged hold this object's lock while they work.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.selrovik.wd2go.util.BitmapUtils;
import com.selrovik.wd2go.util.Log;

public class PhotoAutoPageCurlManager extends BasePhotoAutoShowManager {

	private static final String tag = "PhotoAutoPageCurlManager";

	private PhotoPageCurlView imageSwitcher = null;
	
	private WindowManager manager;
	private DisplayMetrics metrics;
	
	public int screenHeight;
	
	public int screenWidth;
	
	
	public PhotoAutoPageCurlManager(Activity activity, View view,
			PhotoAutoShowInterface photoAutoShowInterface, int index) {
		super(activity, view, photoAutoShowInterface, index);
		// The view must be a PhotoPageCurlView, and the back-reference lets its handler read
		// isAnimationFinish.
		imageSwitcher = (PhotoPageCurlView)view;
		imageSwitcher.manager = this;
	}

	@Override
	public void initOnStart() {
		// Marked finished so that a pending move message does nothing. adjustScreen runs before
		// initScreen and initPointCalculater because both read the screen size it stores.
		this.isAnimationFinish.set(true);
		adjustScreen();
		initScreen();
		imageSwitcher.initPointCalculater();
		imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_REFRESH);
	}

	@Override
	public void showNextBitmap(Bitmap bm) {
		if(bm == null) {
			return;
		} else {
			synchronized (this) {
				adjustScreen();
				Bitmap bitmap = scaleBitmap(bm);
				if(bitmap == null) {
					// No curl runs, so the next step is let through here.
					this.isAnimationFinish.set(true);
					return;
				}
				ShapeDrawable drawable = initDrawable(bitmap);
				// Fills the slot opposite mWhichChild. From -1 (nothing shown yet), slot 0 is
				// filled. After the flip below, onDraw draws this new slot underneath and curls
				// the other one away.
				if(imageSwitcher.mWhichChild == 0) {
					imageSwitcher.drawable1 = drawable;
					// Only the old scaled copy is recycled; the original is kept in bitmapOrg so
					// initScreen can rescale it later.
					recycle(imageSwitcher.bitmap1);
					imageSwitcher.bitmap1 = bitmap;
					imageSwitcher.bitmapOrg1 = bm;
				} else {
					imageSwitcher.drawable0 = drawable;
					recycle(imageSwitcher.bitmap0);
					imageSwitcher.bitmap0 = bitmap;
					imageSwitcher.bitmapOrg0 = bm;
				}
				boolean isFirst = false;
				if(imageSwitcher.mWhichChild == -1) {
					imageSwitcher.mWhichChild = 0;
					isFirst = true;
				} else if(imageSwitcher.mWhichChild == 0) {
					imageSwitcher.mWhichChild = 1;
				} else {
					imageSwitcher.mWhichChild = 0;
				}
				// The first photo has nothing to curl away, so it is only drawn; later photos
				// start the move loop.
				if(isFirst) {
					imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_REFRESH);
				} else {
					imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_MOVE);
				}
			}
		}
	}
	
	private ShapeDrawable initDrawable(Bitmap bitmap) {
		ShapeDrawable drawable2 = new ShapeDrawable();
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix matrix = new Matrix();
		// Stretches the bitmap over the full screen whatever its pixel size. For example, a
		// half-size 540x960 fallback on a 1080x1920 screen gets a scale of 2.0 on both axes.
		matrix.setScale((float)screenWidth / bitmap.getWidth(), (float)screenHeight / bitmap.getHeight());
		shader.setLocalMatrix(matrix);
		drawable2.getPaint().setShader(shader);
        drawable2.setBounds(0, 0, screenWidth, screenHeight);
        return drawable2;
	}
	
	private void adjustScreen() {
		// Metrics are read again on every call, so a rotation since the last call gives new sizes;
		// only the holder objects are created once.
		if(metrics == null) {
			metrics = new DisplayMetrics();
			manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		}
		manager.getDefaultDisplay().getMetrics(metrics);		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		imageSwitcher.screenWidth = screenWidth;
		imageSwitcher.screenHeight = screenHeight;
	}
	
	private void initScreen() {
		// There is nothing to rescale before the first photo. Each old scaled bitmap is recycled
		// only after its replacement exists, so a failed allocation keeps the old picture.
		if(imageSwitcher.mWhichChild != -1) {
			if(imageSwitcher.bitmap0 != null) {
				Bitmap scaled0 = scaleBitmap(imageSwitcher.bitmapOrg0);
				if(scaled0 != null) {
					imageSwitcher.bitmap0.recycle();
					imageSwitcher.bitmap0 = scaled0;
					imageSwitcher.drawable0 = initDrawable(imageSwitcher.bitmap0);
				}
			}
			if(imageSwitcher.bitmap1 != null) {
				Bitmap scaled1 = scaleBitmap(imageSwitcher.bitmapOrg1);
				if(scaled1 != null) {
					imageSwitcher.bitmap1.recycle();
					imageSwitcher.bitmap1 = scaled1;
					imageSwitcher.drawable1 = initDrawable(imageSwitcher.bitmap1);
				}
			}
		}
	}
	
	@Override
	public void initAnimation() {
		imageSwitcher.initPointCalculater();
	}
	
	private Bitmap scaleBitmap(Bitmap bitmap) {
		Bitmap bg = null;
		try {
	        // Tries a full-screen RGB_565 buffer, and after an OutOfMemoryError one of half width
	        // and height. Null means both attempts failed.
	        System.gc();
	        bg = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        } catch(OutOfMemoryError e) {
        	System.gc();
        	try {
            	bg = Bitmap.createBitmap(screenWidth / 2, screenHeight / 2, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e1) {
            	Log.i(tag, "retry scalebitmap");
            	return null;
        	}
        }
		Canvas canvas = new Canvas();
        canvas.setBitmap(bg);
        // Keeps later drawing coordinates in full-screen units; with a 540-wide buffer on a
        // 1080-wide screen the factor is 0.5.
        canvas.scale((float)bg.getWidth() / screenWidth, (float)bg.getHeight() / screenHeight);
        canvas.drawARGB(0, 0, 0, 0);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The photo is drawn into the bounds from BitmapUtils over a black fill, so uncovered areas
		// stay black.
		Rect dst = BitmapUtils.getDrawableBounds(bitmap, screenWidth, screenHeight);
		RectF dstF = new RectF(dst.left,dst.top,dst.right,dst.bottom);
		canvas.drawColor(Color.BLACK);

		canvas.drawBitmap(bitmap, src, dstF, new Paint());
		return bg;
	}
	
	private void recycle(Bitmap bitmap) {
		if(bitmap != null) {
			// Skips bitmaps that are already recycled, and does nothing in the layout editor's
			// edit mode.
			if(!bitmap.isRecycled()&&!imageSwitcher.isInEditMode()) {
				bitmap.recycle();
			}
		}
	}
	
	public void onConfigurationChanged() {
		try {
			// Stops the show, reads the screen size again and rebuilds bitmaps before restarting.
			// Throwable is caught so that an OutOfMemoryError during the rebuild is only logged.
			synchronized (this) {
				stop();
				adjustScreen();
				resetBitmap();
				start();
			}
		} catch (Throwable e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

}
