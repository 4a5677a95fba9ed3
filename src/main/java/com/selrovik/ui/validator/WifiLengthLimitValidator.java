/*
 * Checks text length against one inclusive bound chosen at construction. With mCheckMin set only
 * the minimum is tested, otherwise only the maximum. Two instances, one per flag, give separate
 * minimum and maximum checks, each with its own error message.
 */
package com.selrovik.ui.validator;

import android.widget.EditText;

public class WifiLengthLimitValidator extends Validator {

    private int min;
    private int max;
	/**
	 * Chooses the single bound that applies; the other stored bound is ignored.
	 */
	boolean mCheckMin;

    public WifiLengthLimitValidator(String errorMessage, int minValue, int maxValue, boolean checkMin) {
        super(errorMessage);
        min = minValue;
        max = maxValue;
        mCheckMin = checkMin;
    }

    @Override
    public boolean validateSubmit(final EditText editText) {
    	try{
    		// Counts UTF-16 char units, so with max 32 a 32-character name passes and 33
    		// characters fail.
    		int value = editText.getText().toString().length();
    		if(mCheckMin) return (value >= min );    		
    		else	if(value <= max) return true;          
    		else return false;
    	}
    	catch (NumberFormatException nfe){
    		return false;
    	}
    }

    public boolean validateInput(final CharSequence input) {
    	try{
    		// Only the max bound is checked while typing. The min bound is left to submit and focus
    		// change, since Validator's contract treats false as input to discard.
    		int value = input.length(); 
    		// A minimum check returns true here whatever the length, so a short value can still be
    		// typed.
    		if(mCheckMin) return true;
    		else	if(value <= max) return true;          
    		else return false;
    	}
    	catch (NumberFormatException nfe){
    		return false;
    	}
    }

    @Override
    public boolean validateOnFocusChange(final EditText editText) {
        try{
            int value = editText.getText().toString().length();
            if(mCheckMin) return (value >= min );    		
            else	if(value <= max) return true;          
            else return false;         
        }
        catch (NumberFormatException nfe){
            return false;
        }
        
    }
}
