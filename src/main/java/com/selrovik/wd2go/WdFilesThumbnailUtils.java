/*
 * Decodes image files and content URIs into RGB_565 bitmaps small enough to fit in memory.
 * getThumbnail picks a power-of-two sample ratio through getScaleRatio, which compares the image's
 * bounds with the screen size that initScreen stores, and it caches that ratio per path. Whenever
 * a decode runs out of memory, the code collects garbage, waits 50 ms and retries with a larger
 * ratio, up to 50. The File cache entry is used only while the file's last-modified time matches,
 * and saveThumbnail writes the result as a JPEG. initScreen must run before any ratio is computed,
 * or the screen sizes stay at -1.
 */
package com.selrovik.wd2go;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WdFilesThumbnailUtils {

	private static final String TAG = Log.getTag(WdFilesThumbnailUtils.class);
	/**
	 * When true, getScaleRatio logs every ratio it computes.
	 */
	private static boolean DEBUG = true;
	Context context;
	/**
	 * Cached sample ratio keyed by absolute path for File input, or by uri.getPath() for Uri
	 * input; modifiedDateMap stores the lastModified value that goes with each File entry.
	 */
	Map<String, Integer>ratioMap=null;
	Map<String, Long>modifiedDateMap=null;
	
	private DisplayMetrics metrics;
	private WindowManager manager;
	/**
	 * Stay -1 until initScreen reads the display; getScaleRatio divides by values derived from
	 * them.
	 */
	private int screenWidth=-1;
    private int screenHeight = -1;

	public WdFilesThumbnailUtils( Context context ) {
		this.context = context;

		ratioMap = new HashMap<String, Integer>();
		modifiedDateMap= new HashMap<String, Long>();
	}

	public static Bitmap getOriginalBitmap(File file) {
		return getOriginalBitmap(file, false);
	}
	/**
	 * Return Bitmap from given file
	 */
	public static Bitmap getOriginalBitmap( File file, boolean throwEx ) {
		// A missing or empty file returns null without any decode attempt.
		if (!file.exists() || file.length() <= 0) {
			return null;
		}
		Bitmap bitmap = null;
		int ratio = 1;
		// Tries sample sizes 1, 2, 3 … 50 in turn; both an OutOfMemoryError and a null decode move
		// on to the next size, while any Exception ends the loop, or is rethrown wrapped when
		// throwEx is set.
		while (true) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = false;
				options.inSampleSize = ratio;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} catch (final Exception e) {
				Log.e(TAG, "getBitmap-->decodeFile", e);
				if( throwEx ) {
					throw new RuntimeException(e);
				}
				break;
			} catch (final OutOfMemoryError e) {
				Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + ratio );
				System.gc();
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e1) {
					Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e);
				}
				;
			}
			if (bitmap != null) {
				break;
			}
			if (ratio >= 50) {
				break;
			}
			ratio++;
		}
		return bitmap;
	}

	/**
	 * Get thumbnail from file
	 */
	public Bitmap getThumbnail(File file) {
		Bitmap bitmap = null;
		BufferedInputStream bufferedInput = null;
		// This default is overwritten by the cache or by getScaleRatio, but if getScaleRatio
		// itself throws OutOfMemoryError, the retry loop below starts from 4.
		int ratio=4;
		String absolutePath=null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		try{
			absolutePath=file.getAbsolutePath();
			// The Uri overload writes only a ratio, so a missing date counts as a mismatch.
			if(ratioMap!=null && ratioMap.containsKey(file.getAbsolutePath()) && modifiedDateMap!=null && Long.valueOf(file.lastModified()).equals(modifiedDateMap.get(absolutePath))){
				ratio=ratioMap.get(absolutePath);
			}else{
				ratio=getScaleRatio(context, file, options);

				if(ratioMap==null){
					ratioMap=new HashMap<String, Integer>();
				}
				ratioMap.put(absolutePath, ratio);

				if(modifiedDateMap==null){
					modifiedDateMap=new HashMap<String, Long>();
				}
				modifiedDateMap.put(absolutePath, file.lastModified());

			}
			options.inDither = false;
			options.inJustDecodeBounds = false;
			options.inSampleSize = ratio;

			// Read through the ContentResolver with a file URI, as the Uri overload does.
			bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream( Uri.fromFile(file) ), 16384);

			bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
		}catch (final FileNotFoundException e) {
			Log.e(TAG, "getThumbnail", e);
		}catch (final OutOfMemoryError oom) {
			// The ratio that decodes is stored in the cache, so the next call starts from it.
			// Retries stop at 50.
			do {
				try {
					options.inSampleSize = ratio;
					if (bufferedInput != null) {
						bufferedInput.close();
					}
					bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream( Uri.fromFile(file) ), 16384);
					bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
					}
				  catch (final Exception e) {
					Log.e(TAG, "getBitmap-->decodeFile", e);
					break;
				} catch (final OutOfMemoryError e) {
					Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + ratio );
					System.gc();
					try {
						Thread.sleep(50);
					} catch (final InterruptedException e1) {
						Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e1);
					}
					;
				}
				if (bitmap != null) {
					if(ratioMap!=null)
						ratioMap.put(absolutePath, ratio);
					if(modifiedDateMap!=null)
						modifiedDateMap.put(absolutePath, file.lastModified());
					break;
				}
				if (ratio >= 50) {
					break;
				}
				ratio++;
			} while (true);
		}
		finally {
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e) {
					Log.w(TAG, "bufferedInput.close()", e);
				}
			}
			// Runs after every thumbnail, successful or not.
			System.gc();
		}
		return bitmap;
	}

		/**
		 * Gets Thumbnail bitmap from file and save to 
		 * Destination file.
		 */
		public void saveThumbnail( File file, File outputFile ) {
			try {
				// A null thumbnail makes compress throw, and that is caught below, so no output
				// file is written.
				Bitmap bitmap = getThumbnail( file );
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG quality; the whole image is buffered in memory
				// before the file is written.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , stream );
				try (FileOutputStream fos = new FileOutputStream(outputFile)) {
					fos.write( stream.toByteArray() );
				}
				bitmap.recycle();
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
		}
		/**
		 * Get bitmap from given file
		 */
		public Bitmap decodeBitmap(File f){
			Bitmap b = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				b = BitmapFactory.decodeStream(fis);
			} catch(Exception ex){
				Log.i(TAG, ex.getMessage(), ex);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.w(TAG, "fis.close()", e);
					}
				}
			}
 
			return b;
		}


	@SuppressWarnings("unused")
	public Bitmap getThumbnail(Context context, Uri uri) {

		Bitmap bitmap = null;
		BufferedInputStream bufferedInput = null;
		int  ratio=1;

		BitmapFactory.Options options1 = new BitmapFactory.Options();
		try{
		String  absolutePath=uri.getPath();

			if(ratioMap!=null && ratioMap.containsKey(absolutePath)){
				ratio=ratioMap.get(absolutePath);
			}
			else{
				ratio=getScaleRatio(context, uri, options1);

				if(ratioMap==null){
					ratioMap=new HashMap<String, Integer>();
				}
				ratioMap.put(absolutePath, ratio);

			}
			options1.inDither = false;
			options1.inJustDecodeBounds = false;
			options1.inSampleSize = ratio;


			bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);

			bitmap = BitmapFactory.decodeStream(bufferedInput, null, options1);
		}catch (final FileNotFoundException e) {
			Log.e(TAG, "getThumbnail", e);
		}catch (final OutOfMemoryError oom) {
			// inSampleSize takes ratio before it is incremented, and the while test adds one more,
			// so after a failure at 2 the retries use 2, 4, 6 … The ratio that finally decodes is
			// not written back to the cache.
			do {
				try {
					options1.inSampleSize = ratio++;
					if (bufferedInput != null) {
						bufferedInput.close();
					}
					bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);
					bitmap = BitmapFactory.decodeStream(bufferedInput, null, options1);

					}
				  catch (final Exception e) {
					  Log.e(TAG, "getBitmap-->decodeFile", e);
					break;
				} catch (final OutOfMemoryError e) {
					Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + ratio );
					System.gc();
					try {
						Thread.sleep(50);
					} catch (final InterruptedException e1) {
						Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e1);
					}
					;
				}
				if (bitmap != null) {
					break;
				}
			} while (ratio++ < 50);
		}
		finally {
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e) {
					Log.w(TAG, "bufferedInput.close()", e);
				}
			}
			
			System.gc();
		}
		return bitmap;
	
	}
	/**
	 * Reads only the image bounds and turns them into a sample ratio; the same options object is
	 * then reused by the caller for the real decode.
	 */
	public int getScaleRatio(Context context,Uri uri, final BitmapFactory.Options options) throws FileNotFoundException{

		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		// With bounds-only decoding, decodeStream fills outWidth and outHeight without allocating
		// pixels, so the bitmap checked below is normally null.
		options.inJustDecodeBounds = true;

		BufferedInputStream bufferedInput = null;
		Bitmap bitmap = null;
		try {
			bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);
			bufferedInput.mark(Integer.MAX_VALUE);

			bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);

		} catch (Throwable e) {
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e1) {
					Log.w(TAG, "bufferedInput.close()", e1);
				}
			}
			// Closes the stream before rethrowing, so a failed bounds read leaves no stream open.
			throw e;
		}
		try {
			bufferedInput.close();
		} catch (IOException e) {
			Log.w(TAG, "bufferedInput.close()", e);
		}
		if( bitmap != null ) {
			bitmap.recycle();
			System.gc();
		}

		final float originalWidth = options.outWidth;
		final float originalHeight = options.outHeight;

		// Initialize the scale
		float maxIdealDimension = (float) this.screenHeight * 5.5f;
		// A landscape image is limited by the screen width and any other image by its height, in
		// both cases times 5.5 and capped at 1280.
		if (originalWidth > originalHeight) {
			maxIdealDimension = (float) this.screenWidth * 5.5f;
		}

		if (maxIdealDimension > 1280) {
			maxIdealDimension = 1280;

		}
		// Example with a 1080×1920 screen and a 4000×3000 image: the limit is 1080 × 5.5 = 5940,
		// capped to 1280; 1280 is not 1080, so imageDimension becomes the width 1080;
		// ceil(4000/1280) = 4 and ceil(3000/1080) = 3, the larger is 4, and nextPowerOf2 keeps 4.
		float imageDimension = maxIdealDimension == (float) this.screenWidth? this.screenHeight : this.screenWidth;
		if (imageDimension > 1280) {
			imageDimension = 1280;
		}

		// Round the larger of the two ratios up to a power of 2
		final int widthRatio = (int) Math.ceil(originalWidth / maxIdealDimension);
		final int heightRatio = (int) Math.ceil(originalHeight / imageDimension);

		int ratio = Math.max(widthRatio, heightRatio);
		ratio = nextPowerOf2(ratio);
		
		if (DEBUG) { Log.d(TAG, "ratio -- " + ratio + " : " + uri.getPath()); }
		return ratio;
	}
	/**
	 * Rounds the size up in units of 100 KB on a phone, 200 KB otherwise. 350000 bytes gives 4 on a
	 * phone.
	 */
	public int getSacleRatio(Activity activity,File source) {
		if (DisplayUtils.isPhone(activity)) {
			return (int) Math.ceil(source.length() / 100.0 / 1024);
		} else {
			return (int) Math.ceil(source.length() / 200.0 / 1024);
		}
	}
	/**
	 * Works like the Uri overload, but first presets outWidth and outHeight to the screen size, so
	 * the ratio math uses those values if the bounds decode does not overwrite them.
	 */
	public int getScaleRatio(Context context,File source, final BitmapFactory.Options options) throws FileNotFoundException{

		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inJustDecodeBounds = true;

		options.outWidth=screenWidth;
		options.outHeight=screenHeight;

		BufferedInputStream bufferedInput = null;
		Bitmap bitmap = null;
		try {
			bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(source)), 16384);
			bufferedInput.mark(Integer.MAX_VALUE);

			bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);

		} catch (Throwable e) {
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e1) {
					Log.w(TAG, "bufferedInput.close()", e1);
				}
			}
			throw e;
		}
		try {
			bufferedInput.close();
		} catch (IOException e) {
			Log.w(TAG, "bufferedInput.close()", e);
		}
		if( bitmap != null ) {
			bitmap.recycle();
			System.gc();
		}

		final float originalWidth = options.outWidth;
		final float originalHeight = options.outHeight;

		// Initialize the scale
		float maxIdealDimension = (float) this.screenHeight * 5.5f;
		if (originalWidth > originalHeight) {
			maxIdealDimension = (float) this.screenWidth * 5.5f;
		}

		if (maxIdealDimension > 1280) {
			maxIdealDimension = 1280;

		}
		float imageDimension = maxIdealDimension == (float) this.screenWidth? this.screenHeight : this.screenWidth;
		if (imageDimension > 1280) {
			imageDimension = 1280;
		}

		// Round the larger of the two ratios up to a power of 2
		final int widthRatio = (int) Math.ceil(originalWidth / maxIdealDimension);
		final int heightRatio = (int) Math.ceil(originalHeight / imageDimension);

		int ratio = Math.max(widthRatio, heightRatio);
		ratio = nextPowerOf2(ratio);

		if (DEBUG) { Log.d(TAG, "ratio -- " + ratio + " : " + source.getName()); }
		return ratio;
	}
	
    /**
     * The metrics and window manager are created once, but the sizes are read again on every call,
     * so calling this after a rotation updates them; on an exception the previous sizes are kept.
     */
    public void initScreen(){
	    	try{
			if (metrics == null) {
			    	metrics = new DisplayMetrics();
				manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			}
			manager.getDefaultDisplay().getMetrics(metrics);
	
			screenWidth= metrics.widthPixels;
		    	screenHeight = metrics.heightPixels;
	    	} catch (Exception ex) {
	    		Log.e(TAG, "initScreen", ex);
	    	}
    }
    
    /**Clear various components of object*/
    public void clear(){
    		ratioMap.clear();
	   	 ratioMap = null; 
		if (modifiedDateMap != null)
			modifiedDateMap.clear();
	   	 modifiedDateMap = null;
		 metrics = null;
		 manager = null;
		  
    }

	/**
	 * Copies the highest set bit of n - 1 into every lower bit and adds one, giving the smallest
	 * power of two that is at least n: 5 gives 4 → 7 → 8, 4 gives 3 → 4, and 1 gives 1; 0 gives 0,
	 * and inputs above 2^30 wrap to a negative value.
	 */
	public static int nextPowerOf2(final int n) {
		int p = n - 1;
		p |= p >>> 16;
		p |= p >>> 8;
		p |= p >>> 4;
		p |= p >>> 2;
		p |= p >>> 1;
		return p + 1;
	}

}
