/*
 * Builds a one-button alert from string resources when the fragment asks for its dialog.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.selrovik.wd2go.R;

/**
 * Tells what diagnostic data the app collects when the user allows analytics.
 */
public class ShowDiagnosticDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener still lets OK close the dialog, because alert buttons dismiss it by
        // default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.diagnostic_info_title)
                .setMessage(R.string.diagnostic_info_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
