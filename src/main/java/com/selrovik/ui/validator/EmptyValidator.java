/*
 * Rejects text that is empty or only whitespace, using the same trimmed-length test in all three
 * hooks, so a field holding "  " fails on submit, on focus loss and while typing.
 */
package com.selrovik.ui.validator;

import android.text.TextUtils;
import android.widget.EditText;

public class EmptyValidator extends Validator {
    public EmptyValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
        return TextUtils.getTrimmedLength(editText.getText()) > 0;
    }

    public boolean validateInput(final CharSequence input) {
        return TextUtils.getTrimmedLength(input) > 0;
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        return TextUtils.getTrimmedLength(editText.getText()) > 0;
    }
}
