/*
 * Offers the user a newer build of this app, checking only when 24 hours have passed since the
 * user last answered the upgrade prompt. The constructor starts a background thread that reads the
 * remote release list and stores the listed version and expected MD5 in static fields. If that
 * version is newer, a prompt appears on the UI thread. Any answer records the time, and accepting
 * it downloads the APK to external storage through an AsyncLoader and compares its MD5 with the
 * stored one.
 */
package com.selrovik.wd2go.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadApk {

	private Activity activity;
	private SharedPreferences prefs;
	private AlertDialog alertDialog;
	
	private final String PREFERENCE_NAME = "DownloadApk";
	private final String PREFERENCE_KEY = "lastUpdateTime";
	private static final String tag = Log.getTag(DownloadApk.class);
	private static final String downLoadURLPath = "https://download.example/apps/mobile/apk/";
	private static final String configFile = "apps_release.inc";
	private static final String appType = "WDMyCloud";
	private static final String appName = "/WDMyCloud.apk";
	private static final String localPath = "/WD My Cloud/";
	/**
	 * Static, so the check thread sets these and downLoadAPK reads them later; they stay empty
	 * until a newer version has been parsed.
	 */
	private static String md5 = "";
	private static String newVersion = "";
	
	public DownloadApk(Activity activity) {
		this.activity = activity;
		prefs = this.activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A missing key gives 0, so a first run always checks. The time is written only when the
		// user answers the prompt, so while no newer version is found the check runs on every
		// construction.
		long lastUpdateTime = prefs.getLong(PREFERENCE_KEY, 0);
		long currentTime = System.currentTimeMillis();
		long twentyFourHours = 24 * 60 * 60 * 1000;
		if ((lastUpdateTime + twentyFourHours) < currentTime) {
			File initLocal = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + localPath + this.activity.getString(R.string.new_release));  
			if(!initLocal.exists())
				initLocal.mkdirs();
			// checkUpdate is a field initializer, which Java runs before this constructor body, so
			// it is already built here; a Thread can start only once, so each instance checks at
			// most once.
			checkUpdate.start();
		}
	}
	
	/**
	 * Reads the whole list, finds appType, then takes the version from one character past appType
	 * up to the next ':' and the MD5 from after that ':' up to the next ';'. Any failure is logged
	 * and no prompt is shown.
	 */
	private Thread checkUpdate = new Thread() {
	    public void run() {  
	    	InputStream is = null;
	    	try {
				URL apkURL = new URL(downLoadURLPath + configFile);
			    URLConnection con = apkURL.openConnection();
			    is = con.getInputStream( );
			    BufferedInputStream bis = new BufferedInputStream( is );
			    ByteArrayBuffer baf = new ByteArrayBuffer( 50 );
	
			    int current = 0;
			    while((current = bis.read()) != -1){
			         baf.append((byte)current);
			    }
			    String result = new String(baf.toByteArray());
			    
			    int appNamePos = result.indexOf(appType);
			    if (appNamePos < 0) {
			    	return;
			    }
			    int newVersionPos = result.indexOf(":", appNamePos);
			    // Example: if appType is followed by one separator character and then "1.4.0:",
			    // newVersion becomes "1.4.0".
			    newVersion = result.substring(appNamePos + appType.length() + 1, newVersionPos);
			    
			    String curVersion = activity.getPackageManager().getPackageInfo("com.selrovik.wd2go", 0).versionName;
			    int compareVersionResult = StringUtils.compareVersions(newVersion, curVersion);
			    // Zero or less means the listed version is not newer than the installed one, so
			    // md5 is left unchanged and no prompt appears.
			    if (compareVersionResult <= 0) {
			    	return;
			    }
			    int md5Pos = result.indexOf(";", newVersionPos);
			    String res = result.substring(newVersionPos + 1, md5Pos);
			    md5 = res;
			    showUpgradeDialog(R.string.update_available, R.string.download_update_available);
		    } catch( Exception e ) {
		    	Log.e(tag, e.getMessage(), e);
		    } finally {
		    	if (is != null) {
		    		try {
		    			is.close();
		    		} catch (IOException e) {
		    			Log.e(tag, e.getMessage());
		    		}
		    	}
		    }
	    }
	};
	
	private void showUpgradeDialog(final int resIdTitle, final int resIdSubject) {
		try {
			// Called from the check thread, so the dialog is built and shown on the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					alertDialog = DialogUtils.getBuilder(activity)
					.setIcon(R.drawable.logo_wdc)
					.setTitle(resIdTitle)
					.setMessage(resIdSubject)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Yes, No and cancel all record the time, so whatever the user picks,
							// the next check is at least 24 hours away.
							updateTime();
							downLoadAPK();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							updateTime();
						}
					}).show();
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							updateTime();
						}
					});
				}
			});
		} catch (Exception e) {
			Log.e(tag, "show upgrade dialog exception ", e);
		}
    }
	
	/**
	 * alertDialog stays null until the check finds a newer version and shows the prompt.
	 */
	public void closeDialog() {
		try {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(tag, "close donwloadAPK Dialog exception ", e);
		}
	}
	
	private void updateTime() {
		try {
			Log.d(tag, "update time");
			long currentTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREFERENCE_KEY, currentTime);
			editor.commit();
		} catch (Exception e) {
			Log.e(tag, "update time exception ", e);
		}
	}
	
	/**
	 * Fetches appType + "_" + newVersion + ".apk" (e.g. "_1.4.0.apk" for 1.4.0) into the release
	 * folder. It returns true only if the file's MD5 equals md5, and false on a mismatch or any
	 * exception.
	 */
	private void downLoadAPK() {
		(new AsyncLoader<String, Integer, Boolean>(activity, true){
			@Override
			protected Boolean doInBackground(String... params){ 
				try {
	        		boolean saveResult = true;
					InputStream is = null;
		    		BufferedInputStream bis = null;
		    		RandomAccessFile rfile = null;
		    		try {
						String sDStateString = Environment.getExternalStorageDirectory().getAbsolutePath() + localPath + activity.getString(R.string.new_release);
						File DownAPK = new File(sDStateString + appName);
						DownAPK.createNewFile();
						URL apkURL = new URL(downLoadURLPath + appType + "_" + newVersion + ".apk");
						URLConnection con = apkURL.openConnection();
						is = con.getInputStream( );
						bis = new BufferedInputStream( is );
						rfile = new RandomAccessFile(DownAPK, "rw"); 
						int current = 0;
						byte[] bs = new byte[1024 * 8];  

						while ((current = bis.read(bs)) >= 0) {  
							if (current == 0)  
								continue;  
							rfile.write(bs, 0, current);  
						}
						// Closed before hashing so getMd5 reads the finished file; the later close
						// in finally then has no effect.
						rfile.close();
						String localMd5 = getMd5(DownAPK);
						
						if (localMd5.equals(md5)) {
							// Gives this worker thread a Looper so the dialog can be shown from
							// it. Looper.loop blocks until OK or cancel calls quit, so
							// doInBackground returns only after the user closes the dialog.
							Looper.prepare();
							final Looper looper = Looper.myLooper();
							DialogUtils.getBuilder(activity)
							.setIcon(R.drawable.logo_wdc)
							.setTitle(R.string.new_release)
							.setMessage(activity.getString(R.string.path_apk_download, sDStateString))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									getProgressDialog().dismiss();
									looper.quit();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									looper.quit();
								}
							}).show();
							Looper.loop();
						}
						else {
							Log.e(tag, "MD5 Does not Match");
							saveResult = false;
						}
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
						saveResult = false;
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
								Log.e(tag, e.getMessage());
							}
						}
						if (bis != null) {
							try {
								bis.close();
							} catch (Exception e) {
								Log.e(tag, e.getMessage());
							}
						}
						if (rfile != null) {
							try {
								rfile.close();
							} catch (Exception e) {
								Log.e(tag, e.getMessage());
							}
						}
					}
	    			return saveResult;
				} catch (Exception e) {
					Log.e(tag, "PlayLoader --> doInBackground", e);
					return false;
				}
			}
			
			protected void onCancelled() {
				super.onCancelled();
			}
			
		}).execute();
	}
	
	/**
	 * Hashes the file in 1 KB reads and returns lowercase hex, or null if it cannot be read or
	 * hashed.
	 */
	private String getMd5(File file){
		MessageDigest MD5 = null;
		FileInputStream in = null;
		try {
			MD5 = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				MD5.update(buf, 0, len);
			}
			// The byte array converted to hexadecimal as a string
			byte[] b = MD5.digest();
			StringBuffer buf_ = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				int i = b[offset];
				if (i < 0)
					i += 256;
				// Adding 256 forces three hex digits, and dropping the first leaves two with a
				// leading zero: byte -1 gives 255, 511, "1ff", "ff"; byte 10 gives 266, "10a",
				// "0a".
				buf_.append(Integer.toString(i + 256, 16).substring(1));
			}
			return buf_.toString();			
		} catch (Exception exception) {
			Log.i(tag, "getMd5 exception " + exception.toString());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException exception) {
				Log.i(tag, "getMd5 exception " + exception.toString());
			}
		}
		return null;
	}
}
