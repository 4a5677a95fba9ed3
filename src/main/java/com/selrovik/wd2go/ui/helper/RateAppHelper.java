/*
 * Tracks app launches in a private SharedPreferences file and, once enough use has built up, asks
 * whether the user likes the app. A yes leads to a Play Store rating prompt and a no to an email
 * feedback prompt. onAppCreate stamps process creation and onStart counts launches and records the
 * first one; showRateDialogIfNeeded later reads those values through shouldShowRateDialog. Static
 * fields mirror the stored launch count, last launch time and opt-out flag, and weak references
 * remember the three dialogs. Any answer on the first dialog, or back on any dialog, stores an
 * opt-out that stops every later check.
 */
package com.selrovik.wd2go.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class RateAppHelper {
    /**
     * Triggers for the dialog
     */
    private static final int MIN_INTERVAL_BETWEEN_LAUNCHES_MS = 60 * 60 * 1000; // 1 hour
    /**
     * 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which fits in an int. Once this much time has
     * passed since the first launch, the dialog may show even with few launches.
     */
    private static final int MAX_INTERVAL_BETWEEN_LAUNCHES_MS = 5 * 24 * 60 * 60 * 1000; // 5 days
    /**
     * Compared with >, so at least three counted launches are needed.
     */
    private static final byte MIN_LAUNCHES_BEFORE_SHOW = 2;
    /**
     * Time that must pass after the last stored app creation before the dialog may appear.
     */
    private static final int MIN_INTERVAL_SINCE_APP_CREATE_MS = 30 * 1000; // 30 seconds

    public static final int SHOW_DIALOG_DELAY_MS = 3 * 1000;

    private static final String SHARED_PREF_KEY_OPT_OUT = "rate_app_opt_out";
    private static final String SHARED_PREF_KEY_INSTALL_DATE = "rate_app_install_date";
    private static final String SHARED_PREF_KEY_LAUNCH_TIMES = "rate_app_launch_times";
    private static final String SHARED_PREF_KEY_LAUNCH_FIRST_TIME = "rate_app_launch_first_time";
    private static final String SHARED_PREF_KEY_APP_CREATE = "rate_app_app_create";
    private static final String SHARED_PREF_KEY_LAUNCH_LAST_TIME = "rate_app_launch_last_time";

    private static final String TAG = Log.getTag(RateAppHelper.class);

    private static final String PLAY_STORE_URI = "https://play.google.com/store/apps/details?id=";

    /**
     * In-memory copies of stored values, refreshed by onStart and getOptOut. shouldShowRateDialog
     * reads sOptOut and hasTriggerCriteriaSatisfied reads sLaunchTimes, so onStart must have run
     * for the count to be current.
     */
    private static int sLaunchTimes = 0;
    private static long sLaunchLastTime = 0;
    private static boolean sOptOut = false;
    private static long sAppCreateTime;
    private static final String MAILTO_URI_SCHEMA = "mailto";

    /**
     * Weak, so a remembered dialog does not keep its activity alive. A live referent makes the
     * matching show method return early, which prevents duplicates, and dismiss() uses these to
     * close open dialogs.
     */
    private static WeakReference<AlertDialog> sInitialDialogRef;
    private static WeakReference<AlertDialog> sRateDialogRef;
    private static WeakReference<AlertDialog> sFeedbackDialogRef;

    /**
     * Skipped entirely when opted out. Otherwise the creation time is stored in prefs, where
     * hasMinimalTimeSinceAppCreationPassed reads it.
     */
    public static void onAppCreate(){
        Context context = WdFilesApplication.getAppContext();

        if (getOptOut(context)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        sAppCreateTime = System.currentTimeMillis();
        preferences.edit().putLong(SHARED_PREF_KEY_APP_CREATE, sAppCreateTime).apply();
    }

    public static void onStart() {
        Context context = WdFilesApplication.getAppContext();

        if (getOptOut(context)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        //Increment launch times
        sLaunchLastTime = preferences.getLong(SHARED_PREF_KEY_LAUNCH_LAST_TIME, 0);
        long currentTime = System.currentTimeMillis();
        // A start counts as a launch only when at least an hour has passed since the last counted
        // one. Starts at 10:00, 10:30 and 11:05 count as two launches; the 10:30 start changes
        // nothing. The last time defaults to 0, so the first start always counts.
        if ((currentTime - sLaunchLastTime) >= MIN_INTERVAL_BETWEEN_LAUNCHES_MS) {
            editor.putLong(SHARED_PREF_KEY_LAUNCH_LAST_TIME, currentTime);
            sLaunchLastTime = currentTime;
            int launch_times = preferences.getInt(SHARED_PREF_KEY_LAUNCH_TIMES, 0);
            launch_times++;
            editor.putInt(SHARED_PREF_KEY_LAUNCH_TIMES, launch_times);
            log("Launch times; " + launch_times);
            editor.commit();
        }
        // Read back after the commit so the static matches the stored count whether or not this
        // start was counted.
        sLaunchTimes = preferences.getInt(SHARED_PREF_KEY_LAUNCH_TIMES, 0);

        // Writes only when no first-launch time is stored, so the value stays at the earliest
        // start.
        saveFirstLaunchTimestampIfNeeded(context);

        printStatus(context);
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog(context)) {
            showInitialDialog(context);
            return true;
        }
        return false;
    }

    /**
     * Posts to the main looper so the dialog is built on the UI thread. The context is held until
     * the delay ends, and the show path then checks whether it has finished or been destroyed.
     */
    public static void showRateDialogIfNeeded(int delayMs, final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showRateDialogIfNeeded(context);
            }
        }, delayMs);
    }

    /**
     * Closes whichever of the three dialogs is still showing and clears its reference, so a later
     * show call is not blocked by the guard.
     */
    public static void dismiss() {
        if (sInitialDialogRef != null && sInitialDialogRef.get() != null
                && sInitialDialogRef.get().isShowing()) {
            sInitialDialogRef.get().dismiss();
            sInitialDialogRef.clear();
        }
        if (sRateDialogRef != null && sRateDialogRef.get() != null
                && sRateDialogRef.get().isShowing()) {
            sRateDialogRef.get().dismiss();
            sRateDialogRef.clear();
        }

        if (sFeedbackDialogRef != null && sFeedbackDialogRef.get() != null
                && sFeedbackDialogRef.get().isShowing()) {
            sFeedbackDialogRef.get().dismiss();
            sFeedbackDialogRef.clear();
        }
    }

    /**
     * Opt-out wins. Otherwise both the launch-or-age trigger and the 30 second wait after app
     * creation must pass.
     */
    private static boolean shouldShowRateDialog(Context context) {
        if (sOptOut) {
            return false;
        } else {
            if (hasTriggerCriteriaSatisfied(context) && hasMinimalTimeSinceAppCreationPassed(context)) {
                return true;
            }
        }
        return false;
    }

    public static void showInitialDialog(Context context) {
        if (checkIfContextDestroyed(context)) {
            return;
        }

        showInitialDialog(context, DialogUtils.getBuilder(context));
    }

    public static void showRateDialog(Context context) {
        if (checkIfContextDestroyed(context)) {
            return;
        }

        showRateDialog(context, DialogUtils.getBuilder(context));
    }

    public static void showFeedbackDialog(Context context) {
        if (checkIfContextDestroyed(context)) {
            return;
        }

        showFeedbackDialog(context, DialogUtils.getBuilder(context));
    }

    /**
     * Both buttons store the opt-out after opening the follow-up dialog, so this prompt is not
     * offered again after any answer. The dismiss listener clears the reference so the guard above
     * does not block a later show.
     */
    private static void showInitialDialog(final Context context, AlertDialog.Builder builder) {
        if (sInitialDialogRef != null && sInitialDialogRef.get() != null) {
            return;
        }
        builder.setMessage(R.string.rta_init_dialog_message);
        builder.setPositiveButton(R.string.rta_init_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRateDialog(context);
                setOptOut(context, true);
            }
        });
        builder.setNegativeButton(R.string.rta_init_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFeedbackDialog(context);
                setOptOut(context, true);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (sInitialDialogRef != null && sInitialDialogRef.get() != null) {
                    sInitialDialogRef.clear();
                }
            }
        });

        configureDialogBuilder(builder, context, null);
        // builder.show() creates and displays the dialog; only a weak reference to it is kept.
        sInitialDialogRef = new WeakReference<AlertDialog>(builder.show());
    }

    private static void showRateDialog(final Context context, AlertDialog.Builder builder) {
        if (sRateDialogRef != null && sRateDialogRef.get() != null) {
            return;
        }
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Play Store web address plus this app's package name. resolveActivity checks that
                // some app can open it; if none can, a toast is shown instead.
                String uriStr = PLAY_STORE_URI + context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.app_store_not_found, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        builder.setNegativeButton(R.string.rta_dialog_no, null);

        configureDialogBuilder(builder, context, null);
        sRateDialogRef = new WeakReference<AlertDialog>(builder.show());
    }

    private static void showFeedbackDialog(final Context context, AlertDialog.Builder builder) {
        if (sFeedbackDialogRef != null && sFeedbackDialogRef.get() != null) {
            return;
        }
        builder.setMessage(R.string.rta_feedback_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SENDTO with a mailto URI limits handlers to email apps. The address and subject
                // come from resources, and a toast appears when no handler resolves.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(MAILTO_URI_SCHEMA,
                        context.getString(R.string.support_email), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                if (resolveInfos == null || resolveInfos.isEmpty() || intent.resolveActivity(context.getPackageManager()) == null) {
                    Toast.makeText(context, R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(R.string.rta_dialog_no, null);

        configureDialogBuilder(builder, context, null);
        sFeedbackDialogRef = new WeakReference<AlertDialog>(builder.show());
    }

    /**
     * Removes the install date, launch count and opt-out keys. The first-launch, last-launch and
     * app-create keys are left in place.
     */
    private static void clearSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SHARED_PREF_KEY_INSTALL_DATE);
        editor.remove(SHARED_PREF_KEY_LAUNCH_TIMES);
        editor.remove(SHARED_PREF_KEY_OPT_OUT);
        editor.commit();
    }

    /**
     * commit writes synchronously before the static is updated, so the stored flag and the
     * in-memory flag agree once this returns.
     */
    private static void setOptOut(final Context context, final boolean optOut) {
        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_PREF_KEY_OPT_OUT, optOut);
        editor.commit();
        sOptOut = optOut;
    }

    /**
     * Also refreshes sOptOut, which is how onAppCreate and onStart keep the cached flag used by
     * shouldShowRateDialog current.
     */
    public static boolean getOptOut(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        sOptOut = preferences.getBoolean(SHARED_PREF_KEY_OPT_OUT, false);
        return sOptOut;
    }

    /**
     * Passes on launch count alone, or when at least 5 days have passed since the stored first
     * launch. With no first launch stored, the default 0 makes the interval the whole time since
     * the epoch, which also passes.
     */
    private static boolean hasTriggerCriteriaSatisfied(Context context){
        if (sLaunchTimes > MIN_LAUNCHES_BEFORE_SHOW ) {
            return true;
        } else {
            SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
            long appFirstLaunch = preferences.getLong(SHARED_PREF_KEY_LAUNCH_FIRST_TIME, 0);
            long intervalSinceInstall = System.currentTimeMillis() - appFirstLaunch;
            if (intervalSinceInstall >= MAX_INTERVAL_BETWEEN_LAUNCHES_MS){
                return true;
            }
        }
        return false;
    }

    private static boolean hasMinimalTimeSinceAppCreationPassed(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        long appCreateTime = preferences.getLong(SHARED_PREF_KEY_APP_CREATE, 0);
        // With no stored creation time, the default 0 makes the interval huge and the check
        // passes. Otherwise the interval must exceed 30,000 ms strictly.
        long timeSinceAppCreation = System.currentTimeMillis() - appCreateTime;
        return (timeSinceAppCreation > MIN_INTERVAL_SINCE_APP_CREATE_MS);
    }

    private static void printStatus(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(sharedPref.getLong(SHARED_PREF_KEY_INSTALL_DATE, 0)));
        log("Launch Times: " + sharedPref.getInt(SHARED_PREF_KEY_LAUNCH_TIMES, 0));
        log("Opt out: " + sharedPref.getBoolean(SHARED_PREF_KEY_OPT_OUT, false));
    }

    private static void log(String message) {
        Log.v(TAG, message);
    }

    /**
     * setCancelable(false) stops the default back handling, so the key listener takes it over.
     * Back dismisses the dialog, stores the opt-out and runs the optional postProcessor. All three
     * callers here pass null for postProcessor.
     */
    private static void configureDialogBuilder(AlertDialog.Builder builder, final Context context, final Runnable postProcessor) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();

                    setOptOut(context, true);

                    if (postProcessor != null) {
                        postProcessor.run();
                    }
                }
                // Only back is consumed; other keys reach the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        builder.setCancelable(false);
    }

    private static void saveFirstLaunchTimestampIfNeeded(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.selrovik.wd2go.RATE_APP", Context.MODE_PRIVATE);
        // 0 means no first-launch time has been stored yet.
        long appCreateTime = preferences.getLong(SHARED_PREF_KEY_LAUNCH_FIRST_TIME, 0);
        if (appCreateTime == 0) {
            preferences.edit().putLong(SHARED_PREF_KEY_LAUNCH_FIRST_TIME, System.currentTimeMillis()).apply();
        }
    }

    private static boolean checkIfContextDestroyed(Context context) {
        boolean result = false;
        // Only an Activity can be judged; any other context, and null, counts as alive.
        // isDestroyed exists from API 17, so older versions rely on isFinishing alone.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;

            if (activity.isFinishing()) {
                result = true;
            } else if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result = activity.isDestroyed();
            }
        }

        return result;
    }
}
