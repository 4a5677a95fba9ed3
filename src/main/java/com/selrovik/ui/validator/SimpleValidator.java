package com.selrovik.ui.validator;

import android.widget.EditText;

public abstract class SimpleValidator extends Validator {

	boolean mValidateOnTextChange = false;

    public SimpleValidator(String errorMessage){
    	super(errorMessage);
    	// This constructor checks while typing; the two-argument form can turn that off.
    	mValidateOnTextChange = true;
    }
    
    public SimpleValidator(String errorMessage, boolean validateOnTextChange) {
        super(errorMessage);
        this.mValidateOnTextChange = validateOnTextChange;
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
        // The untrimmed text goes to validate, on submit and on focus loss alike.
        return validate(editText.getText());
    }

    public boolean validateInput(final CharSequence input) {
    	// When disabled, typing is never blocked, but focus loss and submit still run validate.
    	return mValidateOnTextChange ? validate(input) : true;
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        return validate(editText.getText());
    }

    /**
     * Subclasses should override this method and implement their validation logic here
     * @param input the text to validate
     * @return true if the input is valid, false otherwise
     */
    public abstract boolean validate(final CharSequence input);
}
