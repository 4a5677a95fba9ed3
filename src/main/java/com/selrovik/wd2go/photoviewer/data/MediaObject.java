package com.selrovik.wd2go.photoviewer.data;

/**
 * Base of the viewer's media: a path, and a data version that changes whenever the content does,
 * so that views can tell a stale image from a fresh one.
 */
public abstract class MediaObject {
    /**
     * Bit of getSupportedOperations: a larger image than the screen nail can be decoded.
     */
    public static final int SUPPORT_FULL_IMAGE = 1 << 6;

    private static long sVersionSerial = 0;

    protected final String mPath;
    protected long mDataVersion;

    public MediaObject(String path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    public String getPath() {
        return mPath;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public int getSupportedOperations() {
        return 0;
    }

    /**
     * A version no other object has had yet.
     */
    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }
}
