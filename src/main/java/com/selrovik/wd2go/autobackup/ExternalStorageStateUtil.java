/*
 * Lists mount paths that may hold external storage by combining the app's per-volume external
 * files directories with filtered entries from /proc/mounts. getAllExternalStorages then keeps
 * only paths that exist and can be read. getCacheLevels separately derives four rising cache
 * levels from a free-space figure.
 */
package com.selrovik.wd2go.autobackup;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import com.selrovik.wd2go.WdFilesApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExternalStorageStateUtil {

	public static List<String> getAllExternalStorages(boolean excludePrimary) {
		ArrayList<String> externalStorages = new ArrayList<>();
		// Every error is swallowed, so callers get an empty or partial list instead of an
		// exception; duplicates are dropped before the readability check.
		try {
			List<String> allexternalStorages = getStorageListFromMountTab(excludePrimary);
			if (allexternalStorages != null) {
				for (String ext : allexternalStorages) {
					if (!externalStorages.contains(ext)) {
						// Keep only readable, existing paths
						File sdCard = new File(ext);
						if (sdCard.exists() && sdCard.canRead()) {
							externalStorages.add(ext);
						}
					}
				}
			}

		} catch (Exception e) {

		}
		return externalStorages;
	}

	@SuppressLint("NewApi")
	private static List<String> getStorageListFromMountTab(boolean excludePrimary) {

		List<String> sdCardApiLevel19List = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Index 0 of getExternalFilesDirs is the primary volume, which excludePrimary skips;
			// entries are null for volumes that are not available.
			File[] externalFilesDirs = WdFilesApplication.getAppContext().getExternalFilesDirs(null);
			

			if (externalFilesDirs.length > (excludePrimary ? 1 : 0)) {
				sdCardApiLevel19List = new ArrayList<>();
			}

			for (int i = (excludePrimary ? 1 : 0); i < externalFilesDirs.length; i++) {
				File dir = externalFilesDirs[i];
				if (dir != null) {
					sdCardApiLevel19List.add(dir.getAbsolutePath());
				}
			}

		}

		List<String> externalStorages = new ArrayList<>();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains("vfat") || line.contains("/mnt")
						|| line.contains("fuse") || line.contains("exfat")) { // exfat
																				// support

					StringTokenizer tokens = new StringTokenizer(line, " ");
					String sdCardPath = null;
					// A /proc/mounts line lists device, mount point, type and options; for example
					// /dev/fuse /storage/emulated fuse rw gives /storage/emulated, which the fuse
					// branch below keeps.
					tokens.nextToken(); // device

					sdCardPath = tokens.nextToken(); // "/mount/path"

				
					if (sdCardPath.equals(Environment.getExternalStorageDirectory().getPath())) {
						externalStorages.add(sdCardPath);
						continue;
					}
					// Branches are tried in order and the first match wins: vold block devices
					// minus system mounts, then fuse or media_rw mounts, then mount points found
					// inside the app's own external directories; lines matching none are dropped.
					if (line.contains("/dev/block/vold")) {
						// 去除 系统的非外部存储路径
						if (line.contains("/mnt/secure")
								|| line.contains("/mnt/asec")
								|| line.contains("/mnt/obb")
								|| line.contains("/dev/mapper")
								|| line.contains("tmpfs")) {
							continue;
						}

						externalStorages.add(sdCardPath);
						continue;
					} else if ((line.contains("/dev/fuse") || line.contains("/media_rw"))
							) {
						externalStorages.add(sdCardPath);
						continue;
					} else if (sdCardApiLevel19List != null && !sdCardApiLevel19List.isEmpty())  {
						for (String apiStorage : sdCardApiLevel19List) {
							// The mount path only needs to be a substring of an app directory, so
							// /storage/ABCD-1234 matches /storage/ABCD-1234/Android/data/...; the
							// contains check keeps it from being added twice.
							if (apiStorage.contains(sdCardPath) && !externalStorages.contains(sdCardPath)) {
								externalStorages.add(sdCardPath);
							}
						}
						continue;
					}  
					
					
					
				}

			}

			
		} catch (Exception e) {
			

		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e2) {
				}
			}
		}
		
		// The primary path is appended last, so when excludePrimary is false it appears even if
		// /proc/mounts could not be read.
		if (!excludePrimary ) {
			String exts = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!externalStorages.contains(exts)) {
				externalStorages.add(exts);
			}
		}
		return externalStorages;
	}
	
	/**
	 * Example with 8 GiB of residual_space: a quarter is 2 GiB, divi becomes 2.5 and the levels
	 * round to 3, 5, 8, 10. Anything under 4 GiB gives 1, 2, 3, 4, and zero or negative input
	 * gives all zeros.
	 */
	public static int[] getCacheLevels(long residual_space) {
		final long one_gb = 1073741824;
		final float max_gb = 1;
		final int BASENUM = 4;

		int[] levels = new int[BASENUM];
		if (residual_space > 0) {

			float whole_size = (residual_space / (float) BASENUM) / one_gb;
			float divi = 1;
			if (whole_size < 1) {
				divi = max_gb;
			} else {
				divi = 0.5f + whole_size;
			}
			for (int i = 0; i < BASENUM; i++) {
				levels[i] = Math.round((i+1) * divi);
			}
		}
		return levels;
	}
}
