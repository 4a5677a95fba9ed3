package com.selrovik.wd2go.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selrovik.wd2go.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the app's alert and confirm dialogs. The dialogs shown here are kept per activity until
 * they are dismissed, so removeDialog can close an activity's dialogs when it is destroyed and
 * clearDialogs can close all of them.
 */
public class DialogUtils {
    private static final String TAG = Log.getTag(DialogUtils.class);

    private static final Map<Activity, List<Dialog>> sDialogs = new HashMap<Activity, List<Dialog>>();

    private DialogUtils() {
    }

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog alert(Activity activity, String title, String message, Runnable callback) {
        return showDialog(activity, null, title, message, callback);
    }

    public static AlertDialog error(Activity activity, String title, String message, Runnable callback) {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, title, message, callback);
    }

    public static AlertDialog warn(Activity activity, String title, String message, Runnable callback) {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, title, message, callback);
    }

    public static AlertDialog warnExt(Activity activity, String title, String message, Runnable callback) {
        return warn(activity, title, message, callback);
    }

    public static AlertDialog info(Activity activity, String title, String message, Runnable callback) {
        return showDialog(activity, android.R.drawable.ic_dialog_info, title, message, callback);
    }

    /**
     * Shows a message with an OK button. The callback runs when OK is pressed or the dialog is
     * cancelled. A null icon or title is left out.
     */
    public static AlertDialog showDialog(Activity activity, Integer icon, String title, String message,
            final Runnable callback) {
        AlertDialog.Builder builder = getBuilder(activity).setMessage(message);
        setTitle(builder, icon, title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) callback.run();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.run();
            }
        });
        AlertDialog dialog = builder.create();
        show(activity, dialog);
        return dialog;
    }

    public static AlertDialog confirm(Activity activity, Integer icon, String title, String message,
            Runnable okAction, Runnable cancelAction, int okResId, int cancelResId) {
        return confirm(activity, icon, title, message, okAction, cancelAction, okResId, cancelResId, true);
    }

    public static AlertDialog confirm(Activity activity, Integer icon, String title, String message,
            Runnable okAction, Runnable cancelAction, int okResId, int cancelResId, boolean cancelable) {
        return confirm(activity, icon, title, message, okAction, cancelAction, okResId, cancelResId,
                cancelable, true);
    }

    /**
     * A button is added for each resource id of 0 or more and runs its action, if any; cancelling
     * runs cancelAction. The dialog is shown on the next pass of the main loop, so the caller can
     * still replace its buttons with setButton. With show false the caller shows it.
     */
    public static AlertDialog confirm(final Activity activity, Integer icon, String title, String message,
            final Runnable okAction, final Runnable cancelAction, int okResId, int cancelResId,
            boolean cancelable, boolean show) {
        AlertDialog.Builder builder = getBuilder(activity).setMessage(message).setCancelable(cancelable);
        setTitle(builder, icon, title);
        if (okResId >= 0) {
            builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okAction != null) okAction.run();
                }
            });
        }
        if (cancelResId >= 0) {
            builder.setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelAction != null) cancelAction.run();
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) cancelAction.run();
            }
        });
        final AlertDialog dialog = builder.create();
        if (show) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(activity, dialog);
                }
            });
        }
        return dialog;
    }

    /**
     * OK and, when cancel is not null, Cancel. Not shown yet.
     */
    public static AlertDialog makeConfirmDialog(Activity activity, String message,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = getBuilder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, ok);
        if (cancel != null) {
            builder.setNegativeButton(android.R.string.cancel, cancel);
        }
        return builder.create();
    }

    public static AlertDialog makeConfirmDialogExt(Activity activity, String message,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        return makeConfirmDialogExt(activity, null, message, ok, cancel);
    }

    /**
     * OK and Cancel, each closing the dialog after its listener, if any. Not shown yet.
     */
    public static AlertDialog makeConfirmDialogExt(Activity activity, String title, String message,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        return getBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel).create();
    }

    /**
     * Lists the error messages with an OK button. Not shown yet.
     */
    public static AlertDialog makeExceptionsDialog(Activity activity, String title, String[] exceptions,
            DialogInterface.OnClickListener ok) {
        return getBuilder(activity).setTitle(title).setItems(exceptions, null)
                .setPositiveButton(android.R.string.ok, ok).create();
    }

    /**
     * A list of choices; the listener gets the position of the one picked. Not shown yet.
     */
    public static AlertDialog makeContentMenuDialog(Activity activity, String title, String[] items,
            DialogInterface.OnClickListener itemClick) {
        return getBuilder(activity).setTitle(title).setItems(items, itemClick).create();
    }

    /**
     * Tells that the license agreement changed; the button leads to it. It can't be cancelled.
     */
    public static AlertDialog showAcceptEulaDialog(Activity activity, DialogInterface.OnClickListener review) {
        AlertDialog dialog = getBuilder(activity).setTitle(R.string.dialog_eula_updated_title)
                .setMessage(R.string.dialog_eula_updated_message)
                .setPositiveButton(R.string.dialog_eula_review, review)
                .setCancelable(false).create();
        show(activity, dialog);
        return dialog;
    }

    public static AlertDialog showUpdatedPrivacyPolicyDialog(Activity activity, View message, String title,
            DialogInterface.OnClickListener continueListener) {
        return showViewDialog(activity, message, title, R.string.common_continue, continueListener);
    }

    public static AlertDialog showEOLNotificationDialog(Activity activity, View message, String title,
            DialogInterface.OnClickListener dismissListener) {
        return showViewDialog(activity, message, title, android.R.string.ok, dismissListener);
    }

    public static AlertDialog showPermissionConfirmationDialog(Activity activity, String message,
            DialogInterface.OnClickListener goToSettings, DialogInterface.OnClickListener cancel) {
        AlertDialog dialog = getBuilder(activity).setTitle(R.string.permission_required).setMessage(message)
                .setPositiveButton(R.string.go_to_settings, goToSettings)
                .setNegativeButton(android.R.string.cancel, cancel).create();
        show(activity, dialog);
        return dialog;
    }

    /**
     * Dismisses the dialogs shown here for this activity.
     */
    public static void removeDialog(Activity activity) {
        List<Dialog> dialogs;
        synchronized (sDialogs) {
            dialogs = sDialogs.remove(activity);
        }
        dismiss(dialogs);
    }

    /**
     * Dismisses every dialog shown here that is still open.
     */
    public static void clearDialogs() {
        List<Dialog> dialogs = new ArrayList<Dialog>();
        synchronized (sDialogs) {
            for (List<Dialog> list : sDialogs.values()) {
                dialogs.addAll(list);
            }
            sDialogs.clear();
        }
        dismiss(dialogs);
    }

    /**
     * A custom message view with one button; the user has to press it.
     */
    private static AlertDialog showViewDialog(Activity activity, View message, String title, int buttonResId,
            DialogInterface.OnClickListener listener) {
        AlertDialog dialog = getBuilder(activity).setTitle(title).setView(message)
                .setPositiveButton(buttonResId, listener).setCancelable(false).create();
        show(activity, dialog);
        return dialog;
    }

    private static void setTitle(AlertDialog.Builder builder, Integer icon, String title) {
        if (icon != null) builder.setIcon(icon);
        if (title != null) builder.setTitle(title);
    }

    /**
     * Shows the dialog unless its activity is finishing, and keeps it until it is dismissed.
     */
    private static void show(final Activity activity, final Dialog dialog) {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "activity is finishing, dialog not shown");
            return;
        }
        synchronized (sDialogs) {
            List<Dialog> dialogs = sDialogs.get(activity);
            if (dialogs == null) {
                dialogs = new ArrayList<Dialog>();
                sDialogs.put(activity, dialogs);
            }
            dialogs.add(dialog);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                synchronized (sDialogs) {
                    List<Dialog> dialogs = sDialogs.get(activity);
                    if (dialogs != null && dialogs.remove(dialog) && dialogs.isEmpty()) {
                        sDialogs.remove(activity);
                    }
                }
            }
        });
        dialog.show();
    }

    private static void dismiss(List<Dialog> dialogs) {
        if (dialogs == null) return;
        for (Dialog dialog : dialogs) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "dismiss failed", e);
            }
        }
    }
}
