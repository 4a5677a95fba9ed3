package com.selrovik.ui.validationedittext;

import com.selrovik.ui.validator.Validator;

/**
 * Runs the validators of one EditText and hands the result to the view.
 */
public interface EditTextValidator {

    void addValidator(Validator validator);

    /**
     * Checks the text as on form submission and shows the error on failure.
     */
    boolean validateSubmit();

    /**
     * Same check; the error is shown only when aDeliverError is true, and reset on success either way.
     */
    boolean validateSubmit(boolean aDeliverError);

    /**
     * Called when the EditText loses focus.
     */
    boolean validateOnFocusChange();
}
