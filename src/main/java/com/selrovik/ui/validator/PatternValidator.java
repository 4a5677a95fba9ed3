/*
 * Matches the whole field text against a compiled Pattern, trimming surrounding whitespace by
 * default. On submit the text must match; on focus loss an empty field is let through and only
 * non-empty text is matched; typed input is never filtered.
 */
package com.selrovik.ui.validator;

import android.text.TextUtils;
import android.widget.EditText;

import java.util.regex.Pattern;

public class PatternValidator extends Validator {

    private Pattern pattern;
    /**
     * Only the three-argument constructor can turn trimming off.
     */
    private boolean trimBeforeValidation = true;

    public PatternValidator(String errorMessage, Pattern pattern) {
        super(errorMessage);
        if (pattern == null) {
            throw new IllegalArgumentException("_pattern must not be null");
        }
        this.pattern = pattern;
    }
    
    public PatternValidator(String errorMessage, Pattern pattern, boolean trim) {
    	this(errorMessage, pattern);
    	trimBeforeValidation = trim;
	}

	@Override
    public boolean validateSubmit(final EditText editText) {
        String text = editText.getText().toString();
        if (trimBeforeValidation) {
            text = text.trim();
        }
        // matches() requires the entire string to match, so with trimming on "abc " is tested as
        // "abc".
        return pattern.matcher(text).matches();
    }

    public boolean validateInput(final CharSequence input) {
        return true;
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        boolean ret = true;
        // Length follows the same trimming rule as the match, so "   " counts as empty and is
        // accepted when trimming is on.
        int editTextSize = trimBeforeValidation ? TextUtils.getTrimmedLength(editText.getText()) : editText.getText().length();
        if (editTextSize > 0) {
            String text = editText.getText().toString();
            if (trimBeforeValidation) {
                text = text.trim();
            }
            
            ret = pattern.matcher(text).matches();
        }
        
        return ret;
    }
}
