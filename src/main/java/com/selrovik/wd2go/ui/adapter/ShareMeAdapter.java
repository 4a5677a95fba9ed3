/*
 * Shows shared activities in a sticky-header list, with a header naming each entry's device.
 * getHeaderId turns the device's orionDeviceId into a number, so neighbouring rows from the same
 * device share one header. setActivities swaps in a new list and redraws only when it differs from
 * the current one, and ShareItemView draws the rows.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.ShareItemView;
import com.selrovik.wd2go.util.Log;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ShareMeAdapter extends BaseAdapter implements StickyListHeadersAdapter{
    private static final String tag = Log.getTag(LocalAdapter.class);
    private MyDeviceActivity mMyDeviceActivity;
    
    private List<WdActivity> mWdShareList;
    
    public ShareMeAdapter(MyDeviceActivity mdaContext) {
        super();
        mMyDeviceActivity = mdaContext;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty.
        List<WdActivity> acticityList = getWdActivityList();
        return (acticityList==null) ? 0:acticityList.size();
    }
    
    @Override
    public WdActivity getItem(int pos) {
        List<WdActivity> acticityList = getWdActivityList();
        return (acticityList==null) ? null:acticityList.get(pos);
    }
    
    
    /**
     * Returns the last row whose id equals the argument; rows with a null id are skipped, and a
     * null or empty list gives null.
     */
    private WdActivity findClippedItem(String fullPath) {
        if (mWdShareList == null || mWdShareList.isEmpty()) {
            return null;
        }
        WdActivity clipped = null;
        for (WdActivity file : mWdShareList) {
            if (file.id != null && file.id.equals(fullPath)) {
                clipped = file;
            }
        }
        return clipped;
    }
    
    @Override
    public View getView(int pos, View view, ViewGroup viewGruop) {
        // Reuses a recycled ShareItemView when one is given.
        ShareItemView shareItemView = (ShareItemView)view;
        
        try {
            if (shareItemView == null) {
                shareItemView = new ShareItemView(mMyDeviceActivity);
            }
            
            WdActivity wdActivity = getItem(pos);
            // An empty position still returns a reset view.
            if (wdActivity == null) {
                Log.i(tag, "clipped wdfile is null for position:" + pos);
                shareItemView.reset();
                return shareItemView;
            }
            shareItemView.setWdActivity(wdActivity);
            shareItemView.showTypeIcon();
        } catch (Exception e) {
            // Binding failures are logged and the view is still returned.
            Log.e(tag, e.getMessage(), e);
        }
        return shareItemView;
    }

    
    public synchronized List<WdActivity> getWdActivityList() {
        return mWdShareList;
    }

        
    public synchronized void setActivities(List<WdActivity> wdShareList) {
        boolean isSame = false;
        
        // The list counts as unchanged when the sizes match and each new element is already in the
        // current list by equals, order ignored; then the old list is kept and no redraw happens.
        if(mWdShareList!=null&&wdShareList!=null&&mWdShareList.containsAll(wdShareList)
        		&& mWdShareList.size() == wdShareList.size()) {
            isSame = true;
        }
        
        if(!isSame) {
            mWdShareList = wdShareList;
            notifyDataSetChanged();        
        }
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = null;
        try {
            // Reuses the recycled header only if it is a TextView; otherwise a new one is
            // inflated.
            if (convertView != null && convertView instanceof TextView) {
                header = (TextView) convertView;
            } else {
                header = (TextView) mMyDeviceActivity.getLayoutInflater().inflate(R.layout.share_list_header, null);
            }
            WdActivity wdActivity = getItem(position);
            Device device =  wdActivity.getDevice();
            
            // The header text is the device name of the row at position; failures are logged and
            // the header is still returned.
            header.setText(device.getDeviceName(mMyDeviceActivity));
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        WdActivity wdActivity = getItem(position);
        // The header id is orionDeviceId parsed as a long, so rows from the same device group
        // under one header.
        long id = Long.parseLong(wdActivity.getDevice().orionDeviceId);
        Log.i(tag, "get headerid-->>"+id);
        return id;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }
    
    
}
