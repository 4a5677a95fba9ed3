/*
 * Shows a one-time licence agreement dialog and records acceptance in a private preferences file,
 * so show() returns true without any UI once the flag is stored. The agreement text is an HTML
 * asset chosen from the default locale. Only its first lines are rendered at first, and the reader
 * is kept open. When a touch on the scroll view ends and scrolling has settled, the handler starts
 * a background task that reads the remaining lines and appends them below. getCurrentLanguage
 * separately maps the locale to a lowercase language-region code.
 */
package com.selrovik.wd2go.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.widget.JellyBeanSpanFixTextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Eula implements View.OnTouchListener {
    /**
     * Name of the private preferences file that holds the acceptance flag; show() reads it and
     * accept() writes to it.
     */
    public static final String PREFERENCES_EULA = "eula";
    public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted.A09_1";
    /**
     * Asset file names under "eulas/": index 0 is the default and fallback, and getEulaAsset maps
     * indices 1 to 10 to specific languages.
     */
    public static final String[] EULAS = {
        "WDT Generic EULA 4078-705022-A09.html",
        "WDT Generic EULA 4078-705022-B09.html",
        "WDT Generic EULA 4078-705022-C09.html",
        "WDT Generic EULA 4078-705022-D09.html",
        "WDT Generic EULA 4078-705022-E09.html",
        "WDT Generic EULA 4078-705022-F09.html",
        "WDT Generic EULA 4078-705022-K09.html",
        "WDT Generic EULA 4078-705022-Q09.html",
        "WDT Generic EULA 4078-705022-R09.html",
        "WDT Generic EULA 4078-705022-S09.html",
        "WDT Generic EULA 4078-705022-T09.html"
    };

    /**
     * Number of lines rendered straight away. Anything after this is read lazily by EulaLoader.
     */
    private static final int FRONT_LINE_COUNT = 45;

    private static final String TAG = Log.getTag(Eula.class);
    /**
     * Message "what" code that mScrollStopHandler uses to recognise its own scroll-polling
     * messages.
     */
    private static final int TOUCH_EVENT_ID = -999;

    private LinearLayout mEulaContent;

    private AlertDialog mDialog;

    /**
     * Scroll Y recorded at the previous poll. It starts at 0, so a touch that ends at the top
     * counts as stopped on the first poll.
     */
    private int mLastY = 0;

    private AbstractFragmentActivity mActivity;

    /**
     * Left open by readEula after the first lines so EulaLoader can continue from the same
     * position; EulaLoader closes it when done.
     */
    private BufferedReader mBufferedReader;

    /**
     * True while unread text may remain and no loader has been started. It is cleared before the
     * loader launches, so only one load runs.
     */
    private volatile boolean mIsDoing = false;

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        // Polling starts only when the finger lifts; a fling may keep scrolling after that, so the
        // position is checked repeatedly rather than once.
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, view), 5);
        }
        // Returning false leaves the event unconsumed, so the scroll view still scrolls normally.
        return false;
    }

    /**
     * Returns the stored acceptance. When it is false, the dialog is built and shown, and false is
     * returned without waiting for the user's choice.
     */
    public boolean show(final AbstractFragmentActivity activity) {
        mActivity = activity;
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
        boolean accepted = preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
        if (!accepted) {
            AlertDialog.Builder builder = DialogUtils.getBuilder(activity);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel only dismisses the dialog and clears mDialog; the activity stays
                    // open, unlike the back-key path below.
                    refuse();
                }
            });

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.eula_content, null);
            view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the shared key as the "version" argument, so acceptance counts only for
                    // this key's value.
                    Eula.accept(preferences, PREFERENCE_EULA_ACCEPTED);
                    WdFileManager mWdFileManager = ((WdFilesApplication) mActivity.getApplication()).getWdFileManager();
                    mWdFileManager.getConfiguration().setPrivacyPolicyAcceptedFlag(true);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    String email = prefs.getString("wdmycloud.email", "");
                    // A non-empty stored email sends the user to the device screen; an empty or
                    // missing one sends them to setup.
                    boolean signedIn = !StringUtils.isEmpty(email);
                    if (signedIn) {
                        Intent intent = new Intent(activity, MyDeviceActivity.class);
                        activity.startActivity(intent);
                    } else {

                        Intent intent = new Intent(mActivity, AllDevicesSetupActivity.class);
                        mActivity.startActivity(intent);
                    }
                    mActivity.overridePendingTransition(R.anim.slide_left_in_medium,
                            R.anim.slide_left_out_medium);
                    // Finishes the hosting activity after the transition is set, so back
                    // navigation does not return to the agreement screen.
                    mActivity.finish();
                }
            });
            view.findViewById(R.id.content_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                }
            });
            mEulaContent = (LinearLayout) view.findViewById(R.id.eula_content);
            View mScrollView = view.findViewById(R.id.scroll_view);
            mScrollView.setOnTouchListener(this);

            // Runs before the view is attached to the dialog, so the title and first lines are
            // already in mEulaContent when the dialog first appears.
            readEula();
            builder.setView(view);
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the back key and closes the hosting activity as well as the dialog,
                    // which differs from a plain cancel.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        mActivity.finish();
                        return true;
                    }
                    return false;
                }
            });
            if (mDialog != null) {
                mDialog.show();
                // The fixed height and width are applied once the dialog is showing.
                setmDialogAttr();
            }
        }

        return accepted;
    }

    public void setmDialogAttr() {

        if (mDialog != null) {
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.height = mActivity.getResources().getDimensionPixelSize(R.dimen.ao_eula_dialog_height);
            layoutParams.width = mActivity.getResources().getDimensionPixelSize(R.dimen.ao_eula_dialog_width);
            window.setAttributes(layoutParams);
        }
    }

    public void closeDialog() {
        try {
            if(mDialog!=null)
                mDialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "closeDialog", e);
        }
    }

    /**
     * Stores true under the given key with apply(), which writes asynchronously and does not
     * report failure.
     */
    public static void accept(SharedPreferences preferences, String version) {
        preferences.edit().putBoolean(version, true).apply();
    }

    private void refuse() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Reads up to FRONT_LINE_COUNT lines and renders them with the title. Example: a 30-line asset
     * breaks at i = 30, so mIsDoing stays false and no further load happens. Reading all 45 leaves
     * i at 45 and arms the lazy load. On IOException only a log entry is written, and mIsDoing
     * keeps its previous value.
     */
    private void readEula() {
        try {

            String asset = "eulas/" + getEulaAsset();
            InputStreamReader inputStreamReader = new InputStreamReader(mActivity.getAssets().open(asset));
            mBufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder buffer = new StringBuilder();
            String senseLine;
            int i = 0;
            for (i = 0; i < FRONT_LINE_COUNT; i++) {
                senseLine = mBufferedReader.readLine();
                if (senseLine != null) {
                    buffer.append(senseLine).append('\n');
                } else {
                    break;
                }
            }
            if (i == FRONT_LINE_COUNT) {
                mIsDoing = true;
            } else {
                mIsDoing = false;
            }
            addEulaContent(mEulaContent, mActivity, buffer, true);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Matches the default locale's language name as rendered in US English. English or a null name
     * gives index 0, and unlisted languages leave result null, which falls back to index 0.
     * Chinese is decided by the whole locale, so zh_CN gives index 9, zh_TW gives index 10, and a
     * locale such as zh_HK matches neither and gets index 0.
     */
    private String getEulaAsset() {
        String result = null;
        try {
            Locale currLocale = Locale.getDefault();
            String strLang = currLocale.getDisplayLanguage(Locale.US);
            if (strLang != null && !strLang.equalsIgnoreCase("English")) {
                if (strLang.equalsIgnoreCase("Spanish")) {
                    result = EULAS[1];
                } else if (strLang.equalsIgnoreCase("Portuguese")) {
                    result = EULAS[2];
                } else if (strLang.equalsIgnoreCase("French")) {
                    result = EULAS[3];
                } else if (strLang.equalsIgnoreCase("German")) {
                    result = EULAS[4];
                } else if (strLang.equalsIgnoreCase("Italian")) {
                    result = EULAS[5];
                } else if (strLang.equalsIgnoreCase("Russian")) {
                    result = EULAS[6];
                } else if (strLang.equalsIgnoreCase("Korean")) {
                    result = EULAS[7];
                } else if (strLang.equalsIgnoreCase("Japanese")) {
                    result = EULAS[8];
                } else if (currLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
                   result = EULAS[9];
                } else if (currLocale.equals(Locale.TRADITIONAL_CHINESE)) {
                    result = EULAS[10];
                }

            } else {
                result = EULAS[0];
            }

        } catch (Exception e) {
            Log.e(TAG, "getEulaAsset", e);
        }
        if (result == null) {
            result = EULAS[0];
        }

        return result;
    }

    /**
     * Builds a TextView from the HTML in builder and appends it to eulaView, adding a bold centred
     * header first when isFirstDo is true. A null builder adds nothing. A null eulaView still
     * builds the text view but attaches nothing.
     */
    public static void addEulaContent(final ViewGroup eulaView, final Activity activity,
            final StringBuilder builder, boolean isFirstDo) {
        if (builder == null)
            return;
        TextView eulaView_tv = null;
        // The exact Jelly Bean API level gets the JellyBeanSpanFixTextView subclass instead; every
        // other level uses a plain TextView.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            eulaView_tv = new JellyBeanSpanFixTextView(activity);
        } else {
            eulaView_tv = new TextView(activity);
        }
        // Web addresses in the rendered text become tappable links.
        eulaView_tv.setAutoLinkMask(Linkify.WEB_URLS);
        eulaView_tv
                .setTextAppearance(activity, android.R.style.TextAppearance);
        eulaView_tv.setTextColor(Color.BLACK);
        eulaView_tv.setBackgroundResource(R.drawable.ao_eula_selector);
        eulaView_tv.setPadding(0, 0, 0, -40);
        eulaView_tv.setText(Html.fromHtml(builder.toString()));

        if (eulaView != null) {
            if (isFirstDo) {
                TextView eulaTitle = null;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    eulaTitle = new JellyBeanSpanFixTextView(activity);
                } else {
                    eulaTitle = new TextView(activity);
                }

                eulaTitle.setAutoLinkMask(Linkify.WEB_URLS);
                eulaTitle.setTextAppearance(activity, android.R.style.TextAppearance);
                eulaTitle.setTextColor(Color.BLACK);
                eulaTitle.setBackgroundResource(R.drawable.ao_eula_selector);
                eulaTitle.setTypeface(null, Typeface.BOLD);
                eulaTitle.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER);
                eulaTitle.setText(activity.getString(R.string.ao_eula_header));
                eulaTitle.setPadding(0, activity.getResources()
                        .getDimensionPixelSize(R.dimen.ao_eula_header_padding_top), 0,
                        0);
                eulaView.addView(eulaTitle);
            }
            eulaView.addView(eulaView_tv);

        }

    }

    /**
     * Substring tests on Locale.toString() are checked in order, and the first hit wins. Examples:
     * "de_DE" gives "de-de", "pt_BR" gives "pt-br", and "zh__#Hans" has no language match before
     * the script check, so it gives "zh-cn". A locale that matches none keeps "en-us". The checks
     * are case-sensitive, so uppercase region codes such as "ES" do not match "es".
     */
    public static String getCurrentLanguage() {
        String mCurLang = Locale.getDefault().toString();
        String retLang = "en-us";
        Log.d(TAG, "Pref Lang is:" + mCurLang);
        if (mCurLang.contains("de")) {
            retLang = "de-de";
        } else if (mCurLang.contains("es")) {
            retLang = "es-es";
        } else if (mCurLang.contains("fr")) {
            retLang = "fr-fr";
        } else if (mCurLang.contains("it")) {
            retLang = "it-it";
        } else if (mCurLang.contains("ja")) {
            retLang = "ja-jp";
        } else if (mCurLang.contains("ko")) {
            retLang = "ko-kr";
        } else if (mCurLang.contains("pt")) {
            retLang = "pt-br";
        } else if (mCurLang.contains("ru")) {
            retLang = "ru-ru";
        } else if (mCurLang.contains("zh_CN") || mCurLang.contains("Hans")) {
            retLang = "zh-cn";
        } else if (mCurLang.contains("zh_TW") || mCurLang.contains("Hant")) {
            retLang = "zh-tw";
        }
        return retLang;
    }

    // Polls the scroll position until scrolling stops, then loads the rest of the EULA once
    private Handler mScrollStopHandler = new Handler() {
        // This Handler binds to the looper of the thread that constructs this Eula, so the scroll
        // checks and the EulaLoader launch run on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View view = (View) msg.obj;
            if (msg.what == TOUCH_EVENT_ID) {
                // An unchanged position between two polls means scrolling has stopped. Example:
                // mLastY 0 and scrollY 300 reposts and records 300; the next poll then sees 300 ==
                // 300 and treats scrolling as stopped.
                if (mLastY == view.getScrollY()) {
                    if (mIsDoing) {
                        // Cleared before execute() so later touches find it false and start no
                        // second loader.
                        mIsDoing = false;
                        new EulaLoader().execute();
                    }

                } else {

                    // Keeps polling every 5 ms until two consecutive readings match.
                    mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, view), 5);
                    mLastY = view.getScrollY();
                }
            }
        }
    };

    /**
     * Continues the reader that readEula left open, off the UI thread, and appends the rest as a
     * second text block with no title.
     */
    private class EulaLoader extends AsyncTask<Void, Void, StringBuilder> {

        public EulaLoader() {
        }

        @Override
        protected StringBuilder doInBackground(Void... params) {
            StringBuilder builder = new StringBuilder();
            try {
                String senseLine;
                // Reads from wherever readEula stopped. If that was the asset's end, the loop ends
                // at once and the builder stays empty.
                while ((senseLine = mBufferedReader.readLine()) != null) {
                    builder.append(senseLine + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success or failure, so the reader is closed after this single pass and
                // any text read before an error is still returned.
                closeStream(mBufferedReader);
            }
            return builder;
        }

        @Override
        protected void onPostExecute(final StringBuilder builder) {
            super.onPostExecute(builder);

            // Delays the append by 500 ms on the main thread. isFirstDo is false, so the header is
            // not added again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addEulaContent(mEulaContent, mActivity, builder, false);
                }
            }, 500);

        }
    }

}
