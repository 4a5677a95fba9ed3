/*
 * Checks that a text's length lies in the inclusive range min to max, applied the same way on
 * submit, on focus change and to input passed in directly. Length is taken from the untrimmed
 * text, so leading and trailing spaces count.
 */
package com.selrovik.wd2go.ui.validator;

import android.widget.EditText;

import com.selrovik.ui.validator.Validator;

public class NameLengthLimitValidator extends Validator {

	private int min;
    private int max;

    public NameLengthLimitValidator(final String message, int min, int max) {
        super(message);
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validateSubmit(EditText editText) {
        try {
            final int nameLength = editText.getText().toString().length();
            // With min 1 and max 20, lengths 1 through 20 pass, while 0 and 21 fail.
            return (nameLength >= min) && (nameLength <= max);
        } catch (NumberFormatException numberFormatException) {
            return false;
        } 
    }

    @Override
    public boolean validateInput(CharSequence source)
    {
        try {
            // Measures the CharSequence handed in rather than a field's current text.
            int nameLength = source.length();
            return (nameLength >= min) && (nameLength <= max);
        } catch (final NumberFormatException numberFormatException) {
            return false;
        } 
    }

    @Override
    public boolean validateOnFocusChange(EditText editText) {
        try {
            int nameLength = editText.getText().toString().length();
            return (nameLength >= min) && (nameLength <= max);
        } catch (final NumberFormatException numberFormatException) {
            return false;
        } 
    }
}
