/*
 * Shared sizes and limits for media thumbnail queues, caches, paging and folder display.
 */
package com.selrovik.wd2go.media;

public interface MediaConstant {
    public static final int Carousel_Cache_Size = 500;

    /** ********thumbnail task queue arguments**************** */
    public static final int Download_Queue_Size = 250;
    public static final int Browse_Queue_Size = 180;

    /**
     * 1000 × 60 × 30 = 1,800,000; read as milliseconds, that is thirty minutes.
     */
    public static final long RELEASE_EXPIRED_TIME = 1000 * 60 * 30;

    public static final int DISTANCE = 30;
    public static final int Browse_Size = 30;
    public static final int Search_Size = 90;

    /** for folder cache **/
    public static final int FOLDER_CAPACITY_SIZE = 100;
    public static final String FOLDER_BROWSING_SEPARATOR = "  /  ";
    public static final int THUMBNAIL_CACHE_SIZE = 500;

}
