/*
 * Draws a horizontal stacked bar of storage use across the image view's width, one colored segment
 * each for video, music, photos, other and free space in that order. The constructor turns each
 * byte count into a fraction of the total, and draw scales those fractions to whole pixels.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.selrovik.wd2go.model.StorageUsage;

public class BarChartView extends Drawable {
	/**
	 * Grey used for the free-space segment at the right end.
	 */
	private static final int COLOR_FREE_SPACE = Color.rgb(200, 200, 200);
	
	public static final int COLOR_VIDEO = 0xffcc505f;
	private static final int COLOR_MUSIC = 0xff3ca570;
	public static final int COLOR_PHOTO = 0xffedd058;
	public static final int COLOR_OTHER = 0xff15abff;
	
	double videoSize;
	double musicSize;
	double photosSize;
	double otherSize;
	double freeSize;
	
	ImageView mImageView;
	
	public BarChartView(ImageView imageView, StorageUsage usage) {
		this.mImageView = imageView;
		long totalSize = usage.getTotalSize();
		// With a total of zero each fraction becomes NaN or infinite, which the long casts in draw
		// turn into 0 or a very large width.
		videoSize = usage.getVideoSize()/(double)totalSize;
		musicSize = usage.getMusicSize()/(double)totalSize;
		photosSize = usage.getPhotosSize()/(double)totalSize;
		otherSize = usage.getOtherSize()/(double)totalSize;
		freeSize = usage.getFreeSize()/(double)totalSize;
	}
	
	@Override
	public void draw(Canvas canvas) {
		int width = mImageView.getWidth();
		long height = mImageView.getBottom();
		
		int[] colors = new int[] {COLOR_VIDEO, COLOR_MUSIC, COLOR_PHOTO, COLOR_OTHER, COLOR_FREE_SPACE};
		// Truncation to whole pixels: with width 300 and video at 0.125, the segment is 37 px
		// rather than 37.5.
		long[] sizes = new long[]{(long)(videoSize*width), (long)(musicSize*width), 
				(long)(photosSize*width), (long)(otherSize*width), (long)(freeSize*width)};
		
		long startX = 0;
		Paint p = new Paint();
		p.setAntiAlias(true);
		// Each segment is drawn at least 1px wide
		for (int i = 0; i < colors.length; i++) {
			p.setColor(colors[i]);
			// Truncation and the 1 px minimum can make the segments sum to slightly more or less
			// than the view's width.
			long stopX = startX + (sizes[i] > 0 ? sizes[i] : 1);
			canvas.drawRect(startX, 0, stopX, height, p);
			startX = stopX;
		}
	}

	/**
	 * Alpha and color filters are ignored, and opacity is reported as unknown.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
