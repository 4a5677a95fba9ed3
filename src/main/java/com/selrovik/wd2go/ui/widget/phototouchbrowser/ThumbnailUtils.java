/*
 * Decodes image files and content Uris into RGB_565 bitmaps downsampled to fit the current screen,
 * and can write such a thumbnail out as a JPEG. initScreen records the display size. The
 * getScaleRatio methods combine that size with an image's bounds, read without decoding pixels, to
 * pick a power-of-two sample size. The instance getThumbnail methods cache that size per path in
 * ratioMap, and the file variant also checks modifiedDateMap. On OutOfMemoryError each decoder
 * retries with larger sample sizes, forcing a collection and pausing 50 ms between tries, until a
 * sample size near 50. clear drops the caches and display handles, and the next thumbnail call
 * rebuilds the maps.
 */
package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selrovik.wd2go.WdFilesApplication;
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

public class ThumbnailUtils
{
	/**
	 * Gates the debug log that reports each computed sample size.
	 */
	private static boolean DEBUG = true;
    private static final String tag = "ThumbnailUtils";
    private WindowManager manager;
    /**
     * Maps a file's absolute path, or a Uri's path, to the sample size last used for it.
     */
    Map<String, Integer> ratioMap = null;
    /**
     * Holds each file path's lastModified value at the time its ratioMap entry was written, so a
     * changed file gets a fresh ratio.
     */
    Map<String, Long> modifiedDateMap = null;
    Context context;
    /**
     * Stays -1 until initScreen runs; the scale-ratio methods read these sizes, so initScreen must
     * be called before any thumbnail is decoded.
     */
    private int screenHeight = -1;
    private int screenWidth = -1;
    private DisplayMetrics metrics;
 
    public ThumbnailUtils(Context context){	
    	this.context = context;
    	ratioMap = new HashMap<String, Integer>();
    	modifiedDateMap = new HashMap<String, Long>();
    }
    
    /**
     * Decodes the whole file at full resolution first, then on each OutOfMemoryError retries with
     * inSampleSize raised by one (1, 2, 3 …). It stops once a bitmap comes back, on any other
     * exception, or after trying 50, and returns null if the file does not exist.
     */
    public static Bitmap getOriginalBitmap(File fFile) {
		int powers = 1;
        Bitmap originalBitmap = null;
        if (fFile.exists()) {
            do {
                try {
                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    newOpts.inScaled = false;
                    newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                    newOpts.inDither = false;
                    newOpts.inSampleSize = powers;
                    originalBitmap = BitmapFactory.decodeFile(fFile.getAbsolutePath(), newOpts);
                } catch (Exception e) {
                   Log.e(tag, "getBitmap-->decodeFile", e);
                   break;
                } catch (OutOfMemoryError e) {
                    Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + (powers));

                    System.gc();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                        Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e);
                    }
                }

                // A null result without an error also falls through to the next sample size, so an
                // undecodable file is tried up to 50 times.
                if(originalBitmap != null){
					break;
				}
                
                if(powers >= 50) break;
                
