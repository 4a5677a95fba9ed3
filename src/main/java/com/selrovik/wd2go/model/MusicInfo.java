/*
 * Describes one music entry (name, artist, album, position index) that is stored as a database row
 * through DatabaseBean. The four-argument constructor derives a type tag from which of artist and
 * album are non-empty, then builds the id from hashes of the three text fields. The Cursor
 * constructor and toContentValues use the same six columns, so a row written by one is read back
 * by the other. Equality and hashing rest only on name, artist and album.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selrovik.wd2go.util.StringUtils;

public class MusicInfo extends DatabaseBean{
    private static final String TABLE_NAME = "MusicInfo";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_ARTIST = "artist";
    
	private String mName;
	private String mAritist;
	private String mAlbum;
	//"all", "artist", "album" or empty
	private String mType;
	/**
	 * Stored under the column musicIndex; it takes no part in equals, hashCode or the id.
	 */
	private int mIndex;
	
	public MusicInfo(){}
	
	public MusicInfo(String name, String aritist, String album, int index){
		setName(name);
		setArtist(aritist);
		setAlbum(album);
		setIndex(index);
		// A non-empty artist and album give TYPE_ALL, only an artist gives TYPE_ARTIST, only an
		// album gives TYPE_ALBUM, and neither gives an empty string; for example ("Song", "Band",
		// "", 3) ends as TYPE_ARTIST.
		if(aritist != null && aritist.length() > 0){
		    if(album != null && album.length() > 0){
		        setType(TYPE_ALL);
		    }else{
		        setType(TYPE_ARTIST);
		    }
		}else if(album != null && album.length() > 0){
		    setType(TYPE_ALBUM);
		}else{
		    setType("");
		}
		// Runs last so the id sees the values just set; later setName, setArtist or setAlbum calls
		// do not recompute it.
		setId(generateId());
	}
	
    public String generateId() {
        return StringUtils.md5(getName()) + "-" + StringUtils.md5(getArtist()) + "-" + StringUtils.md5(getAlbum());
    }

    /**
     * Column names here must match the keys used in toContentValues; the id is taken from the row
     * instead of being regenerated.
     */
    public MusicInfo(Cursor cursor){
        CursorWrap cursorWrap = new CursorWrap(cursor);
        id = cursorWrap.getString("id");
        mName = cursorWrap.getString("name");
        mAritist = cursorWrap.getString("artist");
        mAlbum = cursorWrap.getString("album");
        mType = cursorWrap.getString("type");
        mIndex = cursorWrap.getInt("musicIndex");
    }
	
    public String getType() {
        return mType;
    }
    
    public void setType(String type) {
        mType = type;
    }
    
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getArtist() {
		return mAritist;
	}

	public void setArtist(String artist) {
		this.mAritist = artist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		this.mAlbum = album;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result
                + ((mAritist == null) ? 0 : mAritist.hashCode());
        result = prime * result
                + ((mAlbum == null) ? 0 : mAlbum.hashCode());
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
        MusicInfo other = (MusicInfo) obj;
        // Unlike hashCode, a null field on either side makes two distinct objects unequal, even
        // when both are null; type and index are not compared.
        if (mName == null || other.mName == null) {
            return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mAritist == null || other.mAritist == null) {
            return false;
        } else if (!mAritist.equals(other.mAritist))
            return false;
        if (mAlbum == null || other.mAlbum == null) {
            return false;
        } else if (!mAlbum.equals(other.mAlbum))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MusicInfo [mName=" + mName + ", mAritist=" + mAritist
                + ", mAlbum=" + mAlbum + ", mIndex=" + mIndex + "]";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues dbMap = new ContentValues();
        dbMap.put("id", id);
        dbMap.put("name", mName);
        dbMap.put("artist", mAritist);
        dbMap.put("album", mAlbum);
        dbMap.put("type", mType);
        dbMap.put("musicIndex", mIndex);
        return dbMap;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
