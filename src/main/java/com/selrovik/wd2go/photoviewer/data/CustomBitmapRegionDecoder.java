package com.selrovik.wd2go.photoviewer.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps BitmapRegionDecoder and uses null to mean released. After recycle() or setNull(), width
 * and height read 0 and isRecycled() is true.
 */
public class CustomBitmapRegionDecoder {
	
	private BitmapRegionDecoder mBitmapRegionDecoder;
	
	/**
	 * Each constructor passes its arguments to newInstance and lets its IOException propagate.
	 */
	public CustomBitmapRegionDecoder(byte[] data, int offset, int length, boolean isShareable) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(data, offset, length, isShareable);
	}
	
	public CustomBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) throws IOException  {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(fd, isShareable);
	}
	
	public CustomBitmapRegionDecoder(InputStream is, boolean isShareable) throws IOException  {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, isShareable);
	}
	
	public CustomBitmapRegionDecoder(String pathName, boolean isShareable) throws IOException  {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(pathName, isShareable);
	}

	/**
	 * Has no null guard, unlike the getters. Calling it after recycle() or setNull() throws
	 * NullPointerException.
	 */
	public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {

		return mBitmapRegionDecoder.decodeRegion(rect,options);
	}
	
	/**
     * Returns the original image's width.
     * <p>If {@link #isRecycled} returns true, then this call returns 0.
     */
	public int getWidth() {
		return mBitmapRegionDecoder == null ? 0 : mBitmapRegionDecoder.getWidth();
	}
	
	/**
     * Returns the original image's height.
     * <p>If {@link #isRecycled} returns true, then this call returns 0.
     */
	public int getHeight() {
		return mBitmapRegionDecoder == null ? 0 : mBitmapRegionDecoder.getHeight();
	}

	
	/**
     * Free up the memory associated with the wrapped decoder, and mark it
     * as invalid.
     */
	public void recycle() {
		// Recycles only once but always drops the reference, so calling this again does nothing.
		if (this.mBitmapRegionDecoder != null && this.mBitmapRegionDecoder.isRecycled() == false) {
			this.mBitmapRegionDecoder.recycle();
		}
		this.mBitmapRegionDecoder = null;
	}
	
	/**
     * Returns true if there is no decoder or it has been recycled.
     */
	public final boolean isRecycled() {
		 return this.mBitmapRegionDecoder == null ? true : mBitmapRegionDecoder.isRecycled();
	}
	
	/**
     * Check to see if a decoder is set.
     *
     * @return true when the wrapped decoder is not null.
     */
    public boolean isNotNull() {
        return mBitmapRegionDecoder != null;
    }

	/**
	 * Frees native memory if the owner never called recycle(). super.finalize() still runs if
	 * recycle() throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			recycle();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Drops the decoder without recycling it, so neither recycle() nor finalize() here will free
	 * it afterwards.
	 */
	public void setNull() {
		mBitmapRegionDecoder = null;
	}
}
