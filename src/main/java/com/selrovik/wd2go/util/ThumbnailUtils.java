/*
 * Decodes image files into Bitmaps of limited memory size, for thumbnails. Callers are expected to
 * run initScreen first, because getScaleRatio takes its size limits from the screen width and
 * height stored there, and both stay -1 until then. getThumbnail asks getScaleRatio for a
 * power-of-two sample size based on the image bounds and caches it per path. The File variant also
 * records the modification time so it can notice changed files. It then decodes at that size and,
 * on OutOfMemoryError, retries with coarser sampling; saveThumbnail writes the result as JPEG and
 * decodeBitmap reads a saved file back.
 */
package com.selrovik.wd2go.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailUtils 
{
	private static final String TAG = Log.getTag(ThumbnailUtils.class);
	/**
	 * Gates the ratio log lines in both getScaleRatio overloads.
	 */
	private static boolean DEBUG = true;
	Context context;
	private WindowManager manager;
	private DisplayMetrics metrics;
	/**
	 * Sample size per image path, filled by both getThumbnail overloads: the absolute path for
	 * files, the Uri path for Uris.
	 */
	Map<String, Integer> ratioMap = null;
	/**
	 * Last-modified time per absolute path, written only by the File overload of getThumbnail; a
	 * cached ratio is reused only while this still matches the file.
	 */
	Map<String, Long> modifiedDateMap = null;
	/**
	 * Stay -1 until initScreen reads the display metrics.
	 */
	private int screenHeight = -1;
	private int screenWidth = -1;
	
	public ThumbnailUtils(Context context)
	{
		this.context = context;
		ratioMap = new HashMap<String, Integer>();
		modifiedDateMap = new HashMap<String, Long>();
	}
	
	/**
	 * Failures are logged and yield null instead of an exception.
	 */
	public static Bitmap getOriginalBitmap(File imageFile) {
		return ThumbnailUtils.getOriginalBitmap(imageFile, false);
	}
	
	/**
	 * Decodes the whole file at RGB_565 without density scaling. After each attempt that yields no
	 * bitmap, whether through OutOfMemoryError or a null decode, it raises the sample size by one,
	 * up to 50. A missing or empty file returns null at once. Any other exception ends the search,
	 * returning null or, with throwException, rethrowing it wrapped in a RuntimeException.
	 */
	public static Bitmap getOriginalBitmap(File imageFile, boolean throwException) {
	    Bitmap bitmap = null;
	    if (imageFile.exists() && imageFile.length() > 0) {
	        int sample = 1;
	        while (true) {
	            try {
	                BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inDither = false;
                    opts.inSampleSize = sample;
	                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
	            }
	            catch (Exception e) {
	                Log.e(TAG, "getBitmap-->decodeFile", e);
	                if (throwException) {
	                	throw new RuntimeException(e);
	                }
	                return bitmap;
	            }
	            catch (OutOfMemoryError e) {
	                Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + sample);
	                // Requests a collection and pauses briefly so the next, smaller decode has a
	                // better chance of finding memory.
	                System.gc();
	                try {
	                    Thread.sleep(50);
	                }
	                catch (InterruptedException ex) {
	                    Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e);
	                }
	            }
	            
	            if (null != bitmap) {
	                break;
	            }
	            
	            // Caps the loop at 50 decodes, the last one at sample 50.
	            if (sample >= 50) {
	                break;
	            }
	            sample++;
	        }
	    }
	    return bitmap;
	}
	
	/**
	 * Returns the sampled bitmap or null; a FileNotFoundException from getScaleRatio or from
	 * opening the stream is logged, not thrown.
	 */
	public Bitmap getThumbnail(File imageFile)
	{

		Bitmap theBitmap = null;
		BufferedInputStream bis = null;
		String imagePath = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Placeholder; both branches below overwrite it before any decode.
		int scale = 4;
		try 
		{
	        imagePath = imageFile.getAbsolutePath();
	        // The Uri variant writes only a ratio, so a key in ratioMap may have no matching time;
	        // a missing time counts as a mismatch here.
	        if ( ratioMap != null && ratioMap.containsKey(imageFile.getAbsolutePath())
	                && modifiedDateMap != null
	                && Long.valueOf(imageFile.lastModified()).equals(modifiedDateMap.get(imagePath)))
	        {
	            scale = ratioMap.get(imagePath);
	        }
	        else
	        {
	            // getScaleRatio fills opt's bounds fields as a side effect and leaves
	            // inJustDecodeBounds true, so the same options object is reset below for the real
	            // decode.
	            scale = getScaleRatio(context, imageFile, opt);
	            if (ratioMap == null) {
	                ratioMap = new HashMap<String, Integer>();
	            }
	            ratioMap.put(imagePath, scale);
	            if (modifiedDateMap == null) {
	                modifiedDateMap = new HashMap<String, Long>();
	            }
	            modifiedDateMap.put(imagePath, imageFile.lastModified());
	        }
	        
	        opt.inDither = false;
	        // If this stayed true from the bounds pass, decodeStream would return no pixels.
	        opt.inJustDecodeBounds = false;
	        opt.inSampleSize = scale;
	        
	        // A fresh stream is needed because getScaleRatio closed the one it read the bounds
	        // from.
	        bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(imageFile)), 16 * 1024);
	        
	        theBitmap = BitmapFactory.decodeStream(bis, null, opt);
		} 
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "getThumbnail", e);
		}
		catch (OutOfMemoryError filNotFoundE) 
		{
		    // The first pass retries the sample size that just failed, and each later
		    // OutOfMemoryError adds one, up to 50. The cache is rewritten at the start of every
		    // pass, so it ends holding the last size tried. For example, if the first decode fails
		    // at 4, the retries fail at 4 and 5, and 6 succeeds, the cache keeps 6.
		    do {
		        if (ratioMap != null)
		        {
		            ratioMap.put(imagePath, scale);
		        }
		        
		        if (modifiedDateMap != null) {
		            modifiedDateMap.put(imagePath, imageFile.lastModified());
		        }
		        
		        try {
		            opt.inSampleSize = scale;
		            // Closes the stream of the failed attempt before reopening the file from its
		            // start.
		            if (bis != null) {
		                bis.close();
		            }
		            bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(imageFile)), 16 * 1024);
                    theBitmap = BitmapFactory.decodeStream(bis, null, opt);
                }
                catch (Exception e) {
                    // Any exception, such as the file vanishing, ends the retries with theBitmap
                    // still null.
                    Log.e(TAG, "getBitmap-->decodeFile", e);
                    break;
                }
                catch (OutOfMemoryError e) {
                    Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + scale);
                    System.gc();
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex) {
                        Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", ex);
                    }
                }
                
                if (null != theBitmap) {
                    break;
                }
  
                if (scale >= 50) {
                    break;
                }
                scale++;
		    } while (true);
		    
		} 
		finally
		{
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					Log.w(TAG, "bufferedInput.close()", e);
				}
			}
			System.gc();
		}
		return theBitmap;
	}
	
	/**
	 * Writes the thumbnail as JPEG at quality 100, compressing into memory first so the file is
	 * opened only once encoding has finished. Any failure, including a null thumbnail, is logged
	 * and swallowed.
	 */
	public void saveThumbnail(File imageFile,File thumbnailFile)
	{
		try 
		{
			Bitmap bitmap = getThumbnail(imageFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			FileOutputStream fos = new FileOutputStream(thumbnailFile);
			try {
				fos.write(baos.toByteArray());
				fos.close();
			} catch (IOException e) {
				try {
					fos.close();
				} catch (IOException closeE) {
					Log.w(TAG, "fileOutput.close()", closeE);
				}
				// Removes the partly written file before the exception reaches the outer catch.
				thumbnailFile.delete();
				throw e;
			}
			// Recycled only on success; after a write failure the bitmap is left to the collector.
			bitmap.recycle();
		} 
		catch (Exception e) 
		{
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * Decodes the file at full size with default options and returns null when opening or decoding
	 * fails.
	 */
	public Bitmap decodeBitmap(File thumbnailFile)
	{
		Bitmap b = null;
		try 
		{
			InputStream is= new FileInputStream (thumbnailFile);
			try {
				b = BitmapFactory.decodeStream (is);
			} finally {
				is.close();
			}
		} 
		catch (Exception e) 
		{
			Log.i(TAG, e.getMessage(), e);
		}
		return b;
	}
	
	/**
	 * Uri counterpart of getThumbnail(File). Cache hits are taken on the path alone, with no
	 * modification-time check. The OutOfMemoryError retries add two to the sample size after each
	 * failed attempt and stop after an attempt at 49 or above; starting from 8, the sizes tried
	 * are 8, 10, and so on up to 50.
	 */
	public Bitmap getThumbnail(Context context, Uri fileUri) 
    {
        Bitmap theBitmap = null;
        BufferedInputStream bis = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        int scale = 1;
        try
        {
            String imagePath = fileUri.getPath();
            if ( ratioMap != null && ratioMap.containsKey(imagePath) ) 
            {
                scale = ratioMap.get(imagePath);
            }
            else
            {
                scale = getScaleRatio(context, fileUri, opt);
                if(ratioMap == null)
                {
                    ratioMap = new HashMap<String, Integer>();
                }
                ratioMap.put(imagePath, scale);
            }
            
            opt.inDither = false;
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = scale;
            
            bis = new BufferedInputStream(context.getContentResolver().openInputStream(fileUri), 16 * 1024);
            
            theBitmap = BitmapFactory.decodeStream(bis, null, opt);
            
        }
        catch (FileNotFoundException e) 
        {
            Log.e(TAG, "getThumbnail", e);
        }
        catch (OutOfMemoryError filNotFoundE) 
        {
            
            do {
                
                try {
                    opt.inSampleSize = scale;
                    if (bis != null) {
                        bis.close();
                    }
                    bis = new BufferedInputStream(context.getContentResolver().openInputStream(fileUri), 16 * 1024);
                    theBitmap = BitmapFactory.decodeStream(bis, null, opt);
                }
                catch (Exception e) {
                    Log.e(TAG, "getBitmap-->decodeFile", e);
                    break;
                }
                catch (OutOfMemoryError e) {
                    Log.w(TAG, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + (scale + 1));
                    System.gc();
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex) {
                        Log.e(TAG, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", ex);
                    }
                }
                
                if (null != theBitmap) {
                    break;
                }
                
                if (scale + 1 >= 50) {
                    break;
                }
                scale += 2;
            } while (true);
        } 
        finally
        {
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (IOException e) {
                    Log.w(TAG, "bufferedInput.close()", e);
                }
            }
            System.gc();
        }
        return theBitmap;
    }
	
	/**
	 * Reads only the image bounds, because inJustDecodeBounds makes decodeStream fill outWidth and
	 * outHeight without allocating pixels. It then turns them into a power-of-two sample size. The
	 * long-side limit is a screen dimension times 5.5 and the short-side limit a screen dimension,
	 * each capped at 1280. Example: on a 720x1280 screen, a 4000x3000 image gets limits of 1280
	 * and 720. That gives ceil(3.125)=4 and ceil(4.17)=5, and the maximum, 5, rounds up to 8.
	 */
	public int getScaleRatio(Context context, Uri imageUri,BitmapFactory.Options opt ) throws FileNotFoundException 
	{
		opt.inScaled = false;
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    opt.inDither = false;
	    opt.inJustDecodeBounds = true;
		BufferedInputStream stream = null;
		Bitmap bit = null;
		try 
		{
			stream = new BufferedInputStream(context.getContentResolver().openInputStream(imageUri), 16*1024);
			stream.mark(Integer.MAX_VALUE);
			bit = BitmapFactory.decodeStream (stream, null, opt);
		} 
		finally
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();
				} catch (IOException e) 
				{
					Log.w(TAG, "bufferedInput.close()", e);
				}
			}
			// With inJustDecodeBounds set, decodeStream normally returns null; this releases a
			// bitmap only if one came back.
			if (bit != null) 
			{
				bit.recycle();
				System.gc();
			}
			
		}
		int imageW = opt.outWidth;
		int imageH =  opt.outHeight;
		
		//limit for the long side, capped at 1280
		float longSide = screenHeight * 5.5F;
		if(imageW > imageH){
			longSide = screenWidth * 5.5F;
		}
		if(longSide > 1280){
			longSide = 1280;
		}
		float shortSide = (longSide == screenWidth)? screenHeight: screenWidth;
		if(shortSide > 1280)
		{
			shortSide =  1280;
		}
		
		//sample ratio needed so both sides fit their limits
		int imageTempRatioW = (int)Math.ceil(imageW/ longSide);
		int imageTempRatioH = (int)Math.ceil(imageH/ shortSide);
		int imageFinalRatio = Math.max(imageTempRatioW, imageTempRatioH);
		
		imageFinalRatio = nextPowerOf2(imageFinalRatio);
		if (DEBUG) {
            Log.d(TAG, "ratio -- "+imageFinalRatio + " : " + imageUri.getPath());
        }
		return imageFinalRatio;
	}
	
	/**
	 * Estimates a sample size from the file length alone: one step per 100 KiB on phones and per
	 * 200 KiB otherwise, without power-of-two rounding. A 450 KiB file gives 5 on a phone and 3
	 * elsewhere.
	 */
	public int getSacleRatio(Activity activity, File imageFile)
	{
		return DisplayUtils.isPhone(activity) ? (int)Math.ceil(imageFile.length() / (float)(100 * 1024)) :
			     	(int)Math.ceil(imageFile.length()/ (float) (200 * 1024));
	}
	
	/**
	 * File counterpart of the Uri overload, with the same limits and rounding; outWidth and
	 * outHeight are preset to the screen size before the bounds pass writes them.
	 */
	public int getScaleRatio(Context context, File imageFile,BitmapFactory.Options opt ) throws FileNotFoundException 
	{
		opt.inScaled = false;
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    opt.inDither = false;
	    opt.outWidth = screenWidth;
	    opt.outHeight = screenHeight;
	    opt.inJustDecodeBounds = true;
		BufferedInputStream stream = null;
		Bitmap bit = null;
		try 
		{
			stream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(imageFile)), 16*1024);
			stream.mark(Integer.MAX_VALUE);
			bit = BitmapFactory.decodeStream (stream, null, opt);
		} 
		finally
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();
				} catch (IOException e) 
				{
					Log.w(TAG, "bufferedInput.close()", e);
				}
			}
			if (bit != null) 
			{
				bit.recycle();
				System.gc();
			}
			
		}
		int imageW = opt.outWidth;
		int imageH =  opt.outHeight;
		
		//limit for the long side, capped at 1280
		float longSide = screenHeight * 5.5F;
		if(imageW > imageH){
			longSide = screenWidth * 5.5F;
		}
		if(longSide > 1280){
			longSide = 1280;
		}
		float shortSide = (longSide == screenWidth)? screenHeight: screenWidth;
		if(shortSide > 1280)
		{
			shortSide =  1280;
		}
		
		//sample ratio needed so both sides fit their limits
		int imageTempRatioW = (int)Math.ceil(imageW/ longSide);
		int imageTempRatioH = (int)Math.ceil(imageH/ shortSide);
		int imageFinalRatio = Math.max(imageTempRatioW, imageTempRatioH);
		
		imageFinalRatio = nextPowerOf2(imageFinalRatio);
		
		if (DEBUG) {
            Log.d(TAG, "ratio -- "+imageFinalRatio + " : " + imageFile.getName());
        }
		
		return imageFinalRatio;
	}
	
	// rounds up to the next power of two by smearing the highest set bit
	public static int nextPowerOf2(int a) 
	{
	  // Example: 5 gives b=4, which the shifts smear to 7, so it returns 8. An exact power such as
	  // 8 gives 7, then 8, and 1 gives 1. Shifts up to 16 cover all 32 bits of an int.
	  int b = a - 1;
	  b |= b >>> 16;
	  b |= b >>> 8;
	  b |= b >>> 4;
	  b |= b >>> 2;
	  b |= b >>> 1;
	  return b + 1;
	}   
	
	/**
	 * Reads the current width and height in pixels on each call. The metrics object and
	 * WindowManager are fetched once and reused until clear resets them. Failures are only logged
	 * and leave the previous sizes in place.
	 */
	public void initScreen()
	{
		try 
		{
			if(null == metrics)
			{
				metrics = new DisplayMetrics();
				manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			}
			manager.getDefaultDisplay().getMetrics(metrics);
			this.screenWidth = metrics.widthPixels;
			this.screenHeight = metrics.heightPixels;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "initScreen", e);
		}
	}
	
	/**
	 * Requires ratioMap to be non-null; modifiedDateMap may be null. A later getThumbnail call
	 * recreates them.
	 */
	public void clear()
	{
		ratioMap.clear();
		ratioMap = null;
		if (modifiedDateMap != null) {
			modifiedDateMap.clear();
		}
		modifiedDateMap = null;
		metrics = null;
		manager = null;
	}
}
