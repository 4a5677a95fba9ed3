/*
 * Loads the avatar media server configuration flag and the media server database for
 * MediaFragment. doInBackground fetches both from the avatar device agent, configuration first,
 * and stores the flag in a field. onPostExecute passes the flag with the database to the fragment,
 * starts a local login, or shows a toast.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaServerDatabase;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.MediaFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class GetMediaServerDatabaseLoader extends AsyncLoader<Integer, Integer, MediaServerDatabase>
{
    MediaFragment mFragment;
    static final String tag = Log.getTag(GetMediaServerDatabaseLoader.class);
    /**
     * Set before the database request, so it can hold the fetched value even when the database
     * request then throws and the result is null.
     */
    boolean config = false;
    boolean force2Login = false;
    String error;

    public GetMediaServerDatabaseLoader(MediaFragment fragment) {
        super(fragment.getActivity());
        mFragment=fragment;
        setShowProgress(false);
    }

    @Override
    protected MediaServerDatabase doInBackground(Integer... params) {
        try {
            if (mWdFileManager==null) {
                // The cast assumes the loader's activity is an AvatarSettingsActivity; any other
                // activity ends in the catch block, with the exception's message stored as error.
                mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager!=null) {
                Device device = mWdFileManager.getAvatarDevice();
                if (device!=null && device.isMediaSupported()) {
                    config = mWdFileManager.getAvatarDeviceAgent().getMediaServerConfiguration(device);
                    return mWdFileManager.getAvatarDeviceAgent().getMediaServerDatabase(device);
                }
            }
        }catch (Exception e) {
            force2Login= e instanceof ResponseException? (((ResponseException)e).getStatusCode()==GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL):false;
            error=e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(MediaServerDatabase database) {
        try {
            if (force2Login) {
                ((AvatarSettingsActivity) mActivity).localLogin();
            }
            else {
                if (database!=null) {
                    // The fragment only ever receives a non-null database together with the
                    // configuration flag.
                    mFragment.show(config, database);
                }
                else {
                    // A missing device or unsupported media leaves error empty, so the generic
                    // media server failure string appears.
                    if (!StringUtils.isEmpty(error)) Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    else Toast.makeText(mActivity, mActivity.getString(R.string.get_avatar_media_server_failed), Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(database);
        }catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
