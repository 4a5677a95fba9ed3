/*
 * Combines several validators so that input passes only when every one of them passes. It checks
 * them in array order and stops at the first failure, copying that validator's message into
 * errorMessage so callers read it from this object; after a full pass it is null.
 */
package com.selrovik.ui.validator;

import android.widget.EditText;

/**
 * Logical-AND validation.
 */
public class AndValidator extends MultiValidator {

    public AndValidator(Validator ... validators) {
        super(null, validators);
    }

    public AndValidator() {
        super((String)null);
    }
    
    @Override
    public boolean validateSubmit(final EditText editText) {
        // If validators holds no entries, the loop is skipped and the result is true.
        for (Validator validator : validators) {
        	if (!validator.validateSubmit(editText)) {
        		errorMessage = validator.getErrorMessage();
                return false;
            }
        	else{
        		// Clearing on each pass means a message left by an earlier failed call is dropped
        		// once a later call passes.
        		errorMessage = null;
        	}
        }

        return true;
    }

    public boolean validateInput(final CharSequence input) {
        for (Validator validator : validators) {
            if (!validator.validateInput(input)) {
            	errorMessage = validator.getErrorMessage();
            	return false;
            }
        	else{
        		errorMessage = null;
        	}
        }

        return true;
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        for (Validator validator : validators) {
            if (!validator.validateOnFocusChange(editText)) {
            	errorMessage = validator.getErrorMessage();
            	return false;
            }
        	else{
        		errorMessage = null;
        	}
        }

        return true;
    }
}
