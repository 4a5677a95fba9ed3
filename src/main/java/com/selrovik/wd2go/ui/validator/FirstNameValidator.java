/*
 * Accepts a first name that, once trimmed, is empty or made only of ASCII letters and digits. The
 * submit and focus-change checks both route to validate, while typed input is never rejected.
 */
package com.selrovik.wd2go.ui.validator;

import android.text.TextUtils;
import android.widget.EditText;

import com.selrovik.ui.validator.Validator;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.StringUtils;

import java.util.regex.Pattern;

public class FirstNameValidator extends Validator {
    
    private static final String REGEXP = "^[a-zA-Z0-9]+$";

    public FirstNameValidator(String message) {
        // Falls back to the generic invalid-name text when message is null or empty.
        super(TextUtils.isEmpty(message) ? WdFilesApplication.getAppContext().getString(R.string.error_person_name_invalid)
                : message);
    }

    @Override
    public boolean validateSubmit(EditText editText) {
       return validate(editText.getText());
    }

    @Override
    public boolean validateOnFocusChange(EditText editText) {
        return validate(editText.getText());
    }

    public boolean validate(CharSequence text) {
        if (text != null){
            String sVal = text.toString().trim();
            
            if (!StringUtils.isEmpty(sVal)) {
                Pattern pattern = Pattern.compile(REGEXP);
                return pattern.matcher(sVal).matches();
            }
        }
        // Null, empty or all-whitespace text passes, so requiring a value is left to another
        // check; "Ann 2" fails on its inner space, but "  Ann2 " passes after trimming.
        return true;
    }

    @Override
    public boolean validateInput(CharSequence dest) {
        return true;
    }
}
