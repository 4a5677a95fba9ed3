/*
 * Wraps PatternValidator by compiling the regex string once, at construction, so an invalid regex
 * throws from the constructor. Trimming stays on unless the three-argument constructor turns it
 * off.
 */
package com.selrovik.ui.validator;

import java.util.regex.Pattern;

/**
 * Validate an EditText against a Regex
 */
public class RegexpValidator extends PatternValidator {
    
    public RegexpValidator(String errorMessage, String regexp, boolean trimBeforeValidation) {
        super(errorMessage, Pattern.compile(regexp), trimBeforeValidation);
    }

    public RegexpValidator(String errorMessage, String regexp) {
        super(errorMessage, Pattern.compile(regexp));
    }
}
