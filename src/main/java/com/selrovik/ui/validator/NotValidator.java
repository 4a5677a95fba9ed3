/*
 * Inverts a wrapped validator: each hook returns the opposite of the same hook on the inner
 * validator. Only this object's own message is exposed; the inner validator's message is not read
 * here.
 */
package com.selrovik.ui.validator;

import android.widget.EditText;

/**
 * Logical-NOT validation.
 */
public class NotValidator extends Validator {
	private Validator validator;

    public NotValidator(String errorMessage, Validator validator) {
        super(errorMessage);
        this.validator = validator;
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
        return !validator.validateSubmit(editText);
    }

    public boolean validateInput(final CharSequence input) {
        return !validator.validateInput(input);
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        return !validator.validateOnFocusChange(editText);
    }
}
