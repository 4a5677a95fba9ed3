package com.selrovik.ui.validator;

import android.widget.EditText;

/**
 * Should be used as a placeholder in places where a Validator is required but
 * no validation should actually be performed.
 *
 */
public class DummyValidator extends Validator {

    /**
     * A null message means hasErrorMessage() is false, and every check below accepts any input.
     */
    public DummyValidator() {
        super(null);
    }
    
	@Override
	public boolean validateInput(CharSequence input) {
		return true;
	}

	@Override
	public boolean validateOnFocusChange(EditText editText) {
		return true;
	}

	@Override
	public boolean validateSubmit(EditText editText) {
		return true;
	}
}
