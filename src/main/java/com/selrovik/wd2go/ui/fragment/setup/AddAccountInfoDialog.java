/*
 * Shows a title-less dialog on a transparent background with three actions: one asks the listener
 * to start connecting to a local device and leaves the dialog open, one dismisses it and opens a
 * fixed web page, and one only dismisses it. The listener lives in a static field set by
 * newInstance and cleared in onDetach, so every instance shares it and the latest newInstance call
 * wins.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;

public class AddAccountInfoDialog extends DialogFragment implements View.OnClickListener {

    private static AbsSetupFragment.SetupFragmentEventListener sListener;
    private Context mCtx;

    public static AddAccountInfoDialog newInstance(AbsSetupFragment.SetupFragmentEventListener eventListener) {
        AddAccountInfoDialog fragment = new AddAccountInfoDialog();
        sListener = eventListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_add_device_dialog, container, false);
        // requestFeature has to come before the dialog's content is set, which DialogFragment does
        // after onCreateView returns; touches outside the dialog do not cancel it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Initialize views
     *
     * @param parentView
     */
    private void initViews(View parentView) {

        //bind click listener
        RobotoRegularTextView addDevice = (RobotoRegularTextView)parentView.findViewById(R.id.add_device);
        RobotoRegularTextView visitWDStorerView = (RobotoRegularTextView)parentView.findViewById(R.id.visit_wd_store);
        RobotoRegularTextView closeView = (RobotoRegularTextView)parentView.findViewById(R.id.close_layout);

        // Each of these ids must exist in fragment_add_device_dialog as a RobotoRegularTextView,
        // or the cast or the setOnClickListener call fails.
        addDevice.setOnClickListener(this);
        visitWDStorerView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visit_wd_store:
                dismiss();
                onClickVisitWDStore();
                break;
            case R.id.add_device:
                // The dialog is not dismissed here, so the listener decides what follows. This
                // uses the sListener set by newInstance, if onDetach has not cleared it.
                if (sListener != null) {
                    sListener.onConnectToLocalDeviceClick();
                }

                break;
            case R.id.close_layout:
                dismiss();
                break;
        }
    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app can handle ACTION_VIEW
     * for this address.
     */
    public void onClickVisitWDStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.westerndigital.com/c/nas-and-cloud-storage"));
        startActivity(intent);
    }

}
