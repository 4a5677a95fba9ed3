/*
 * Feeds a list of WdActivity entries to a list view, building one SDCardFileItem row per entry.
 * Each row takes its busy state and its selection from the owning MyDeviceActivity every time it
 * is bound, so selection survives view recycling. The adapter itself holds only the list, the
 * checkbox visibility flag and the checkbox click listener handed to every row. The list is
 * swapped through setWdActivities and read through getWdActivities, both synchronized on the
 * adapter, and notifyDataSetChanged then redraws the rows.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.SDCardFileItem;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class SDCardListAdapter extends BaseAdapter {
    private static final String tag = Log.getTag(SDCardListAdapter.class);
    private List<WdActivity> mWdActivities;
    private MyDeviceActivity mMyDeviceActivity;
    private boolean mIsSelected = false;
    /**
     * Defaults to true, so rows show their checkbox until setShowCheckBox(false) is called; every
     * getView applies the current value.
     */
    private boolean mShowCheckBox = true;
    private View.OnClickListener mOnCheckBoxClickListener;

    public SDCardListAdapter(MyDeviceActivity myDeviceActivity, View.OnClickListener listener) {
        mMyDeviceActivity = myDeviceActivity;
        mOnCheckBoxClickListener = listener;
    }

    @Override
    public int getCount() {
        List<WdActivity> list = getWdActivities();
        if(list == null)
            return 0;
        return list.size();
    }

    /**
     * Retrieve the number of WdActivity entries
     * @return the count, or 0 if the list is empty or null
     */
    public int getFileCount  (){
        int count = 0;
        List<WdActivity> list = getWdActivities();
        // The three tests overlap: a non-null, non-empty list yields its size and anything else
        // yields 0, the same result getCount gives.
        if(list != null && !list.isEmpty() && list.size() != 0) {
            count = list.size();
        }
        return count;
    }

    /**
     * Retrieve the whole WdActivity list
     * @return the list, or null if it is empty or null
     */
    public List<WdActivity>  getFileList() {
        List<WdActivity> list = getWdActivities();
        // Null and empty lists both come back as null, so callers need only a null check before
        // using the result.
        if(list != null && !list.isEmpty() && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public WdActivity getItem(int position) {
        List<WdActivity> list = getWdActivities();
        if(list == null)
            return null;
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on recycled views having been created here as SDCardFileItem.
        SDCardFileItem v = (SDCardFileItem) convertView;
        try {
            if (v == null)
                v = new SDCardFileItem(mMyDeviceActivity);

            WdActivity activity = getItem(position);
            v.setWdActivity(activity, mMyDeviceActivity.isListBusy(), mOnCheckBoxClickListener);
            // Selection is read from the activity on every bind, because a recycled row would
            // otherwise keep the state of the entry it showed before.
            v.setSelected(mMyDeviceActivity.isSDCardFileSelected(activity));// back to old selected status after page is recontent
            v.showCheckBox(mShowCheckBox);
        } catch (Exception e) {
            // A failure while binding is logged and the row is returned in whatever state it
            // reached.
            Log.e(tag, e.getMessage(), e);
        }
        return v;
    }

    /**
     * @return the wdActivities
     */
    public synchronized List<WdActivity> getWdActivities() {
        return mWdActivities;
    }

    /**
     * @param wdActivities the wdActivities to set
     */
    public synchronized void setWdActivities(List<WdActivity> wdActivities) {
        mWdActivities = wdActivities;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public void setShowCheckBox(boolean show) {
        mShowCheckBox = show;
    }
}
