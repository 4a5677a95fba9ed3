/*
 * Passes when any one of its validators passes, trying them in array order and stopping at the
 * first success, which sets errorMessage to null. Each failed attempt overwrites errorMessage, so
 * after a total failure it holds the message of the last validator tried.
 */
package com.selrovik.ui.validator;

import android.widget.EditText;

/**
 * Logical-OR validation.
 */
public class OrValidator extends MultiValidator {

    public OrValidator(String errorMessage, Validator ... validators) {
        super(errorMessage, validators);
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
        for (Validator validator : validators) {
            if (validator.validateSubmit(editText)){
            	errorMessage = null;
            	return true;
            }
            else
                errorMessage = validator.getErrorMessage();
        }

        // Reached when none passed, or when the list is empty, in which case errorMessage keeps
        // whatever it held before.
        return false;
    }

    public boolean validateInput(CharSequence input) {
        for (Validator validator : validators) {
            if (validator.validateInput(input)){
            	errorMessage = null;
            	return true;
            }
        	else{
                errorMessage = validator.getErrorMessage();
        	}
        }

        return false;
    }

    @Override
    public boolean validateOnFocusChange(EditText editText) {
        for (Validator validator : validators) {
            if (validator.validateOnFocusChange(editText)){
            	errorMessage = null;
            	return true;
            }
        	else{
                errorMessage = validator.getErrorMessage();
        	}
        }

        return false;
    }
}
