/*
 * Rejects text containing a square bracket or a slash, checked after trimming; null and blank
 * input pass. It is built with SimpleValidator's one-argument constructor, so it also checks while
 * typing.
 */
package com.selrovik.ui.validator;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class SpecialCharsValidator extends SimpleValidator {
	public static final String SHARE_NAME_SANITATION_REGEX_WORDS = "[^\\[\\]/]+";

	public SpecialCharsValidator(String errorMsg) {
		super(errorMsg);
	}

	@Override
	public boolean validate(CharSequence input) {
        boolean ret = true;    
        String modifiedInput;
        
        if(input != null) {
        	// surrounding whitespace is ignored; blank input passes
        	modifiedInput = input.toString().trim();
        
            if (!TextUtils.isEmpty(modifiedInput)) {
                // Pattern.matches needs every character to be allowed, so "a/b" fails while "ab"
                // passes.
                ret = Pattern.matches(SHARE_NAME_SANITATION_REGEX_WORDS, modifiedInput);
            }
        }
        
        return ret;
	}
}
