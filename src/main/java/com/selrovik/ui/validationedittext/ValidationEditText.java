package com.selrovik.ui.validationedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovik.ui.validator.Validator;

/**
 * An EditText checked by the validators its vet attributes name. Once attached, it moves itself
 * into the wrapper's layout, which holds the error line, the error message and the password eye.
 */
public class ValidationEditText extends EditText implements ValidatorDeliver {

    private final ValidationEditTextWrapper mWrapper;

    public ValidationEditText(Context context) {
        this(context, null);
    }

    public ValidationEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ValidationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWrapper = new ValidationEditTextWrapper(this);
        mWrapper.init(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Moving the view inside its own attach pass is not allowed, so the wrapping is posted.
        post(new Runnable() {
            @Override
            public void run() {
                wrap(null);
            }
        });
    }

    private void wrap(String aErrorMessage) {
        if (getParent() instanceof ViewGroup) {
            mWrapper.initViews(aErrorMessage);
        }
    }

    public boolean validateSubmit() {
        return mWrapper.validateSubmit();
    }

    /**
     * With aDeliverError false a failed check shows nothing; a passed check clears a shown error.
     */
    public boolean validateSubmit(boolean aDeliverError) {
        return mWrapper.validateSubmit(aDeliverError);
    }

    public void addValidator(Validator aValidator) {
        mWrapper.addValidator(aValidator);
    }

    public TextView getErrorTextView() {
        return mWrapper.getErrorTextView();
    }

    @Override
    public void showError(String aMsg) {
        wrap(aMsg);
        mWrapper.showError(aMsg);
    }

    @Override
    public void resetError() {
        mWrapper.resetError();
    }

    @Override
    public void onFocusChange(boolean isValid) {
        if (isValid) {
            resetError();
        }
    }
}
