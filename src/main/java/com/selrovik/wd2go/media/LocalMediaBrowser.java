/*
 * Serves paged lists of photos, music and videos from the current device, grouped by folder, date,
 * artist, album or genre, with a string-keyed cache in front of the media agent. Each browse
 * method builds a key from the device id, its own name, its argument and the page bounds. When
 * fresh is set it first clears every cached page of that view; otherwise it tries the cache. On a
 * miss it asks the media agent and stores the answer under the same key. The share path used in
 * queries is computed from the current device and folder and kept until clearMediaBrowsing or
 * isShareFolderChanged drops it.
 */
package com.selrovik.wd2go.media;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;

import java.util.List;
import java.util.Locale;

/**
 * Used through one process-wide instance, so the remembered share name is shared by all callers.
 */
public class LocalMediaBrowser {
    /**
     * Default share path returned by getCurrentSharePath when no other rule picks a share.
     */
    private static final String SHARE_PRIVATE = "/Public"; // private share
    // folder for admin
    private static final String SHARE_PUBLIC = "/Public"; // share folder for
    // non-admin
    private static final String SHARE_ADMIN_USER = "admin";

    private static LocalMediaBrowser instance;
    private WdFileManager fileManager;
    private LocalMediaController mediaController;
    /**
     * Remembered result of getCurrentSharePath; null means the next getShareName call computes it
     * again.
     */
    private String shareName;

    private Context mContext;

