/*
 * Builds a title bar that shows cancel, continue and EULA labels, and registers this fragment as
 * the click listener for its back, menu and info-button controls. The views are looked up in
 * onCreateView, and the setters do nothing until then. Show and hide requests go through the host
 * activity captured in onCreate.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.fragment.AbstractTitleFragment;
import com.selrovik.wd2go.util.Log;

public class AvatarTitleBarFragment extends AbstractTitleFragment implements View.OnClickListener{
    final static String tag = Log.getTag(AvatarTitleBarFragment.class);
    TextView mLeftTitle = null;
    TextView mRightTitle = null;
    TextView mTitle = null;
    
    /**
     * Set in onCreate; while it is null, showView and showTitle do nothing.
     */
    AbstractFragmentActivity mActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AbstractFragmentActivity, or this cast throws a ClassCastException
        // during onCreate.
        mActivity = (AbstractFragmentActivity)getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.avatar_title_bar_fragment, null);
            mBackLayout = view.findViewById(R.id.back_layout);
            mBackLayout.setOnClickListener(this);
            
            mMenuLayout = view.findViewById(R.id.menu_layout);
            mMenuLayout.setOnClickListener(this);
            
            mInfoLayout = view.findViewById(R.id.title_info_layout);
            // Only the button inside the info layout gets the click listener, not the layout
            // itself.
            mInfoLayout.findViewById(R.id.title_info_button).setOnClickListener(this);

            
            mLeftTitle = (TextView)view.findViewById(R.id.left_title);
            mRightTitle = (TextView)view.findViewById(R.id.right_title);
            mTitle = (TextView)view.findViewById(R.id.title);
            // These are the default labels; setTitle, setLeft and setRight replace them later.
            mLeftTitle.setText(R.string.cancel);
            mRightTitle.setText(R.string.upload_continue);
            mTitle.setText(R.string.eula);
            
            if (mRightTitle != null) {
                mRightTitle.setSelected(true);
            }
            
            return view;
        } catch(Exception e) {
            Log.e(tag, "onCreateView()", e);  
        }
        
        return null;
    }

    @Override
    public void setTitle(String title) {
        // A null title is ignored rather than clearing the text, and calls made before
        // onCreateView are ignored too.
        if (mTitle != null && title != null) {
            mTitle.setText(title);
        }
    }
    
    public void setLeft(String title) {
        if (mLeftTitle != null && title != null) {
            mLeftTitle.setText(title);
        }
    }
    
    public void setRight(String title) {
        if (mRightTitle != null && title != null) {
            mRightTitle.setText(title);
        }
    }
    
    @Override
    public void showTitle(boolean show) {
        showView(mTitle, show);
    }
    
    @Override
    public void showView(View view, boolean show) {
        if (mActivity != null) {
            int visibility = show ? View.VISIBLE : View.GONE;       
            mActivity.setVisibility(view, visibility);   
        }
    }
}
