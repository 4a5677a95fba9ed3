/*
 * Shows one shared folder: its access type, the files it holds and the people it is shared with,
 * and lets the user invite others, stop sharing, or revoke one person. Views are bound in
 * onCreateView, and the host activity and file manager are read in onActivityCreated; the public
 * update methods use what both set up. The host pushes contents through updateShareContents and
 * recipients through updateRecipients, addToShareList and removeFromShareList, and each change
 * recomputes the list heights. A revoke is confirmed in a dialog and then reported to the listener
 * given to setListener.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovik.ui.chips.ChipsUtil;
import com.selrovik.ui.convexbutton.ConvexButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.ui.adapter.DeviceFolderListAdapter;
import com.selrovik.wd2go.ui.widget.ContactsChooser;
import com.selrovik.wd2go.ui.widget.InnerScrollLayout;
import com.selrovik.wd2go.ui.widget.ShareTitleBar;
import com.selrovik.wd2go.ui.widget.StopSharingDialog;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the invite and stop-share clicks itself; onCreateView registers this fragment on both
 * buttons.
 */
public class ShareInfoFragment extends Fragment implements OnClickListener {

    public static final String TAG = Log.getTag(ShareInfoFragment.class);

    private ConvexButton mStopShareButton;

    private TextView mShareType;

    private ListView mShareContents;

    private ListView mSharePeoples;

    private ScrollView mRootScrollView;

    private InnerScrollLayout mPeoplesScrollView;

    /**
     * Backing data of mPeopleAdapter and the source of the people list heights. getShareAccess
     * hands out this same list, so callers see every later change.
     */
    private List<InviteeEntity> mPeopleList = new ArrayList<InviteeEntity>();

    /**
     * Replaced by reference in updateShareContents; only its size is read here, to size the
     * contents list.
     */
    private List<WdFile> mContentList = new ArrayList<WdFile>();;

    private ShareTitleBar mShareTitleBar;

    private TextView mInviteButton;

    private ShareInfoFragmentListener mListener;

    private ShareInfoActivity mActivity;

    /**
     * Built in onActivityCreated and given the file list in updateShareContents.
     */
    private DeviceFolderListAdapter shareInfoAdapter;

    /**
     * Created on first use and reused, so the chooser keeps the text it was first built with.
     */
    private ContactsChooser mContactsChooser;

    private View mShareWithLayout;

    private WdFileManager mFileManager;

    /**
     * Rows the people container shows before its contents must scroll.
     */
    public static final int LIST_MAX_VISIBLE_SIZE = 3;

    /**
     * Row holder stored in the row's tag, so each inflated row runs findViewById only once.
     */
    private class ViewItem {
        ImageView contactsIcon;

        ImageView deleteBtn;

