/*
 * Drives an Android bottom bar that has two rows: a main row of three tabs and an edit row whose
 * content depends on the selected tab. The constructor looks up every child view, registers itself
 * as the click listener and selects tab 0. The selected tab lives only in each tab view's Boolean
 * tag. setCurrentTab writes that tag and isCloudTab, isDownloadTab and isActivityTab read it, so
 * showEditTab and onClick act on whatever setCurrentTab last wrote. Clicks become integer keys
 * passed to the owning MyDeviceActivity, while moveEditTab pages the cloud edit row's flipper and
 * keeps its page indicator in step.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

/**
 * Holds view references only. Every view comes from the bottomBar passed to the constructor, so
 * that view must contain main_tab and edit_tab with all the child ids looked up below.
 */
public class BottomBar implements View.OnClickListener
{
    /**
     * Sentinel in onClick meaning the clicked view id matched no case, so nothing is forwarded to
     * the activity.
     */
    private static final int INVALID_VALUE = -1;
    public static final int SWIPE_MIN_DISTANCE = 70;

    /**
     * Item indices for moveEditTab. They are also used as child indices of the cloud edit flipper
     * and as the indicator's current item, so 0 is the first page and 1 the second.
     */
    public static final int PREVIOUS_EDIT_TAB = 0;
    public static final int NEXT_EDIT_TAB = 1;

    private MyDeviceActivity mActivity;
   
    /**
     * Each of these four animations is loaded once and reused, both for swapping the main and edit
     * rows and for paging the cloud edit flipper.
     */
    private Animation mSlideLeftIn;
    private Animation mSlideLeftOut;
    private Animation mSlideRightIn;
    private Animation mSlideRightOut;

    private View mBottombar;

    /**
     * showMainTab and showEditTab swap these two rows, hiding one with GONE as they show the
     * other.
     */
    private View mMainTab;
    private View mEditTab;

    // Tab on main tab
    private View mCloudTab;
    private View mDownloadsTab;
    private View mActivityTab;

    private View mCloudTabIcon;
    private TextView mCloudTabTitle;
    private View mDownloadsTabIcon;
    private TextView mDownloadsTabTitle;
    private View mActivityTabIcon;
    private TextView mActivityTabTitle;

    // Tab on edit tab

    // Edit mode of Cloud Tab
    private BottomBarLayout mCloudEditTab;

    // Edit mode of Downloads Tab
    private View mDownloadsEditTab;

    // Edit mode of Activity Tab
    private View mActivityEditTab;

    /**
     * The cloud edit row is split over pages in this flipper. The indicator learns of page changes
     * only through moveEditTab.
     */
    private CustomViewFlipper mCloudEditViewFlipper;
    private BottomBarPageIndicator mCloudEditPageIndicator;

    private View mCloudEditDownload;
    private View mCloudEditEMail;
    private View mCloudEditMove;
    private View mCloudEditCopy;
    private View mCloudEditDelete;
    private View mCloudEditRename;

    /**
     * Icons and titles are kept apart from their buttons so enableBottomButton can grey them out
     * along with the button itself.
     */
    private View mCloudEditDownloadIcon;
    private View mCloudEditEMailIcon;
    private View mCloudEditMoveIcon;
    private View mCloudEditCopyIcon;
    private View mCloudEditDeleteIcon;
    private View mCloudEditRenameIcon;

    private TextView mCloudEditDownloadTitle;
    private TextView mCloudEditEMailTitle;
    private TextView mCloudEditMoveTitle;
    private TextView mCloudEditCopyTitle;
    private TextView mCloudEditDeleteTitle;
    private TextView mCloudEditRenameTitle;

    private View mDownloadEditEMail;
    private View mDownloadEditUpload;
    private View mDownloadEditDelete;
    private View mDownloadEditRename;

    private View mDownloadEditEMailIcon;
    private View mDownloadEditUploadIcon;
    private View mDownloadEditDeleteIcon;
    private View mDownloadEditRenameIcon;

