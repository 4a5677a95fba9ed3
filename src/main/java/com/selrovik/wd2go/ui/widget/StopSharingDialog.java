/*
 * Confirmation dialog for stopping sharing, built on DialogManager, which uses init for the
 * content view. init inflates the layout, wires Cancel to this dialog and, when texts were given,
 * replaces the title, message and both button labels. The Stop button gets its click handler only
 * through onStop.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.R;

/**
 * This is class represents a confirmation pop-up when stop
 * Sharing
 */
public class StopSharingDialog extends DialogManager implements View.OnClickListener {

    private StopSharingDialogListener mListener;

    /**
     * When set, entries 0 to 3 become the title, message, cancel label and stop label, in that
     * order.
     */
    public String[] mContentText;

    public interface StopSharingDialogListener {
        void onStopSharing();
    }

    /**
     * Assigned in init, so onStop needs init to have run first.
     */
    private View stopBtn;

    public StopSharingDialog(Context panoramaFolderView,
                             StopSharingDialogListener listener) {
        super(panoramaFolderView);
        this.mListener = listener;
    }

    public StopSharingDialog(Context panoramaFolderView, String[] stopSharingTexts,
                             StopSharingDialogListener listener) {
        super(panoramaFolderView);
        this.mContentText = stopSharingTexts;
        this.mListener = listener;
    }

    @Override
    protected View init() {
        View view = View.inflate(context, R.layout.stop_sharing_dialog, null);
        view.findViewById(R.id.sharing_dialog_cancel_btn).setOnClickListener(this);
        stopBtn = view.findViewById(R.id.stop_sharing_btn);
        if (mContentText != null) {
            setContent(view);
        }
        return view;
    }

    private void setContent(View view) {
        // Any exception, such as an array shorter than four, is ignored; labels set before it stay
        // set.
        try {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(mContentText[0]);
            ((TextView) view.findViewById(R.id.dialog_msg)).setText(mContentText[1]);
            ((TextView) view.findViewById(R.id.sharing_dialog_cancel_btn)).setText(mContentText[2]);
            ((TextView) view.findViewById(R.id.stop_sharing_btn)).setText(mContentText[3]);
        } catch (Exception e) {
        }
    }

    public void onStop(View.OnClickListener listener) {
        stopBtn.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sharing_dialog_cancel_btn:
                dismiss();
                break;

            case R.id.stop_sharing_btn: {
                try {
                    // Dismisses before notifying; an exception from either call, such as a null
                    // listener, is only printed.
                    dismiss();
                    mListener.onStopSharing();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }
}