    /**
     * Only the first call's context is kept, and later calls return the same instance whatever
     * context they pass. That context's application context must be a WdFilesApplication, or the
     * cast in the constructor throws ClassCastException.
     */
    public static synchronized LocalMediaBrowser getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalMediaBrowser.class) {
                if (instance == null) {
                    instance = new LocalMediaBrowser(context);
                }
            }
        }
        return instance;
    }

    private LocalMediaBrowser(Context context) {
        mContext = context;
        // Uses the file manager held by the application, so the current device and file system are
        // the same ones the manager reports elsewhere.
        fileManager = ((WdFilesApplication) context.getApplicationContext())
                .getWdFileManager();

        mediaController = LocalMediaController.getInstance(context);
    }

    /**
     * Only forgets the share name; cached folder pages stay until they are cleared by key or found
     * expired or dirty.
     */
    public void clearMediaBrowsing() {
        shareName = null;
    }

    /**
     * Current share name.
     *
     * @return share name.
     */
    public String getShareName() {
        // Computes the share on first use or after clearMediaBrowsing; the null check sits outside
        // the lock, and the lock only guards the assignment.
        if (shareName == null) {
            synchronized (this) {
                shareName = getCurrentSharePath();
            }
        }
        return shareName;
    }

    /**
     * @return current share path.
     */
    public String getCurrentSharePath() {
        // The default is kept when there is no current device, the device lacks media support, an
        // avatar device is not signed in as admin, or the current folder is null, the root, or has
        // no path.
        String shareName = SHARE_PRIVATE;
        Device device = fileManager.getCurrentDevice();
        if (device != null && device.isMediaSupported()) {
            if (device.isAvatarDevice()) {
                if (device.deviceUserName != null
                        && device.deviceUserName.equals(SHARE_ADMIN_USER)) {
                    shareName = SHARE_PUBLIC;
                }
            } else { // for normal device, return the share holding the
                // current folder of file manager.
                WdFile file = fileManager.getWdFileSystem(null)
                        .getCurrentFolder();
                // Non-avatar devices take the share that holds the file manager's current folder.
                if (file != null && !file.isRoot()
                        && file.fullPath != null){
                    shareName = file.fullPath;
                    // Below a share, the loop takes parents until the parent of shareName is the
                    // device root, which leaves the top-level share on the path. For example, with
                    // root /r and folder /r/Music/Rock/2020, one step gives /r/Music/Rock, whose
                    // parent is not /r, and the next gives /r/Music, whose parent /r ends the
                    // loop.
                    if (!file.isShare(((WdFilesApplication) mContext.getApplicationContext()))) {
                        do {
                            shareName = FileUtils.getParent(shareName);
                        } while (!device.getRoot().equals(
                                FileUtils.getParent(shareName)));
                    }
                }
            }
        }
        return shareName;
    }

    /**
     * Compares the remembered share with a fresh computation and, on a change, drops the
     * remembered value so the next getShareName picks up the new share. Right after
     * clearMediaBrowsing it returns false, because getShareName first recomputes the same value.
     */
    public boolean isShareFolderChanged() {
        boolean isChanged = !TextUtils.equals(getShareName(),
                getCurrentSharePath());
        if (isChanged) {
            clearMediaBrowsing();
        }
        return isChanged;
    }

    /**
     * Joins the device id, method name, optional param with each slash turned into an underscore,
     * then from and size, with dashes. Device id d1, getPhotoByFolder, /Public/Trips, 0 and 30
     * give d1-getPhotoByFolder-_Public_Trips-0-30, and a null param drops that part, as in
     * d1-getMusicByFolder-0-30. A current device is required, or the field access throws.
     */
    private String generateKey(String method, String param, int from, int size) {
        String key = null;
        if (param == null) {
            key = String.format(Locale.getDefault(), "%s-%s-%d-%d",
                    fileManager.getCurrentDevice().orionDeviceId,
                    method, from, size);
        } else {
            key = String.format(Locale.getDefault(), "%s-%s-%s-%d-%d",
                    fileManager.getCurrentDevice().orionDeviceId,
                    method, param.replaceAll("/", "_"), from, size);
        }
        return key;
    }

    /**
     * Gives the device-and-method prefix that every generateKey result for the same method and
     * device starts with, so clearFolderCache can drop all pages and arguments of one view at
     * once.
     */
    private String generateViewKey(String method) {
        return String.format(Locale.getDefault(), "%s-%s",
                fileManager.getCurrentDevice().orionDeviceId, method);
    }

    /***** Photo browse methods int APIs and MediaAgent ********/

    public List<WdFileMedia> getAllPhotos(int from, int howMany,
                                          boolean fresh) throws ResponseException {
        // Keyed by the current share, so pages cached under one share are not served for another.
        String key = generateKey("getAllPhotos", getShareName(), from, howMany);
        ReleasableList<WdFileMedia> content = null;
        // Clearing comes before the fetch, so the page stored below survives. Without fresh, a
        // cache hit returns a copy and the agent is not called.
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getAllPhotos"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        // Reached after a fresh clear and when the cache held nothing, an expired or dirty entry,
        // or an empty list, since getFolderContent returns null in each case.
        if (content == null) {
            // Newest first: date descending over every image in the share.
            content = fileManager.getMediaAgent().getFiles(key, fresh,
                    fileManager.getCurrentDevice(), getShareName(), "image",
                    "all", "", "", "", "date", "desc", from, howMany);
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getPhotoByFolder(String folderPath, int from,
                                              int howMany, boolean fresh) throws ResponseException {
        // A null folder lists the share's image folders, keyed by the share path; a given folder
        // lists its images by name, and that folder is queried directly instead of the share.
        String key = generateKey("getPhotoByFolder",
                folderPath == null ? getShareName() : folderPath, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getPhotoByFolder"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (folderPath == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "image",
                        "folder", null, "", "asc", from, howMany);
            } else {
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), folderPath, "image",
                        "folder", "", "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getPhotoByDateMonth(String year, String month,
                                                 int from, int howMany, boolean fresh) throws ResponseException {
        // Year and month collapse into one key argument, so 2021 and 07 give 2021-07. A month
        // without a year is ignored, and with no year the share path is used in the key.
        String folderPath = null;
        if (year != null) {
            if (month == null) {
                folderPath = year;
            } else {
                folderPath = year + "-" + month;
            }
        }
        String key = generateKey("getPhotoByDateMonth",
                folderPath == null ? getShareName() : folderPath, from,
                howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getPhotoByDateMonth"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            // Three levels: no year lists year folders, a year alone lists that year's month
            // folders, and both list that month's images, newest first.
            if (year == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "image",
                        "year", null, "", "desc", from, howMany);
            } else {
                if (month == null) {
                    content = fileManager.getMediaAgent().getFolders(key,
                            fresh, fileManager.getCurrentDevice(),
                            getShareName(), "image", "year", "month", year,
                            "desc", from, howMany);
                } else {
                    content = fileManager.getMediaAgent().getFiles(key, fresh,
                            fileManager.getCurrentDevice(), getShareName(),
                            "image", "date_year", year, "date_month", month,
                            "date", "desc", from, howMany);
                }
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getPhotoByYear(String year, int from,
                                            int howMany, boolean fresh) throws ResponseException {
        // The year itself is the key argument, so a null year gives a key with no argument part.
        String key = generateKey("getPhotoByYear", year, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getPhotoByYear"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            // Images of one year, oldest first; the second filter pair is passed as null rather
            // than empty strings.
            content = fileManager.getMediaAgent().getFiles(key, fresh,
                    fileManager.getCurrentDevice(), getShareName(), "image",
                    "date_year", year, null, null, "date", "asc", from, howMany);
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    /***** music browse methods in APIs and MediaAgent ********/

    public List<WdFileMedia> getAllMusics(int from, int howMany,
                                          boolean fresh) throws ResponseException {
        // Sorted by name ascending, unlike all photos and all videos, which come newest first.
        String key = generateKey("getAllMusics", getShareName(), from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getAllMusics"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            content = fileManager.getMediaAgent().getFiles(key, fresh,
                    fileManager.getCurrentDevice(), getShareName(), "audio",
                    "all", "", "", "", "name", "asc", from, howMany);
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getMusicByArtistAndAlbum(String artist,
                                                      String album, int from, int howMany, boolean fresh)
            throws ResponseException {
        String folderPath = null;
        // Clears the agent's artist freeze state before each lookup, whether or not the cache
        // hits.
        resetArtistFolderFreeze();

        // Artist and album join as artist-album for the key, so Adele and 25 give Adele-25; an
        // album without an artist is ignored.
        if (artist != null) {
            if (album == null) {
                folderPath = artist;
            } else {
                folderPath = artist + "-" + album;
            }
        }
        String key = generateKey("getMusicByArtistAndAlbum",
                folderPath == null ? getShareName() : folderPath, from,
                howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getMusicByArtistAndAlbum"));
        } else {
            content = mediaController.getFolderContent(key);
            // On a cache hit for the artist list the agent is not called, so the count is set here
            // to the end of the served page; from 30 and howMany 30 store 60.
            if (content != null) {
                if (artist == null) {
                    setArtistFolderFromCount(from + howMany);
                }
            }
        }
        if (content == null) {
            // No artist lists artist folders through getArtistFolders, an artist alone lists that
            // artist's album folders, and both list that album's tracks by name.
            if (artist == null) {
                content = fileManager.getMediaAgent().getArtistFolders(key,
                        fresh, fileManager.getCurrentDevice(), getShareName(),
                        "audio", "artist", "album", "asc", from, howMany);
            } else {
                if (album == null) {
                    content = fileManager.getMediaAgent().getFolders(key,
                            fresh, fileManager.getCurrentDevice(),
                            getShareName(), "audio", "artist", "album", artist,
                            "asc", from, howMany);
                } else {
                    content = fileManager.getMediaAgent().getFiles(key, fresh,
                            fileManager.getCurrentDevice(), getShareName(),
                            "audio", "artist", artist, "album", album, "name",
                            "asc", from, howMany);
                }
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    /**
     * This and the next three methods pass straight through to the media agent, which holds the
     * artist folder count and freeze state.
     */
    public int getArtistFolderFromCount() {
        return fileManager.getMediaAgent().getArtistFolderFromCount();
    }

    public void setArtistFolderFromCount(int artistFolderFromCount) {
        fileManager.getMediaAgent().setArtistFolderFromCount(
                artistFolderFromCount);
    }

    public boolean isArtistFolderFreeze() {
        return fileManager.getMediaAgent().isArtistFolderFreeze();
    }

    public void resetArtistFolderFreeze() {
        fileManager.getMediaAgent().resetArtistFolderFreeze();
    }

    public List<WdFileMedia> getMusicByAlbum(String album, int from,
                                             int howMany, boolean fresh) throws ResponseException {
        resetArtistFolderFreeze();
        // A null album lists album folders under a key with no argument part; a named album lists
        // its tracks by name.
        String key = generateKey("getMusicByAlbum", album, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getMusicByAlbum"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (album == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "audio",
                        "album", null, "", "asc", from, howMany);
            } else {
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "audio",
                        "album", album, "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getMusicByGenre(String genre, int from,
                                             int howMany, boolean fresh) throws ResponseException {
        resetArtistFolderFreeze();
        // A null genre lists genre folders; a named genre lists its tracks by name.
        String key = generateKey("getMusicByGenre", genre, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getMusicByGenre"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (genre == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "audio",
                        "genre", null, "", "asc", from, howMany);
            } else {
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "audio",
                        "genre", genre, "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getMusicByFolder(String folderPath, int from,
                                              int howMany, boolean fresh) throws ResponseException {
        resetArtistFolderFreeze();
        // A null folder is not replaced by the share path in this key, so its key has no argument
        // part.
        String key = generateKey("getMusicByFolder", folderPath, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getMusicByFolder"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (folderPath == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "audio",
                        "folder", null, "", "asc", from, howMany);
            } else {
                // A given folder is queried directly as the path, not through the share.
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), folderPath, "audio",
                        "folder", "", "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    /***** video browse methods in APIs and MediaAgent *******/
    public List<WdFileMedia> getAllVideos(int from, int howMany,
                                          boolean fresh) throws ResponseException {
        // Newest first by date, like all photos.
        String key = generateKey("getAllVideos", getShareName(), from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getAllVideos"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            content = fileManager.getMediaAgent().getFiles(key, fresh,
                    fileManager.getCurrentDevice(), getShareName(), "video",
                    "all", "", "", "", "date", "desc", from, howMany);
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getVideoByGenre(String genre, int from,
                                             int howMany, boolean fresh) throws ResponseException {
        // A null genre lists video genre folders; a named genre lists its videos by name.
        String key = generateKey("getVideoByGenre", genre, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getVideoByGenre"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (genre == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "video",
                        "genre", null, "", "asc", from, howMany);
            } else {
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "video",
                        "genre", genre, "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getVideoByDateMonth(String year, String month,
                                                 int from, int howMany, boolean fresh) throws ResponseException {
        String folderPath = null;
        if (year != null) {
            if (month == null) {
                folderPath = year;
            } else {
                folderPath = year + "-" + month;
            }
        }
        // Same key rule as the photo date view: year-month, the year alone, or the share path when
        // the year is null.
        String key = generateKey("getVideoByDateMonth",
                folderPath == null ? getShareName() : folderPath, from,
                howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getVideoByDateMonth"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            // Year folders, then month folders of a year, then that month's videos, each newest
            // first.
            if (year == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "video",
                        "year", null, "", "desc", from, howMany);
            } else {
                if (month == null) {
                    content = fileManager.getMediaAgent().getFolders(key,
                            fresh, fileManager.getCurrentDevice(),
                            getShareName(), "video", "year", "month", year,
                            "desc", from, howMany);
                } else {
                    content = fileManager.getMediaAgent().getFiles(key, fresh,
                            fileManager.getCurrentDevice(), getShareName(),
                            "video", "date_year", year, "date_month", month,
                            "date", "desc", from, howMany);
                }
            }
            mediaController.putFolderContent(key, content);
        }

        return content;
    }

    public List<WdFileMedia> getVideoByYear(String year, int from,
                                            int howMany, boolean fresh) throws ResponseException {
        // Videos of one year, oldest first, keyed by the year alone.
        String key = generateKey("getVideoByYear", year, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getVideoByYear"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            content = fileManager.getMediaAgent().getFiles(key, fresh,
                    fileManager.getCurrentDevice(), getShareName(), "video",
                    "date_year", year, null, null, "date", "asc", from, howMany);
            mediaController.putFolderContent(key, content);
        }
        return content;
    }

    public List<WdFileMedia> getVideoByFolder(String folderPath, int from,
                                              int howMany, boolean fresh) throws ResponseException {
        // A null folder lists the share's video folders; a given folder is queried directly and
        // sorted by name.
        String key = generateKey("getVideoByFolder", folderPath, from, howMany);
        ReleasableList<WdFileMedia> content = null;
        if (fresh) {
            mediaController.clearFolderCache(generateViewKey("getVideoByFolder"));
        } else {
            content = mediaController.getFolderContent(key);
        }
        if (content == null) {
            if (folderPath == null) {
                content = fileManager.getMediaAgent().getFolders(key, fresh,
                        fileManager.getCurrentDevice(), getShareName(), "video",
                        "folder", null, "", "asc", from, howMany);
            } else {
                content = fileManager.getMediaAgent().getFiles(key, fresh,
                        fileManager.getCurrentDevice(), folderPath, "video",
                        "folder", "", "", "", "name", "asc", from, howMany);
            }
            mediaController.putFolderContent(key, content);
        }
        return content;
    }
}
