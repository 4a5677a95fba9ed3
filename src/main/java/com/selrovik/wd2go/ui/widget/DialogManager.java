/*
 * Base for app dialogs. A subclass builds the content in init(), and show() calls create(), which
 * sets the width from the device class and orientation and builds a Dialog with the chosen style,
 * title feature, animation, gravity, position and size. Builder setters store texts, buttons and
 * listeners in protected fields that init() can read, so they take effect only when called before
 * show(). The latest dialog from any instance is kept in a static field that dismiss(),
 * resetWidth() and setDialogTitle() act on.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.DisplayUtils;

public abstract class DialogManager {
    protected Context context;
    /**
     * These metrics are filled once by initUiParams(). SCREEN_WIDTH holds the shorter side, and
     * isLand records whether the display was wider than tall at that moment.
     */
    protected int DENSITY_DPI;
    protected float DENSITY;
    protected boolean isLand;

    protected int gravity = Gravity.CENTER;
    protected int style = R.style.FullHeightDialog;
    protected int height = LayoutParams.WRAP_CONTENT;
    protected int width = LayoutParams.WRAP_CONTENT;
    protected View contentView;
    protected OnDismissListener OnDismissListener;
    protected OnKeyListener mOnKeyListener;
    /**
     * Holds this instance's latest dialog, while the static mDialog holds the latest dialog from
     * any instance.
     */
    private Dialog dialog;
    protected static Dialog mDialog;

    protected int SCREEN_WIDTH;
    protected int SCREEN_HEIGHT;
    protected float SCALE_X;
    /**
     * Static width scale that, unlike SCALE_X, is not forced to 1.0 on pads; every new instance
     * overwrites it, as it does isPad.
     */
    public static float SCALE_X_ALL;
    protected float SCALE_Y;
    protected CharSequence title;
    protected CharSequence message;
    protected CharSequence positiveText;
    protected CharSequence negativeText;
    protected CharSequence[] negativeTexts;

    protected OnClickListener negativeListener;
    protected OnClickListener positiveListener;

    protected boolean hasTitle = false;
    protected int[] showLoctionXY;
    protected int animationID = android.R.style.Animation_Dialog;
    public static boolean isPad = false;

    /**
     * Metrics are read only here, so SCREEN_* and the scales do not follow later rotations,
     * whereas setDialogSize() reads the live width.
     */
    public DialogManager(Context context) {
        this.context = context;
        initUiParams();
    }

    public DialogManager setOnKeyListener(OnKeyListener onKeyListener) {
        this.mOnKeyListener = onKeyListener;
        return DialogManager.this;
    }

    public DialogManager setOnDismissListener(OnDismissListener listener) {
        this.OnDismissListener = listener;
        return DialogManager.this;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public DialogManager setStyle(int style) {
        this.style = style;
        return DialogManager.this;
    }

    /**
     * A dialog held in the static mDialog gets the new title at once, whichever instance created
     * it; the stored title is also applied by the next create().
     */
    public DialogManager setDialogTitle(CharSequence title) {
        this.title = title;
        if (mDialog != null) {
            mDialog.setTitle(title);
        }
        return DialogManager.this;
    }

    public DialogManager setDialogTitle(int strID) {
        return setDialogTitle(context.getText(strID));
    }

    public DialogManager setMessage(CharSequence message) {
        this.message = message;
        return DialogManager.this;
    }

    public DialogManager setNegativeButton(CharSequence neg, OnClickListener listener) {
        this.negativeListener = listener;
        this.negativeText = neg;
        return DialogManager.this;
    }

    public DialogManager setNegativeButtons(OnClickListener listener, CharSequence... charSequences) {
        this.negativeListener = listener;
        this.negativeTexts = charSequences;
        return DialogManager.this;
    }

    public DialogManager setPositiveButton(CharSequence pos, OnClickListener listener) {
        this.positiveListener = listener;
        this.positiveText = pos;
        return DialogManager.this;
    }

    /**
     * create() calls this after setDialogSize(), so width is already set; the returned view
     * becomes the content and the target of findViewById().
     */
    protected abstract View init();

    public void setShowLoction(int x, int y) {
        this.showLoctionXY = new int[]{x, y};
    }

    /**
     * The width is computed before init() so the subclass can use it. The window feature is
     * requested before setContentView(), because Android requires features to be requested before
     * content is added.
     */
    protected Dialog create() {
        setDialogSize();
        contentView = init();
        dialog = new Dialog(context, style);

        if (hasTitle) {
            dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.setContentView(contentView);
        dialog.setTitle(title);

        Window window = dialog.getWindow();
        window.setWindowAnimations(animationID); // 添加动画

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.gravity = gravity;
        lp.width = width;

        if (showLoctionXY != null) {
            lp.x = showLoctionXY[0];
            lp.y = showLoctionXY[1];
        }

        // A height of 0 keeps the window's own height; WRAP_CONTENT and MATCH_PARENT are non-zero
        // and get applied.
        if (height != 0) {
            lp.height = height;
        }

        // Once published here, dismiss() on any instance reaches this dialog.
        mDialog = dialog;
        window.setAttributes(lp);

        if (OnDismissListener != null) {
            dialog.setOnDismissListener(OnDismissListener);
        }

        if (mOnKeyListener != null) {
            mDialog.setOnKeyListener(mOnKeyListener);
        }
        return dialog;
    }

    /**
     * Each call builds a fresh Dialog and content view; an earlier dialog is not dismissed and
     * drops out of mDialog.
     */
    public void show() {
        create().show();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Only a showing dialog is changed, getting the current width field (for example one
     * recomputed by setDialogSize()) without a rebuild.
     */
    public void resetWidth() {
        if (mDialog != null && mDialog.isShowing()) {
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            window.setAttributes(lp);
        }
    }

    /**
     * For a 1200px-wide screen, a phone gets 1200; a large pad gets 900 in portrait and 600 in
     * landscape; any other device gets 600 and 400.
     */
    public void setDialogSize() {
        if (isPhone()) {
            width = getScreenWidth(context);
        } else if (isLargePad()) {
            if (isPort()) {
                width = getScreenWidth(context) * 3 / 4;
            } else {
                width = getScreenWidth(context) / 2;
            }
        } else {
            if (isPort()) {
                width = getScreenWidth(context) / 2;
            } else {
                width = getScreenWidth(context) / 3;
            }
        }
    }

    private void initUiParams() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        // Swapped so the math below uses portrait dimensions; for example, 1920x1080 becomes width
        // 1080 and height 1920.
        if (SCREEN_WIDTH > SCREEN_HEIGHT) {
            isLand = true;
            // change to portration
            SCREEN_WIDTH = dm.heightPixels;
            SCREEN_HEIGHT = dm.widthPixels;
        }

        DENSITY = context.getResources().getDisplayMetrics().density;
        DENSITY_DPI = context.getResources().getDisplayMetrics().densityDpi;
        double x = Math.pow(SCREEN_WIDTH, 2);
        double y = Math.pow(SCREEN_HEIGHT, 2);
        // This is the diagonal in pixels, and dividing by DENSITY*160 gives inches. At density 3,
        // 1080x1920 gives about 2203/480 ≈ 4.6, which is not a pad; at density 2, 1600x2560 gives
        // about 3019/320 ≈ 9.4, which is a pad.
        double screenInches = Math.sqrt(x + y);

        // screen size>6 is pad
        if (screenInches / (DENSITY * 160) > 6) {
            isPad = true;
        } else {
            isPad = false;
        }

        // Scales are relative to 480x800: a 1080x1920 phone gets SCALE_X 2.25 and SCALE_Y 2.4,
        // while a pad keeps SCALE_X at 1.0.
        if (isPad) {
            SCALE_X = 1.0f;
        } else {
            SCALE_X = (float) SCREEN_WIDTH / 480;
        }
        SCALE_X_ALL = (float) SCREEN_WIDTH / 480;
        SCALE_Y = (float) SCREEN_HEIGHT / 800;
    }

    /**
     * contentView is set only by create(), so this works only after show() or create().
     */
    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    /**
     * A null or empty array is ignored.
     */
    public void viewByVisable(int visable, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                view.setVisibility(visable);
            }
        }
    }

    public void goneView(View... views) {
        viewByVisable(View.GONE, views);
    }

    public void showView(View... views) {
        viewByVisable(View.VISIBLE, views);
    }

    public void inVisable(View... views) {
        viewByVisable(View.INVISIBLE, views);
    }

    /**
     * Click listener for content buttons; a click dismisses whatever dialog the static mDialog
     * holds.
     */
    public class DismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }

        public void dismiss() {
            DialogManager.this.dismiss();
        }

    }

    public CharSequence getString(int strId) {
        if (context != null) {
            return context.getString(strId);
        }
        return WdFilesApplication.getAppContext().getString(strId);
    }

    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    public int getScreenWidth(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isLargePad() {
        if (context != null) {
            return DisplayUtils.isLargePad(context);
        }
        return false;
    }

    /**
     * With no context the device counts as a phone, so setDialogSize() takes the full-width
     * branch.
     */
    public boolean isPhone() {
        if (context != null) {
            return DisplayUtils.isPhone(context);
        }
        return true;
    }

    public boolean isPort() {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }
}