                // retry with a larger sample size
                powers++;
            } while (true);
        }

        return originalBitmap;
	}
    
    /**
     * @param targetFile file path-> /sdcard/download/picture/aPic.jpg
     * @return Bitmap
     */
    public Bitmap getThumbnail(File targetFile){
    	Bitmap bitmap = null;
    	BufferedInputStream bufferedInput = null;
    	BitmapFactory.Options bOptions = new BitmapFactory.Options();
    	try {    		
    		// The 4 survives only if getScaleRatio throws OutOfMemoryError, in which case the
    		// retry loop below starts from it.
    		int scaleDegree = 4; 
    		String modKey = null;    		
			try {
				modKey = targetFile.getAbsolutePath();				
				// A cached ratio is reused only while the file's modification time still matches
				// the one stored with it. The Uri method fills only the ratio map, so a missing
				// date means the ratio is computed again.
				if(ratioMap!=null && ratioMap.containsKey(targetFile.getAbsolutePath())
						&& modifiedDateMap!=null && modifiedDateMap.get(modKey)!=null
						&& targetFile.lastModified()==modifiedDateMap.get(modKey))
				{	
					scaleDegree = ratioMap.get(modKey).intValue();				
				}
				else
				{
					// A miss stores both the ratio and the current lastModified, so the next call
					// for an unchanged file skips the bounds pass.
					scaleDegree = getScaleRatio(context, targetFile, bOptions);		
					if(ratioMap == null)
					{
						ratioMap = new HashMap<String, Integer>();
					}
					ratioMap.put(modKey, scaleDegree);
					if(modifiedDateMap == null)
					{
						modifiedDateMap = new HashMap<String, Long>();
					}	
					modifiedDateMap.put(modKey, targetFile.lastModified());
				}
			bOptions.inDither = false;
			bOptions.inJustDecodeBounds = false;
			bOptions.inScaled = false;
			bOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bOptions.inSampleSize = scaleDegree;
			bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(targetFile)), 16384);
			bitmap = BitmapFactory.decodeStream(bufferedInput, null, bOptions);
		
		} catch (FileNotFoundException e) {
			Log.e(tag, "getThumbnail", e);
		} catch (OutOfMemoryError e) {
			// retry with a growing sample size until decoding succeeds
			while(true) {
				try{
					if(ratioMap != null)
					{
						ratioMap.put(modKey, scaleDegree);
					}
					if(modifiedDateMap != null)
					{
						modifiedDateMap.put(modKey, targetFile.lastModified());
					}	
					if(bufferedInput != null)
					{
						bufferedInput.close();
					}
					bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(targetFile)), 16384);
					bOptions.inSampleSize = scaleDegree;
					bitmap = BitmapFactory.decodeStream(bufferedInput, null, bOptions);
				} catch (Exception e1) {
	                Log.e(tag, "getBitmap-->decodeFile", e1);
	                break;
	            } catch (OutOfMemoryError e1) {
	            	Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + scaleDegree);
	            	System.gc();
	                try {
	                    Thread.sleep(50);
	                } catch (InterruptedException e2) {
	                    Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e2);
	                }
				}
				
				if(bitmap != null)
				{
					break;
				}
				
				// Caps the retries so an image that never fits in memory ends with a null bitmap
				// instead of looping forever.
				if(scaleDegree >= 50)
				{
					break;
				}
				scaleDegree++;
			}
        }
		}
		finally
		{
			if (bufferedInput != null)
			{
				try {
					bufferedInput.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
			}

			// Mark it for cleaning up!
			System.gc();
		}	
			
		return bitmap;
	}
    
    
	/**
	 * Writes the screen-fitted thumbnail as a JPEG at quality 100. A null bitmap, for example from
	 * a missing file, fails at compress, and that error is only logged at info level, so no output
	 * is written.
	 */
	public void saveThumbnail(File targetFile, File toPath) {
		try {
			Bitmap bitmap = getThumbnail(targetFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			FileOutputStream fops = new FileOutputStream(toPath);
			try {
				fops.write(baos.toByteArray());
			} finally {
				fops.close();
			}
			bitmap.recycle();
		} catch (Exception e) {
			Log.i(tag, e.getMessage());
		}
	}
    
	/**
	 * Decodes at full size with default options and no retry, so a large image can raise
	 * OutOfMemoryError here. Other failures return null.
	 */
	public Bitmap decodeBitmap(File file){
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
		return bitmap;
	}
    
    /**
     * Unlike the file variant, the cache here is keyed by the Uri path alone with no modification
     * check, so a cached ratio is reused even if the content changes.
     */
    public Bitmap getThumbnail(Context context, Uri checkUri){
    	BufferedInputStream bufferedInput = null;
    	BitmapFactory.Options bOptions = new BitmapFactory.Options();
    	Bitmap bitmap = null;
    	try {
   		
    		int scaleDegree = 1;
    		
    		try {
    			String path = checkUri.getPath();
    			
    			if(ratioMap!=null && ratioMap.containsKey(path))
    			{	
    				scaleDegree = ratioMap.get(path).intValue();				
    			}
    			else
    			{
    				scaleDegree = getScaleRatio(context, checkUri, bOptions);		
    				if(ratioMap == null)
    				{
    					ratioMap = new HashMap<String, Integer>();
    				}
    				ratioMap.put(path, scaleDegree);
    			}
    		bOptions.inDither = false;
    		bOptions.inJustDecodeBounds = false;
    		bOptions.inScaled = false;
    		bOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    		bOptions.inSampleSize = scaleDegree;
    		bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(checkUri), 16384);
    		bitmap = BitmapFactory.decodeStream(bufferedInput, null, bOptions);
    		
    		} catch (FileNotFoundException e) {
    			Log.e(tag, "getThumbnail", e);
    		}catch (OutOfMemoryError e) {
    			// retry with a growing sample size until decoding succeeds
    			int nextDegree;
    			// Each failed pass moves scaleDegree up by two: the first retry reuses the size
    			// that failed, then s+2, s+4 and so on. The loop ends once nextDegree reaches 50.
    			// Sizes found here are not written back to ratioMap.
    			do {
    				nextDegree = scaleDegree + 1;
    				try{
    					if(bufferedInput != null)
    					{
    						bufferedInput.close();
    					}
    					bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(checkUri), 16384);
    					bOptions.inSampleSize = scaleDegree;
    					bitmap = BitmapFactory.decodeStream(bufferedInput, null, bOptions);
    				} catch (Exception e1) {
    	                Log.e(tag, "getBitmap-->decodeFile", e1);
    	                break;
    	            } catch (OutOfMemoryError e1) {
    	            	Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + nextDegree);
    	            	System.gc();
    	                try {
    	                    Thread.sleep(50);
    	                } catch (InterruptedException e2) {
    	                    Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e2);
    	                }
    				}
    				
    				if(bitmap != null)
    				{
    					break;
    				}
    				scaleDegree = nextDegree + 1;
    			} while(nextDegree < 50);
            
    		}

		// Returning inside the try still runs the finally block, so the stream is closed before
		// the bitmap reaches the caller.
		return bitmap;
		
		} finally {
			
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
			}
			
			// Mark it for cleaning up!
			System.gc();
		}
	}   
    
	
	/**
	 * With inJustDecodeBounds set, the decode only fills outWidth and outHeight, and the pixels
	 * are not loaded. The caller's options object is reused afterwards for the real decode, so it
	 * must reset inJustDecodeBounds, as both getThumbnail methods do.
	 */
	public int getScaleRatio(Context context, Uri checkUri, BitmapFactory.Options options) throws FileNotFoundException
	{
		int scaleRatIdx=0;
    	BufferedInputStream bufferedInput = null;
    	options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
    	options.inJustDecodeBounds = true;

		Bitmap bitmap = null;
			try{
				bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(checkUri), 16384);
				bufferedInput.mark(Integer.MAX_VALUE);
				bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
			} finally {
				if (bufferedInput != null) {
					try {
						bufferedInput.close();
					} catch (IOException e) {
						Log.w(tag, "bufferedInput.close()", e);
					}
				}
				if(bitmap != null)
				{
					bitmap.recycle();
					System.gc();
				}
			}
		
		int rawWidth, rawHeight;
		
		rawWidth = options.outWidth;
		rawHeight = options.outHeight;	
		
		float maxAllowedRawWidth, maxAllowedRawHeight;
		maxAllowedRawWidth = maxAllowedRawHeight = 1280.0f;
		
		float heightContext, widthContext;
		// For landscape images the first limit comes from screenWidth instead of screenHeight.
		// Either way it is capped at 1280.
		heightContext = screenHeight*5.5f;
		if(rawWidth > rawHeight)
		{
			heightContext = screenWidth*5.5f;
		}
		
		if(heightContext < 1280)
		{
			maxAllowedRawHeight = heightContext;
		}
		widthContext = screenWidth;
		if(maxAllowedRawHeight == screenWidth)
		{
			widthContext = screenHeight;
		}
		
		if(widthContext < 1280f)
		{
			maxAllowedRawWidth = widthContext;
		}
		
		int ratioWidth, ratioHeight;
		// Example for a 720×1280 screen and a 4000×3000 image: the limits are 1280 and 720,
		// ceil(4000/1280)=4, ceil(3000/720)=5, and the larger value 5 rounds up to a sample size
		// of 8.
		ratioWidth = (int)Math.ceil( ((float)rawWidth)/maxAllowedRawHeight );
		ratioHeight = (int)Math.ceil( ((float)rawHeight)/maxAllowedRawWidth );
 		scaleRatIdx = Math.max(ratioWidth, ratioHeight);
 		scaleRatIdx = nextPowerOf2(scaleRatIdx);
		if(DEBUG){ Log.d(tag, "ratio -- "+scaleRatIdx+" : "+checkUri.getPath()); }
		
		return scaleRatIdx;
	}
	
	/**
	 * Estimates a sample size from file size alone, ignoring pixel dimensions. It counts one step
	 * per 100 KiB on phones and per 200 KiB otherwise, so a 350 KiB file gives ceil(3.5)=4 on a
	 * phone. The result is not rounded to a power of two.
	 */
	public int getSacleRatio(Activity act, File targetFile)
	{
		WdFilesApplication appObj = (WdFilesApplication)act.getApplication();
		int ratios = 1;
		if(DisplayUtils.isPhone(appObj)) // for phone
		{
			ratios = (int) Math.ceil(targetFile.length()/(100 * 1024f));
		}
		else
		{
			ratios = (int) Math.ceil(targetFile.length()/(100 * 1024 * 2f));
		}
		return ratios;
	}
	
	public int getScaleRatio(Context context, File targetFile, BitmapFactory.Options options) throws FileNotFoundException
	{
		int scaleRatIdx=0;
    	BufferedInputStream bufferedInput = null;
    	options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		// These preset values are replaced by the image's real bounds when the bounds decode
		// succeeds.
		options.outWidth = screenWidth;
		options.outHeight = screenHeight;
    	options.inJustDecodeBounds = true;

		Bitmap bitmap = null;
			try{
				bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(targetFile)), 16384);
				bufferedInput.mark(Integer.MAX_VALUE);
				bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
			} finally {
				if (bufferedInput != null) {
					try {
						bufferedInput.close();
					} catch (IOException e) {
						Log.w(tag, "bufferedInput.close()", e);
					}
				}
				if(bitmap != null)
				{
					bitmap.recycle();
					System.gc();
				}
			}
		
		int rawWidth, rawHeight;
		
		rawWidth = options.outWidth;
		rawHeight = options.outHeight;	
		
		float maxAllowedRawWidth, maxAllowedRawHeight;
		
		float heightContext, widthContext;
		heightContext = screenHeight*5.5f;
		if(rawWidth > rawHeight)
		{
			heightContext = screenWidth*5.5f;
		}
		
		// Clamps each limit to at most 1280 pixels, giving the same limits as the Uri variant,
		// which starts at 1280 and lowers it to a smaller screen-based value.
		if(heightContext > 1280)
		{
			heightContext = 1280;
		}
		maxAllowedRawHeight = heightContext;
		widthContext = screenWidth;
		if(maxAllowedRawHeight == screenWidth)
		{
			widthContext = screenHeight;
		}
		
		if(widthContext > 1280)
		{
			widthContext = 1280;
		}
		
		maxAllowedRawWidth = widthContext;
		
		int ratioWidth, ratioHeight;
		ratioWidth = (int)Math.ceil( ((float)rawWidth)/maxAllowedRawHeight );
		ratioHeight = (int)Math.ceil( ((float)rawHeight)/maxAllowedRawWidth );
 		scaleRatIdx = Math.max(ratioWidth, ratioHeight);
 		scaleRatIdx = nextPowerOf2(scaleRatIdx);
		if(DEBUG){ Log.d(tag, "ratio -- "+scaleRatIdx+" : "+targetFile.getName()); }
		
		return scaleRatIdx;
	}
	
	/**
	 * Smears the highest set bit of n-1 into all lower bits and then adds one, giving the smallest
	 * power of two not below n. For 5, n-1=4 becomes 7 and the result is 8. Exact powers map to
	 * themselves, and 0 gives 0.
	 */
	public static int nextPowerOf2(int n){
		n--;
		n |= n >>> 16;
		n |= n >>> 8;
		n |= n >>> 4;
		n |= n >>> 2;
		n |= n >>> 1;
		return n+1;
	}
	
    /**
     * Creates the DisplayMetrics and WindowManager only once, but re-reads the display size on
     * every call, so calling it again after a rotation swaps width and height. On failure the
     * previous sizes, or -1, remain.
     */
    public void initScreen(){
    	
		try {
			if(metrics == null)
			{
				metrics = new DisplayMetrics();
				manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			}	
    		manager.getDefaultDisplay().getMetrics(metrics);
    		screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			
		} catch (Exception e) {
			Log.e(tag, "initScreen", e);
		}
    }
    
    /**
     * Nulling the maps is not final: both getThumbnail methods recreate them on demand, and
     * initScreen rebuilds metrics and manager, so the object stays usable afterwards.
     */
    public void clear(){
    	if(ratioMap != null)
    	{
    		ratioMap.clear();
    	}
    	ratioMap = null;
    	if(modifiedDateMap != null)
    	{
    		modifiedDateMap.clear();
    	}
    	modifiedDateMap = null;
    	metrics = null;
    	manager = null;
    	
    }
}
