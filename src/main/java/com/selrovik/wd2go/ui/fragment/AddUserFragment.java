/*
 * Form for inviting a user with a first name and an email address. Text watchers revalidate each
 * field on every change and restyle the Invite button from the two validity flags. Invite
 * validates both fields again, derives a lowercase account name from the part of the email before
 * the domain, adds a numeric suffix until the host DeviceSettingActivity reports the name unused,
 * and starts an AddUserLoader. The host activity must be a DeviceSettingActivity, because the
 * invite path casts to it.
 */
package com.selrovik.wd2go.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.DeviceSettingActivity;
import com.selrovik.wd2go.ui.loader.share.AddUserLoader;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

/**
 * Page for adding a user
 *
 */
public class AddUserFragment extends Fragment implements View.OnClickListener,TextView.OnEditorActionListener{
    private static final String TAG = Log.getTag(AddUserFragment.class);

    private Button mInvite;
    private ValidationEditText mEmailEditText;
    private ValidationEditText mFirstNameEditText;
    private String mFirstName;
    private String mEmail;

    /**
     * Validity flags written by the text watchers and onUserAlreadyExist and read by changeButton;
     * both start false, so the button starts gray.
     */
    private boolean mEmailCorrect;
    private boolean mFirstNameCorrect;

    class EmailTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A valid email also clears any error shown on the field.
            mEmailCorrect = mEmailEditText.validateSubmit(false);
            if(mEmailCorrect) {
                mEmailEditText.resetError();
            }
            changeButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    class FirstNameTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unlike the email watcher, a valid first name does not clear an error already shown.
            mFirstNameCorrect = mFirstNameEditText.validateSubmit(false);
            changeButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    public static AddUserFragment newInstance() {
        return new AddUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On any inflation or lookup failure the error is logged and the base fragment's view is
        // returned instead.
        try {
            View rootView = inflater.inflate(R.layout.add_user_fragment, container, false);
            mFirstNameEditText = (ValidationEditText)rootView.findViewById(R.id.et_firstname);
            mEmailEditText = (ValidationEditText)rootView.findViewById(R.id.email);
            mInvite = (Button)rootView.findViewById(R.id.invite);
            mInvite.setOnClickListener(this);
            mFirstNameEditText.setOnEditorActionListener(this);
            mFirstNameEditText.addTextChangedListener(new FirstNameTextWatcher());
            mEmailEditText.addTextChangedListener(new EmailTextWatcher());
            return rootView;
        } catch (Exception e) {
            Log.e(TAG, "onCreateView", e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite:
                hideSoftInput();
                if(isValid()) {
                    mFirstName = mFirstNameEditText.getText().toString();
                    mEmail = mEmailEditText.getText().toString();
                    String defaultAccount = null;
                    // The account stays null unless the email is non-empty and matches the
                    // platform email pattern.
                    if(!StringUtils.isEmpty(mEmail) && Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
                        defaultAccount = StringUtils.getEmailWithoutDomain(mEmail);
                        if(!StringUtils.isEmpty(defaultAccount)) {
                            defaultAccount = defaultAccount.toLowerCase();
                        }
                    }
                    // append a numeric suffix until the account name is free
                    String account = defaultAccount;
                    int i = 1;
                    // Each taken name moves to the next suffix on the base name, for example when
                    // "ann" and "ann_1" exist the account becomes "ann_2".
                    while(((DeviceSettingActivity)getActivity()).isExistUser(account)) {
                        account = defaultAccount + "_" + i;
                        i++;
                    }
                    new AddUserLoader(getActivity(),account,mEmail,mFirstName).execute();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next or Done on the first name field moves focus to the email field. Returning true
        // consumes the action.
        if(v.getId() == R.id.et_firstname) {
            if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if(mEmailEditText != null) {
                    mEmailEditText.requestFocus();
                    return true;
                }
            }
         }
        return false;
    }

    public void resetPage(){
        // The button is restyled from the current flags first; clearing the text afterward fires
        // the watchers, which recompute the flags and restyle it again.
        changeButton();
        if(mEmailEditText != null){
            mEmailEditText.setText("");
            mEmailEditText.resetError();
        }
        if(mFirstNameEditText != null){
            mFirstNameEditText.setText("");
            mFirstNameEditText.resetError();
        }
    }

    /**
     * Marks the first name invalid, shows the username-exists error on it and grays the button.
     */
    public void onUserAlreadyExist(){
        mFirstNameCorrect = false;
        mFirstNameEditText.showError(getString(R.string.username_exist));
        changeButton();
    }

    private boolean isValid() {
        boolean valid = true;
        // Uses &= rather than && so the email field is still validated when the first name fails.
        valid &= mFirstNameEditText.validateSubmit();
        valid &= mEmailEditText.validateSubmit();
        return valid;
    }

    private void changeButton() {
        // Only changes the look; the button stays clickable, and onClick checks validity again.
        if(mEmailCorrect && mFirstNameCorrect) {
            mInvite.setBackgroundResource(R.drawable.button_on_boarding_connect);
            mInvite.setTextColor(getResources().getColorStateList(R.color.white_with_gray));
        } else {
            mInvite.setBackgroundResource(R.drawable.button_gray);
            mInvite.setTextColor(getResources().getColor(R.color.dac_button_text));
        }
    }

    private void hideSoftInput(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Uses the first name field's window token, which closes the keyboard for the whole
        // window, including the email field.
        imm.hideSoftInputFromWindow(mFirstNameEditText.getWindowToken(), 0);
    }
}
