/*
 * Represents one photo or video row from the Android media store and loads its thumbnail from
 * MediaStore. Photo thumbnails are rotated by the stored orientation before being returned.
 * Identity is the deviceId, fullPath and id together, used by both equals and hashCode. A
 * CameraFolders parent groups these entries and borrows the first one's thumbnail as the folder
 * image.
 */
package com.selrovik.wd2go.model.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class Camera  implements Parcelable, Serializable {
	private static final long serialVersionUID = -8309486424656979111L;
	private static final String TAG = Log.getTag(Camera.class);
    public int id;
    public CameraFolders parent;
    public String deviceId;
    public String fullPath;
    public long size;
    public long date;
    public String display_name;

    public long mdate;
    public boolean seleted;
    
    /**
     * Transient with a default of -1, so it is not serialized and holds no view until setViewId is
     * called.
     */
    protected transient int viewId = -1;
    
    public String errorCodeString = null;
    
    public boolean isVideo;				// is video or not.
    
    public boolean hasThumbnail = false;
    
    public String orientation = null;
    
    public  String mimeType;
    

    
	@Override
	public String toString() {
		return "Camera [parent=" + parent + ", display_name=" + display_name
				+ ", fullPath=" + fullPath + ", size=" + size + ", seleted="
				+ seleted + ", isVideo=" + isVideo + ", hasThumbnail="
				+ hasThumbnail + ", mimeType=" + mimeType + "]";
	}

	public Camera() {
    }

    /**
     * Expects the cursor columns in this order: 0 id, 1 path, 2 size, 3 date, 4 display name, 5
     * modified date, 6 MIME type and 7 orientation, which is read only for images.
     */
    public Camera(Cursor cursor, boolean isVideo) {
        id = cursor.getInt(0);
        fullPath = cursor.getString(1);
        date = cursor.getInt(3);
        display_name = cursor.getString(4);
        mdate = cursor.getInt(5);
        this.isVideo = isVideo;
		if (!isVideo)
			orientation = cursor.getString(7);
    	// Lowercases and trims the type, so " IMAGE/JPEG " becomes "image/jpeg"; any exception
    	// while reading column 6 leaves mimeType null.
    	try {
    		mimeType = cursor.getString(6);
    		if (mimeType != null)
    			mimeType = mimeType.toLowerCase(Locale.getDefault()).trim();
    	} catch (Exception ee) {}
        seleted = false;
        boolean isInit = false;
	// Prefers the real file length on disk; if the file is missing or File access throws, the
	// finally block falls back to column 2.
	try {

		File aFile = new File(fullPath);
		if (aFile.exists()) {
				size = aFile.length();
				isInit = true;
		}
	} catch (Exception ex) {
		Log.w(TAG, "Camera(Cursor cursor)", ex);
	} finally {
		// fall back to the size stored in the media database
		if (!isInit)
			size = cursor.getLong(2);
	}
    }

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}


    public boolean isSeleted() {
		return seleted;
	}

	public void setSeleted(boolean seleted) {
		this.seleted = seleted;
	}

	public Bitmap getBitmap(Context context) {
    	
	    Bitmap bi = null;
	    try {
	    	// Videos try the micro thumbnail first; if that is null, the mini kind is fetched at
	    	// the end of the method.
	    	if (isVideo) {
	    		bi = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
	            		MediaStore.Images.Thumbnails.MICRO_KIND, null);	    		
	    	} else {
	    		// Images fall back from the micro to the mini thumbnail.
	    		bi = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
	    				MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    		if (bi == null)
	    			bi = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
	    					MediaStore.Images.Thumbnails.MINI_KIND, null);
		    	// Orientation is parsed as degrees; a null or non-numeric value is logged and
		    	// leaves o at 0, so the bitmap is returned unrotated.
		    	int o = 0;
		    	try {
		    		o = Integer.parseInt(orientation);
		    	} catch (NumberFormatException er) {
		    		Log.e(TAG, er.getMessage(), er);
		    	}
		    	if (o == 0) return bi;
		    	
		    	// rotate bitmap.
				Matrix matrix = new Matrix();
				// For example, orientation "90" yields a copy rotated 90 degrees. The original
				// bitmap is then recycled because only the rotated copy is returned.
				matrix.preRotate(o);
				Bitmap rotate = Bitmap.createBitmap(bi, 0, 0, bi.getWidth(), bi.getHeight(), matrix, true);
				Bitmap source = bi;
				bi = rotate;
				source.recycle();
				return rotate;
	    	}
	    	if (bi != null) return bi;
	    	bi = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
            		MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch (Exception er) {
			Log.e(TAG, "getBitmap", er);
		}
		return bi;
    }
    
    public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(deviceId);
		dest.writeString(fullPath);
		dest.writeLong(size);
		dest.writeLong(date);
		dest.writeString(display_name);
		dest.writeLong(mdate);
		if (mimeType != null)
			dest.writeString(mimeType);

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Concatenates deviceId and fullPath, skipping null parts, then mixes in id. For example,
		// "d" and "/p" hash the string "d/p". equals checks the same three fields.
		StringBuffer buff = new StringBuffer();
		if (deviceId != null)
			buff.append(deviceId);
		if (fullPath != null)
			buff.append(fullPath);

		result = prime * result + buff.toString().hashCode();
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Camera other = (Camera) obj;
		if (StringUtils.nullSafeStringComparator(deviceId, other.deviceId) != 0)
			return false;
		if (StringUtils.nullSafeStringComparator(fullPath, other.fullPath) != 0)
			return false;
		if (id != other.id)
			return false;
		return true;
	}

	public String getParentPath() {

		return null;
	}
}
