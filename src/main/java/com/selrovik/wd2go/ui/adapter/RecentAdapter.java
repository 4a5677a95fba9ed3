/*
 * Shows the current device's recent entries as FileItemView rows, loaded by an AsyncLoader built
 * in the constructor and started through loadData. The background step fetches the recents, sorts
 * them and reads whether the configuration forces professional mode. The post step stores the
 * list, sets the title to the device name and, on tablets, can reshow a context menu after
 * rotation. getCount caps the rows unless professional mode is on, and getItem and getView respect
 * that cap.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFilesManager;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Recent;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecentAdapter extends BaseAdapter
{
    private static final String tag = Log.getTag(RecentAdapter.class);

    private List<Recent> mRecents;
    private final AtomicBoolean mWithAnimation = new AtomicBoolean(false);
    private AsyncLoader<Recent, Integer, List<Recent>> mLoader;
    private boolean isProfessional;
    private MyDeviceActivity mMyDeviceActivity;
    private View.OnClickListener mOnClickListener;
    /**
     * Row limit applied by getCount unless professional mode is forced; setCount changes it.
     */
    private int mRecentCount = 10;
    /**
     * Set by setIsRoted and read once the loader finishes, to decide whether to reshow the context
     * menu.
     */
    private boolean isRoted = false;

    public RecentAdapter(MyDeviceActivity activity,
            View.OnClickListener iconClickListener)
    {
        mMyDeviceActivity = activity;
        mOnClickListener = iconClickListener;
        mLoader = new AsyncLoader<Recent, Integer, List<Recent>>(
                mMyDeviceActivity) {
            private WdFilesManager mWdFilesManager;

            @Override
            protected List<Recent>
                    doInBackground(Recent... params)
            {
                List<Recent> recents = null;
                try
                {
                    // The manager is kept in a field so that onPostExecute can read the current
                    // device from it.
                    mWdFilesManager = mMyDeviceActivity
                            .getWdFilesManager();
                    recents = mWdFilesManager.getRecents();
                    // Sorted before returning, so rows appear in the order given by
                    // currentRecentComparator.
                    CompareUtils.sort(recents,
                            CompareUtils.currentRecentComparator);
                    isProfessional = mMyDeviceActivity
                            .getWdFilesManager().getConfiguration().forceProfessional;
                } catch (Exception e)
                {
                    // On failure the error is wrapped and shown; if getRecents itself threw, null
                    // comes back and onPostExecute leaves the list unchanged.
                    Log.e(tag, e.getMessage(), e);
                    ResponseException re = new ResponseException(e);
                    mMyDeviceActivity.showResponseError(re);
                }

                return recents;
            }

            @Override
            protected void
                    onPostExecute(List<Recent> result)
            {
                // A non-null result means getRecents ran, so mWdFilesManager was assigned during
                // this run.
                if (result != null)
                {
                    setRecents(result);
                    mMyDeviceActivity.setTitle(mWdFilesManager.getCurrentDevice().deviceName);
                    // reshow the context menu after rotation.
                    if (!mMyDeviceActivity.isPhone())
                    {
                        // Only on non-phone devices, after a rotation and in list view, is the
                        // long-pressed item's context menu shown again.
                        if (isRoted && !mMyDeviceActivity.getIsGridView())
                        {
                            mMyDeviceActivity.reShowContentMenu(mMyDeviceActivity.getmLongSelectedItemId(),
                                    mMyDeviceActivity.getmLongSelectedPosition());
                        }
                    }
                }
                super.onPostExecute(result);
            }
        };
    }

    public void loadData()
    {
        mLoader.execute();
    }

    public void setIsRoted(boolean isRoted)
    {
        this.isRoted = isRoted;
    }

    @Override
    public int getCount()
    {
        int count;
        List<Recent> recents = getRecents();
        if (recents == null)
        {
            count = 0;
        }
        else
        {
            count = recents.size();
            // With the default limit of 10 and 25 recents, a non-professional user sees 10 rows,
            // while forced professional mode shows all 25.
            if (isProfessional == false && count > mRecentCount) {
                count = mRecentCount;
            }
        }
        return count;
    }
    
    public void setCount(int limitcount)
    {
        mRecentCount = limitcount;
    }

    @Override
    public Recent getItem(int pos)
    {
        List<Recent> recents = getRecents();
        // Positions are checked against getCount, so entries beyond the limit return null just
        // like out-of-range ones.
        return recents == null ? null
                : (pos < 0 || pos >= getCount() ? null : recents.get(pos));
    }

    @Override
    public long getItemId(int pos)
    {
        return 0;
    }

    @Override
    public View getView(int position, View changeView, ViewGroup viewGroup)
    {
        // a recycled view may be the plain placeholder view
        FileItemView itemView = changeView instanceof FileItemView
                ? (FileItemView) changeView : null;
        try
        {
            Recent recent = getItem(position);
            if (recent == null)
            {
                // A missing entry, including one past the count limit, yields a bare View instead
                // of a FileItemView.
                return new View(mMyDeviceActivity);
            }
            if (itemView == null || !(itemView instanceof FileItemView))
            {
                itemView = new FileItemView(mMyDeviceActivity);
            }
            itemView.setRecent(recent);
            Clipped clipped = recent.getClipped();
            int status;
            // The status passed to setStatus is 0 when there is no clip or its status is -1, and 1
            // otherwise.
            if (clipped == null || clipped.status == -1)
            {
                status = 0;
            }
            else
            {
                status = 1;
            }
            // Recent rows never get a clip-icon listener.
            itemView.setClipIconOnClickListener(null);
            itemView.setStatus(status, false);

        } catch (Exception e)
        {
            Log.e(tag, e.getMessage() + " >> position-->"
                    + position, e);
        }
        return itemView;
    }

    public synchronized List<Recent>
            getRecents()
    {
        return mRecents;
    }

    public synchronized void setRecents(
            List<Recent> recents)
    {
        this.mRecents = recents;
        // The list is stored even while the activity is inactive, but the refresh waits for a
        // later notify.
        if (mMyDeviceActivity.getActived())
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        notifyDataSetChanged(false);
    }

    public void
            notifyDataSetChanged(boolean withAnimation)
    {
        if (mMyDeviceActivity.getActived())
        {
            // Skipped while inactive, so neither the flag nor the views change until a later
            // refresh.
            mWithAnimation.set(withAnimation);
            super.notifyDataSetChanged();
        }
    }

    public void setWithAnimation(boolean withAnimation)
    {
        // Because the flag is boolean, this leaves it equal to withAnimation whatever it held
        // before.
        mWithAnimation.compareAndSet(!withAnimation,
                withAnimation);
    }
}