    private TextView mDownloadEditEMailTitle;
    private TextView mDownloadEditUploadTitle;
    private TextView mDownloadEditDeleteTitle;
    private TextView mDownloadEditRenameTitle;

    private View mActivityEditDelete;
    private View mActivityEditDeleteIcon;
    private TextView mActivityEditDeleteTitle;

    /**
     * Lookups run in nesting order because each search starts from a view found earlier, for
     * example the edit panels inside mEditTab. setCurrentTab(0) comes last because it needs every
     * tab icon and title assigned.
     */
    public BottomBar(MyDeviceActivity activity, View bottomBar)
    {
        this.mActivity = activity;

        mSlideLeftIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right_out);

        mBottombar = bottomBar;

        mMainTab = mBottombar.findViewById(R.id.main_tab);
        mEditTab = mBottombar.findViewById(R.id.edit_tab);

        mCloudTab = mMainTab.findViewById(R.id.cloud_tab);
        mCloudTab.setOnClickListener(this);
        mDownloadsTab = mMainTab.findViewById(R.id.downloads_tab);
        mDownloadsTab.setOnClickListener(this);
        mActivityTab = mMainTab.findViewById(R.id.activity_tab);
        mActivityTab.setOnClickListener(this);

        mCloudTabIcon = mCloudTab.findViewById(R.id.cloud_tab_icon);
        mCloudTabTitle = (TextView) mCloudTab.findViewById(R.id.cloud_tab_title);
        mDownloadsTabIcon = mDownloadsTab.findViewById(R.id.downloads_tab_icon);
        mDownloadsTabTitle = (TextView) mDownloadsTab.findViewById(R.id.downloads_tab_title);
        mActivityTabIcon = mActivityTab.findViewById(R.id.activity_tab_icon);
        mActivityTabTitle = (TextView) mActivityTab.findViewById(R.id.activity_tab_title);

        // Tab on edit tab
        mCloudEditTab = (BottomBarLayout) mEditTab.findViewById(R.id.cloud_edit_tab);
        // Gives the layout a reference back to this bar before any of its children are looked up.
        mCloudEditTab.setBottomBar(this);
        mCloudEditTab.setVisibility(View.VISIBLE);
      
        mDownloadsEditTab = mEditTab.findViewById(R.id.downloads_edit_tab);

        mActivityEditTab = mEditTab.findViewById(R.id.activity_edit_tab);

        // Edit mode of Cloud Tab
        mCloudEditViewFlipper = (CustomViewFlipper) mCloudEditTab.findViewById(R.id.cloud_edit_tab_flipper);
        mCloudEditPageIndicator = (BottomBarPageIndicator) mCloudEditTab.findViewById(R.id.cloud_edit_tab_indicator);
        // The indicator starts on page 0 of 2 and stays shown, since auto-hide is turned off.
        mCloudEditPageIndicator.setActivity(mActivity);
        mCloudEditPageIndicator.setBottomBar(this);
        mCloudEditPageIndicator.setAutoHide(false);
        mCloudEditPageIndicator.setCurrentItem(0);
        mCloudEditPageIndicator.setItems(2);
        mCloudEditPageIndicator.show();

        mCloudEditDownload = mCloudEditTab.findViewById(R.id.cloud_edit_tab_download);
        mCloudEditDownload.setOnClickListener(this);
        mCloudEditEMail = mCloudEditTab.findViewById(R.id.cloud_edit_tab_email);
        mCloudEditEMail.setOnClickListener(this);
        mCloudEditMove = mCloudEditTab.findViewById(R.id.cloud_edit_tab_move);
        mCloudEditMove.setOnClickListener(this);
        mCloudEditCopy = mCloudEditTab.findViewById(R.id.cloud_edit_tab_copy);
        mCloudEditCopy.setOnClickListener(this);
        mCloudEditDelete = mCloudEditTab.findViewById(R.id.cloud_edit_tab_delete);
        mCloudEditDelete.setOnClickListener(this);
        mCloudEditRename = mCloudEditTab.findViewById(R.id.cloud_edit_tab_rename);
        mCloudEditRename.setOnClickListener(this);

        mCloudEditDownloadIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_download_icon);
        mCloudEditEMailIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_email_icon);
        mCloudEditMoveIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_move_icon);
        mCloudEditCopyIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_copy_icon);
        mCloudEditDeleteIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_delete_icon);
        mCloudEditRenameIcon = mCloudEditTab.findViewById(R.id.cloud_edit_tab_rename_icon);

        mCloudEditDownloadTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_download_title);
        mCloudEditEMailTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_email_title);
        mCloudEditMoveTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_move_title);
        mCloudEditCopyTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_copy_title);
        mCloudEditDeleteTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_delete_title);
        mCloudEditRenameTitle = (TextView) mCloudEditTab.findViewById(R.id.cloud_edit_tab_rename_title);

        // Edit mode of Downloads Tab
        mDownloadEditEMail = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_email);
        mDownloadEditEMail.setOnClickListener(this);
        mDownloadEditUpload = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_upload);
        mDownloadEditUpload.setOnClickListener(this);
        mDownloadEditDelete = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_delete);
        mDownloadEditDelete.setOnClickListener(this);
        mDownloadEditRename = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_rename);
        mDownloadEditRename.setOnClickListener(this);

        mDownloadEditEMailIcon = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_email_icon);
        mDownloadEditUploadIcon = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_upload_icon);
        mDownloadEditDeleteIcon = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_delete_icon);
        mDownloadEditRenameIcon = mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_rename_icon);

        mDownloadEditEMailTitle = (TextView) mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_email_title);
        mDownloadEditUploadTitle = (TextView) mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_upload_title);
        mDownloadEditDeleteTitle = (TextView) mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_delete_title);
        mDownloadEditRenameTitle = (TextView) mDownloadsEditTab.findViewById(R.id.downloads_edit_tab_rename_title);

        // Edit mode of Activity Tab
        mActivityEditDelete = mActivityEditTab.findViewById(R.id.activity_edit_tab_delete);
        mActivityEditDelete.setOnClickListener(this);
        mActivityEditDeleteIcon = mActivityEditTab.findViewById(R.id.activity_edit_tab_delete_icon);
        mActivityEditDeleteTitle = (TextView) mActivityEditTab.findViewById(R.id.activity_edit_tab_delete_title);

        // Default set the cloud tab selected
        this.setCurrentTab(0);
    }

    public View getActivityTabView()
    {
        return mActivityTab;
    }

    /**
     * Hides the edit row and shows the main row. Each visibility check stops a repeated call from
     * replaying the slide animation on a row that is already in place.
     */
    public void showMainTab()
    {
        if (mEditTab.getVisibility() != View.GONE)
        {
            mEditTab.startAnimation(mSlideLeftOut);
            mEditTab.setVisibility(View.GONE);
            
        }

        if (mMainTab.getVisibility() != View.VISIBLE)
        {
            mMainTab.startAnimation(mSlideLeftIn);
            mMainTab.setVisibility(View.VISIBLE);
        
        }
    }

    /**
     * Show the edit tab
     */
    public void showEditTab()
    {
        // Mirror of showMainTab using the right-hand slide animation pair.
        if (mMainTab.getVisibility() != View.GONE)
        {
            mMainTab.startAnimation(mSlideRightOut);
            mMainTab.setVisibility(View.GONE);
           
        }

        if (mEditTab.getVisibility() != View.VISIBLE)
        {
            mEditTab.startAnimation(mSlideRightIn);
            mEditTab.setVisibility(View.VISIBLE);
       
        }

        // Only the edit panel that matches the selected tab is left visible. If no tab tag is
        // true, none of these branches runs and the panels keep their previous visibility.
        if (isCloudTab())
        {
            mDownloadsEditTab.setVisibility(View.GONE);
            mActivityEditTab.setVisibility(View.GONE);
            mCloudEditTab.setVisibility(View.VISIBLE);
           
        }
        else if (isDownloadTab())
        {
            mCloudEditTab.setVisibility(View.GONE);
            mActivityEditTab.setVisibility(View.GONE);
            mDownloadsEditTab.setVisibility(View.VISIBLE);
           
        }
        else if (isActivityTab())
        {
            mCloudEditTab.setVisibility(View.GONE);
            mDownloadsEditTab.setVisibility(View.GONE);
            mActivityEditTab.setVisibility(View.VISIBLE);
        }
    }

   

    /**
     * Call when a button of bottombar be clicked
     */
    @Override
    public void onClick(View v)
    {
        // Stays INVALID_VALUE for any view id not listed below, and the click is then ignored.
        int key = INVALID_VALUE;

        // 0-2 are the main tabs, larger values are the edit buttons
        switch (v.getId())
        {
            case R.id.cloud_tab:
            {
                key = 0;
                break;
            }
            case R.id.downloads_tab:
            {
                key = 1;
                break;
            }
            case R.id.activity_tab:
            {
                key = 2;
                break;
            }
            // Cloud edit
            case R.id.cloud_edit_tab_download:
            {
                // Edit buttons map to keys above 2. Matching buttons on different edit rows share
                // a key; for example, every delete button gives 12, so the key alone does not tell
                // which row was clicked.
                key = 9;
                break;
            }
            case R.id.cloud_edit_tab_move:
            case R.id.downloads_edit_tab_upload:
            {
                key = 11;
                break;
            }
            case R.id.cloud_edit_tab_copy:
            {
                key = 16;
                break;
            }
            case R.id.cloud_edit_tab_delete:
            case R.id.downloads_edit_tab_delete:
            case R.id.activity_edit_tab_delete:
            {
                key = 12;
                break;
            }
            case R.id.cloud_edit_tab_rename:
            case R.id.downloads_edit_tab_rename:
            {
                key = 13;
                break;
            }
            case R.id.cloud_edit_tab_email:
            case R.id.downloads_edit_tab_email:
            {
                key = 14;
                break;
            }

        }

        if (key != INVALID_VALUE)
        {
            // Tapping the cloud tab while it is already selected does not reselect it. It only
            // returns to the device list when the activity is not already showing it.
            if (isCloudTab() && key == 0)
            {
            	
                if (!mActivity.isDeviceList())
                {
                    mActivity.gotoDeviceList();
              
                }
            }
            else
            {
                // Reselecting the downloads or activity tab does nothing. Every other key reaches
                // the body, including edit keys such as 9, which pass because they are neither 1
                // nor 2.
                if (!(isDownloadTab() && key == 1)
                        && !(isActivityTab() && key == 2))
                {
                    // Positions are recorded before setCurrentTab. The isCloudTab and
                    // isDownloadTab checks below therefore still describe the tab being left, and
                    // the right-pane position saved on a landscape pad belongs to that old tab.
                    mActivity.recordCurrentLocalListViewPositon();
                    mActivity.recordCurrentActvityListViewPosition();
                    // Only a landscape pad saves a right-hand list position, and only when the tab
                    // being left is cloud or downloads.
                    if(mActivity.isLandscapePad())
                    {
                   	 if(this.isCloudTab())
                   	 {
                   	 mActivity.recordCurrentRightCloudListViewPosition();
                   	 }else if(this.isDownloadTab())
                   	 {
                   	 mActivity.recordCurrentRightLocalListViewPosition();
                   	 }
                    }
                    // For an edit key such as 12, setCurrentTab matches no case and leaves the
                    // tags alone. The selected tab stays the same, while onBottomTabClick still
                    // receives 12.
                    setCurrentTab(key);

                    mActivity.onBottomTabClick(key);
                }
            }
        }
    }

    /**
     * Pages the cloud edit flipper to item, PREVIOUS_EDIT_TAB or NEXT_EDIT_TAB. Nothing happens
     * when the flipper already shows the child at that index, so a repeated call neither animates
     * nor touches the indicator.
     */
    public void moveEditTab(int item)
    {
        if (mCloudEditViewFlipper.getCurrentView() != mCloudEditViewFlipper.getChildAt(item))
        {
            switch (item)
            {
                case PREVIOUS_EDIT_TAB:
                {
                    // Going back uses the same animation pair as showEditTab, and going forward
                    // uses the pair from showMainTab.
                    mCloudEditViewFlipper.setInAnimation(mSlideRightIn);
                    mCloudEditViewFlipper.setOutAnimation(mSlideRightOut);
                    mCloudEditViewFlipper.showPrevious();
                    break;
                }
                case NEXT_EDIT_TAB:
                {
                    mCloudEditViewFlipper.setInAnimation(mSlideLeftIn);
                    mCloudEditViewFlipper.setOutAnimation(mSlideLeftOut);
                    mCloudEditViewFlipper.showNext();
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The indicator is updated only after the page check passes, and invalidate makes it
            // redraw at once.
            mCloudEditPageIndicator.setCurrentItem(item);
            mCloudEditPageIndicator.invalidate();
        }
    }

    /**
     * A tab counts as selected only when its tag is Boolean true. A null tag, as before the
     * constructor's setCurrentTab(0), reads as false.
     */
    public boolean isCloudTab()
    {
        return mCloudTab.getTag() != null ? (Boolean) mCloudTab.getTag() : false;
    }

    public boolean isDownloadTab()
    {
        return mDownloadsTab.getTag() != null ? (Boolean) mDownloadsTab.getTag() : false;
    }

    public boolean isActivityTab()
    {
        return mActivityTab.getTag() != null ? (Boolean) mActivityTab.getTag() : false;
    }

    /**
     * Keys 0, 1 and 2 select the cloud, downloads and activity tab. Exactly one tag becomes true,
     * and that tab gets the bottom_tab background, its selected icon and a white title. The other
     * two get transparent backgrounds, plain icons and grey titles. Any other key changes nothing.
     */
    public void setCurrentTab(int key)
    {
        switch (key)
        {
            case 0:
            {
                mCloudTab.setTag(true);
                mDownloadsTab.setTag(false);
                mActivityTab.setTag(false);

                mCloudTab.setBackgroundResource(R.layout.bottom_tab);
                mDownloadsTab.setBackgroundResource(android.R.color.transparent);
                mActivityTab.setBackgroundResource(android.R.color.transparent);

                mCloudTabIcon.setBackgroundResource(R.drawable.cloud_tab_selected);
                mDownloadsTabIcon.setBackgroundResource(R.drawable.downloads_tab);
                mActivityTabIcon.setBackgroundResource(R.drawable.activity_tab);

                mCloudTabTitle.setTextColor(Color.WHITE);
                mDownloadsTabTitle.setTextColor(Color.GRAY);
                mActivityTabTitle.setTextColor(Color.GRAY);
                break;
            }
            case 1:
            {
                mCloudTab.setTag(false);
                mDownloadsTab.setTag(true);
                mActivityTab.setTag(false);

                mCloudTab.setBackgroundResource(android.R.color.transparent);
                mActivityTab.setBackgroundResource(android.R.color.transparent);

                mDownloadsTab.setBackgroundResource(R.layout.bottom_tab);

                mCloudTabIcon.setBackgroundResource(R.drawable.cloud_tab);
                mDownloadsTabIcon.setBackgroundResource(R.drawable.downloads_tab_selected);
                mActivityTabIcon.setBackgroundResource(R.drawable.activity_tab);

                mCloudTabTitle.setTextColor(Color.GRAY);
                mDownloadsTabTitle.setTextColor(Color.WHITE);
                mActivityTabTitle.setTextColor(Color.GRAY);
                break;
            }
            case 2:
            {
                mCloudTab.setTag(false);
                mDownloadsTab.setTag(false);
                mActivityTab.setTag(true);

                mCloudTab.setBackgroundResource(android.R.color.transparent);
                mDownloadsTab.setBackgroundResource(android.R.color.transparent);

                mActivityTab.setBackgroundResource(R.layout.bottom_tab);

                mCloudTabIcon.setBackgroundResource(R.drawable.cloud_tab);
                mDownloadsTabIcon.setBackgroundResource(R.drawable.downloads_tab);
                mActivityTabIcon.setBackgroundResource(R.drawable.activity_tab_selected);

                mCloudTabTitle.setTextColor(Color.GRAY);
                mDownloadsTabTitle.setTextColor(Color.GRAY);
                mActivityTabTitle.setTextColor(Color.WHITE);
                break;
            }
        }
    }

    /**
     * Turns the tags back into 0, 1 or 2. It falls back to 0 when neither downloads nor activity
     * is selected, so an untagged state reads as the cloud tab.
     */
    public int getCurrentTabIndex()
    {
        int index = 0;
        if (this.isDownloadTab())
        {
            index = 1;
        }
        else if (this.isActivityTab())
        {
            index = 2;
        }
        return index;
    }

    /**
     * enable/disable the button on bottombar
     * 
     * @param id - button id
     * @param enable - true, enable the button; false disable the button
     */
    public void enableBottomButton(int id, boolean enable)
    {
        // Enabled buttons get white titles and disabled ones grey, the same colours setCurrentTab
        // uses for selected and unselected tabs.
        int textColor = enable ? Color.WHITE : Color.GRAY;

        // The button is looked up by id across the whole bar, so any child id gets its enabled
        // flag set. The switch below only adds icon and title styling for the known edit buttons.
        mBottombar.findViewById(id).setEnabled(enable);

        switch (id)
        {
            case R.id.cloud_edit_tab_download:
                mCloudEditDownloadIcon.setEnabled(enable);
                mCloudEditDownloadTitle.setTextColor(textColor);
                break;
            case R.id.cloud_edit_tab_email:
                mCloudEditEMailIcon.setEnabled(enable);
                mCloudEditEMailTitle.setTextColor(textColor);
                break;
            case R.id.cloud_edit_tab_move:
                mCloudEditMoveIcon.setEnabled(enable);
                mCloudEditMoveTitle.setTextColor(textColor);
                break;
            case R.id.cloud_edit_tab_copy:
                mCloudEditCopyIcon.setEnabled(enable);
                mCloudEditCopyTitle.setTextColor(textColor);
                break;
            case R.id.cloud_edit_tab_delete:
                mCloudEditDeleteIcon.setEnabled(enable);
                mCloudEditDeleteTitle.setTextColor(textColor);
                break;
            case R.id.cloud_edit_tab_rename:
                mCloudEditRenameIcon.setEnabled(enable);
                mCloudEditRenameTitle.setTextColor(textColor);
                mBottombar.setEnabled(enable);
                break;
            case R.id.downloads_edit_tab_email:
                mDownloadEditEMailIcon.setEnabled(enable);
                mDownloadEditEMailTitle.setTextColor(textColor);
                break;
            case R.id.downloads_edit_tab_upload:
                mDownloadEditUploadIcon.setEnabled(enable);
                mDownloadEditUploadTitle.setTextColor(textColor);
                break;
            case R.id.downloads_edit_tab_delete:
                mDownloadEditDeleteIcon.setEnabled(enable);
                mDownloadEditDeleteTitle.setTextColor(textColor);
                break;
            case R.id.downloads_edit_tab_rename:
                mDownloadEditRenameIcon.setEnabled(enable);
                mDownloadEditRenameTitle.setTextColor(textColor);
                break;
            case R.id.activity_edit_tab_delete:
            {
                mActivityEditDeleteIcon.setEnabled(enable);
                mActivityEditDeleteTitle.setTextColor(textColor);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Hides the whole bar with GONE, so a hidden bar takes no layout space. The checks skip
     * setVisibility when the bar is already in the wanted state.
     */
    public void setVisible(boolean visible)
    {
    	
        if (mBottombar != null)
        {
            if (visible)
            {
                if (mBottombar.getVisibility() != View.VISIBLE)
                {
                    mBottombar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (mBottombar.getVisibility() != View.GONE)
                {
                    mBottombar.setVisibility(View.GONE);
                }
            }
        }
    }
}
