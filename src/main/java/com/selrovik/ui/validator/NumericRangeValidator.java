/*
 * Checks that the field holds an integer between min and max, both inclusive. Text that
 * Integer.parseInt cannot read fails, including empty text or text with surrounding spaces.
 */
package com.selrovik.ui.validator;

import android.widget.EditText;

public class NumericRangeValidator extends Validator {

    private int min;
    private int max;

    public NumericRangeValidator(String errorMessage, int minValue, int maxValue) {
        super(errorMessage);
        min = minValue;
        max = maxValue;
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
    	try{
    		int value = Integer.parseInt(editText.getText().toString()); 
    	    return (value >= min && value <= max);    		
    	}
    	catch (NumberFormatException nfe){
    		return false;
    	}
    }

    public boolean validateInput(final CharSequence input) {
        // Typing is never filtered, so partial input such as "-" is kept before it becomes a
        // number.
        return true;
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        try{
            int value = Integer.parseInt(editText.getText().toString());
        	// The zero exception applies only on focus loss; submit still applies the range, so
        	// with min 1 a "0" leaves the field but fails at submit.
        	if(value == 0) return true;//zero is always accepted
            return (value >= min && value <= max);              
        }
        catch (NumberFormatException nfe){
            return false;
        }
        
    }
}
