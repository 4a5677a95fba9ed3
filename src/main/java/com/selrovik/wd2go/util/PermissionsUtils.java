package com.selrovik.wd2go.util;

import android.content.Context;

import com.selrovik.wd2go.R;

public class PermissionsUtils {

    /**
     * Maps a permission request code to the explanation shown to the user. Several codes share one
     * message, and any code not listed gets the default storage message.
     */
    public static CharSequence getMessage(Context context, int permissionsRequestCode) {
        CharSequence message;
        switch (permissionsRequestCode) {
            case 771:
                message = context.getText(R.string.upload_request_permission_info);
                break;
            case 772:
            case 773:
            case 781:
                message = context.getText(R.string.save_to_sdcard_permission_info);
                break;
            case 774:
            case 776:
                message = context.getText(R.string.device_access_permission_info);
                break;
            case 775:
                message = context.getText(R.string.move_permission_info);
                break;
            case 777:
                message = context.getText(R.string.request_permission_info_share);
                break;
            case 778:
                message = context.getText(R.string.request_permission_info_phone_state);
                break;
            case 779:
                message = context.getText(R.string.auto_backup_request_permission_info);
                break;
            default:
                message = context.getText(R.string.default_storage_request_permission_info);
        }
        return message;
    }
}
