/*
 * Reads ID3 tags from MP3 files into MusicInfo objects and saves any embedded artwork as a PNG, or
 * fetches artwork from the iTunes search service by artist. getCoverFile builds the cover file
 * name from title, artist and album and keeps it inside the cover directory. The first
 * pareseMusicInfo and getMusicCover write through getCoverFile, while the second pareseMusicInfo
 * writes to a caller-given file. Failures are logged and come back as null or false, not as
 * exceptions.
 */
package com.selrovik.wd2go.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.network.ITunesHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.json.JSONArray;
import org.json.JSONObject;

public class MP3InfoParserTools {

    private static final String TAG = Log.getTag(MP3InfoParserTools.class);

    /**
     * The single %s receives the URL-encoded artist only, so the first result's artwork may come
     * from any album by that artist.
     */
    private static String ITUNES_URL = "https://itunes.apple.com/search?term=%s&resultEntity=music";
    private static String ITUNES_KEY_COUNT = "resultCount";
    private static String ITUNES_KEY_RESULT = "results";
    private static String ITUNES_KEY_ARTWORK = "artworkUrl100";

    /**
     * Builds <coverDir>/<name>-<artist>-<album>.png and throws IOException when its canonical path
     * does not start with the canonical cover directory, so a title containing ../ that resolves
     * above coverDir fails. With coverDir null, both the file and the base resolve against the
     * current working directory.
     */
    private static File getCoverFile(File coverDir, MusicInfo info) throws IOException {
        File file = new File(coverDir, info.getName() + "-" + info.getArtist() + "-" + info.getAlbum()
                + ".png");
        String base = (coverDir != null ? coverDir : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling such as /covers2 from passing a prefix check
        // against /covers.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid cover file name: " + file.getName());
        }
        return file;
    }

    /**
     * Returns null when the file has no ID3 tag or both artist and album are empty, and uses the
     * file name when the title is empty. Any exception outside the artwork step, including a
     * ClassCastException when the file is not read as an MP3File, is logged and gives null.
     * position is stored in the MusicInfo.
     */
    public static MusicInfo pareseMusicInfo(File targetFile, File coverDir, int position) {

        MusicInfo info = null;

        try {
            MP3File f = (MP3File) AudioFileIO.read(targetFile);
            if (null == f) {
                return null;
            }

            Tag tag = null;
            // Both tag versions are read through getTag; the branches only ensure that a file with
            // neither version returns null.
            if (f.hasID3v2Tag()) {
                tag = f.getTag();
            } else if (f.hasID3v1Tag()) {
                tag = f.getTag();
            } else {
                return null;
            }

            if (null == tag) {
                return null;
            }

            String name = tag.getFirst(FieldKey.TITLE);
            String artist = tag.getFirst(FieldKey.ARTIST);
            String album = tag.getFirst(FieldKey.ALBUM);
            if (StringUtils.isEmpty(name)) {
                name = FileUtils.getName(targetFile.getAbsolutePath());
            }
            // A title alone is not enough: artist "" with album "X" still passes, but both empty
            // returns null.
            if (StringUtils.isEmpty(artist) && StringUtils.isEmpty(album)) {
                return null;
            }
            info = new MusicInfo(name, artist, album, position);
            // Artwork errors are caught separately, so a bad image or a rejected cover path still
            // returns the parsed MusicInfo.
            try {
                Artwork artWork = tag.getFirstArtwork();
                if (artWork != null) {
                    byte[] imageRawData = artWork.getBinaryData();
                    // decodeByteArray returns null for bytes it cannot decode, and then no file is
                    // written.
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageRawData, 0,
                            imageRawData.length);
                    if (imageBitmap != null) {
                        FileOutputStream fos = new FileOutputStream(getCoverFile(coverDir, info));
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        Log.d(TAG, "save cover successful");
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG, "get music cover exception ", ex);
            }

        } catch (Exception ex) {
            Log.d(TAG, "parser music info exception ", ex);
        }
        return info;
    }

