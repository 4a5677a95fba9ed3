package com.selrovik.ui.validator;

import android.widget.EditText;

public abstract class Validator {
    /**
     * Protected so composites can overwrite it with a child's message after each check.
     */
    protected String errorMessage;

    public Validator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean hasErrorMessage() {
        // Null means no message. A validator built with null reports none until a subclass assigns
        // one.
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Called whenever a user types something in the EditText on which this Validator is installed.
     * Implementer should return false if the input should be discarded.
     *
     * @return true if input should be accepted, false it should be discarded
     */
    public abstract boolean validateInput(final CharSequence input);

    /**
     * Called internaly when the EditText loses focus.
     *
     * @return true if EditText has valid input, false otherwise
     */
    public abstract boolean validateOnFocusChange(final EditText editText);

    /**
     * Called when validating all values just before form submission.
     *
     * @return true if EditText has valid input, false otherwise
     */
    public abstract boolean validateSubmit(final EditText editText);
}
