/*
 * Requires a password of 8 to 63 characters with no brackets or slashes. It reports the
 * special-character, too-short or too-long message of the first check that fails, in that order.
 */
package com.selrovik.ui.validator;

public class WifiPasswordValidator extends AndValidator {

	public static final byte SSID_MIN_CHARACTERS_LENGTH = 8;
	
	public WifiPasswordValidator(String specialCharsErrMsg, String tooShortErrMsg, String tooLongErrMsg){
		
		 super(new SpecialCharsValidator(specialCharsErrMsg), 
				 new WifiLengthLimitValidator(tooShortErrMsg, SSID_MIN_CHARACTERS_LENGTH, 63, true),
				 new WifiLengthLimitValidator(tooLongErrMsg, SSID_MIN_CHARACTERS_LENGTH, 63, false));
		 
	}
}
