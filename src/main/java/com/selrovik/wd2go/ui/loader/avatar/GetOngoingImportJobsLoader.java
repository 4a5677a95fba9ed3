/*
 * Asks the avatar device agent to check ongoing import jobs, then tells the USB or SD card screen
 * that a status has arrived. Progress goes to the listener passed in, not through this loader's
 * result, and doInBackground returns null on every path.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.SDCardFragment;
import com.selrovik.wd2go.ui.fragment.avatar.USBFragment;
import com.selrovik.wd2go.util.Log;

public class GetOngoingImportJobsLoader extends AsyncLoader<Object, Integer, Void>
{
    Fragment mFragment;
    static final String tag = Log.getTag(GetOngoingImportJobsLoader.class);
    Device device;
    boolean force2Login = false;

    public GetOngoingImportJobsLoader(Fragment fragment) {
        super(fragment.getActivity());
        mFragment=fragment;
        setShowProgress(false);
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            if (mWdFileManager==null) {
                mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager!=null) {
                Device avatarDevice=mWdFileManager.getAvatarDevice();
                if (avatarDevice!=null) {
                    // Callers must pass a String first and a WdProgressBarListener second; a
                    // missing or mistyped argument throws and is only logged.
                    mWdFileManager.getAvatarDeviceAgent().checkOngoingImportJobInfo(avatarDevice, (WdProgressBarListener) params[1], (String) params[0]);
                }
            }
        }catch (Exception e) {
            // Failures are only logged, with no toast or login redirect, so the fragment is still
            // notified in onPostExecute.
            Log.e(tag, "doInBackground Exception:"+e+" Message:"+e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            // Runs whether or not the check succeeded; fragments of other types are not notified.
            if (mFragment instanceof USBFragment) {
                ((USBFragment) mFragment).jobStatusReceived();
            } else if (mFragment instanceof SDCardFragment) {
                ((SDCardFragment) mFragment).jobStatusReceived();
            }
            super.onPostExecute(aVoid);
        }catch (Exception e) {
            Log.e(tag, "onPostExecute Exception:"+e+" Message:"+e.getMessage());
        }
    }
}