        TextView emailText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure while inflating or binding is logged and null is returned, leaving the
        // fragment without a view.
        try {
            View root = inflater.inflate(R.layout.share_info_fragment, container, false);
            mSharePeoples = (ListView) root.findViewById(R.id.share_with_people);
            mShareContents = (ListView) root.findViewById(R.id.share_content_list);
            mShareContents.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 不允许scrollview拦截当前listview的触摸事件
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 允许scrollview拦截点击事件，scrollview滚动
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                    // Feeds the event to the list itself and reports it consumed, so the list
                    // keeps its own scrolling while this listener only decides interception.
                    v.onTouchEvent(event);
                    return true;
                }
            });
            mRootScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
            mPeoplesScrollView = (InnerScrollLayout) root.findViewById(R.id.share_people_scrollview);
            // The people container sits inside the outer ScrollView and gets a reference to it;
            // setListViewMaxHeight caps this container at three rows.
            mPeoplesScrollView.setParentScrollView(mRootScrollView);
            // Content rows have no click handling.
            mShareContents.setOnItemClickListener(null);
            // mPeopleAdapter is a field initializer, so it already exists when the view is built.
            mSharePeoples.setAdapter(mPeopleAdapter);
            mInviteButton = (TextView) root.findViewById(R.id.share_invite_button);
            mInviteButton.setOnClickListener(this);
            mShareType = (TextView) root.findViewById(R.id.share_type_desc);
            mStopShareButton = (ConvexButton) root.findViewById(R.id.stop_share_btn);
            mStopShareButton.setOnClickListener(this);
            mShareWithLayout = root.findViewById(R.id.share_with_layout);
            mShareTitleBar = new ShareTitleBar(root.findViewById(R.id.share_title_layout));
            return root;
        } catch (Exception e) {
            Log.e(TAG, "onCreateView", e);
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a ShareInfoActivity, or these casts throw ClassCastException.
        mActivity = (ShareInfoActivity) getActivity();
        mShareTitleBar.setCurrentActivity(getActivity());
        mFileManager = ((ShareInfoActivity) getActivity()).getWdFileManager();
        // gray when connected, disabled otherwise
        mStopShareButton.setState(mFileManager.getNetworkManager().hasConnectivity() ? ConvexButton.ButtonState.GRAY
                : ConvexButton.ButtonState.DISABLE);

        // The current share folder drives the title, the access description, and whether the
        // share-with section shows; public shares hide it.
        WdActivity currentFolder = mFileManager.getCurrentShareFolder();
        mShareTitleBar.setTitleInfo(currentFolder);
        mInviteButton.setText(R.string.add_others);
        mShareType.setText(currentFolder.isCollaborativeShare() ? R.string.share_info_view_edit : R.string.share_info_view);
        mShareWithLayout.setVisibility(currentFolder.isPublicShare() ? View.GONE : View.VISIBLE);

        WdFilesApplication app = ((WdFilesApplication) getActivity().getApplicationContext());
        if (app != null) {

            shareInfoAdapter = new DeviceFolderListAdapter(app);
        }
        mShareContents.setAdapter(shareInfoAdapter);

        // To set the max height of ListView
        int currentOrientation = getResources().getConfiguration().orientation;
        // Sizes the lists from what they hold now; every later change to either list calls this
        // again.
        setListViewMaxHeight(currentOrientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Heights are recomputed here because the dimensions read in setListViewMaxHeight come
        // from the resources of the new configuration.
        setListViewMaxHeight(newConfig.orientation);
    }

    /**
     * Sets the heights of the people and content lists from their item counts.
     * 
     * @param orientation Configuration.ORIENTATION_PORTRAIT or
     *            Configuration.ORIENTATION_LANDSCAPE (currently unused)
     */
    private void setListViewMaxHeight(int orientation) {
        // To set the max height of ListView
        int peopleItemDefaultHeight = getResources().getDimensionPixelSize(R.dimen.avatar_setting_edit_height);
        // A people row is the avatar height plus the padding on both sides plus one divider; with
        // 48, 8 and 1 px that is 48 + 16 + 1 = 65 px.
        peopleItemDefaultHeight += getResources().getDimensionPixelSize(R.dimen.sharing_title_paddingLeft) * 2;
        peopleItemDefaultHeight += getResources().getDimensionPixelSize(R.dimen.list_divider_height);

        // To set the max height of ListView
        int listItemDefaultHeight = getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
        // A content row is the choice-row height plus one divider.
        listItemDefaultHeight += getResources().getDimensionPixelSize(R.dimen.list_divider_height);

        ViewGroup.LayoutParams pp = mPeoplesScrollView.getLayoutParams();
        // The container shows at most three rows: with 65 px rows, 5 people give 3 * 65 = 195 px,
        // 2 people give 130 px, and none gives 0, collapsing it.
        pp.height = (mPeopleList.size() < LIST_MAX_VISIBLE_SIZE ? mPeopleList.size() : LIST_MAX_VISIBLE_SIZE)
                * peopleItemDefaultHeight;
        mPeoplesScrollView.setLayoutParams(pp);

        ViewGroup.LayoutParams params = mShareContents.getLayoutParams();
        int visibleSize = getResources().getInteger(R.integer.share_info_contents_max_size);
        // Same cap for the contents list, with the row limit taken from a resource integer instead
        // of a constant.
        int itemSize = mContentList.size() < visibleSize ? mContentList.size() : visibleSize;
        params.height = itemSize * listItemDefaultHeight;
        mShareContents.setLayoutParams(params);
        
        ViewGroup.LayoutParams pparams = mSharePeoples.getLayoutParams();
        // The list itself gets the full height of all its rows (5 people give 325 px), so it never
        // scrolls on its own and the capped container scrolls instead.
        pparams.height = mPeopleList == null ? 0 : mPeopleList.size() * peopleItemDefaultHeight;
        mSharePeoples.setLayoutParams(pparams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_invite_button:
        	// The invite path needs text on the button, since the contacts chooser is built from
        	// that text.
        	if(mInviteButton != null && mInviteButton.getText() != null) {
        		// With an email account the chooser opens; otherwise a sign-in page opens. It is
        		// started from the activity, so the result arrives at ShareInfoActivity under
        		// SIGN_IN_REQUEST_CODE.
        		if(mActivity.isEmailExist()) {
                    showContactsChooser();
                } else {
                    Intent intent = new Intent(getActivity(), DeviceFirstSetupActivity.class);
                    intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                            "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_FOR_SHARE_INFO");
                    mActivity.startActivityForResult(intent, ShareInfoActivity.SIGN_IN_REQUEST_CODE);
        		}
        	}
            break;
        case R.id.stop_share_btn:
            ((ShareInfoActivity) getActivity()).clickStopShareButton();
            break;
        default:
            break;
        }
    }

    /**
     * Each show refreshes the chips already present from the activity's current share access and
     * registers the activity again as the list-change listener.
     */
    public void showContactsChooser() {
        if (mContactsChooser == null) {
            mContactsChooser = new ContactsChooser(mActivity, mInviteButton.getText().toString());
        }
        mContactsChooser.setAlreadyExistChips(mActivity.getShareAccess());
        mContactsChooser.setListChangeListener(mActivity);
        mContactsChooser.show();
    }

    /**
     * A null result counts as no connectivity and disables the button; the null check on the
     * button covers calls made before the view exists.
     */
    public void onConnectionChanged(Boolean result) {
        if (mStopShareButton != null) {
            mStopShareButton.setState((result != null ? result.booleanValue() : false) ? ConvexButton.ButtonState.GRAY
                    : ConvexButton.ButtonState.DISABLE);
        }
    }

    /**
     * Reads mPeopleList live, so every change to that list must be followed by
     * notifyDataSetChanged, as the add, remove and update methods do.
     */
    private BaseAdapter mPeopleAdapter = new BaseAdapter() {

        public int getCount() {
            return mPeopleList.size();
        }

        public InviteeEntity getItem(int position) {
            return mPeopleList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.share_people_items, null);
            }
            // A recycled row keeps its holder, and a fresh row gets a new one.
            ViewItem item = (ViewItem) convertView.getTag();
            if (item == null) {
                item = new ViewItem();
                item.contactsIcon = (ImageView) convertView.findViewById(R.id.people_icon);
                item.emailText = (TextView) convertView.findViewById(R.id.email_text);
                item.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_icon);

                convertView.setTag(item);
            }

            final InviteeEntity entity = getItem(position);
            item.emailText.setText(StringUtils.coalesceStrict(entity.displayName, entity.username));
            // The photo is decoded and clipped on every bind; a null or empty array falls back to
            // the default contact icon.
            if (entity.photoBytes != null && entity.photoBytes.length > 0) {
                Bitmap photo = BitmapFactory.decodeByteArray(entity.photoBytes, 0, entity.photoBytes.length);
                item.contactsIcon.setBackgroundDrawable(new BitmapDrawable(ChipsUtil.getClip(photo)));
            } else {
                item.contactsIcon.setBackgroundResource(R.drawable.mob_icn_contact);
            }
            // A new listener replaces the one from the row's earlier binding, so a recycled row
            // revokes the person it now shows.
            item.deleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog strings are passed in the order title, content, cancel, confirm.
                    final StopSharingDialog dialog = new StopSharingDialog(getActivity(), new String[] {
                            getString(R.string.sharing_revoke_dialog_title), getString(R.string.sharing_revoke_dialog_content),
                            getString(R.string.sharing_revoke_dialog_cancel), getString(R.string.sharing_revoke_dialog_ok) },
                            (ShareInfoActivity) getActivity());
                    dialog.show();
                    dialog.onStop(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The entity is the one the row was bound to when its revoke button
                            // was tapped, not whatever sits at that position now.
                            // setListener must have been called before any revoke is confirmed.
                            mListener.onRevokeInvitationClicked(entity.username);
                        }
                    });
                }
            });
            // Final copy of this row's button, so the touch listener changes this row's
            // background.
            final ImageView deleteBtn = item.deleteBtn;
            // Swaps the remove icon to its pressed look on down and restores it on up or any other
            // action; returning false lets the click still fire.
            item.deleteBtn.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        deleteBtn.setBackgroundResource(R.drawable.mob_button_remove_contact_down);
                        break;
                    case MotionEvent.ACTION_UP:
                        deleteBtn.setBackgroundResource(R.drawable.share_people_remove_selector);
                        break;
                    default:
                        deleteBtn.setBackgroundResource(R.drawable.share_people_remove_selector);
                        break;
                    }
                    return false;
                }

            });
            return convertView;
        }

    };

    public void updateRecipients(List<String> recipients) {
        updateShareList(recipients);
    }

    /**
     * A null or empty list only clears the share location, leaving the earlier contents, heights
     * and adapter data in place.
     */
    public void updateShareContents(List<WdFile> list) {
        if (list == null || list.isEmpty()) {
            mShareTitleBar.setShareLocation(null);
            return;
        }

        mContentList = list;

        int currentOrientation = getResources().getConfiguration().orientation;
        setListViewMaxHeight(currentOrientation);

        // The first file becomes the share location shown in the title bar.
        WdFile wdFile = list.get(0);
        mShareTitleBar.setShareLocation(wdFile);

        WdActivity currentFolder = mFileManager.getCurrentShareFolder();
        // The 1000L literal makes the product long; for example, 1500 becomes 1,500,000 with no
        // int overflow.
        currentFolder.activityDate = wdFile.modifiedDate * 1000L;
        mShareTitleBar.setTitleInfo(currentFolder);
        // For collaborative shares the first file's path is rebuilt from the folder, e.g.
        // "/Shares/Team" and "a.txt" give "/Shares/Team/a.txt".
        if (currentFolder.isCollaborativeShare() && wdFile != null) {
            wdFile.fullPath = currentFolder.fullPath + "/" + wdFile.name;
        }
        shareInfoAdapter.setFolderList(list);

    }

    /**
     * Matches on username and removes every entry that matches each email. The adapter, visibility
     * and heights are refreshed only if something was removed.
     */
    public void removeFromShareList(List<String> emailList) {
        boolean hasChanged = false;
        if (emailList == null || emailList.isEmpty()) {
            hasChanged = false;
        } else {
            for (String email : emailList) {
                Iterator<InviteeEntity> i = mPeopleList.iterator();
                while (i.hasNext()) {
                    InviteeEntity entity = i.next();
                    if (TextUtils.equals(entity.username, email)) {
                        i.remove();
                        hasChanged = true;
                    }
                }
            }
        }
        if (hasChanged) {
            mPeopleAdapter.notifyDataSetChanged();
            isShowShareList();
        }
    }

    /**
     * Duplicates are found with contains, which compares display names; a new invitee's display
     * name and username are both the recipient string. Each new entry goes to the front, so adding
     * [a, b] to an empty list gives [b, a].
     */
    public void addToShareList(List<String> recipients) {
    	 boolean isChange = false;
	    if(recipients != null && !recipients.isEmpty()){
	    	for(String s : recipients){
		        InviteeEntity invitee = new InviteeEntity(s,s);
		        if(!mPeopleList.contains(invitee)){
		        	mPeopleList.add(0, invitee);
		        	isChange = true;
		        }
	    	}
	    	 
	    } 
        if(isChange){
        	mPeopleAdapter.notifyDataSetChanged();
        	isShowShareList();
        }
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<InviteeEntity> getShareAccess() {
        return mPeopleList;
    }

    /**
     * Returns the display name only when exactly one person has access; zero or several give null.
     */
    public String getShareAccessEmail() {
        if (mPeopleList != null && mPeopleList.size() == 1) {
            return mPeopleList.get(0).displayName;
        }
        return null;
    }

    /**
     * Receives the username of the row whose revoke was confirmed.
     */
    public interface ShareInfoFragmentListener {

        public void onRevokeInvitationClicked(String email);
    }

    public void setListener(ShareInfoFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Non-static inner class, so each instance holds a reference to this fragment.
     */
    public class InviteeEntity {
        public String displayName;

        public String username;

        public String email;

        public byte[] photoBytes;

        public InviteeEntity(String displayName) {
            this.displayName = displayName;
        }

        public InviteeEntity(String displayName, String username) {
            this.displayName = displayName;
            this.username = username;
        }

        /**
         * Equality and hashCode use only displayName, so entries with the same display name but
         * different usernames count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            InviteeEntity that = (InviteeEntity) o;

            if (!displayName.equals(that.displayName))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return displayName.hashCode();
        }
    }

    /**
     * Unlike addToShareList, matches on username and appends at the end. A recipient repeated in
     * the input is added once, because later loops scan the entry already added. The refresh runs
     * only when the list grew.
     */
    private void updateShareList(List<String> recipients) {
        if (recipients != null && !recipients.isEmpty()) {
            int oldCount = mPeopleList.size();
            for (String recipient : recipients) {
                boolean exists = false;
                for (InviteeEntity entity : mPeopleList) {
                    if (StringUtils.isEquals(entity.username, recipient)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    mPeopleList.add(new InviteeEntity(recipient, recipient));
                }
            }
            if (mPeopleList.size() > oldCount) {
            	mPeopleAdapter.notifyDataSetChanged();
            	isShowShareList();
            }
        }
    }
    /**
     * Hides the people list when it is empty, then resizes both lists for the new count.
     */
    private void isShowShareList(){
    	int currentOrientation = getResources().getConfiguration().orientation;
    	mSharePeoples.setVisibility((mPeopleList.size() == 0)?View.GONE:View.VISIBLE);
    	setListViewMaxHeight(currentOrientation);
    }
}
