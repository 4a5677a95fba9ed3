/*
 * Asks the user whether to allow analytics and records the answer in the app Configuration.
 * newInstance puts the two flags into the arguments, and onCreate reads them back. onCreateView
 * then inflates one of two layouts: a single-OK "accepted" layout, or an Allow/Don't allow screen
 * whose info text holds a clickable link that opens ShowDiagnosticDialog. A button press writes
 * the analytics setting, re-initialises analytics in the application and dismisses. On the
 * onboarding path the host ShowAnalyticsActivity then starts its next screen and finishes; from
 * settings the optional listener is told instead.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.ui.activity.ShowAnalyticsActivity;

/**
 * A dialog to ask the user if they accept tracking of analytics
 */

public class ShowConfirmAnalyticsDialog extends DialogFragment implements
        View.OnClickListener {

    /**
     * Only one group of buttons is inflated: btnOk when isChecked, otherwise btnAllow and
     * btnDontAllow, so the others stay null.
     */
    private ElevatedFlatButton btnOk;
    private ElevatedFlatButton btnAllow;
    private ElevatedFlatButton btnDontAllow;

    private TextView tvInfo;
    /**
     * Set by newInstance, or fetched from the application in onCreate when absent; every use below
     * still checks it for null.
     */
    private Configuration mConfiguration;
    private boolean isFromSettings = false;
    private boolean isChecked = false;
    private View.OnClickListener listener;

    /**
     * The flags are kept in the arguments Bundle, so they survive a recreation; the config is taken
     * from the app again then. This factory leaves listener null, so the settings path of the Allow
     * button has nothing to call.
     */
    public static ShowConfirmAnalyticsDialog newInstance(Configuration config,
                                                         boolean isFromSettings) {
        return newInstance(config, isFromSettings, false, null);
    }

    /**
     * isChecked selects the "accepted" layout with a single OK button. listener is called after
     * Allow only when isFromSettings is true; a recreated dialog has none.
     */
    public static ShowConfirmAnalyticsDialog newInstance(Configuration config,
                                                         boolean isFromSettings, boolean isChecked, View.OnClickListener listener) {
        ShowConfirmAnalyticsDialog dialog = new ShowConfirmAnalyticsDialog();
        dialog.mConfiguration = config;
        Bundle args = new Bundle();
        args.putBoolean("isFromSettings", isFromSettings);
        args.putBoolean("isChecked", isChecked);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flags that newInstance stored; the arguments Bundle must exist, so the dialog
        // expects to be built through newInstance.
        isFromSettings = getArguments().getBoolean("isFromSettings");
        isChecked = getArguments().getBoolean("isChecked");
        if (mConfiguration == null) {
            mConfiguration = ((WdFilesApplication) getActivity().getApplication()).getWdFileManager().getConfiguration();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = null;

        // isChecked picks the layout, and each branch wires only the buttons that onClick handles
        // for that layout.
        if (isChecked) {
            // Inflated with a null parent, so the root's layout params in the XML are not resolved
            // against a container.
            rootView = inflater.inflate(R.layout.analytics_accepted, null);
            btnOk = (ElevatedFlatButton) rootView.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(this);
        } else {
            rootView = inflater.inflate(R.layout.analytics_confirm_screen, null);
            btnAllow = (ElevatedFlatButton) rootView.findViewById(R.id.btnAllow);
            btnDontAllow = (ElevatedFlatButton) rootView.findViewById(R.id.btnDontAllow);
            tvInfo = (TextView) rootView.findViewById(R.id.tvInfo);
            SpannableStringBuilder builder = new SpannableStringBuilder(getText(R.string.analytics_info_3));

            // The R.string.here text must appear inside analytics_info_3 for the span range to be
            // valid. For example, with info text "Tap here for details" and here "here", start is
            // 4 and end is 8.
            int start = builder.toString().indexOf(getString(R.string.here));
            int end = start + getString(R.string.here).length();
            // The span is set before the restart note is appended, and text added after its end
            // leaves it in place.
            builder.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (isFromSettings) {
                tvInfo.setText(builder
                        .append("\n")
                        .append("\n")
                        .append(getString(R.string.restart_needed)));
            } else {
                tvInfo.setText(builder);
            }
            // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
            tvInfo.setMovementMethod(LinkMovementMethod.getInstance());

            btnAllow.setOnClickListener(this);
            btnDontAllow.setOnClickListener(this);
        }
        // Blocks cancelling by an outside touch or by back through the normal path; onCreateDialog
        // still lets back close the dialog.
        setCancelable(false);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because the dialog is not cancelable, super.onBackPressed does not cancel it, so the
        // explicit dismiss closes it without recording any choice.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dismiss();
            }
        };
    }

    /**
     * Opens ShowDiagnosticDialog in a new transaction tagged "Diagnostic"; this dialog is not
     * removed and stays beneath it.
     */
    private void showMoreInfoDialog(Configuration config) {
        this.mConfiguration = config;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment dialogFragment = new ShowDiagnosticDialog();
        dialogFragment.show(ft, "Diagnostic");
    }

    /**
     * Created as a field initializer, so it exists before onCreateView attaches it; onClick reads
     * mConfiguration only at tap time.
     */
    private ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(@NonNull View widget) {
            showMoreInfoDialog(mConfiguration);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link colour applied by super but drops the underline.
            ds.setUnderlineText(false);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Marks the prompt as answered, turns analytics on and closes the dialog before
            // continuing.
            case R.id.btnAllow:
                if (mConfiguration != null)
                    mConfiguration.setAnalyticsDialogShown(true);
                enableAnalytics(true);
                dismiss();
                // From onboarding, move on to the next screen. From settings, report the choice to
                // the caller, passing btnAllow as the view (a recreated dialog has no caller).
                if (!isFromSettings) {
                    proceed();
                } else if (listener != null) {
                    listener.onClick(btnAllow);
                }

                break;
            // Same as Allow but turns analytics off; from settings no listener is called for this
            // choice.
            case R.id.btnDontAllow:
                if (mConfiguration != null)
                    mConfiguration.setAnalyticsDialogShown(true);
                enableAnalytics(false);
                dismiss();
                if (!isFromSettings) {
                    proceed();
                }
                break;
            // The accepted layout only re-enables analytics; unlike the other buttons it does not
            // mark the prompt as shown.
            case R.id.btnOk:
                enableAnalytics(true);
                dismiss();
                break;

        }
    }

    /**
     * Writes the flag first and then calls initAnalytics, so that call runs after the new value is
     * set; getActivity must still return the host here.
     */
    private void enableAnalytics(boolean isEnabled) {
        if (mConfiguration != null)
            mConfiguration.setThirdPartyAnalyticsEnabled(isEnabled);
        WdFilesApplication app = (WdFilesApplication) getActivity().getApplication();
        app.initAnalytics();
    }

    private void proceed() {
        // Only for the onboarding path: the host must be a ShowAnalyticsActivity, whose
        // getNextScreen supplies what startActivity launches.
        startActivity(((ShowAnalyticsActivity) getActivity()).getNextScreen());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
