/*
 * Adapts a reference-counted list of WdFile entries to FileItemView rows, choosing each row's clip
 * status from edit mode, sharing and the file's download activity. setWdFiles swaps the backing
 * list: it moves the size listener from the old list to the new one, acquires the new list and
 * releases the old. When the held list is a PageList, its size changes call onSizeChanged, which
 * posts a refresh to the UI thread. Refreshes are skipped while the activity reports itself
 * inactive.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListChangeListener;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyDeviceAdapter extends BaseAdapter implements
        PageListChangeListener
{

    private ReleasableList<WdFile> mWdFiles;

    private String mSelectedWdFile;

    private int UNSELECTED_COLOR = 0;
    private int SELECTED_COLOR;

    private MyDeviceActivity mMyDeviceActivity;
    private View.OnClickListener mOnClickListener;

    private final AtomicBoolean mWithAnimation = new AtomicBoolean(false);

    /**
     * Each instance gets its own tag suffix from the static counter: the first adapter logs with
     * suffix -0, the next with -1.
     */
    private String tag = Log.getTag(MyDeviceAdapter.class) + "-" + index++;
    private static int index = 0;
    public int mGridStyle = 0;

    public MyDeviceAdapter(MyDeviceActivity activity,
                           View.OnClickListener iconClickListener)
    {
        this.SELECTED_COLOR = activity.getResources().getColor(
                R.color.background_selected);
        mMyDeviceActivity = activity;
        mOnClickListener = iconClickListener;
    }

    @Override
    public void notifyDataSetChanged()
    {
        if (mMyDeviceActivity.getActived())
        {
            // A plain refresh resets the animation flag to false before redrawing.
            setWithAnimation(false);
            super.notifyDataSetChanged();
        }
    }

    public synchronized void notifyDataSetChanged(
            boolean withAnimation)
    {
        if (mMyDeviceActivity.getActived())
        {
            setWithAnimation(withAnimation);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        List<WdFile> wdFiles = getWdFiles();
        return wdFiles == null ? 0 : wdFiles.size();
    }

    @Override
    public WdFile getItem(int pos)
    {
        WdFile file = null;
        List<WdFile> wdFiles = getWdFiles();
        // Out-of-range positions and a missing list give null and a log line instead of an
        // exception; getView turns that null into a reset row.
        if (wdFiles != null && pos >= 0 && pos < wdFiles.size())
        {
            file = wdFiles.get(pos);
        } else
        {
            Log.i(tag, "wdFiles:" + wdFiles);
        }
        return file;
    }

    @Override
    public long getItemId(int pos)
    {

        return 0;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup viewGroup)
    {
        FileItemView itemView = (FileItemView) oldView;
        try
        {
            if(itemView == null){
                itemView = new FileItemView(mMyDeviceActivity, mGridStyle);
            }else{
                // A recycled row is kept only when it was built for the current grid style.
                if(itemView.getGridStyle() != mGridStyle)
                    itemView = new FileItemView(mMyDeviceActivity, mGridStyle);
            }
            WdFile wdfile = getItem(position);
            if (wdfile == null)
            {
                Log.i(tag, "mydevice wdfile is null for position:"
                        + position);
                itemView.reset(mMyDeviceActivity.getEditEnable());
            } else
            {
                itemView.setWdFile(wdfile, mMyDeviceActivity.isListBusy(), mMyDeviceActivity.getEditEnable());
                // A null clip is treated below the same as a canceled one.
                Clipped clipped = Clipped.valueOf(wdfile.getWdActivityDownload());

                int status;
                boolean editable = mMyDeviceActivity.getEditEnable();

                if (editable)
                {
                    // In edit mode shared files show the plain unclip status, files with no clip
                    // or a canceled one show the editable unclip status, and the rest show the
                    // editable clip status; all of them get the icon listener.
                    if (wdfile.isShare(mMyDeviceActivity.getWdApplication()))
                    {
                        // shared files get the plain status
                        status = FileItemView.STATUS_UNCLIP;
                    } else if (clipped == null || clipped.status == GlobalConstant.WdActivityStatus.CANCELED)
                    {
                        status = FileItemView.STATUS_EDIT_UNCLIP;
                    } else
                    {
                        status = FileItemView.STATUS_EDIT_CLIP;
                    }

                    itemView.setClipIconOnClickListener(mOnClickListener);
                } else
                {
                    // Outside edit mode only two states remain and the listener is removed, so a
                    // recycled row cannot keep an edit-mode handler.
                    if (clipped == null || clipped.status == GlobalConstant.WdActivityStatus.CANCELED)
                    {
                        status = FileItemView.STATUS_UNCLIP;
                    } else
                    {
                        status = FileItemView.STATUS_CLIPPED;
                    }

                    itemView.setClipIconOnClickListener(null);
                }

                itemView.setWdFileStatus(status);
                // Selection is matched by full path, so the highlight follows the file rather than
                // its position.
                if (wdfile.fullPath.equals(getSelectedWdFile()))
                {
                    itemView.setBackgroundColor(SELECTED_COLOR);
                } else
                {
                    itemView.setBackgroundColor(UNSELECTED_COLOR);
                }
            }
        } catch (Exception e)
        {
            // Errors are logged with the position, and the row is still returned, possibly only
            // partly filled.
            Log.e(tag, e.getMessage() + " >>> position=" + position, e);
        }
        return itemView;
    }

    public synchronized ReleasableList<WdFile>
            getWdFiles()
    {
        return mWdFiles;
    }

    /**
     * Replaces the list, acquiring the new one and releasing the old one.
     * 
     * @param wdFiles
     */
    public void setWdFiles(
            ReleasableList<WdFile> wdFiles)
    {
        synchronized (this)
        {
            // The old list is kept so it can be released only after the new one has been acquired.
            ReleasableList<WdFile> oldWdFiles = mWdFiles;
            try
            {
                // The listener comes off the old list first so that list's size events stop
                // reaching this adapter.
                removePageListChangeListener(oldWdFiles);
                // The lock is reentrant, so this nested block simply re-enters the one already
                // held.
                synchronized (this)
                {
                    mWdFiles = wdFiles;
                }
                if (mWdFiles != null)
                {
                    // Acquiring before releasing the old list matters when the same list is passed
                    // again: acquire then release leaves its count where it was, instead of
                    // releasing it first.
                    mWdFiles.acquire();
                }
                notifyDataSetChanged(false);
            } finally
            {
                // The finally block reattaches the listener and releases the old list even if the
                // refresh throws.
                addPageListChangeListener(mWdFiles);
                if (oldWdFiles != null)
                {
                    oldWdFiles.release();
                }
            }
        }
    }

    public void
            setWithAnimation(boolean withAnimation)
    {
        // Ends with the flag equal to withAnimation, whatever it held before.
        mWithAnimation.compareAndSet(!withAnimation,
                withAnimation);
    }

    public synchronized String getSelectedWdFile()
    {
        return mSelectedWdFile;
    }

    public void
            setSelectedWdFile(String selectedWdFile)
    {
        synchronized (this)
        {
            mSelectedWdFile = selectedWdFile;
        }
        notifyDataSetChanged(false);
    }

    public int getGridStyle(){ return mGridStyle; }

    public void setGridStyle(int gridStyle){
        mGridStyle = gridStyle;
    }
    
    @Override
    public void onSizeChanged(PageList pageList, int newSize)
    {
        // Events from any list other than the one now held, such as one just replaced, are
        // ignored.
        if (getWdFiles() == pageList)
        {
            Log.d(tag, ">> pageList.newSize >> " + newSize);
            // The refresh is posted to the UI thread, whichever thread reported the size change.
            mMyDeviceActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MyDeviceAdapter.this
                                .notifyDataSetChanged();
                    } catch (Exception e)
                    {
                        Log.i(tag, e.getMessage(), e);
                    }
                }
            });

        }
    }

    private
            void addPageListChangeListener(List<?> List)
    {
        // Only PageList instances carry listeners; other lists and null are skipped.
        if (List != null && List instanceof PageList)
        {
            ((PageList) List)
                    .addPageListChangeListener(this);
        }
    }

    private void removePageListChangeListener(List<?> List)
    {
        if (List != null && List instanceof PageList)
        {
            ((PageList) List)
                    .removePageListChangeListener(this);
        }
    }
}
