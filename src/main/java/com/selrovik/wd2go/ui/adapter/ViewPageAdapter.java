/*
 * Serves a list of fragments as pager pages, can limit how many of them are shown, and titles each
 * page by its fragment's class.
 */
package com.selrovik.wd2go.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.media.fragment.MusicTabFragment;
import com.selrovik.wd2go.media.fragment.PhotoTabFragment;
import com.selrovik.wd2go.media.fragment.VideoTabFragment;
import com.selrovik.wd2go.ui.fragment.FolderListFragment;

import java.util.List;

public class ViewPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    /**
     * -1 means no cap; see getCount.
     */
    private int mMaxCount = -1;
    
    public ViewPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    
    @Override
    public Fragment getItem(int pos) {
        return fragments.get(pos);
    }

    @Override
    public int getCount() {
        // A positive cap replaces the list size; for example, setMaxCount(1) with four fragments
        // shows only the first page, while zero or a negative value shows all of them.
        return (mMaxCount>0) ? mMaxCount:fragments.size();
    }
    
    public void setMaxCount(int count) {
        mMaxCount = count;
    }
    
    public List<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            // -1 marks no match, since resource ids are positive.
            int resId = -1;
            if (fragment instanceof PhotoTabFragment) {
                resId = R.string.photos_short;
            } else if (fragment instanceof MusicTabFragment) {
                resId = R.string.music;
            } else if (fragment instanceof VideoTabFragment) {
                resId = R.string.videos;
            } else if (fragment instanceof FolderListFragment) {
                resId = R.string.device_tab;
            }
            if (resId > 0) {
                return WdFilesApplication.getAppContext().getString(resId);
            }
        }
        // Fragments of other classes, and null entries, fall back to the base class title.
        return super.getPageTitle(position);
    }
}
