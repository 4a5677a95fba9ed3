/*
 * Requires an SSID of 1 to 32 characters, without brackets or slashes, that neither starts nor
 * ends with whitespace. Each rule has its own message, and the checks run in the listed order.
 */
package com.selrovik.ui.validator;

public class WifiSsidValidator extends AndValidator {

	public WifiSsidValidator(String specialCharsErrMsg, String tooShortErrMsg, String tooLongErrMsg, String leadingSpaceErrMsg, String trailingSpaceErrMsg){
		
		 super(new SpecialCharsValidator(specialCharsErrMsg), 
				 new WifiLengthLimitValidator(tooShortErrMsg, 1, 32, true),
				 new WifiLengthLimitValidator(tooLongErrMsg, 1, 32, false),
				 new RegexpValidator(leadingSpaceErrMsg, "^[^\\s].*", false), // not begins with ^\s
				 new RegexpValidator(trailingSpaceErrMsg, "^.*[^\\s]$", false)); // not ends with \s$
	}
}
