/*
 * Base fragment for a title bar that stores its host activity, a title string resource and back
 * and menu flags. These are usually set through one of the init overloads before the fragment is
 * attached. Once the activity exists, onActivityCreated takes it from getActivity and shows the
 * title if a title id was given.
 */
package com.selrovik.android.korraonboarding.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selrovik.android.domain.util.Log;
import com.selrovik.android.korraonboarding.view.activity.AbstractFragmentActivity;

public abstract class AbstractTitleFragment extends Fragment implements View.OnClickListener {

    static final String tag = Log.getTag(AbstractTitleFragment.class);
    AbstractFragmentActivity mActivity;    
    TextView mTitle;
    /**
     * -1 means no title was configured, so onActivityCreated skips setTitle.
     */
    int mTitleId = -1;
    public View mBackLayout, mMenuLayout, mShareLayout;
    public boolean mShowBack = false;
    public boolean mShowMenu = false;
    
    public void init(AbstractFragmentActivity activity) {
        mActivity = activity;
    }

    public void init(AbstractFragmentActivity activity, int titleId) {
        mActivity = activity;
        mTitleId = titleId;
    }
    
    public void init(AbstractFragmentActivity activity, int title, boolean back, boolean menu) {
        mActivity = activity;
        mTitleId = title;
        mShowBack = back;
        mShowMenu = menu;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (AbstractFragmentActivity)getActivity();
        if(mTitleId != -1){
            setTitle(mTitleId);
        }
    }
    
    public void setTitle(String t){
        // Has no effect until mTitle has been set, and ignores null text.
        if(mTitle != null && t != null){
            mTitle.setText(t);
        }
    }
    
    public void setTitle(int id){
        // Needs mActivity, which init or onActivityCreated sets, to resolve the string resource.
        setTitle(mActivity.getString(id));
    }
    
    public void showTitle(boolean show){
    	showView(mTitle, show);
    }
    
    public void showView(View v, boolean show){
    	if (mActivity == null) return;
    }
    
    public void showBack(boolean b){
        showView(mBackLayout, b);
    }
    
    public void showMenu(boolean b){
        showView(mMenuLayout, b);
    }

    
    public void showInfo() {
    	showView(mMenuLayout, false);
    }
     
}
