/*
 * Validates a trimmed last name against Unicode letters, digits and a few punctuation marks
 * including space and the dollar sign, with the extra rule that a dollar may only be the last
 * character. Submit and focus-change both call validate; typed input is always accepted.
 */
package com.selrovik.wd2go.ui.validator;

import android.text.TextUtils;
import android.widget.EditText;

import com.selrovik.ui.validator.Validator;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.StringUtils;

import java.util.regex.Pattern;

public class LastNameValidator extends Validator {
    
    private static final String REGEXP = "[\\p{L}0-9\\-_.\\'; $]+";
    
    private static final String END_CHAR = "$";

    public LastNameValidator(String message) {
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
                boolean isMatched = pattern.matcher(sVal).matches();
                // indexOf finds the first $, so any $ before the end fails: "Smith$" passes, while
                // "Sm$ith" and "$Smith$" fail.
                if(isMatched && sVal.contains(END_CHAR) && sVal.indexOf(END_CHAR) != sVal.length()-1)
                    isMatched = false;
                return isMatched;
            }
        }
        // Null or blank text counts as valid, leaving emptiness to another check.
        return true;
    }

    @Override
    public boolean validateInput(CharSequence dest) {
        return true;
    }
}
