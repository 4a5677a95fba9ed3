/*
 * Shows a swipeable photo viewer that draws from one of two sources: a playlist of remote media
 * taken from the application, or the local images in the same folder as a file URI. The URI may
 * instead be a content URI, such as a mail attachment, which is first copied to a local file. A
 * non-null photoList selects remote mode; otherwise fileList holds the sibling images and
 * currentIndex marks the one that was opened. The base activity renders pages through the
 * overridden hooks (size, getBitmap, getVirtualPath, generateThumbnail, downloadTask), and each
 * hook branches on photoList. Those hooks depend on onFirstInit having created thumbnailUtils and
 * filled fileList or photoList.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.widget.phototouchbrowser.AbstractPhotoBrowserActivity;
import com.selrovik.wd2go.ui.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.wd2go.util.BitmapUtils;
import com.selrovik.wd2go.util.Converter;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.RecycleBitmapLRUCache;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;

public class PhotoBrowserActivity extends AbstractPhotoBrowserActivity implements MediaList.PlaylistDownloadListener {
    private static final String tag = "PhotoBrowserActivity";
    public static final String INTENT_EXTRA_KEY_UID = "PhotoBrowserActivity.uid";
    /**
     * MD5 of this class's name, which callers place under INTENT_EXTRA_KEY_UID to ask that the
     * application's shared playlist be used.
     */
    public static final String UID = StringUtils.md5(PhotoBrowserActivity.class.getName());
    private File imageFile = null;
    private File[] fileList = null;
    ThumbnailUtils thumbnailUtils = null;
    /**
     * Decoded page bitmaps keyed by page index, with a capacity of 5, so returning to a nearby
     * page skips decoding; cleared in onDestroy.
     */
    private RecycleBitmapLRUCache<Integer, Bitmap> bitmapCache = new RecycleBitmapLRUCache<Integer, Bitmap>(5);

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onFirstInit() {
        thumbnailUtils = new ThumbnailUtils(getBaseContext());
        thumbnailUtils.initScreen();
        Uri uri = getIntent().getData();
        String uid = getIntent().getStringExtra(INTENT_EXTRA_KEY_UID);
        // The shared playlist is taken only when the uid matches; otherwise photoList keeps
        // whatever value the base class holds.
        if (StringUtils.isEquals(uid, UID)) {
            photoList = mWdFilesApplication.getPlayList(true);
        }
        if (photoList == null) {
            // With neither a playlist nor a URI there is nothing to show, so the activity closes.
            if (uri == null) {
                Log.w(tag,
                        "photoList and uri could be null at the same time if WD2o Application could be recyled");
                finish();
                return;
            }
            imageFile = new File(uri.getPath());
            // A content URI's path usually names no real file, so the fallback writes the content
            // out to a local file.
            if (imageFile == null || !imageFile.exists()) {// need to handle
                // mail attachment
                // directory.
                imageFile = getMailAttachedFile(uri);
            }
            if (imageFile != null && imageFile.exists()) {
                FileFilter filter = new FileFilter() {
                    public boolean accept(File pathname) {
                        return MimeTypeUtils.isImage(pathname);
                    }
                };
                // Lists the opened file's siblings that MimeTypeUtils accepts as images, so the
                // user can swipe through the folder; if the listing fails or finds none, the
                // opened file alone is shown.
                fileList = imageFile.getParentFile().listFiles(filter);
                if (fileList == null || fileList.length == 0) {
                    fileList = new File[] { imageFile };
                }
                // Finds the opened file's position by absolute path; if it is not found,
                // currentIndex keeps its earlier value.
                for (int i = 0; i < fileList.length; i++) {
                    if (StringUtils.isEquals(fileList[i].getAbsolutePath(), imageFile.getAbsolutePath())) {
                        currentIndex = i;
                        break;
                    }
                }
                addToActivityTab();
            } else {
                DialogUtils.alert(this, getString(R.string.error),
                        getString(R.string.OpenImageFail), null);
                finish();
            }
        } else {
            // Remote mode starts at the playlist's current position rather than searching for a
            // file.
            currentIndex = photoList.getCurrentIndex();
            setHDMenuStatus();
        }
    }

    @Override
    public void updateImageInfo() {
        WdFile wdFile;
        if (photoList == null) {
            File file = fileList[currentIndex];
            wdFile = new WdFile();
            wdFile.fullPath = file.getPath();
            // lastModified is in milliseconds, while modifiedDate holds seconds for
            // converLongSecondToDate, e.g. 1500 ms becomes 1.
            wdFile.modifiedDate = file.lastModified() / 1000;
        } else {
            wdFile = photoList.getWdFile(currentIndex);
        }
        String dateTime = SimpleDateFormat.getDateTimeInstance().format(Converter.converLongSecondToDate(wdFile.modifiedDate));
        String path = wdFile.fullPath;
        // Google Drive paths carry object ids, which are stripped before the path is displayed.
        if (wdFile.getDevice() != null && wdFile.getDevice().isGoogleDrive()) {
            if (!StringUtils.isEmpty(path)) {
                path = FileUtils.removeObjectId(path);
            }
        }
        TextView setDate = (TextView) findViewById(R.id.modified_date);
        setDate.setText(dateTime);
        TextView imagePath = (TextView) findViewById(R.id.image_path);
        imagePath.setText(path);
        isShowInfo = true;
    }

    /**
     * Resolves a display name for the URI and stores the content under external storage at
     * Android/data/<package>/files/Local/<md5 of uri>/<name>. An existing file there is reused,
     * and any failure yields null, which makes onFirstInit show an alert.
     */
    public File getMailAttachedFile(Uri uri) {
        Cursor c = null;
        try {
            String name = getBaseContext().getString(R.string.mail_attached_name);
            String fileStr = uri.toString();
            // For URIs outside the email attachment provider, the name comes from the
            // _display_name column; for that provider the default name from resources stays.
            if (fileStr != null && !fileStr.contains("content://com.android.email.attachmentprovider")) {
                c = getContentResolver().query(uri, null, null, null, null);
                c.moveToFirst();
                int nameIndex = c.getColumnIndex("_display_name");
                if (nameIndex >= 0) {
                    name = c.getString(nameIndex);
                }
            }
            if (name != null) {
                // Keeps only the last path segment, and falls back to the default name for an
                // empty name, "." or "..", so the file is created directly inside the per-URI
                // folder.
                name = new File(name).getName();
            }
            if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                name = getBaseContext().getString(R.string.mail_attached_name);
            }
            File directory = Environment.getExternalStorageDirectory();
            if (directory != null) {
                File f = new File(directory, "Android/data/" + getBaseContext().getPackageName()
                        + "/files/Local");
                if (!f.exists()) {
                    f.mkdir();
                }
                // A subfolder named by hashing the URI keeps same-named attachments from different
                // URIs apart.
                File actualF = new File(f, StringUtils.getMD5HashCode(fileStr));
                if (!actualF.exists()) {
                    actualF.mkdir();
                }
                directory = new File(actualF.getAbsolutePath(), name);
                if (!directory.exists()) {
                    // What is stored is the bitmap from getThumbnail, re-encoded as JPEG at
                    // quality 100, not the original bytes; if decoding fails, null is returned and
                    // nothing is written.
                    Bitmap b = thumbnailUtils.getThumbnail(this, uri);
                    if (b == null) {
                        return null;
                    }
                    Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
                    int quality = 100;
                    OutputStream ostream = new FileOutputStream(directory);
                    try {
                        b.compress(cf, quality, ostream);
                    } finally {
                        ostream.close();
                    }
                    if (!b.isRecycled()) {
                        b.recycle();
                    }
                    if (directory.exists()) {
                        return directory;
                    }
                    return null;
                }
                return directory;
            } else {
                Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        } finally {
            // The cursor is closed on every path, including the early returns above.
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    @Override
    public int size() {
        if (photoList == null) {
            return fileList.length;
        } else {
            return photoList.getSize();
        }
    }

    @Override
    public Bitmap getDefaultBitmap() {
        return BitmapUtils.decodeRawResource(this, R.drawable.thumb_large_offline, null);
    }

    @Override
    public String getCurrectPhotoName() {
        // In local mode the index is used without a bounds check; in remote mode an out-of-range
        // index gives null.
        int where = currentIndex;
        String name = null;
        if (photoList == null) {
            name = fileList[where].getName();
        } else {
            if (where >= 0 && where < photoList.getSize()) {
                String remoteName = photoList.getFullpath(where);
                if (remoteName != null) {
                    Log.i(tag, "get currect photo name of " + remoteName);
                    File file = new File(remoteName);
                    name = file.getName();
                }
            }
        }
        return name;
    }

    @Override
    public Bitmap getBitmap(int index) {
        Bitmap bitmap = null;
        try {
            // Checks the cache before decoding; only non-null results are cached, so a page that
            // failed is retried the next time it is requested.
            bitmap = bitmapCache.get(index);
            if (bitmap == null) {
                bitmap = doGetBitmap(index);
                if (bitmap != null) {
                    bitmapCache.put(index, bitmap);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i(tag, e.toString());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Local mode decodes the file directly. Remote mode decodes only the thumbnail file that
     * generateThumbnail writes next to the downloaded copy, and returns null while either the
     * download or the thumbnail is missing.
     */
    public Bitmap doGetBitmap(int index) {
        Bitmap bitmap = null;
        boolean isCached = false;
        String path = "";
        if (photoList == null) {
            if (fileList[index].exists()) {
                isCached = true;
                path = fileList[index].getAbsolutePath();
                bitmap = thumbnailUtils.getThumbnail(fileList[index]);
            }
        } else if (index >= 0 && index < photoList.getSize()) {
            path = photoList.getCachedPath(index);
            if (path == null) {
                return bitmap;
            }
            File file = new File(path);
            if (!file.exists()) {
                return bitmap;
            }
            // The thumbnail name includes modifiedDate, so a stale thumbnail from an older version
            // of the remote file is not matched.
            if (!getThumbnailFile(file, photoList.getWdFile(index).modifiedDate).exists()) {
                return bitmap;
            }
            bitmap = thumbnailUtils.decodeBitmap(getThumbnailFile(file, photoList.getWdFile(index).modifiedDate));
            return bitmap;
        }
        if (isCached) {
            Log.i(tag, "the file has been cached of " + path);
        }
        // An error is shown only for the page being viewed, so failures while preparing
        // neighbouring pages stay silent; for an in-range remote index the branch above has
        // already returned.
        if (bitmap == null && index == currentIndex) {
            String name = URLDecoder.decode(getVirtualPath(index));
            if (photoList == null) {
                String message = null;
                // Tells a file that exists but would not decode apart from one that has since been
                // deleted.
                if (fileList[index].exists()) {
                    message = String.format(getString(R.string.OpenImageFail), name);
                } else {
                    message = getString(R.string.file_not_exists) + "(" + name + ")";
                }
                showMessage(message);
            } else {
                if (isCached) {
                    Log.d(tag, "open failure for image of " + name);
                    String message = String.format(getString(R.string.OpenImageFail), name);
                    showMessage(message);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onDownloadFinished(String localPath) {
    }

    @Override
    public void popUpError(String localPath, String error) {
        // Download errors reported by MediaList are passed to the base class's failure handling.
        onFailure(localPath, error);
    }

    @Override
    public Bitmap getCurrentBitmap() {
        return getBitmap(currentIndex);
    }

    @Override
    public String getCachedPath(int index) {
        if (photoList == null) {
            return fileList[index].getAbsolutePath();
        } else {
            if (index >= 0 && index < photoList.getSize()) {
                return photoList.getCachedPath(index);
            } else {
                return null;
            }
        }
    }

    @Override
    public String getVirtualPath(int index) {
        if (photoList == null) {
            return fileList[index].getAbsolutePath();
        } else {
            if (index >= 0 && index < photoList.getSize()) {
                return photoList.getFullpath(index);
            } else {
                return null;
            }
        }
    }

    @Override
    public void setNeedCancelNetworkRequests(boolean needCancelNetworkRequests) {
        Log.i(tag, "setNeedCancelNetworkRequests --> " + needCancelNetworkRequests);
    }

    @Override
    public void downloadTask(int index) throws ResponseException {
        // Needs remote mode, since photoList must be set; this activity receives the download
        // callbacks.
        photoList.downLoadMedia(index, PhotoBrowserActivity.this);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Refreshes thumbnailUtils's screen data before the base class handles the change; any
            // exception is logged and not rethrown.
            thumbnailUtils.initScreen();
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Log.e(tag, "onConfigurationChanged", e);
        }
    }

    @Override
    public boolean isWDMyCloud() {
        // True exactly when the viewer is showing a remote playlist.
        return photoList != null;
    }

    @Override
    protected void onDestroy() {
        try {
            if (downloadImageTaskManager != null) {
                // Downloads are stopped before the cache is cleared; an exception here is logged,
                // and super.onDestroy is skipped if it throws first.
                downloadImageTaskManager.stop();
            }
            if (bitmapCache != null) {
                bitmapCache.clear();
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.e(tag, "onDestroy", e);
        }
    }

    @Override
    public boolean hasConnectivity() {
        if (photoList != null) {
            return photoList.hasConnectivity();
        } else {
            return false;
        }
    }

    @Override
    public void addRecentInfo(int index) {
        // Recent-activity entries are recorded only for remote media.
        if (photoList != null) {
            mWdFilesApplication.getWdFileManager().getWdFileSystem(null).addToWdActivity(photoList.getCurrentWdActivity(index));
        }
    }

    @Override
    public void addToActivityTab() {
        WdActivity wdActivity = null;
        if (photoList != null) {
            wdActivity = photoList.getCurrentWdActivity(currentIndex);
        } else if (fileList != null) {
            // Local mode records two entries for the opened file, a "Download" entry with -5 and a
            // "View" entry with 0, using the same path for both.
            String fullPath = getCachedPath(currentIndex);
            if (fullPath == null) {
                return;
            }
            mWdFilesApplication.getWdFileManager().getWdFileSystem(null)
                    .addToWdActivity(new WdActivity(fullPath, new File(fullPath), "Download", -5));
            wdActivity = new WdActivity(fullPath, new File(fullPath), "View", 0);
        }
        // In remote mode the entry comes from the playlist; if neither source is set, null is
        // passed.
        mWdFilesApplication.getWdFileManager().getWdFileSystem(null).addToWdActivity(wdActivity);
    }

    @Override
    public WdFile getWdFile(int index) {
        if (photoList != null) {
            return photoList.getWdFile(index);
        } else {
            return null;
        }
    }

    /**
     * Places the thumbnail beside the cached file and keys it by modification time, e.g. /c/a.jpg
     * with 42 gives /c/thumb-a.jpg-42.cache.
     */
    public File getThumbnailFile(File file, long modifiedTime) {
        return new File(file.getParent(), "thumb-" + file.getName()
                + "-" + modifiedTime + ".cache");
    }

    @Override
    public void generateThumbnail(int index) {
        // Thumbnails are prepared only for remote entries within range.
        if (photoList == null || index < 0 || index >= photoList.getSize()) {
            return;
        }
        String path = photoList.getCachedPath(index);
        if (path == null) {
            return;
        }
        File file = new File(path);
        File thumbnail = getThumbnailFile(file, photoList.getWdFile(index).modifiedDate);
        // Returns early if the download has not arrived yet or a thumbnail already exists, so
        // repeated calls for the same page do no work.
        if (!file.exists() || thumbnail.exists()) {
            return;
        }
        Log.i(tag, "generate thumbnail for index:" + index);
        try {
            thumbnail.createNewFile();
            thumbnailUtils.saveThumbnail(file, thumbnail);
            // saveThumbnail only logs its failures; an empty file is removed so a later call retries.
            if (thumbnail.length() == 0) {
                thumbnail.delete();
            }
        } catch (Exception e) {
            // Failures are logged only; doGetBitmap keeps returning null for this page until a
            // later call writes a thumbnail.
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCached(int index) {
    }
}
