/*
 * Queries the Android media store for camera images and videos and turns the result rows into
 * CameraFolders and Camera objects. Most queries select rows whose bucket display name is one of
 * four camera folder names, while getCameraGridData selects by the bucket id of a given folder.
 * getCameraGridData and getCameraGridTakeData each run a video query and then an image query, and
 * merge the two newest-first lists into one. The two static added-date fields are the only shared
 * state: getLatestAddDate writes them and getCameraGridTakeData reads them as lower bounds, so
 * getLatestAddDate must run first for the take query to return only newer records. Query failures
 * are logged and not rethrown, so callers get empty or partial results instead.
 */
package com.selrovik.wd2go.model.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads camera images and videos from the media store.
 */

 public class CameraRecord {
    private static final String tag = "CameraRecord";
    /**
     * Prefixes matched with startsWith against each record's MIME type, so that a record's video
     * flag follows its stored MIME type, such as video/mp4, rather than the table it was read
     * from.
     */
    public static final String MIME_TYPE_IMAGE = "image/";
    public static final String MIME_TYPE_VIDEO = "video/";

    /**
     * Every folder-name query selects these four names through an IN clause with exactly four
     * placeholders. Adding or removing a name means changing each placeholder list and argument
     * array in this class together, so that the counts keep matching.
     */
    public static final String STORE_FOLDER_NAME_CAMERA = "Camera";

    // other folder names that camera media is looked up in
    public static final String STORE_FOLDER_NAME_100MEDIA = "100MEDIA";
    public static final String STORE_FOLDER_NAME_100ANDRO = "100ANDRO";
    public static final String STORE_FOLDER_NAME_100NIKON = "100NIKON";

    /**
     * Newest DATE_ADDED, in seconds, of camera images and videos as of the last getLatestAddDate
     * call; getCameraGridTakeData selects only rows added strictly after it. At 0, which is the
     * initial value and also the value left when a lookup finds nothing or fails, every camera
     * record with a positive added date qualifies.
     */
    private static long latestAddedDateImage = 0; // In seconds
    private static long latestAddedDateVideo = 0; // In seconds

    /**
     *
     *
     * Get camera folders in device
     *
     * @param context
     * @return
     */
	public static List<CameraFolders> getCameraFolders(Context context) {
		// Stays empty and is still returned when both lookups find nothing or fail.
		List<CameraFolders> folders = new ArrayList<CameraFolders>();
        Cursor cursor = null;

        try {
            ContentResolver cr = context.getContentResolver();
            // Image buckets are queried first, with rows sorted newest modification date first, so
            // the folder order comes from the provider's sort.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(),
                    new String[] { MediaStore.MediaColumns.BUCKET_ID, 	MediaStore.MediaColumns.BUCKET_DISPLAY_NAME },
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                    new String[] { STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            // Video buckets are read only when this image query yields no rows. When any camera
            // image exists, folders that hold only videos are not listed.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (true) {
                    CameraFolders folder = new CameraFolders(cursor);
                    folders.add(folder);

                    //next camera image record
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }

            } else {
                Uri videoQuaryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();

                // no camera images, look up the folders of camera videos instead
                if (cursor != null) {
                    // The empty image cursor is closed before the variable is reused, because the
                    // finally block only closes whichever cursor the variable holds last.
                    cursor.close();
                }
                cursor = cr.query(videoQuaryUri,
                        new String[] { MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME },
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                        new String[] { STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                // Here moveToFirst alone tells whether any row exists. Each row becomes one
                // CameraFolders entry, built from the cursor at its current position.
                if (cursor != null && cursor.moveToFirst()) {
                    while (true) {
                        CameraFolders folder = new CameraFolders(cursor);
                        folders.add(folder);

                        //next camera video record
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
			// Rows added before a failure stay in the returned list.
			Log.e(tag, "getCameraFolders", e);
		} finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

		return folders;
	}

    /**
     * Get the images and videos of the given folder, merged so that the newer record comes first.
     *
     * @param context
     * @param parentFolder the folder whose bucket id filters the records
     * @return
     */
	public static List<Camera> getCameraGridData(Context context, CameraFolders parentFolder) {
		// Holds the merged result. imageData and videoData are filled separately first because the
		// merge below needs both complete lists.
		List<Camera> camera = new ArrayList<Camera>();

        List<Camera> imageData = new ArrayList<Camera>();
        Cursor cursor = null;

        List<Camera> videoData = new ArrayList<Camera>();
		// Videos of the given bucket, newest DATE_TAKEN first. A failure here is logged and the
		// image query below still runs, so the result then holds images only.
		try {
			//subVideoGridData
			cursor = context.getContentResolver().query(
	                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.MIME_TYPE},
	                MediaStore.Video.Media.BUCKET_ID + " = ?",
	                new String[] { parentFolder.bucketId },
	                MediaStore.Video.Media.DATE_TAKEN + " DESC");

			if (cursor != null && cursor.moveToFirst()) {
				while(true) {
					// Each record gets parentFolder as its parent and is flagged as video by
					// default, then reset to image when its MIME type starts with image/; a null
					// MIME type keeps the default.
					Camera cm = new Camera(cursor, true);
					cm.parent = parentFolder;
					cm.setVideo(true);

					if (cm.mimeType != null && cm.mimeType.startsWith(MIME_TYPE_IMAGE)) {
						cm.setVideo(false);
					}

					videoData.add(cm);

					//next camera video record
                    if (!cursor.moveToNext()) {
                        break;
                    }

				}
			}

		} catch (Exception e) {
			Log.e(tag, "", e);
		} finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

		// Images of the same bucket, also newest DATE_TAKEN first, with ORIENTATION as an extra
		// column.
		try {
			//subImageGridData
			cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION},
					MediaStore.Images.Media.BUCKET_ID + " = ?",
					new String[] { parentFolder.bucketId },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");

			if (cursor != null && cursor.moveToFirst()) {
				while(true) {
					Camera cm = new Camera(cursor, false);
					cm.parent = parentFolder;

					// Mirror of the video case: an image-table record whose MIME type starts with
					// video/ is flagged as video; otherwise the flag stays as the constructor left
					// it.
					if (cm.mimeType != null && cm.mimeType.startsWith(MIME_TYPE_VIDEO)) {
						cm.setVideo(true);
					}

					imageData.add(cm);

					//next camera image record
                    if (!cursor.moveToNext()) {
                        break;
                    }
				}
			}

		} catch (Exception e) {
			Log.e(tag, "", e);
		} finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Two-pointer merge of the two lists. Each step appends whichever head has the larger date
        // and advances only that list, so the result is descending whenever both inputs are
        // descending by date. Example: images [50, 30] and videos [40, 30] give image 50, video
        // 40, image 30 (ties go to the image), then video 30 once the image list is used up.
        int i=0;
        int j=0;
        Camera tempImage, tempVideo;

        while (i < imageData.size() || j < videoData.size()) {
            tempImage = (i < imageData.size()) ? imageData.get(i) : null;
            tempVideo = (j < videoData.size()) ? videoData.get(j) : null;

            // A video is taken only when it is strictly newer, or when no image remains.
            if (tempImage == null && tempVideo != null ||
                    (tempImage != null && tempVideo != null && tempVideo.date > tempImage.date)) {
                // no image left or video is newer, merge video to result
                camera.add(tempVideo);
                j++;

            } else if (tempImage != null && tempVideo == null ||
                    (tempImage != null && tempVideo != null && tempImage.date >= tempVideo.date)) {
                // no video left or image is not older, merge image to result
                camera.add(tempImage);
                i++;
            } else {
                break;
            }
        }

		// Its size is the sum of both list sizes, since each record is appended exactly once.
		return camera;
	}

    /**
     *
     * Only get camera data which was added after the stored latest added date
     *
     * </br>The latest added date only can be referenced after {@link #getLatestAddDate(Context)}
     * </br>If has not called {@link #getLatestAddDate(Context)}, get all camera data,
     * @param context
     * @return
     */
    public static ArrayList<Camera> getCameraGridTakeData(Context context) {

        // Same flow as getCameraGridData, but rows are selected by the four folder names and the
        // stored added dates instead of a bucket id, and the records get no parent folder.
        ArrayList<Camera> camera     = new ArrayList<Camera>();

        List<Camera> imageData = new ArrayList<Camera>();
        Cursor cursor = null;

        List<Camera> videoData = new ArrayList<Camera>();
        // Five placeholders and five arguments: the first binds latestAddedDateVideo as a decimal
        // string, and the other four bind the folder names. Images and videos use separate
        // thresholds, so each side returns only rows added after its own newest date.
        try {
            //subVideoGridData
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.MIME_TYPE},
                    MediaStore.Video.Media.DATE_ADDED + " > ? AND "+
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                    new String[] { String.valueOf(latestAddedDateVideo), STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                while(true) {
                    Camera cm = new Camera(cursor, true);

                    cm.setVideo(true);

                    // Same MIME-based flag correction as in getCameraGridData.
                    if (cm.mimeType != null && cm.mimeType.startsWith(MIME_TYPE_IMAGE)) {
                        cm.setVideo(false);
                    }

                    videoData.add(cm);

                    //next camera video record
                    if (!cursor.moveToNext()) {
                        break;
                    }

                }
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Uses latestAddedDateImage as the threshold, bound the same way as the video one.
        try {
            //subImageGridData
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media.DATE_ADDED + " > ? AND "+
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                    new String[] { String.valueOf(latestAddedDateImage), STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                while(true) {
                    Camera cm = new Camera(cursor, false);

                    if (cm.mimeType != null && cm.mimeType.startsWith(MIME_TYPE_VIDEO)) {
                        cm.setVideo(true);
                    }

                    imageData.add(cm);

                    //next camera image record
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Same merge as in getCameraGridData, with ties going to images.
        int i=0;
        int j=0;
        Camera tempImage, tempVideo;

        while (i < imageData.size() || j < videoData.size()) {
            tempImage = (i < imageData.size()) ? imageData.get(i) : null;
            tempVideo = (j < videoData.size()) ? videoData.get(j) : null;

            if (tempImage == null && tempVideo != null ||
                    (tempImage != null && tempVideo != null && tempVideo.date > tempImage.date)) {
                // no image left or video is newer, merge video to result
                camera.add(tempVideo);
                j++;

            } else if (tempImage != null && tempVideo == null ||
                    (tempImage != null && tempVideo != null && tempImage.date >= tempVideo.date)) {
                // no video left or image is not older, merge image to result
                camera.add(tempImage);
                i++;
            } else {
                break;
            }
        }

        return camera;
    }

    /**
     * Get the latest added date of camera images and videos, prepare for new camera backup
     * @param context
     */
    public static void getLatestAddDate(Context context) {
        // Both fields are reset first, so an empty store or a failed query leaves 0, which makes
        // the next getCameraGridTakeData return all camera records.
        latestAddedDateImage = 0;
        latestAddedDateVideo = 0;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(),
                        new String[] { MediaStore.MediaColumns.DATE_ADDED},
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                        new String[] { STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                        MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                // With DATE_ADDED DESC order the first row carries the largest added date. It is
                // read with getInt and widened into the long field.
                latestAddedDateImage = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // The video threshold is looked up in its own try block, so a failure in the image query
        // above does not stop it.
        try {
            cursor = context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(),
                            new String[] { MediaStore.MediaColumns.DATE_ADDED},
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                            new String[] { STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                            MediaStore.Video.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                latestAddedDateVideo = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Get the added date of the newest camera image, or -1 if there is none.
     * @param context
     */
    public static long getLatestImageDate(Context context) {
        // -1 marks no camera image or a failed query. Unlike getLatestAddDate, this method reads
        // the value with getLong and leaves the static thresholds unchanged.
        long latestDate = -1;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(),
                        new String[] { MediaStore.MediaColumns.DATE_ADDED},
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                        new String[] { STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON },
                        MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                // The first row holds the newest added date because of the descending sort.
                latestDate = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return latestDate;
    }

    /**
     * Get the added date of the newest camera video, or -1 if there is none.
     * @param context
     */
    public static long getLatestVideoDate(Context context) {
        // Same lookup against the video table, also returning -1 when nothing is found or the
        // query fails.
        long latestDate = -1;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(),
                            new String[]{MediaStore.MediaColumns.DATE_ADDED},
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                            new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON},
                            MediaStore.Video.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                latestDate = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return latestDate;
    }
}
