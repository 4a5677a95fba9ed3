/*
 * Feeds clipped entries of the device screen to FileItemView rows. The list, the current entry and
 * the selected id are guarded by the adapter's lock, and the selected id decides each row's
 * background. Each refresh is routed through notifyDataSetChanged(boolean), which does nothing
 * while the activity reports itself inactive.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClippedAdapter extends BaseAdapter {
    private static final String tag = Log.getTag(ClippedAdapter.class);

    private List<Clipped> mClippeds;
    private Clipped mCurrentClipped;
    private String mSelectClipped;
    /**
     * Zero is a fully transparent color int, so unselected rows show whatever lies behind them.
     */
    private int UNSELECTED_COLOR = 0;
    private int SELECTED_COLOR;

    private MyDeviceActivity mMyDeviceActivity;
    private View.OnClickListener mOnClickListener;

    private final AtomicBoolean mWithAnimation = new AtomicBoolean(false);

    /**
     * Starts true, so the first getTabChangeLoad call after construction reports a change.
     */
    private boolean mChanged = true;
    public int mGridStyle = 0;

    public ClippedAdapter(MyDeviceActivity activity,
                          View.OnClickListener iconClickListener) {
        this.SELECTED_COLOR = activity.getResources().getColor(R.color.background_selected);
        mMyDeviceActivity = activity;
        mOnClickListener = iconClickListener;
    }

    @Override
    public int getCount() {
        List<Clipped> clippeds = getClippeds();
        return clippeds == null ? 0 : clippeds.size();
    }

    @Override
    public Clipped getItem(int pos) {
        List<Clipped> clippeds = getClippeds();
        return clippeds == null ? null : clippeds.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup viewGroup) {

        FileItemView itemView = (FileItemView) oldView;
        try {
            // A recycled view is reused only if it was built for the current grid style; otherwise
            // a new FileItemView replaces it, which is how a setGridStyle change reaches existing
            // rows.
            if(itemView == null){
                itemView = new FileItemView(mMyDeviceActivity, mGridStyle);
            }else{
                if(itemView.getGridStyle() != mGridStyle)
                    itemView = new FileItemView(mMyDeviceActivity, mGridStyle);
            }
            Clipped clipped = getItem(position);
            if (clipped == null) {
                Log.i(tag, "clipped wdfile is null for position:" + position);
                // A missing entry resets the row so a recycled view does not keep the previous
                // entry's content.
                itemView.reset(mMyDeviceActivity.getEditEnable());
            } else {
                itemView.setClipped(clipped.toWdActivity(), mMyDeviceActivity.isListBusy(), mMyDeviceActivity.getEditEnable());

                int status = FileItemView.STATUS_CLIPPED;
                // In edit mode the clip icon gets the listener; otherwise it is cleared so a
                // recycled row does not keep a handler from edit mode.
                if ( mMyDeviceActivity.getEditEnable() ) {
                    status = FileItemView.STATUS_EDIT_CLIP;
                    itemView.setClipIconOnClickListener(mOnClickListener);
                } else {
                    itemView.setClipIconOnClickListener(null);
                }

                itemView.setWdFileStatus(status);
                // With no selection getSelectedClipped is null and equals returns false, so every
                // row gets the unselected color.
                if (clipped.id.equals(getSelectedClipped())) {
                    itemView.setBackgroundColor(SELECTED_COLOR);
                } else {
                    itemView.setBackgroundColor(UNSELECTED_COLOR);
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return itemView;
    }

    public synchronized List<Clipped> getClippeds() {
        return mClippeds;
    }

    public synchronized void setClippeds(List<Clipped> clipped) {
        this.mClippeds = clipped;
        notifyDataSetChanged();
    }

    public synchronized Clipped getCurrentClipped() {
        return mCurrentClipped;
    }

    public synchronized void setCurrentClipped(Clipped clipped) {
        this.mCurrentClipped = clipped;
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    public void setTabChangeLoad(boolean needLoad) {
        mChanged = needLoad;
    }

    /**
     * Read-and-clear: returns the flag and resets it, so two calls in a row give true then false
     * until setTabChangeLoad(true) is called again.
     */
    public boolean getTabChangeLoad() {
        boolean changed = mChanged;
        mChanged = false;
        return changed;
    }

    public void notifyDataSetChanged(boolean withAnimation) {
        // While the activity is inactive neither the flag nor the views are updated; the change
        // appears only on a later refresh.
        if (mMyDeviceActivity.getActived()) {
            mWithAnimation.set(withAnimation);
            super.notifyDataSetChanged();
        }
    }

    public synchronized String getSelectedClipped() {
        return mSelectClipped;
    }

    public void setSelectedClipped(String selectedClipped) {
        // The lock covers only the assignment; the refresh runs outside it.
        synchronized (this) {
            this.mSelectClipped = selectedClipped;
        }
        notifyDataSetChanged(false);
    }

    public int getGridStyle(){ return mGridStyle; }

    public void setWithAnimation(boolean withAnimation) {
        // Because the flag is boolean, this compare-and-set always ends with the flag equal to
        // withAnimation, whichever value it held before.
        mWithAnimation.compareAndSet(!withAnimation, withAnimation);
    }

    public void setGridStyle(int gridStyle){
        // Does not refresh by itself; existing rows are rebuilt as getView meets them.
        mGridStyle = gridStyle;
    }
}
