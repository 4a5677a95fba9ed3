/*
 * Builds its layout in code during onCreate from the chosen style, so setProgressStyle must be
 * called before the dialog is first shown. The setters for max, progress, indeterminate and
 * message always store the value and touch views only once they exist. onCreate then replays the
 * stored values. A cancel goes through the Dialog's own cancel listener to the optional
 * CancelListener, and the tag is only held for callers.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * The app's loading dialog: a spinner with a message, a progress bar with its percentage, or a
 * bare spinner. It can carry a tag (the file being loaded) and tells a CancelListener when the
 * user cancels it.
 */
public class ProgressDialog extends Dialog {

    /** A spinner beside the message. */
    public static final int STYLE_SPINNER = 0;
    /** A bar with the message above, the percentage and progress/max below. */
    public static final int STYLE_HORIZONTAL = 1;
    /** A bar with the message above and the percentage below. */
    public static final int STYLE_HORIZONTAL_PERCENT = 2;
    /** A spinner alone on a clear background. */
    public static final int STYLE_SPINNER_ONLY = 3;

    public interface CancelListener {
        void onCancelled();
    }

    /**
     * Defaults used until a setter runs: spinner style, max 100, progress 0, not indeterminate.
     */
    private int mProgressStyle = STYLE_SPINNER;
    private int mMax = 100;
    private int mProgress;
    private boolean mIndeterminate;
    private CharSequence mMessage;
    private Object mTag;
    private CancelListener mCancelListener;
    private ProgressBar mProgressBar;
    private TextView mMessageView;
    private TextView mPercentView;
    private TextView mNumberView;

    public ProgressDialog(Context context) {
        super(context);
        // Installed once here; a later setOnCancelListener call on this dialog would replace it
        // and cut off the CancelListener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onCancelled();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // the clear background leaves only the spinner visible.
        if (mProgressStyle == STYLE_SPINNER_ONLY) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 16 dp in pixels (32 px at density 2), used for the outer padding and for the gap before
        // the message.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(padding, padding, padding, padding);
        root.setGravity(Gravity.CENTER_VERTICAL);
        if (isHorizontalStyle()) {
            root.setOrientation(LinearLayout.VERTICAL);
            mMessageView = new TextView(context);
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout numbers = new LinearLayout(context);
            mPercentView = new TextView(context);
            mNumberView = new TextView(context);
            mNumberView.setGravity(Gravity.END);
            // Percent and count share the row equally by weight; the count view is created in both
            // bar styles but is only attached for STYLE_HORIZONTAL.
            numbers.addView(mPercentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (mProgressStyle == STYLE_HORIZONTAL) {
                numbers.addView(mNumberView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            root.addView(mMessageView);
            root.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(numbers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            root.setOrientation(LinearLayout.HORIZONTAL);
            mProgressBar = new ProgressBar(context);
            root.addView(mProgressBar);
            // STYLE_SPINNER_ONLY gets no message view, so setMessage then only stores the text.
            if (mProgressStyle == STYLE_SPINNER) {
                mMessageView = new TextView(context);
                mMessageView.setPadding(padding, 0, 0, 0);
                root.addView(mMessageView);
            }
        }
        setContentView(root);
        // Values set before the views existed are applied now.
        setMax(mMax);
        setProgress(mProgress);
        setIndeterminate(mIndeterminate);
        setMessage(mMessage);
    }

    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    public boolean isHorizontalStyle() {
        return mProgressStyle == STYLE_HORIZONTAL || mProgressStyle == STYLE_HORIZONTAL_PERCENT;
    }

    /**
     * Called when the dialog is cancelled, for example by the back key or cancel(); a plain
     * dismiss() does not reach it.
     */
    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
            updateNumbers();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values outside 0..max are clamped.
     */
    public void setProgress(int progress) {
        // Progress is clamped against whatever max is current, so set max first: with max 100,
        // setProgress(150) stores 100, and it stays 100 even if max is raised to 200 afterwards.
        mProgress = Math.max(0, Math.min(progress, mMax));
        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgress);
            updateNumbers();
        }
    }

    /**
     * Only bars show a determinate progress; spinners always turn.
     */
    public boolean isIndeterminate() {
        return mIndeterminate || !isHorizontalStyle();
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        // Spinner styles skip the call because their ProgressBar is created spinning; the flag is
        // still stored and read by isIndeterminate.
        if (mProgressBar != null && isHorizontalStyle()) {
            mProgressBar.setIndeterminate(indeterminate);
            updateNumbers();
        }
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    private void updateNumbers() {
        // Only the bar styles create mPercentView, so spinner styles return here.
        if (mPercentView == null) {
            return;
        }
        // The texts are cleared while indeterminate and when max is 0 or less, which also avoids a
        // division by zero. For example, progress 50 of max 200 shows 25% (in an English locale)
        // and 50/200.
        boolean show = !mIndeterminate && mMax > 0;
        mPercentView.setText(show ? NumberFormat.getPercentInstance().format((double) mProgress / mMax) : null);
        mNumberView.setText(show ? mProgress + "/" + mMax : null);
    }
}
