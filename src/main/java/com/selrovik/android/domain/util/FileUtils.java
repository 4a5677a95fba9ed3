/*
 * Static helpers for slash-separated path strings (including ones carrying a leading "@id@"
 * prefix), for reading, writing, copying, moving and deleting files, and for finding external
 * storage and formatting sizes and progress. The path helpers are pure string functions that build
 * on each other: getParent relies on removeObjectId and fix, and the copy helpers rely on getPath.
 * The storage helpers share two cached statics: a StatFs reused across calls, and the external
 * card path found by scanning "mount" output. getSdcard, getSdcards, getSdcardRootPath and
 * isSdcardPath all go through that cached lookup. Most I/O helpers log and swallow errors,
 * returning an empty or false result instead.
 */
package com.selrovik.android.domain.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.model.WdActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

	/**
	 * 1,048,576 bytes; getFileRange divides by it, so its buckets are binary megabytes.
	 */
	private static final long MEGABYTE = 1024L * 1024L;

	private FileUtils() {
	}

	/**
	 * Only the length of getParent(parentPath) is used; the prefix text itself is not compared.
	 * For example, "/a/b/c.txt" with parent "/a/b" cuts the 2 characters of "/a" and returns
	 * "/b/c.txt". absPath must be at least that long.
	 */
	public static String getChildPath(String absPath, String parentPath) {
		return absPath.substring(getParent(parentPath).length(), absPath.length());
	}

	/**
	 * Drops child.length() leading characters without checking they match: "/a/b/c" with "/a"
	 * gives "/b/c".
	 */
	public static String getSubPath(String absPath, String child) {
		return absPath.substring(child.length(), absPath.length());
	}

	public static String buildGoogleDriveFullPath(String objectId, String filePath) {
		if (StringUtils.isEmpty(objectId) || StringUtils.isEmpty(filePath)) {
			return filePath;
		}
		return "@" + objectId + "@" + removeObjectId(filePath);
	}

	// remove @objectId@ in google drive
	public static String removeObjectId(String path) {
		if (StringUtils.isEmpty(path)) {
			return path;
		}

		// The id run cannot contain '@', so matching stops at the second '@'. At least one
		// character must follow it, so a bare "@abc@" is returned unchanged.
		String regEx = "^@[0-9a-zA-Z-%\\*_\\?&\\+#\\$/\\.\\\\]+@.+";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(path);
		if (matcher.matches()) {
			// Strips the id and both '@' signs, for example "@abc@/dir/f" becomes "/dir/f".
			path = path.replaceFirst("^@[0-9a-zA-Z-%\\*_\\?&\\+#\\$/\\.\\\\]+@", "");
		}
		return path;
	}

	/**
	 * The path is normalized before the last slash is located, so trailing and doubled slashes
	 * don't matter. "/a/b/" becomes "/a/b" and returns "/a". "/a" returns "/", and "a" with no
	 * slash returns "".
	 */
	public static String getParent(String path) {
		if (path == null) {
			return null;
		}
		path = removeObjectId(path);
		path = fix(path);
		int index = path.lastIndexOf('/');
		if (index > 0)
			return path.substring(0, index);
		else if (index == 0)
			return "/";
		return "";
	}

	public static String getParentWithObjectId(String path) {
		if (path == null) {
			return null;
		}
		path = fix(path);
		int index = path.lastIndexOf('/');
		if (index > 0)
			return path.substring(0, index);
		else if (index == 0)
			return "/";
		return "";
	}

	/**
	 * Collapses runs of slashes, keeps at most one leading slash and drops a trailing one:
	 * "//a///b/" becomes "/a/b", and "/" stays "/".
	 */
	public static String fix(String path) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int index = path.indexOf('/');
		if (index == 0)
			sb.append('/');
		StringTokenizer st = new StringTokenizer(path, "/");
		boolean first = true;
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			if (first)
				first = false;
			else
				sb.append('/');
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Adds a slash only when parent does not already end with one. A leading slash on name is
	 * kept, so "/a/" with "/b" gives "/a//b".
	 */
	public static String buildFilePath(String parent, String name) {
		if ((parent == null) || (parent.length() <= 0)) {
			return name;
		}
		if (parent.lastIndexOf('/') == parent.length() - 1)
			return parent + name;
		else
			return parent + "/" + name;
	}

	/**
	 * Keeps everything up to and including the last slash: "/a/b.txt" gives "/a/". copyTo rebuilds
	 * its destination from this.
	 */
	public static String getPath(String fullPath) {
		if (TextUtils.isEmpty(fullPath))
			return fullPath;
		int index = fullPath.lastIndexOf('/');
		if (index < 0)
			return fullPath;
		return fullPath.substring(0, index + 1);
	}

	public static String getParentName(String path) {
		String parentPath = getParent(path);
		return getName(parentPath);
	}

	/**
	 * A trailing slash is removed by recursion, so "/a/b/" gives "b". "/" recurses on "" and
	 * returns "".
	 */
	public static String getName(String path) {
		if (TextUtils.isEmpty(path))
			return path;
		int index = path.lastIndexOf('/');
		if (index < 0)
			return path;
		if (index == path.length() - 1)
			return getName(path.substring(0, index));
		return path.substring(index + 1);
	}

	/**
	 * Expects a bare name: the text after the last dot is returned even if that dot sits in a
	 * directory segment. "a.tar.gz" gives "gz", and no dot gives "".
	 */
	public static String getExtName(String name) {
		int index = name.lastIndexOf('.');
		if (index >= 0)
			return name.substring(index + 1);
		return "";
	}

	/**
	 * The regex removes only the final dot and the non-empty run after it: "a.tar.gz" gives
	 * "a.tar", ".hidden" gives "", and "name." stays unchanged.
	 */
	public static String getNameWithoutExtension(String path) {
		String name = getName(path);
		if (!TextUtils.isEmpty(name))
			return name.replaceFirst("[.][^.]+$", "");

		return path;
	}

	/**
	 * Joins non-null parts and inserts split only when the previous part did not end with it and
	 * the current part does not start with it. An empty part counts as ending with split, because
	 * lastIndexOf returns -1, which equals length-1. So ("a", "", "b") gives "a/b", while "a/"
	 * with "/b" gives "a//b".
	 */
	public static String concat(char split, String... parts) {
		StringBuilder sb = new StringBuilder();
		boolean first = true, preSplit = false;
		for (String part : parts) {
			if (part == null)
				continue;
			if (first)
				first = false;
			else if (!preSplit && part.indexOf(split) != 0)
				sb.append(split);

			sb.append(part);
			preSplit = part.lastIndexOf(split) == part.length() - 1;
		}
		return sb.toString();
	}

	public static String concat(String... parts) {
		return concat(File.separatorChar, parts);
	}

	/**
	 * Creates ".nomedia" with mkdirs, i.e. as a directory. Returns false when dstDir is not a
	 * directory or the entry already exists.
	 */
	public static boolean makeNomediaDir(File dstDir) {
		boolean r = false;
		if (dstDir.isDirectory()) {
			File f = new File(dstDir, ".nomedia");
			r = f.mkdirs();
		}
		return r;
	}

	// Ensures the first segment starts with a separator
	public static String packageWdFilePath(String... pathSegment) {
		if ((pathSegment != null) && (pathSegment.length > 0)) {
			char splitChar = File.separatorChar;
			if (pathSegment[0].indexOf(splitChar) != 0) {
				pathSegment[0] = splitChar + pathSegment[0];
			}
		}
		return concat(pathSegment);
	}

	/**
	 * Recursive byte total of regular files. A directory that cannot be listed contributes 0, and
	 * a plain file passed in returns 0 because listFiles gives null.
	 */
	public static long sumSize(File file) {
		File[] files = file.listFiles();
		long tot = 0;
		if (files == null)
			return tot;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			tot += f.isDirectory() ? sumSize(f) : f.length();
		}
		return tot;
	}

	/**
	 * Depth-first, since File.delete fails on a non-empty directory. It keeps going after failures
	 * and returns false if any delete failed. A missing file counts as success.
	 */
	public static boolean deleteAll(File file) {
		if (!file.exists())
			return true;
		boolean ret = true;
		if (file.isFile())
			ret = file.delete();
		else {
			File[] files = file.listFiles();
			if (files != null)
				for (File f : files)
					ret &= deleteAll(f);
			ret &= file.delete();
		}
		return ret;
	}

	/**
	 * When the destination does not exist, parent directories are created and the whole source is
	 * moved by one rename; the following deleteAll then finds nothing and returns true. When it
	 * exists, a source file fails, and a source directory is merged by recursively moving each
	 * non-hidden child. Results of the child moves are ignored. A missing source returns true.
	 */
	public static boolean renameTo(File fromFile, File toFile) {
		if (!fromFile.exists())
			return true;
		if (!toFile.exists()) {
			// toFile must have a parent path, since File(String) rejects the null getParent
			// returns otherwise.
			File toParentFile = new File(toFile.getParent());
			if (!toParentFile.exists())
				toParentFile.mkdirs();
			boolean success = fromFile.renameTo(toFile);
			if (success) {
				return FileUtils.deleteAll(fromFile);
			}
			return false;
		} else {
			if (fromFile.isFile())
				return false;
			if (!fromFile.isFile()) {
				File[] files = fromFile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !filename.startsWith(".");
					}
				});
				if (files == null)
					return false;
				// The source directory is removed only when it has no non-hidden entries; hidden
				// entries go with it.
				if (files.length <= 0)
					return FileUtils.deleteAll(fromFile);
				else {
					for (File f : files) {
						File afterFile = new File(toFile.getAbsoluteFile() + "/" + f.getName());
						renameTo(f, afterFile);
					}
				}
			}
		}
		return true;
	}

	private static final String TAG = Log.getTag(FileUtils.class);

	/**
	 * Uses the platform default charset and appends "\n" to every line. The length check runs
	 * after the next readLine, so the result can exceed maxLength by up to one line. A missing
	 * file or a read error yields "" or a partial result.
	 */
	public static String loadFromFile(File file, long maxLength) {
		StringBuilder sb = new StringBuilder();
		if (file.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null && sb.length() < maxLength) {
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
			}
		}

		return sb.toString();
	}

	/**
	 * Lines come back without terminators. A missing file gives an empty list.
	 */
	public static List<String> loadFromFile(File file) {
		List<String> res = new ArrayList<String>();
		if (file.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					res.add(line);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
			}
		}

		return res;
	}

	/**
	 * Splits each line at its first '=': "a=b=c" maps "a" to "b=c". Lines without '=' or starting
	 * with it are skipped, and a repeated key keeps its first position but its last value. Closes
	 * the caller's stream.
	 */
	public static Map<String, String> loadMap(InputStream in) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		BufferedReader br = null;
		try {
			String line;
			br = new BufferedReader(new InputStreamReader(in));
			while ((line = br.readLine()) != null) {
				int index = line.indexOf('=');
				if (index > 0)
					m.put(line.substring(0, index), line.substring(index + 1));
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}

		return m;
	}

	/**
	 * Truncates, then writes a 2-byte length followed by modified UTF-8, the format
	 * DataInput.readUTF reads, not plain text. If the encoding exceeds 65535 bytes, writeUTF
	 * throws; the error is logged and the file is left empty.
	 */
	public static void saveToFile(String content, File file) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			raf.getChannel().truncate(0);
			raf.writeUTF(content);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (raf != null)
				try {
					raf.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}
	}

	public static void saveToFile(String content, String filePath) {
		File file = new File(filePath);
		FileUtils.saveToFile(content, file);
	}

	/**
	 * Buckets by binary megabytes: 5,242,880 bytes is 5.0 MB, giving "< 10 MB". Zero or negative
	 * sizes give "< 1 MB".
	 */
	public static String getFileRange(long size) {
		String range = "< 1 MB";
		if (size > 0) {
			double sizeInMb = (double) (size) / (double) (MEGABYTE);
			if (sizeInMb < 1) {
				range = "< 1 MB";
			} else if (sizeInMb >= 1 && sizeInMb < 10) {
				range = "< 10 MB";
			} else if (sizeInMb >= 10 && sizeInMb < 100) {
				range = "< 100 MB";
			} else if (sizeInMb >= 100 && sizeInMb < (2 * 1024)) {
				range = "< 2 GB";
			} else if (sizeInMb >= (2 * 1024) && sizeInMb < (4 * 1024)) {
				range = "< 4 GB";
			} else if (sizeInMb >= (4 * 1024) && sizeInMb < (10 * 1024)) {
				range = "< 10 GB";
			} else {
				range = "> 10 GB";
			}
		}
		return range;
	}

	/**
	 * Copies in 8 KB chunks and returns the byte count; the input stream is not closed here. A
	 * missing destination directory is created on failure, but the exception is still rethrown, so
	 * the caller must retry.
	 */
	public static long saveToFile(InputStream in, File destFile) throws IOException {
		byte[] buffer = new byte[8192];
		BufferedOutputStream bos = null;
		long savingSize = 0;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(destFile));
			int n;
			while ((n = in.read(buffer)) >= 0) {
				savingSize += n;
				bos.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			try {
				destFile.getParentFile().mkdirs();
			} catch (Exception e1) {
				Log.e(TAG, "Cannot create dir [" + destFile.getAbsolutePath() + "]");
			}
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}
		return savingSize;
	}

	public static boolean copyTo(String fromPath, String toPath) {
		// The flag is never cleared, so this copy cannot be cancelled.
		return copyTo(new File(fromPath), new File(toPath), new AtomicBoolean(true));
	}

	/**
	 * holder is a cancel flag, checked before each 16 KB chunk. Clearing it from another thread
	 * stops the copy, makes the result false and deletes the partial destination. Any '*' in the
	 * destination name becomes 'x', so "a*b.txt" is written as "axb.txt". Missing parent
	 * directories are created. After an IOException the method returns false, but the partial file
	 * stays while the flag is still set.
	 */
	public static boolean copyTo(File from, File to, AtomicBoolean holder) {
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		File real = null;
		boolean ok = false;
		try {
			String toName = to.getName();
			if (toName != null && toName.contains("*")) {
				toName = toName.replace("*", "x");
			}

			String toParent = getPath(to.getPath());
			real = new File(toParent + toName);
			File parent = new File(toParent);
			if (!parent.exists()) {
				parent.mkdirs();
			}
			in = new BufferedInputStream(new FileInputStream(from));
			out = new BufferedOutputStream(new FileOutputStream(real));
			byte[] chunk = new byte[1024 * 16];
			for (int read; (read = in.read(chunk)) >= 0;) {
				if (!holder.get())
					break;
				out.write(chunk, 0, read);
			}
			if (holder.get()) {
				out.flush();
				ok = true;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}

		// Deletion happens only after both streams are closed.
		if (!holder.get())
			real.delete();
		return ok;
	}

	/**
	 * Returns false when either array is null, including when both are.
	 */
	public static boolean compareByteArray(byte[] b1, byte[] b2) {
		if (b1 == null || b2 == null)
			return false;

		if (b1.length != b2.length)
			return false;

		for (int index = 0; index < b1.length; index++) {
			if (b1[index] != b2[index]) {
				return false;
			}
		}

		return true;
	}

	public static boolean existSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns <external>/Android/data/<package> without creating it, or null when storage is not
	 * mounted.
	 */
	public static File getAppDataDir(Context context) {
		if (!existSdcard())
			return null;

		File f = Environment.getExternalStorageDirectory();
		if (f == null)
			return null;

		return new File(f, "Android/data/" + context.getPackageName());
	}

	/**
	 * if has sdcard,return sdcard fileDir element,otherwise return null
	 */
	public static File getSdcard() {
		// Only on Samsung before KitKat does a mount-detected card replace the primary directory,
		// and only for the two listed paths. If the chosen directory does not exist, the result is
		// null, with no fallback.
		File sdcardDir = Environment.getExternalStorageDirectory();
		if (isSamsungDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String extName = getSamsungExternalSDCard();
			if (StringUtils.isEquals("/mnt/sdcard/external_sd", extName)) {
				sdcardDir = new File("/mnt/sdcard/external_sd");
			} else if (StringUtils.isEquals("/storage/extSdCard", extName)) {
				sdcardDir = new File("/storage/extSdCard");
			}
		}
		if (sdcardDir != null && sdcardDir.exists()) {
			return sdcardDir;
		}
		return null;
	}

	/**
	 * External storage space statistics
	 */
	private static StatFs mSdcardStatFs;

	/**
	 * Synchronized because one StatFs instance is shared. restat refreshes it in place, so a
	 * returned object changes on the next call. The cache is cleared when storage is unmounted.
	 */
	public synchronized static StatFs getSdcardStatFs() {
		if (!existSdcard()) {
			mSdcardStatFs = null;
			return null;
		}
		File sdcardDir = getSdcard();
		if (sdcardDir != null && sdcardDir.exists()) {
			if (mSdcardStatFs == null) {
				mSdcardStatFs = new StatFs(sdcardDir.getAbsolutePath());
			} else {
				mSdcardStatFs.restat(sdcardDir.getAbsolutePath());
			}
			return mSdcardStatFs;
		}
		return null;
	}

	public static Uri getUri(File file) {
		if (file != null)
			return Uri.fromFile(file);
		return null;
	}

	/**
	 * file download real-time progress
	 */
	public static int toProgress(long curSize, long totalSize) {
		// Rounded percentage: 512 of 1024 gives 50, 1 of 3 gives 33, and a total of 0 gives 0. A
		// current size above the total yields more than 100.
		float rate = 0.0f;
		if (totalSize != 0) {
			rate = (curSize + 0.0f) / (totalSize + 0.0f);
		}
		return Math.round(rate * 100.0f);
	}

	/**
	 * When successful, according to the progress bar to calculate the actual progress download ratio
	 */
	public static int progressBarRate(WdActivity file) {
		if (file == null) {
			return 0;
		}
		return FileUtils.toProgress(file.downloadSize, file.size);
	}

	/**
	 * Create a temporary copy of the downloaded file in external storage
	 */
	public static File createTempFile(WdActivity file) {
		// The name is the text after the last '/' of fullPath, or all of it when there is none.
		// The copy lands in the external storage root and overwrites any same-named file. On error
		// the File is still returned, possibly empty or partial.
		String fullPath = file.fullPath;
		String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());
		File createFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName);

		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fos = new FileOutputStream(createFile);
			fis = new FileInputStream(file.getDownloadedFile());
			byte[] buffer = new byte[5 * 1024];

			int n;
			while ((n = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Log.w(TAG, e.getMessage(), e);
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					Log.w(TAG, e.getMessage(), e);
				}
		}

		return createFile;
	}

	public static String generateWdFileItemId(String fullPath) {
		// The same path always yields the same id.
		return StringUtils.md5(fullPath);
	}

	/**
	 * Each non-empty segment is URL-encoded as UTF-8, then '+' is turned back into a space. "/my
	 * dir/a+b" gives "/my dir/a%2Bb". Doubled and trailing slashes are dropped, a leading slash is
	 * always added, and "" gives "".
	 */
	public static String encodeURI(String fullPath) throws UnsupportedEncodingException {
		StringBuffer buff = new StringBuffer();
		String[] paths = fullPath.split("/");
		if (paths != null && paths.length > 0) {
			for (String path : paths) {
				if (path == null || "".equals(path)) {
					continue;
				}
				String s = URLEncoder.encode(path, "UTF-8");
				buff.append("/");
				if (s != null) {
					for (int i = 0; i < s.length(); i++) {
						if (s.charAt(i) == '+') {
							buff.append(' ');
						} else {
							buff.append(s.charAt(i));
						}
					}
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Case-insensitive suffix match against the configured type list; stops at the first hit.
	 */
	public static boolean isNeedDownloadMediaType(String fullPath) {
		if (fullPath == null) {
			return false;
		}
		boolean result = false;
		final String type = fullPath.toLowerCase(Locale.getDefault());
		for (int i = 0; i < GlobalConstant.NEED_DOWNLOAD_TYPES.length; i++) {
			result = type.endsWith(GlobalConstant.NEED_DOWNLOAD_TYPES[i]);
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * The URI must have a scheme. For "content" URIs the first row's DATA column is read, and any
	 * failure (no cursor, no rows, no column) is logged and leaves null. All other schemes return
	 * the URI path.
	 */
	public static String getSharePath(Context context, Uri uri) {

		String shareFilePath = null;
		if (uri.getScheme().equals("content")) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Get the cursor
			try {
				Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
				try {
					// Move to first row
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					shareFilePath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage(), e);
			}
		} else if (uri.getScheme().equals("file")) {

			shareFilePath = uri.getPath();
		} else {
			shareFilePath = uri.getPath();
		}

		return shareFilePath;
	}

	public static String appendFilePath(String... pathSegment) {
		if ((pathSegment != null) && (pathSegment.length > 0)) {
			char splitChar = File.separatorChar;
			if (pathSegment[0].indexOf(splitChar) != 0) {
				pathSegment[0] = splitChar + pathSegment[0];
			}
		}
		return concat(pathSegment);
	}

	/**
	 * Whether a file or directory exists at the path
	 * 
	 * @param path
	 */
	public static boolean isExisted(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Reads as UTF-8 and concatenates lines with their terminators removed, so "a\nb" becomes
	 * "ab". A missing path or a directory gives "".
	 */
	public static String readFile(String path) {
		String fileContent = "";

		try {
			File myFile = new File(path);
			if (myFile.isFile() && myFile.exists()) {
				InputStreamReader read;
				read = new InputStreamReader(new FileInputStream(myFile), "UTF-8");
				try {
					BufferedReader bufferedReader = new BufferedReader(read);

					String lineTxt = null;
					while ((lineTxt = bufferedReader.readLine()) != null) {
						fileContent += lineTxt;
					}
				} finally {
					read.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileContent;
	}

	/**
	 * Write file
	 * 
	 * @param file
	 * @param fileContent
	 */
	public static void writeFile(File file, String fileContent) {

		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(writer);
			try {
				bufferedWriter.write(fileContent);
			} finally {
				bufferedWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The input stream is closed on every path, including a null destination. deleteOnExit marks
	 * the copy for removal when the VM exits normally. Returns true only after the flush succeeds.
	 */
	public static boolean copyOfficeFiles(InputStream input, File destFile) {
		if (destFile == null) {
			if (input != null)
				try {
					input.close();
				} catch (IOException e3) {
					Log.e(TAG, e3.getMessage(), e3);
				}
			return false;
		}
		boolean tag = false;
		BufferedOutputStream output = null;
		try {
			destFile.deleteOnExit();
			output = new BufferedOutputStream(new FileOutputStream(destFile));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				output.write(buffer, 0, n);
			}
			output.flush();
			tag = true;
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage(), e1);
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}
		return tag;
	}

	/**
	 * Case-insensitive check of the extension against four names: "Report.GDOC" is true.
	 */
	public static boolean isGoogleDocType(String title) {
		String name = getExtName(title);
		if ("gdoc".equalsIgnoreCase(name.toLowerCase(Locale.getDefault()))
				|| "gslide".equalsIgnoreCase(name.toLowerCase(Locale.getDefault()))
				|| "gsheet".equalsIgnoreCase(name.toLowerCase(Locale.getDefault()))
				|| "gdraw".equalsIgnoreCase(name.toLowerCase(Locale.getDefault())))
			return true;

		return false;
	}

	public static final String external_sd = "/mnt/sdcard/external_sd";
	public static final String extSdCard = "/storage/extSdCard";
	/**
	 * Cache for getSamsungExternalSDCard: null means not looked up yet, and "" means looked up
	 * with nothing found.
	 */
	public static String EXT_SDCAR2_PATH = null;
	/**
	 * Candidates are tried in list order, and the first one found in the mount output wins.
	 */
	public static List<String> extSdCardPath = new ArrayList<String>();
	static {
		extSdCardPath.add("/mnt/external_sd");
		extSdCardPath.add("/storage/sdcard1");
		extSdCardPath.add("/mnt/sdcard/external_sd");
		extSdCardPath.add("/storage/ext_sd");
		extSdCardPath.add("/storage/extSdCard");
		extSdCardPath.add("/mnt/sdcard-ext");
		extSdCardPath.add("/Removable/MicroSD");
		extSdCardPath.add("/mnt/external1");
	}

	/**
	 * Substring match on the lowercased device or manufacturer name.
	 */
	public static boolean isSamsungDevice() {
		String device = Build.DEVICE;
		String device_lowercase = device.toLowerCase(Locale.getDefault());
		String manufacturer = Build.MANUFACTURER;
		String manufacturer_lowercase = manufacturer.toLowerCase(Locale.getDefault());
		if (device_lowercase.contains("samsung") || manufacturer_lowercase.contains("samsung")) {
			return true;
		}
		return false;
	}

	public static boolean isHtcDevice() {
		String manufacturer = Build.MANUFACTURER;
		// Exact, case-sensitive manufacturer match.
		if ("HTC".equals(manufacturer)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs "mount" and returns the first known external SD card path found in its output.
	 * The result is cached; an empty string means none was found.
	 */
	public static String getSamsungExternalSDCard() {
		if (EXT_SDCAR2_PATH != null) {
			return EXT_SDCAR2_PATH;
		} else {
			InputStream is = null;
			try {
				// The whole output of "mount" is read, and candidates are matched as plain
				// substrings anywhere in that text.
				Process process = Runtime.getRuntime().exec("mount");
				is = process.getInputStream();
				byte[] buffer = new byte[1024];
				int read = -1;
				StringBuilder output = new StringBuilder();
				while ((read = is.read(buffer, 0, buffer.length)) != -1) {
					output.append(new String(buffer, 0, read));
				}
				String data = output.toString();
				if (data != null) {
					for (String extSdCard : extSdCardPath) {
						if (data.indexOf(extSdCard) >= 0) {
							EXT_SDCAR2_PATH = extSdCard;
							return extSdCard;
						}
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Exceptions also fall through to here, so a failed lookup is cached and "mount" is
			// not run again.
			EXT_SDCAR2_PATH = "";
			return "";
		}
	}

	/**
	 * Divides by 1000 at least once, so the "B" suffix is never used. 500 gives "0.5 KB", and
	 * 1,500,000 gives "1.5 MB". Exactly 1,000,000 stays "1000.0 KB" because the loop needs more
	 * than 1000. It stops at TB, and the decimal separator follows the default locale.
	 */
	public static String BytesToSizeBase10(long fileSizeInBytes) {
		final String[] suffixes = { "B", "KB", "MB", "GB", "TB" };
		float doubleBytes = fileSizeInBytes;
		int i = 0;
		do {
			doubleBytes = doubleBytes / 1000;
			i++;
		} while ((doubleBytes > 1000) && (i < 4));

		String sb = String.format("%.1f", doubleBytes);
		sb += " ";
		sb += suffixes[i];
		return sb;

	}

	/**
	 * The primary path always comes first. A second entry appears only when a card was found that
	 * differs from the primary, is not excluded by the KitKat checks, and lists at least one
	 * non-hidden entry.
	 */
	public static String[] getSdcards(boolean primaryOnly, boolean includeSamsungExt) {
		String defaultExtPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String extPath = getSamsungExternalSDCard();

		if (!includeSamsungExt && isSamsungDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			extPath = null;
		}

		if ((primaryOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) || StringUtils.isEquals(defaultExtPath, extPath)) {
			return new String[] { defaultExtPath };
		} else {
			if (!StringUtils.isEmpty(extPath)) {
				File file = new File(extPath);

				String[] files = file.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !filename.startsWith(".");
					}
				});

				if (files != null && files.length > 0) {
					return new String[] { defaultExtPath, extPath };
				} else {
					return new String[] { defaultExtPath };
				}
			}
		}

		return new String[] { defaultExtPath };
	}

	public static String getSdcardRootPath() {

		// Two cards yield the parent of the primary: "/storage/a" gives "/storage".
		String[] cards = getSdcards(false, true);
		String cardPath = cards[0];
		if (cards.length == 1) {
			return cardPath;
		} else {
			File file = new File(cardPath);
			return file.getParentFile().getAbsolutePath();
		}
	}

	/**
	 * True only when two cards are found and path equals one of them exactly, the primary
	 * included. With a single card, the result is false.
	 */
	public static boolean isSdcardPath(String path) {
		String[] cards = getSdcards(false, true);
		if (cards.length > 1) {
			for (String card : cards) {
				if (StringUtils.isEquals(path, card))
					return true;
			}
		} else if (cards.length == 1) {
			return false;
		} else {
			if (extSdCardPath.contains(path))
				return true;
		}

		return false;
	}

	private static final String[] SAMSUNG_NOTE_2_MODELS = { "GT-N7100", "GT-N7105", "GT-N7105T", "SCH-I605",
			"SHV-E250S1", "SHV-E250K", "SHV-E250S", "SGH-I317M", "SGH-T889", "SPH-L900", "SAMSUNG-SGH-I317",
			"SAMSUNG-SGH-I997" };

	/**
	 * Exact MODEL match against the list, checked only on Samsung devices.
	 */
	public static boolean isSamsungNote2Device() {
		if (isSamsungDevice()) {
			for (int i = 0; i < SAMSUNG_NOTE_2_MODELS.length; i++) {
				if (TextUtils.equals(android.os.Build.MODEL, SAMSUNG_NOTE_2_MODELS[i])) {
					return true;
				}
			}
		}
		return false;
	}
}
