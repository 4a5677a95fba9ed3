/*
 * Rejects a share message that contains either angle bracket; the error text shown is the
 * invalid-character string from resources.
 */
package com.selrovik.wd2go.ui.validator;

import android.content.Context;

import com.selrovik.ui.validator.SimpleValidator;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class ShareMessageValidator extends SimpleValidator {
    
    private static final String TAG = Log.getTag(ShareMessageValidator.class);
    
    private static Context context = WdFilesApplication.getAppContext();
    
    public ShareMessageValidator(String message) {
        super(context.getString(R.string.error_share_message_invalid_char));
    }

    @Override
    public boolean validate(CharSequence msg) {
        try{
            if(msg != null){
                String t = msg.toString().trim();
                // Null, empty or blank messages pass.
                if(StringUtils.isEmpty(t)) return true;
                return !(t.contains("<") || t.contains(">"));
            }
        }catch(Exception e){
            // Any exception during the check is logged and the message then counts as valid.
            Log.e(TAG, "validate", e);
        }
        return true;
    }
    
}
