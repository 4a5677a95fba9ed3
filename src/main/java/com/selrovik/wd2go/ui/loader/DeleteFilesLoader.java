/*
 * Turns each given file's activity into an in-progress Delete entry. It is stored through the
 * device's file system unless the device is an SD card, then queued with the manager as a delete
 * task. A per-file failure is logged and makes the result false, but the loop goes on. The
 * isContinue flag is set at the start and cleared by onCancelled; once cleared, the loop ends
 * early with a null result. Afterwards recorded errors are shown against the host device, and edit
 * mode is left.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class DeleteFilesLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(DeleteFilesLoader.class);

    private MyDeviceActivity mActivity;
   
    /**
     * Package-visible and held by reference, not copied; a null list queues nothing and the result
     * stays true.
     */
    List<WdFile> wdFiles;
    
    public DeleteFilesLoader(MyDeviceActivity activity, List<WdFile> wdFiles) {
        super(activity, true);
        mActivity = activity;
        this.wdFiles = wdFiles;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean result = true;
        
        try {
            isContinue.set(true);
            
            if (wdFiles != null) {
                for (WdFile wdFile : wdFiles) {
                    if(!isContinue.get()) return null;
                    
                    try {
                        WdActivity wdActivity = wdFile.getWdActivity();
                      
                        wdActivity.activityType = "Delete";
                        wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        
                        if(!(wdActivity.getDevice().isSDCard())) //sd card dont need store
                        {
                        
	                        WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(wdActivity.getDevice());
	                        wdFileSystem.addToWdActivity(wdActivity);
                        }
                        mWdFileManager.addDeleteTask(wdActivity);
                        Log.i(tag, "after  delete: " + wdFile.name);
                    } catch (final Exception ex) {
                        Log.i(tag, ex.getMessage(), ex);

                        result = false;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
            // A failure outside the per-file block is recorded for display with status 0 but
            // leaves result unchanged.
            addException(null, new ResponseException(0));
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // Errors are shown only when the inherited exception list has entries; edit mode is
            // left either way.
            if (!mExceptions.isEmpty()) {
                mActivity.setEditEnable(false);
                showExceptions(DeviceManager.getInstance().getHostDevice(), mActivity);
            }
            mActivity.setEditEnable(false);
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
    }
    
    @Override
    protected void onCancelled()
    {
        isContinue.set(false);
        mActivity.setEditEnable(false);
        super.onCancelled();
    }
}
