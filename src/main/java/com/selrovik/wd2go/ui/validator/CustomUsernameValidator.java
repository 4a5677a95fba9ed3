/*
 * Builds a username validator from a special-characters check and a length check of 1 to
 * USER_NAME_MAX_LENGTH characters, handing both to the parent with error texts read from
 * resources.
 */
package com.selrovik.wd2go.ui.validator;

import android.content.Context;

import com.selrovik.ui.validator.AndValidator;
import com.selrovik.ui.validator.SpecialCharsValidator;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;

public class CustomUsernameValidator extends AndValidator {

	/**
	 * Read once when the class loads, so the application context must already exist before this
	 * class is first used.
	 */
	private static Context context = WdFilesApplication.getAppContext();
	
	public CustomUsernameValidator(String message) {
		super(new SpecialCharsValidator(context.getString(R.string.error_1st_name)),
				new NameLengthLimitValidator(
						context.getString(R.string.first_name_too_long), 1, GlobalConstant.User.USER_NAME_MAX_LENGTH));
	}

}
