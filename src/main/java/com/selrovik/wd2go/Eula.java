/*
 * Shows the end-user license text the first time an activity asks, and remembers acceptance as a
 * boolean in a private shared-preferences file, so that later calls to show return true without
 * any dialog. Accepting stores the flag and notifies the activity if it implements OnEulaAgreedTo.
 * Refusing or cancelling dismisses the dialog held in the static mDialog and finishes the
 * activity. showSettings displays the same text again with only an accept button and stores
 * nothing. Both paths read the text through readEula, which picks a locale-specific asset through
 * getEulaAsset.
 */
package com.selrovik.wd2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Eula {

	/**
	 * Preference key for the accepted flag; only accept writes it.
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";
	/**
	 * Reassigned on every readEula call, so it holds the asset name chosen for the last read.
	 */
	private static String ASSET_EULA = "EULA";
	/**
	 * Static so that the static refuse can reach it; show sets it and refuse clears it.
	 */
	public static AlertDialog mDialog = null;

	/**
	 * Activities opt in to the acceptance notice by implementing this; the check is instanceof, so
	 * other activities are simply not told.
	 */
	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Returns true only when acceptance is already stored. Otherwise it shows the dialog and
	 * returns false at once, before the user answers, so the outcome has to come through
	 * OnEulaAgreedTo or the activity finishing.
	 */
	public boolean show(final Activity activity) {
		boolean bRet = false;
		final SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_EULA, Activity.MODE_PRIVATE);
		getPackageInfo(activity);
		// Defaults to false, so a fresh install always sees the dialog.
		final boolean eulaAccepted = preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
		if (!eulaAccepted) {

			// Show the Eula
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			// Cancelable, so the back key reaches the cancel listener below, which counts as a
			// refusal.
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Acceptance is committed before the callback runs, so a callback that
							// calls show again gets true.
							accept(preferences, PREFERENCE_EULA_ACCEPTED);
							if (activity instanceof OnEulaAgreedTo)
								((OnEulaAgreedTo) activity).onEulaAgreedTo();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refuse(activity);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});

			TextView txtEula = new TextView(activity);
			txtEula.setAutoLinkMask(Linkify.WEB_URLS);
			// The asset is rendered as HTML; if it can't be read, readEula returns an empty string
			// and the dialog opens with no text.
			txtEula.setText(Html.fromHtml(readEula(activity).toString()));
			txtEula.setTextAppearance(activity,
					android.R.style.TextAppearance_Medium);
			txtEula.setTextColor(Color.WHITE);
			txtEula.setBackgroundResource(R.layout.eula_selector);

			ScrollView sclEula = new ScrollView(activity);

			sclEula.setPadding(10, 0, 5, 0);
			sclEula.setVerticalScrollBarEnabled(false);
			sclEula.setHorizontalScrollBarEnabled(false);

			sclEula.addView(txtEula);

			builder.setView(sclEula);

			mDialog = builder.create();
			if (mDialog != null)
				mDialog.show();
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Always returns true. Accepting here stores nothing and only triggers the callback, and there
	 * is no cancel button.
	 */
	public boolean showSettings(final Activity activity) {
		activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		WdFilesApplication wdApp = (WdFilesApplication)activity.getApplication();
		final Activity myActivity = wdApp.getMyDeviceActivity();
		// Show the Eula
		final AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof OnEulaAgreedTo)
							((OnEulaAgreedTo) myActivity).onEulaAgreedTo();
					}
				});

		// Unlike show, the text is set as a plain message, so HTML in the asset is not rendered.
		builder.setMessage(readEula(myActivity));

		final AlertDialog dialog = builder.create();
		dialog.show();
				
		return true;
	}

	private static void accept(final SharedPreferences preferences, String PREFERENCE_EULA_ACCEPTED) {
		// commit writes synchronously, so the flag is saved before the listener goes on to the
		// callback.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	/**
	 * Dismisses the dialog before finishing, so it does not stay attached to an activity that is
	 * going away.
	 */
	private static void refuse(Activity activity) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		activity.finish();
	}

	/**
	 * Reads the asset line by line and appends '\n' after each line, so any text that is not empty
	 * ends with a newline. An IOException, for example from a missing asset, yields "". The
	 * finally block closes the reader on both paths.
	 */
	public static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			ASSET_EULA = getEulaAsset();
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// in is still null if open threw; closeStream allows for that.
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * Returns null if the package lookup fails.
	 */
	private PackageInfo getPackageInfo(Activity activity) {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	/**
	 * Maps the default locale to an asset name. For example, de_DE gives "German" and so "EULA -
	 * DE". The two Chinese assets are chosen only on full locale equality with zh_CN or zh_TW, so
	 * other Chinese locales fall back to "EULA", as do any other language and any exception.
	 */
	private static String getEulaAsset()
	{
		String asset = null;
		
		try {
			Locale currLocale = Locale.getDefault();
			// The language name is asked for in US English, so the comparisons with English names
			// work whatever the device language is.
			String strLang = currLocale.getDisplayLanguage(Locale.US); 
			if (strLang == null || strLang.equalsIgnoreCase("English"))
			{
				asset = "EULA";
			}
			else if (strLang.equalsIgnoreCase("German"))
			{
				asset = "EULA - DE";
			}
			else if (strLang.equalsIgnoreCase("Spanish"))
			{
				asset = "EULA - ES";
			}
			else if (strLang.equalsIgnoreCase("French"))
			{
				asset = "EULA - FR";
			}
			else if (strLang.equalsIgnoreCase("Italian"))
			{
				asset = "EULA - IT";
			}
			else if (strLang.equalsIgnoreCase("Japanese"))
			{
				asset = "EULA - JA";
			}
			else if (strLang.equalsIgnoreCase("Korean"))
			{
				asset = "EULA - KO";
			}
			else if (strLang.equalsIgnoreCase("Portuguese"))
			{
				asset = "EULA - PT";
			}
			else if (strLang.equalsIgnoreCase("Russian"))
			{
				asset = "EULA - RU";
			}
			else if (currLocale.equals(Locale.SIMPLIFIED_CHINESE))
			{
				asset = "EULA -ZH-CN";
			}
			else if (currLocale.equals(Locale.TRADITIONAL_CHINESE))
			{
				asset = "EULA - ZH-TW";
			}
		}
		catch (Exception e)
		{
			// Ignore
		}
		
		if (asset == null)
			asset = "EULA";
		
		return asset;
	}
}
