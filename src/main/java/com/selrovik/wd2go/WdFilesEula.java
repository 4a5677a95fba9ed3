/*
 * Shows a license agreement dialog until the user accepts it, and records acceptance as a boolean
 * in a private preferences file. The license text comes from an asset chosen by the default
 * locale. The first 45 lines are read at once. The rest is read on a background task, which starts
 * once the user lifts a finger and the scroll view's position has stopped changing. The touch
 * listener, the scroll-stop handler and EulaLoader share the open reader and the mIsDoing flag, so
 * exactly one of them closes the reader. Agreeing saves the flag, opens the next activity and
 * finishes the current one.
 */
package com.selrovik.wd2go;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.ShowAnalyticsActivity;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.widget.JellyBeanSpanFixTextView;
import com.selrovik.wd2go.ui.widget.URLSpanNoUnderline;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * One instance holds the dialog, the reader and the scroll state for one dialog. It also serves as
 * the touch listener of that dialog's scroll view.
 */
public class WdFilesEula implements View.OnTouchListener {

	private static final String TAG = Log.getTag(WdFilesEula.class);

	/**
	 * 语言列表对应的EULA 内容
	 */
	public static final String[] EULAS = { "WDT Generic EULA 4078-705022-A10.html",//English
			"WDT Generic EULA 4078-705022-B10.html",//Spanish
			"WDT Generic EULA 4078-705022-C10.html",//Portuguese
			"WDT Generic EULA 4078-705022-D10.html",//French
			"WDT Generic EULA 4078-705022-E10.html",//German
			"WDT Generic EULA 4078-705022-F10.html",//Italian
			"WDT Generic EULA 4078-705022-K10.html",//Russian
			"WDT Generic EULA 4078-705022-Q10.html",//Korean
			"WDT Generic EULA 4078-705022-R10.html",//Japanese
			"WDT Generic EULA 4078-705022-S10.html",//Simplified Chinese
			"WDT Generic EULA 4078-705022-T10.html" };//Traditional Chinese

	/**
	 * EULA
	 */
	public static final String PREFERENCES_EULA = "eula";

	/**
	 * EULA accept tag
	 */
	public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted.A09_1";

	/**
	 * EULA 对话框
	 */
	private AlertDialog mDialog;

	/**
	 * EULA  内容
	 */
	private LinearLayout mEulaContent;

	/**
	 * 屏幕触摸事件id
	 */
	private static final int TOUCH_EVENT_ID = -999;

	/**
	 * 首次读取的EULA行数
	 */
	private static final int FRONT_LINE_COUNT = 45;

	/**
	 * 读取EULA 内容流
	 */
	private BufferedReader mBufferedReader;

	/**
	 * 上次记录的滚动位置Y
	 */
	private int mLastY = 0;

	/**
	 * 真如果再接着读EULA
	 */
	private volatile boolean mIsDoing = false;

	/**
	 * 当前Activity
	 */
	private AbstractFragmentActivity mActivity;

