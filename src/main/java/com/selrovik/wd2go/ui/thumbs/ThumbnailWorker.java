package com.selrovik.wd2go.ui.thumbs;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.List;

/**
 * Loads thumbnails into Fresco views. A device file is registered with the application's
 * ThumbnailNetworkFetcher under a uri of its own, and Fresco then fetches it through the file
 * manager; a downloaded image is shown from its file.
 */
public class ThumbnailWorker {

    private static final String TAG = Log.getTag(ThumbnailWorker.class);

    private final WdFilesApplication mApplication;
    private boolean mForShare;
    private int mShareWidth;

    public ThumbnailWorker(WdFilesApplication application) {
        mApplication = application;
    }

    /**
     * Share grids ask for square thumbnails of the given width.
     */
    public void set4Share(boolean forShare, int width) {
        mForShare = forShare;
        mShareWidth = width;
    }

    public void loadImage(WdFile wdFile, SimpleDraweeView imageView) {
        loadImage(wdFile, imageView, 0);
    }

    public void loadImage(WdFile wdFile, SimpleDraweeView imageView, int placeholderResId) {
        if (placeholderResId != 0) {
            imageView.getHierarchy().setPlaceholderImage(placeholderResId);
        }
        show(getUri(wdFile), imageView);
    }

    public void loadImage(WdActivity wdActivity, SimpleDraweeView imageView) {
        File file = wdActivity.getDownloadedFile();
        if (file != null && file.isFile() && MimeTypeUtils.isImage(MimeTypeUtils.getMimeType(file.getPath()))) {
            show(Uri.fromFile(file), imageView);
        } else {
            loadImage(wdActivity.getWdFile(), imageView);
        }
    }

    /**
     * Fetches the thumbnails into the disk cache ahead of display.
     */
    public void prefetch(List<WdFile> wdFiles) {
        for (WdFile wdFile : wdFiles) {
            if (wdFile != null) {
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(getUri(wdFile)), null);
            }
        }
    }

    private void show(Uri uri, SimpleDraweeView imageView) {
        if (mForShare && mShareWidth > 0) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(mShareWidth, mShareWidth)).build();
            imageView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setOldController(imageView.getController()).build());
        } else {
            imageView.setImageURI(uri);
        }
    }

    /**
     * The uri names the device, path and date, so a changed file gets a new thumbnail.
     */
    private Uri getUri(WdFile wdFile) {
        String deviceId = wdFile.getDevice() != null ? wdFile.getDevice().id : "";
        String uri = "http://thumbnail/" + StringUtils.md5(deviceId + wdFile.fullPath + wdFile.modifiedDate);
        mApplication.getThumbnailNetworkFetcher().addFile(uri, wdFile);
        return Uri.parse(uri);
    }

    /**
     * The thumbnail the media store made for an image on the phone, null when there is none.
     */
    public static String queryThumbnailPathFromMediaStore(String path) {
        Cursor image = null;
        Cursor thumbnail = null;
        try {
            image = WdFilesApplication.getAppContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[] {path}, null);
            if (image == null || !image.moveToFirst()) {
                return null;
            }
            thumbnail = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                    WdFilesApplication.getAppContext().getContentResolver(), image.getLong(0),
                    MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails.DATA});
            return thumbnail != null && thumbnail.moveToFirst() ? thumbnail.getString(0) : null;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (image != null) {
                image.close();
            }
            if (thumbnail != null) {
                thumbnail.close();
            }
        }
    }
}
