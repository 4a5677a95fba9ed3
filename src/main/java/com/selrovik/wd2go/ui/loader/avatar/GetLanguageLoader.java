/*
 * Aligns the avatar device's language with the app's default locale. doInBackground reads the
 * device language and writes the locale string back only when the two differ, ignoring case.
 * onPostExecute sends the activity to local login when the device refused with the login-failure
 * status.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;

import java.util.Locale;

public class GetLanguageLoader extends AsyncLoader<Integer, Integer, Boolean>
{
    private static final String tag = Log.getTag(GetLanguageLoader.class);
    /**
     * Set in doInBackground and read in onPostExecute; it stays false unless the login-failure
     * status code is seen.
     */
    boolean force2Login=false;

    public GetLanguageLoader(Fragment fragment)
    {
        super(fragment.getActivity());
        setShowProgress(false);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            if (mWdFileManager==null) mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            if (mWdFileManager!=null) {
                Device device = mWdFileManager.getAvatarDevice();
                if (device!=null && device.isMediaSupported()) {
                    String currentLang = mWdFileManager.getAvatarDeviceAgent().getAvatarLanguage(device);
                    // Locale.toString gives forms such as en_US, so the device's value only
                    // matches if it uses the same form, apart from letter case.
                    String appLang = Locale.getDefault().toString();
                    if (currentLang!=null && appLang!=null) {
                        if (!appLang.equalsIgnoreCase(currentLang)) {
                            // The result is whatever the agent reports for the write.
                            return mWdFileManager.getAvatarDeviceAgent().setAvatarLanguage(device, appLang);
                        }
                        else {
                            return true;
                        }
                    }
                }
            }
            // Null means nothing was compared: no manager, no device, media unsupported, or a null
            // device language; false is returned only after an exception.
            return null;
        }catch (Exception e) {
            force2Login= e instanceof ResponseException? (((ResponseException)e).getStatusCode()==GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL):false;
            Log.i(tag, e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        try {
            if (mActivity!=null && force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            }
            // The base step still runs after a login redirect.
            super.onPostExecute(aBoolean);
        }catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }
}
