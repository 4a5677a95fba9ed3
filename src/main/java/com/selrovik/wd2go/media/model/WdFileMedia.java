/*
 * Adds media attributes to a WdFile entry: media kind, child count, music tags, a sample item, a
 * parent filter and an optional display name. The media kind can be set from a numeric constant or
 * from a text key, and any text other than the three known keys becomes MEDIA_TYPE_OTHER.
 * getMusicInfo returns only what buildMusicInfo last computed, so artist and album must be set
 * before that call. Equality adds a parentFilter check to the inherited one, and getUniquekey
 * builds an identity string from the media kind plus either the sample item or the full path.
 */
package com.selrovik.wd2go.media.model;

import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class WdFileMedia extends WdFile {

    /**
     * Fixed at construction and returned by the isRoot override; the no-argument constructor
     * leaves it false.
     */
    private boolean isRoot;

    public WdFileMedia() {
        isRoot = false;
    }

    public WdFileMedia(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public static final String MEDIA_TYPE_MUSIC_KEY = "audio";
    public static final String MEDIA_TYPE_PHOTO_KEY = "image";
    public static final String MEDIA_TYPE_VIDEO_KEY = "video";

    public static final int MEDIA_TYPE_OTHER = -1;
    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_PHOTO = 2;

    private static final String tag = Log.getTag(WdFileMedia.class);

    private int childCount = 0;
    /**
     * Stays MEDIA_TYPE_OTHER until a setter assigns a kind.
     */
    private int mediaType = MEDIA_TYPE_OTHER;
    private String duration;
    private String artist;
    private String album;
    private String genre;
    private String musicInfo;
    private String title;
    private String sampleItem;
    private String parentFilter;
    private String displayName;

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Compares against the three key constants in order: "image" gives MEDIA_TYPE_PHOTO (2), and
     * any other text, such as "text", gives MEDIA_TYPE_OTHER (-1).
     */
    public void setMediaType(String mediaType) {
        if (StringUtils.isEquals(mediaType, MEDIA_TYPE_VIDEO_KEY)) {
            this.mediaType = MEDIA_TYPE_VIDEO;
        } else if (StringUtils.isEquals(mediaType, MEDIA_TYPE_PHOTO_KEY)) {
            this.mediaType = MEDIA_TYPE_PHOTO;
        } else if (StringUtils.isEquals(mediaType, MEDIA_TYPE_MUSIC_KEY)) {
            this.mediaType = MEDIA_TYPE_MUSIC;
        } else {
            this.mediaType = MEDIA_TYPE_OTHER;
        }
    }

    @Override
    public boolean isRoot() {
        return isRoot;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public static String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMusicInfo() {
        return musicInfo;
    }

    /**
     * With artist "A" and album "B" the result is "A - B"; with only one set, it is that value
     * alone; with neither set, musicInfo keeps whatever value it held before.
     */
    public void buildMusicInfo() {
        if (StringUtils.isEmpty(artist)) {
            if (!StringUtils.isEmpty(album)) {
                musicInfo = album;
            }
        } else {
            if (StringUtils.isEmpty(album)) {
                if (!StringUtils.isEmpty(artist)) {
                    musicInfo = artist;
                }
            } else {
                musicInfo = artist + " - " + album;
            }
        }
    }

    /**
     * For a folder, the key is empty without a sample item, otherwise the numeric kind followed by
     * the sample, so a photo folder with sample "/x.jpg" gives "2/x.jpg". For a file, it is the
     * kind followed by the inherited fullPath, so a video gives "0" plus the path.
     */
    public String getUniquekey() {
        if (isFolder) {
            if (StringUtils.isEmpty(sampleItem)) {
                return new String();
            } else {
                return mediaType + sampleItem;
            }
        } else {
            return mediaType + fullPath;
        }
    }

    public String getSampleItem() {
        return sampleItem;
    }

    public void setSampleItem(String sampleItem) {
        this.sampleItem = sampleItem;
    }

    public String getParentFilter() {
        return parentFilter;
    }

    public void setParentFilter(String parentFilter) {
        this.parentFilter = parentFilter;
    }

    public String getDisplayName() {
        // Falls back to the inherited name when no display name is set or it is empty.
        if (StringUtils.isEmpty(displayName)) {
            return name;
        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        // Both parentFilter values must match null-safely on top of the inherited check. An object
        // that passes the inherited check but is not a WdFileMedia still counts as equal.
        if (super.equals(o)) {
            if (!(o instanceof WdFileMedia)) {
                return true;
            } else {
                WdFileMedia that = (WdFileMedia) o;
                if (parentFilter == null) {
                    if (that.parentFilter != null) {
                        return false;
                    }
                } else if (!parentFilter.equals(that.parentFilter)) {
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Puts parentFilter in front of the inherited description.
        return String.format("parentFilter=%s, %s", parentFilter, super.toString());
    }
}
