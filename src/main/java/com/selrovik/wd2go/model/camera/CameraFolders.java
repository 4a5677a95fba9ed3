/*
 * Groups Camera entries under one media bucket, built from a cursor row where column 0 is the
 * bucket id and column 1 is the display name. Equality and hashing use only bucketId, so two
 * folders with the same id but different names or photos are equal.
 */
package com.selrovik.wd2go.model.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.Serializable;
import java.util.List;

public class CameraFolders implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean fake;
	private Parcel mdest;
	public List<Camera> photos;
	public String bucketId;
	public String displayName;

public boolean isFake() {
		return fake;
	}

	public void setFake(boolean fake) {
		this.fake = fake;
	}

	public Parcel getMdest() {
		return mdest;
	}

	public void setMdest(Parcel mdest) {
		this.mdest = mdest;
	}
    public CameraFolders(){
    }
    
    public CameraFolders(Cursor cursor){
		bucketId = cursor.getString(0);
    	displayName = cursor.getString(1);
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null bucketId hashes as 0, matching equals, which treats two null ids as equal.
		result = prime * result
				+ ((bucketId == null) ? 0 : bucketId.hashCode());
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
		CameraFolders other = (CameraFolders) obj;
		if (bucketId == null) {
			if (other.bucketId != null)
				return false;
		} else if (!bucketId.equals(other.bucketId))
			return false;
		return true;
	}

    /**
     * Uses the first photo's thumbnail as the folder image and returns null when photos is null or
     * empty.
     */
    public Bitmap getBitmap(Context context) {    	
    	Bitmap bi = null;
    	if (photos != null && photos.size() > 0)
    		bi = photos.get(0).getBitmap(context);
    	
    	return bi;
    }

	public int describeContents() {
		return 0;
	}
}
