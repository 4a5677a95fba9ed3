/*
 * Assembles a share-name validator from three checks handed to the parent: a length of 0 to
 * SHARE_NAME_MAX_LENGTH characters, a special-characters check, and a non-blank check. The length
 * error string is formatted with that maximum.
 */
package com.selrovik.wd2go.ui.validator;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.ui.validator.AndValidator;
import com.selrovik.ui.validator.SimpleValidator;
import com.selrovik.ui.validator.SpecialCharsValidator;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;

public class ShareNameValidator extends AndValidator {
	private static Context mContext = WdFilesApplication.getAppContext();

	public ShareNameValidator(String message) {
		super(new NameLengthLimitValidator(mContext.getString(
				R.string.error_share_name_max_length,
				GlobalConstant.Share.SHARE_NAME_MAX_LENGTH), 0,
				GlobalConstant.Share.SHARE_NAME_MAX_LENGTH),
				new SpecialCharsValidator(
						getString(R.string.error_share_name_restricted_chars)),
				new EmptyValidator(
						getString(R.string.error_share_name_empty)));
	}
	
	/**
	 * Static so the super call can resolve strings before the instance exists.
	 */
	public static String getString(int id) {
		return WdFilesApplication.getAppContext().getString(id);
	}

	private static class EmptyValidator extends SimpleValidator {
		public EmptyValidator(String message) {
			super(message);
		}

		@Override
		public boolean validate(CharSequence input) {
			// Blank text such as "   " fails here even though the length check's minimum of 0
			// accepts it.
			return (input != null) && !TextUtils.isEmpty(input.toString().trim());
		}
	}
}
