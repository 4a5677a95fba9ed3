/*
 * Stand-in for com.google.android.gms.cast.MediaInfo of Google Play services' cast library, which
 * no registry here serves: a media item to load on a receiver, as sent and as reported back.
 */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private int mStreamType = STREAM_TYPE_NONE;
    private String mContentType;
    private MediaMetadata mMetadata;
    private long mStreamDuration;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public static class Builder {
        private final MediaInfo mMediaInfo;

        public Builder(String contentId) {
            mMediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mMediaInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mMediaInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMediaInfo.mMetadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mMediaInfo.mStreamDuration = duration;
            return this;
        }

        /**
         * Nothing is checked here, unlike Play services, where build throws
         * IllegalArgumentException when a required field is missing or invalid.
         */
        public MediaInfo build() {
            return mMediaInfo;
        }
    }
}