    /**
     * Same parsing as the overload above, except that a null or missing file returns null,
     * position is always 0, and the cover goes to coverFile as given, without the directory check.
     */
    public static MusicInfo pareseMusicInfo(File targetFile, File coverFile) {

        MusicInfo info = null;
        if (null == targetFile) {
            return null;
        }

        try {
            if (!targetFile.exists()) {
                return null;
            }

            MP3File f = (MP3File) AudioFileIO.read(targetFile);
            if (null == f) {
                return null;
            }

            Tag tag = null;
            if (f.hasID3v2Tag()) {
                tag = f.getTag();
            } else if (f.hasID3v1Tag()) {
                tag = f.getTag();
            } else {
                return null;
            }

            if (null == tag) {
                return null;
            }

            String name = tag.getFirst(FieldKey.TITLE);
            String artist = tag.getFirst(FieldKey.ARTIST);
            String album = tag.getFirst(FieldKey.ALBUM);
            if (StringUtils.isEmpty(name)) {
                name = FileUtils.getName(targetFile.getAbsolutePath());
            }
            if (StringUtils.isEmpty(artist) && StringUtils.isEmpty(album)) {
                return null;
            }
            info = new MusicInfo(name, artist, album, 0);
            try {
                Artwork artWork = tag.getFirstArtwork();
                if (artWork != null) {
                    byte[] imageRawData = artWork.getBinaryData();
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageRawData, 0,
                            imageRawData.length);
                    if (imageBitmap != null) {
                        FileOutputStream fos = new FileOutputStream(coverFile);
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        Log.d(TAG, "save cover successful");
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG, "get music cover exception ", ex);
            }

        } catch (Exception ex) {
            Log.d(TAG, "parser music info exception ", ex);
        }
        return info;
    }

    /**
     * Searches iTunes for the artist, downloads the artworkUrl100 image of the first result and
     * saves it through getCoverFile. Returns true only after the whole image has been copied. Any
     * failed step, such as a non-success response or a missing field, leaves the result false.
     */
    public static boolean getMusicCover(MusicInfo info, File coverDir) {
        boolean ret = false;
        ITunesHttpClient _httpClient = new ITunesHttpClient(60000, 60000);
        String coverURL = null;
        WdHttpResponse resp = null;
        WdHttpResponse coverResp = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File coverFile = null;
        try {

            String url = UrlConstant.format(ITUNES_URL, URLEncoder.encode(info.getArtist(), "UTF-8"));

            Log.d(TAG, "get music cover info url: " + url);
            resp = _httpClient.executeGet(url);
            if (resp != null && resp.isSuccess()) {
                String responseStr = resp.getSimpleString();

                JSONObject json = new JSONObject(responseStr);
                int count = json.optInt(ITUNES_KEY_COUNT);
                // A resultCount of 0, or none at all since optInt then gives 0, skips the download
                // and leaves coverResp null.
                if (count > 0) {
                    JSONArray results = json.optJSONArray(ITUNES_KEY_RESULT);
                    if (results != null && results.length() > 0) {
                        JSONObject obj = results.getJSONObject(0);
                        if (obj != null) {
                            coverURL = obj.optString(ITUNES_KEY_ARTWORK);
                            if (!StringUtils.isEmpty(coverURL)) {

                                Log.d(TAG, "get music cover url: " + coverURL);

                                coverResp = _httpClient.executeGet(coverURL);
                            }
                        }
                    }
                }
            }

            if (coverResp != null && coverResp.isSuccess()) {
                is = coverResp.getInputStream();

                if (is != null) {
                    coverFile = getCoverFile(coverDir, info);
                    fos = new FileOutputStream(coverFile);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    ret = true;
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "get music cover exception,", ex);
        } finally {
            // only the most recent response is released
            if (coverResp != null) {
                try {
                    coverResp.release();
                } catch (Exception ex) {

                }
            } else if (resp != null) {
                try {
                    resp.release();
                } catch (Exception ex) {

                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {

                }
            }
            // A partly written cover is deleted when copying threw, so no incomplete image is left
            // under the cover name.
            if (!ret && coverFile != null) {
                coverFile.delete();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {

                }
            }
        }
        return ret;
    }
}