	/**
	 * 滚动停止检测Handler，停止后加载剩余的EULA
	 */
	private Handler mScrollStopHandler = new Handler() {
		// Runs on the thread that built this handler. Each message compares the view's scroll Y
		// with the last recorded value. For example, after a fling released at Y=300 with
		// mLastY=0, the values differ, so Y=300 is stored and the check repeats 5 ms later. When
		// two checks match, scrolling has stopped.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View v = (View) msg.obj;
			if (msg.what == TOUCH_EVENT_ID) {
				if (mLastY == v.getScrollY()) {
					if (mIsDoing) {
						// The flag is cleared before the loader starts, so a later stop cannot
						// start a second loader. It also means releaseReader no longer closes the
						// reader that the loader is consuming.
						mIsDoing = false;
						new EulaLoader().execute();
					}
				} else {
					mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, v), 5);
					mLastY = v.getScrollY();
				}
			}
		}
	};

	/**
	 * 屏幕触摸事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Process the touch event based on the action
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {// 屏幕触摸事件
			// A fling keeps scrolling after the finger lifts, so polling begins on ACTION_UP
			// rather than when the motion ends.
			mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, v), 5);
			break;
		}
		}

		// Returning false leaves the event unconsumed, so the scroll view still scrolls.
		return false;
	}

	/**
	 * Returns true without showing anything when the flag is already stored. Otherwise it builds
	 * and shows the dialog and returns false. The flag lives in the "eula" preferences file opened
	 * with mode 0, which is private.
	 */
	public boolean show(final AbstractFragmentActivity fragmentActivity) {
		mActivity = fragmentActivity;
		final SharedPreferences preferences = fragmentActivity.getSharedPreferences(PREFERENCES_EULA, 0);
		final boolean hasBeenAccepted = preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
		if (!hasBeenAccepted) {
			final AlertDialog.Builder builder = DialogUtils.getBuilder(fragmentActivity);
			builder.setCancelable(true);
			// Cancelling leaves the flag unset, so the dialog appears again on the next call.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					refuse();
				}
			});
			final LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
			View eulaView = inflater.inflate(R.layout.eula_content, null);
			eulaView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reader is released first so that an unstarted background read does not
					// hold the asset open after the activity finishes.
					releaseReader();
					accept(preferences, PREFERENCE_EULA_ACCEPTED);
					//com.selrovik.wd2go.core.WdFileManager
					WdFileManager wdFileManager = ((WdFilesApplication)mActivity.getApplication()).getWdFileManager();
					wdFileManager.getConfiguration().setPrivacyPolicyAcceptedFlag(true);
					//the default preferences definition in wd2go.
					final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
					// If the decrypted value under that key is empty, a setup path is chosen.
					// Otherwise MyDeviceActivity opens directly.
					final String myCloudFolderName = AesCryptoUtils.decrypt(defaultPreferences.getString("wdmycloud.input1", ""));
					if (StringUtils.isEmpty(myCloudFolderName)) {
						// The analytics screen is shown only when a configuration exists,
						// third-party analytics are off, and the analytics dialog has not been
						// shown yet. Any other case goes straight to device setup.
						if(wdFileManager.getConfiguration() != null
								&& !wdFileManager.getConfiguration().isThirdPartyAnalyticsEnabled()
								&& !wdFileManager.getConfiguration().isAnalyticsDialogShown()){
							final Intent intent = new Intent(mActivity, ShowAnalyticsActivity.class);
							intent.putExtra("callingActivity", 11);
							mActivity.startActivity(intent);
						}else{
					final Intent intent = new Intent(mActivity, AllDevicesSetupActivity.class);
					mActivity.startActivity(intent);
						}
					} else {
						final Intent intent = new Intent(fragmentActivity, MyDeviceActivity.class);
						fragmentActivity.startActivity(intent);
					}
					mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
					// The current activity is finished after the transition is set, so back
					// navigation does not return to it.
					mActivity.finish();
				}
			});

			eulaView.findViewById(R.id.content_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only closes the dialog. onDismiss releases the reader, and acceptance stays
					// unrecorded.
					closeDialog();
				}
			});
			mEulaContent = (LinearLayout) eulaView.findViewById(R.id.eula_content);
			View scrollView = eulaView.findViewById(R.id.scroll_view);
			scrollView.setOnTouchListener(this);
			TextView tv = (TextView) eulaView.findViewById(R.id.license);
			// The language suffix comes from getCurrentLanguage; for example, a fr_FR locale gives
			// "fr-fr".
			String url = String.format("https://www.storage-vendor.example/legal/privacy-statement.%s", getCurrentLanguage());
			String extraMsg = fragmentActivity.getString(R.string.privacy_extra_msg, url);
			Spanned extraSpanned = Html.fromHtml(extraMsg);
			// Link underlines are stripped, and the movement method on the next lines keeps the
			// links clickable.
			Spannable spannable = URLSpanNoUnderline.removeUnderlines(Spannable.Factory.getInstance().newSpannable(extraSpanned));
			tv.setText(spannable);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			// Needs mEulaContent, set above, because the first text block is added into it.
			readEula();
			builder.setView(eulaView);
			mDialog = builder.create();
			// Taps outside the dialog are ignored. It closes only through the buttons, the back
			// key or a cancel.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal path reaches this point, so a reader that is still unread is
					// closed here.
					releaseReader();
				}
			});
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back dismisses the dialog and finishes the activity. Returning true
							// consumes the key, so the dialog's own back handling does not also
							// run.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// 点击后退键，退出整个程序
								dialog.dismiss();
								mActivity.finish();
								return true;
							}
							return false;
						}
					}
			);
			if (null != mDialog) {
				mDialog.show();
				// The window size is applied once the dialog is showing.
				setmDialogAttr();
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Overrides the dialog window's height and width with dimension resources. It does nothing if
	 * no dialog exists.
	 */
	public void setmDialogAttr(){
		if( null != mDialog ){
			Window dialogWindow = mDialog.getWindow();
			
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			
			lp.height = mActivity.getResources().getDimensionPixelSize(R.dimen.ao_eula_dialog_height);
			lp.width = mActivity.getResources().getDimensionPixelSize(R.dimen.ao_eula_dialog_width);
			
			dialogWindow.setAttributes(lp);
		}
	}

	/**
	 * Any exception from dismiss is logged and not rethrown.
	 */
	public void closeDialog() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "closeDialog", e);
		}
	}

	public static void accept(SharedPreferences preferences, String acceptTag) {
		// apply() updates the in-memory preferences at once and writes to disk asynchronously, so
		// a later getBoolean already sees true.
		preferences.edit().putBoolean(acceptTag, true).apply();
	}

	/**
	 * 拒绝接受EULA
	 */
	private void refuse() {
		if (null != mDialog) {
			// Clearing the field makes later closeDialog and setmDialogAttr calls no-ops.
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * 读取EULA 前部分内容
	 */
	private void readEula() {
		// Only the first 45 lines are read here. The reader stays open for EulaLoader, which reads
		// the rest and closes it, unless the file ended early, a read failed or the dialog closed first.
		String eulaLocation = "eulas/" + getEulaAsset();
		try {
			mBufferedReader = new BufferedReader(new InputStreamReader(mActivity.getAssets().open(eulaLocation)));
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (; i < FRONT_LINE_COUNT; i++) {
				String line = mBufferedReader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
				sb.append('\n');
			}
			// The loop reaches 45 only if all 45 reads returned a line, so more text may remain
			// and the reader is left for the loader. For example, a 30-line file breaks at i=30,
			// and the reader is closed here.
			if (i == FRONT_LINE_COUNT) {
				mIsDoing = true;
			} else {
				mIsDoing = false;
				closeStream(mBufferedReader);
			}
			addEulaContent(mEulaContent, mActivity, sb, true);
		} catch (IOException e) {
			// On a read failure the reader is closed, and none of the text read so far is shown.
			Log.e(TAG, e.getMessage());
			closeStream(mBufferedReader);
		}

	}

	/**
	 * 关闭流
	 */
	private void closeStream(Closeable is) {
		// A null argument is ignored, and close failures are swallowed.
		if (null != is) {
			try {
				is.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Closes the reader if the rest of the EULA has not started loading.
	 */
	private void releaseReader() {
		// When the flag is false, either the loader owns the reader and closes it in its finally
		// block, or the reader is already closed.
		if (mIsDoing) {
			mIsDoing = false;
			closeStream(mBufferedReader);
		}
	}

	/**
	 * 获取EULA 资源
	 */
	private String getEulaAsset() {
		String assetUrl = null;
		try {
			Locale locale = Locale.getDefault();
			// Language names are compared in US English. For example, de_DE yields "German" and
			// index 4, and an unlisted language such as Dutch falls through to the English default
			// below.
			String name = locale.getDisplayLanguage(Locale.US);
			if (name == null || name.equalsIgnoreCase("English")) {// English
				assetUrl = EULAS[0];
			} else if (name.equalsIgnoreCase("Spanish")) {// Spanish
				assetUrl = EULAS[1];
			} else if (name.equalsIgnoreCase("Portuguese")) {// Portuguese
				assetUrl = EULAS[2];
			} else if (name.equalsIgnoreCase("French")) {// French
				assetUrl = EULAS[3];
			} else if (name.equalsIgnoreCase("German")) {// German
				assetUrl = EULAS[4];
			} else if (name.equalsIgnoreCase("Italian")) {// Italian
				assetUrl = EULAS[5];
			} else if (name.equalsIgnoreCase("Russian")) {// Russian
				assetUrl = EULAS[6];
			} else if (name.equalsIgnoreCase("Korean")) {// Korean
				assetUrl = EULAS[7];
			} else if (name.equalsIgnoreCase("Japanese")) {// Japanese
				assetUrl = EULAS[8];
			} else if (locale.getLanguage() != null) {
				// Script-tagged locales print with "Hans" in toString, so they also map to the
				// simplified text. Any other "zh" locale, such as zh_TW, maps to index 10.
				if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.toString().contains("Hans")) { // 简体中文
					assetUrl = EULAS[9];
				} else if (locale.getLanguage().contains("zh")) {// 其他中文显示繁体
					assetUrl = EULAS[10];
				}
			}

		} catch (final Exception e) {
			Log.e(TAG, "getEulaAsset", e);
		}
		if (assetUrl == null) {// 如果默认资源还没有取到，那么就用英文资源
			assetUrl = EULAS[0];
		}
		return assetUrl;
	}

	/**
	 * 添加EULA内容
	 *
	 * @param parent
	 * @param activity
	 * @param contentBuilder 内容
	 * @param isFirst        是第一次
	 */
	public static void addEulaContent(ViewGroup parent, Activity activity, StringBuilder contentBuilder, boolean isFirst) {
		// A null builder adds nothing.
		if (null == contentBuilder) {
			return;
		}
		TextView tv;
        if (Build.VERSION.SDK_INT == 16) {  //Jellybean Special Fix
            tv = new JellyBeanSpanFixTextView(activity);
        } else {
            tv = new TextView(activity);
        }
        tv.setTextAppearance(activity, android.R.style.TextAppearance);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundResource(R.drawable.ao_eula_selector);
		tv.setPadding(0, 0, 0, -40);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinksClickable(true);
		// Each call adds its own TextView. The first 45 lines and the remainder are therefore
		// parsed as HTML separately and shown as two stacked blocks.
		tv.setText(Html.fromHtml(contentBuilder.toString()));
		if (null != parent) {
			parent.addView(tv);
		}
	}

	/**
	 * Substring checks on Locale.toString run in order, and the first match wins. For example,
	 * "pt_BR" gives "pt-br", "ja_JP" gives "ja-jp", and anything unmatched stays "en-us".
	 */
	public static String getCurrentLanguage() {
		String lang = "en-us";
		String currentLanguage = Locale.getDefault().toString();
		Log.d(TAG, "Pref Lang is:" + currentLanguage);
		if (currentLanguage.contains("de")) {
			lang = "de-de";
		} else if (currentLanguage.contains("es")) {
			lang = "es-es";
		} else if (currentLanguage.contains("fr")) {
			lang = "fr-fr";
		} else if (currentLanguage.contains("it")) {
			lang = "it-it";
		} else if (currentLanguage.contains("ja")) {
			lang = "ja-jp";
		} else if (currentLanguage.contains("ko")) {
			lang = "ko-kr";
		} else if (currentLanguage.contains("pt")) {
			lang = "pt-br";
		} else if (currentLanguage.contains("ru")) {
			lang = "ru-ru";
		} else if (currentLanguage.contains("zh_CN") || currentLanguage.contains("Hans")) {
			lang = "zh-cn";
		} else if (currentLanguage.contains("zh_TW") || currentLanguage.contains("Hant")) {
			lang = "zh-tw";
		}
		return lang;
	}

	/**
	 * Reads the remainder of the open reader off the main thread. onPostExecute runs on the main
	 * thread and appends the text there.
	 */
	private class EulaLoader extends AsyncTask<Void, Void, StringBuilder> {
		public EulaLoader() {
		}

		@Override
		protected StringBuilder doInBackground(Void... params) {

			StringBuilder tempBuilder = new StringBuilder();
			try {

				String str;
				// On an IOException the lines read so far are still returned. The finally block
				// closes the reader in every case.
				while ((str = mBufferedReader.readLine()) != null) {
					tempBuilder.append(str + "\n");
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				closeStream(mBufferedReader);
			}
			return tempBuilder;
		}

		@Override
		protected void onPostExecute(final StringBuilder builder) {
			super.onPostExecute(builder);
			// This handler is created in onPostExecute, which runs on the main thread, so the
			// delayed append also runs there about 500 ms later.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

                    addEulaContent(mEulaContent, mActivity, builder, false);
                }
			}, 500);

		}
	}
}
