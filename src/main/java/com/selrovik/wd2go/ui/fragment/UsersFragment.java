/*
 * Lists the device's local users, lets the user delete non-admin users after a confirmation, and
 * opens the add-user page. Creating the view starts GetUsersLoader and shows a spinner. initData
 * later loads the returned users, and refreshAfterDeleteUser removes the user whose deletion was
 * confirmed. Two "add user" views exist, and remeasure picks one by comparing the list's estimated
 * height with the screen height. The chosen view is kept in mAddUserView and is the one the
 * spinner helpers show and hide. The fragment and its adapter share mDataList.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.ui.pulltorefresh.animations.AlphaInAnimationAdapter;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.activity.DeviceSettingActivity;
import com.selrovik.wd2go.ui.loader.share.DeleteUserLoader;
import com.selrovik.wd2go.ui.loader.share.GetUsersLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Users fragment
 */
public class UsersFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = Log.getTag(UsersFragment.class);

    private Activity mActivity;
    private ListView mListView;
    private UsersAdapter mAdapter;
    private ProgressCloud mProgressBar;
    private ViewGroup mCreateView;
    private View mAddUserView;

    /**
     * Heights in pixels, set once by initHeight and used only by remeasure.
     */
    private int mScreenHeight;
    private int mTitleBarHeight;
    private int mItemHeight;

    private List<LocalUser> mDataList;
    /**
     * Row position saved when a deletion is confirmed; -1 means no deletion has been confirmed
     * yet.
     */
    private int mUserIndex2Delete = -1;

    public UsersFragment() {
        mDataList = new ArrayList<>();
    }

    public static UsersFragment newInstance() {
        return new UsersFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mActivity must already be set by onAttach, because initHeight and the adapter both use
        // it.
        mCreateView = (ViewGroup) inflater.inflate(R.layout.usersfragment_layout, null);
        mListView = (ListView) mCreateView.findViewById(R.id.usersfragment_listview);
        mProgressBar = (ProgressCloud) mCreateView.findViewById(R.id.spinning_wheel);

        initHeight();

        mAdapter = new UsersAdapter();
        mListView.setAdapter(mAdapter);
        mAddUserView = mCreateView.findViewById(R.id.usersfragment_adduser_parent_other);
        mAddUserView.setOnClickListener(this);

        // The first load starts here, so each new view fetches the user list again.
        refresh(mActivity);

        return mCreateView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usersfragment_adduser_parent:
            case R.id.usersfragment_adduser_parent_other:
                try {
                    // open the add-user page
                    ((DeviceSettingActivity) mActivity).jumpTo(DeviceSettingActivity.FragmentIndex.ADD_USER);
                } catch (Exception e) {
                    Log.e(TAG, "onClick", e);
                }
                break;
        }
    }

    public void initData(List<LocalUser> users) {
        if (users != null) {
            mDataList.clear();
            mDataList.addAll(users);
            ListView listView = this.mListView;
            // The list shares mAdapter with an AlphaInAnimationAdapter wrapper, so rows animate in
            // when data is reloaded.
            listView.setAdapter(new AlphaInAnimationAdapter(mAdapter, listView));
            remeasure();
        }
        // Runs even when users is null, so a failed load clears the spinner and leaves the old
        // rows.
        hideProgressBar();
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mAddUserView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mProgressBar.start();
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mAddUserView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        mProgressBar.reset();
    }

    public void remeasure() {
        // An empty list skips the switch and keeps the current add-user view. Example: with a
        // screen of 1920, a title bar of 100 and an item of 150, 12 users give 1900, which is over
        // 1770, so usersfragment_adduser_parent is used. 11 users give 1750, so the other view is
        // kept.
        if (mDataList != null && !mDataList.isEmpty()) {
            // use the bottom "add user" view when the list would not leave room for the inline one
            int listAllHeightTmp = mDataList.size() * mItemHeight + mTitleBarHeight;
            if (listAllHeightTmp > (mScreenHeight - mItemHeight)) {
                mAddUserView = mCreateView.findViewById(R.id.usersfragment_adduser_parent);
                mAddUserView.setVisibility(View.VISIBLE);
                mCreateView.findViewById(R.id.usersfragment_adduser_parent_other).setVisibility(View.GONE);
            } else {
                mAddUserView = mCreateView.findViewById(R.id.usersfragment_adduser_parent_other);
                mAddUserView.setVisibility(View.VISIBLE);
                mCreateView.findViewById(R.id.usersfragment_adduser_parent).setVisibility(View.GONE);
            }

        }

        // The listener is set again here because mAddUserView may now refer to the other view.
        if (mAddUserView != null) {
            mAddUserView.setOnClickListener(this);
        }
    }

    /**
     * start refresh
     */
    public void refresh(Activity activity) {
        // The loader reports back elsewhere; the list is filled when initData is called with its
        // result.
        new GetUsersLoader(activity).execute();
        showProgressBar();
    }

    /**
     * refresh after Delete
     */
    public void refreshAfterDeleteUser() {
        // mUserIndex2Delete is the row position recorded when the dialog was confirmed. The
        // deletion is shown only if that row is still at the same place in mDataList.
        if (mUserIndex2Delete >= 0) {
            mDataList.remove(mUserIndex2Delete);
            mAdapter.notifyDataSetChanged();
            remeasure();
        }
    }

    /**
     * Matching is exact and case-sensitive on username. An empty list always gives false.
     */
    public boolean isExistUser(String userName) {
        if (mDataList == null || mDataList.isEmpty()) {
            return false;
        }

        for (LocalUser user : mDataList) {
            if (user.username.equals(userName)) {
                return true;
            }
        }
        return false;
    }

    private class UsersAdapter extends BaseAdapter {

        UsersAdapter() {
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids shift when a row is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in the tag, so the lookups happen only
            // when a row is first inflated.
            if (convertView == null) {

                convertView = LayoutInflater.from(mActivity).inflate(R.layout.usersfragment_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (android.widget.ImageView) convertView.findViewById(android.R.id.icon);
                viewHolder.fullName = (TextView) convertView.findViewById(R.id.full_name);
                viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.deleteUser = (android.widget.ImageView) convertView.findViewById(R.id.delete_user);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final LocalUser localUser = (LocalUser) getItem(position);

            // fill data
            // setIcon
            viewHolder.imageView.setImageResource(R.drawable.mob_icn_contact_up);

            // setName
            if (StringUtils.isEmpty(localUser.fullname)) {
                viewHolder.fullName.setText(localUser.username);
                if (localUser.is_admin) {
                    viewHolder.userName.setText(R.string.administrator);
                    viewHolder.userName.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.userName.setVisibility(View.GONE);
                }
            } else {
                viewHolder.fullName.setText(localUser.fullname);
                viewHolder.userName.setText(localUser.username);
                viewHolder.userName.setVisibility(View.VISIBLE);
            }

            // set delete button
            if (localUser.is_admin) {
                viewHolder.deleteUser.setVisibility(View.GONE);
            } else {
                viewHolder.deleteUser.setVisibility(View.VISIBLE);
            }
            // A new listener is set on each bind so a recycled row deletes the position it now
            // shows, not the one it was created for.
            viewHolder.deleteUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(position);
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView fullName;
            TextView userName;
            ImageView deleteUser;
        }
    }

    private void initHeight() {
        // The screen height comes from the application object, not from this view's measured size.
        mScreenHeight = ((WdFilesApplication) mActivity.getApplication()).getHeight();
        mTitleBarHeight = (int) mActivity.getResources().getDimension(
                R.dimen.title_bar_height);

        // The item height includes the divider, so the list's estimated height counts one divider
        // per row.
        mItemHeight = (int) (mActivity.getResources().getDimension(R.dimen.mydevice_item_height)
                + mActivity.getResources().getDimension(R.dimen.list_divider_height));

    }

    private void showDeleteDialog(int index) {
        final int userIndex2Delete = index;
        // The user is captured now, so the confirm action deletes this user by name.
        final LocalUser localUser = mDataList.get(index);
        String message = mActivity.getResources().getString(R.string.remove_user_warn, localUser.username);
        DialogInterface.OnClickListener deleteConfirmListener;
        DialogInterface.OnClickListener deleteCancelListener;
        deleteConfirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (null != localUser) {
                    // The index is stored only on confirm; refreshAfterDeleteUser relies on it
                    // once the delete loader finishes.
                    mUserIndex2Delete = userIndex2Delete;
                    new DeleteUserLoader(mActivity, localUser.username).execute();
                }
                dialog.dismiss();
            }
        };

        deleteCancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        Dialog dialog = DialogUtils.makeConfirmDialogExt(mActivity, getString(R.string.btn_title_showfiles), message,
                deleteConfirmListener, deleteCancelListener);
        dialog.show();
    }

    /**
     * Callbacks carrying the fetched users, or success flags for add and delete.
     */
    public interface UserEventListener {
        void onGetUsers(List<LocalUser> users);
        void onAddUser(boolean users);
        void onDeleteUser(boolean users);
    }
}
