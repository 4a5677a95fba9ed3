/*
 * Picks the explanation text shown when asking for a runtime permission, keyed by the request code
 * the caller used.
 */
package com.selrovik.wd2go.util;

import android.content.Context;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;

public class PermissionsUtils {

    /**
     * Several codes share one message: download, save-to-SD-card and camera all use the
     * save-to-SD-card text, and both mobile-device codes share the device-access text. Any code
     * not listed falls to the default storage message. getText keeps any styling in the string
     * resource.
     */
    public static CharSequence getMessage(Context context, int permissionsRequestCode) {
        CharSequence message;
        switch (permissionsRequestCode) {
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_UPLOAD:
                message = context.getText(R.string.upload_request_permission_info);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_DOWNLOAD:
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_SAVE_TO_SDCARD:
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_CAMERA:
                message = context.getText(R.string.save_to_sdcard_permission_info);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_MOBILE_DEVICE:
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_MOBILE_DEVICE_SLIDER:
                message = context.getText(R.string.device_access_permission_info);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_MOVE:
                message = context.getText(R.string.move_permission_info);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_CONTACTS:
                message = context.getText(R.string.request_permission_info_share);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_PHONE_STATE:
                message = context.getText(R.string.request_permission_info_phone_state);
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP:
                message = context.getText(R.string.auto_backup_request_permission_info);
                break;
            default:
                message = context.getText(R.string.default_storage_request_permission_info);
        }
        return message;
    }
}
