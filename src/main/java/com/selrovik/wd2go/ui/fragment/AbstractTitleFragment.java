package com.selrovik.wd2go.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.util.Log;

/**
 * Base title-bar fragment. The button view fields are never assigned in this class, so code
 * outside it must set them before they are shown or hidden.
 */
public abstract class AbstractTitleFragment extends Fragment implements View.OnClickListener {
    
    static final String tag = Log.getTag(AbstractTitleFragment.class);
    
    AbstractFragmentActivity mActivity;
    
    public View mBackLayout;
    
    //------Share button---------
    public View mShareLayout;
    //------------Menu button------
    public View mMenuLayout;
    //---------Info button----
    public View mInfoLayout;
    
    //------------Title text-----------
    TextView mTitle;
    
    //---------Title text resource id--------
    int mTitleId = -1;
    
    //----------Show back button or not----------
    public boolean mShowBack = false;
    
    //------------Show menu or not-------------
    public boolean mShowMenu = false;
    
    /**
     * Initialize with no title and back, menu button.
     * @param activity
     */
    public void init(AbstractFragmentActivity activity) {
        this.mActivity = activity;
    }
    
    /**
     * Initialize with title, but no back and menu button.
     * @param activity
     * @param titleId
     */
    public void init(AbstractFragmentActivity activity, int titleId) {
        this.mActivity = activity;
        this.mTitleId = titleId;
        
    }
    
    /**
     * Initialize with title and back, menu button.
     * @param activity
     * @param titleId
     * @param showBack
     * @param showMenu
     */
    public void init(AbstractFragmentActivity activity, int titleId, boolean showBack, boolean showMenu){
        // The init overloads only store values. The title is applied in onActivityCreated.
        this.mActivity = activity;
        this.mTitleId = titleId;
        this.mShowBack = showBack;
        this.mShowMenu = showMenu;
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Replaces any activity passed to init with the host activity. The host must be an
        // AbstractFragmentActivity, or the cast throws.
        this.mActivity = (AbstractFragmentActivity)getActivity();
        
        // A title id of -1 means no title is set.
        if (mTitleId != -1) {
            setTitle(mTitleId);
        }
    }
    
    /**
     * Set the string for text.
     * @param text
     */
    public void setTitle(String text) {
        // A missing title view or null text is ignored.
        if (mTitle != null && text != null) {
            mTitle.setText(text);
        }
    }
    
    /**
     * Set text from string resource id.
     * @param resId
     */
    public void setTitle(int resId) {
        // mActivity must already be set, from init or onActivityCreated.
        String title = mActivity.getString(resId);
        setTitle(title);
    }

    /**
     * Show or hide title.
     * @param show
     */
    public void showTitle(boolean show) {
        showView(mTitle, show);
    }

    /**
     * Show or hide view.
     * @param show
     */
    public void showView(View view, boolean show) {
        // Until an activity is known, show and hide requests are dropped.
        if (mActivity == null) {
            return;
        }        
        int visibility = show ? View.VISIBLE : View.GONE;
        mActivity.setVisibility(view, visibility);
    }

    /**
     * Show or hide back button.
     * @param show
     */
    public void showBack(boolean show) {
        showView(mBackLayout, show);
    }
    
    /**
     * Show or hide menu button. The info button is always hidden.
     * @param show
     */
    public void showMenu(boolean show) { 
        // The menu and info buttons are never visible together. Each one hides the other.
        showView(mMenuLayout, show);
        showView(mInfoLayout,false);
    }
    
    /**
     * Show info button.
     */
    public void showInfo(){
        showView(mInfoLayout,true);
        showView(mMenuLayout,false);
    }
    
    @Override
    public void onClick(View v) {
        // Clicks are forwarded to the activity by view id. Unknown ids are ignored.
        int id = v.getId();
        switch (id) {
    	case R.id.title_info_button:
    		if (mActivity != null) mActivity.onInfoClick();
    		break;
    	case R.id.menu_layout:
    		if (mActivity != null) mActivity.onMenuClick();
    		break;
    	case R.id.share_layout:
    		if (mActivity != null) mActivity.onShareClick();
    		break;
    	case R.id.back_layout:
    		if (mActivity != null) mActivity.onBackClick();
    		break;
    	}
    }

    /**
     * Handle click on back button.
     */
    public void onBackClick() {
        if (mActivity != null) {
            mActivity.onBackClick();
        }
    }
}
