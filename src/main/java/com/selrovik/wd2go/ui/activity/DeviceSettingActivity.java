/*
 * Hosts four settings screens (capacity, firmware, users and add-user) as fragments in one content
 * container and switches among them through jumpTo. jumpTo records the previous fragment, adds and
 * shows the new one with a direction flag, and retitles the toolbar. Each fragment's tag is the
 * decimal string of its FragmentIndex value, so onResume, onBackPressed and jumpTo find the
 * current screen by parsing that tag. Fragments are created lazily and cached in fields, so later
 * jumps reuse the same instance. On phones the right panel is hidden; on tablets its visibility
 * and the left panel's weight follow the orientation.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.fragment.AddUserFragment;
import com.selrovik.wd2go.ui.fragment.DeviceCapacityFragment;
import com.selrovik.wd2go.ui.fragment.UsersFragment;
import com.selrovik.wd2go.ui.fragment.avatar.DeviceFirmwareFragment;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class DeviceSettingActivity extends AbstractFragmentActivity implements
        UsersFragment.UserEventListener {

    private static final String tag = Log.getTag(DeviceSettingActivity.class);

    /**
     * These values serve both as switch labels and, through String.valueOf, as fragment tags, so
     * each must stay a distinct non-negative int.
     */
    public interface FragmentIndex {

        public static final int CAPACITY = 0;

        public static final int FIRMWARE = 1;

        public static final int USERS = 2;

        public static final int ADD_USER = 3;

    }

    private RelativeLayout mLeftPanel;

    private View mRightPanel;

    private ImageView mRightImageView;

    private DeviceCapacityFragment mCapacityFragment;

    private DeviceFirmwareFragment mFirmWareFragment;

    private UsersFragment mUsersFragment;

    private AddUserFragment mAddUserFragment;

    /**
     * Set only in jumpTo; the jumpTo in onCreate makes it non-null before onResume parses its tag.
     */
    private Fragment mCurrentFragment;

    /**
     * The fragment shown before the most recent jumpTo; back from ADD_USER returns to it.
     */
    private Fragment mLastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avatar_setting);
        mLeftPanel = (RelativeLayout) findViewById(R.id.left_panel);
        mRightPanel = findViewById(R.id.right_panel);
        mRightImageView = (ImageView) mRightPanel
                .findViewById(R.id.avatar_setting_right_image);

        if (isPhone()) {
            setVisibility(mRightPanel, View.GONE);
        } else {
            if (mRightImageView != null) {
                mRightImageView.setImageResource(R.drawable.ic_right_panel_all);
            }
            changeWeight(getResources().getConfiguration().orientation);
        }
        // mToolBar is inherited, and it must be assigned before the jumpTo below, because
        // changeTitle dereferences it.
        mToolBar = (Toolbar) findViewById(R.id.title_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        jumpTo(FragmentIndex.CAPACITY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the title on resume lets the capacity title pick up the host device's current
        // name.
        changeTitle(Integer.parseInt(mCurrentFragment.getTag()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isPhone()) {
            changeWeight(newConfig.orientation);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Example: opening ADD_USER from USERS sets mLastFragment to the users fragment, so
            // back here parses its tag "2" and returns to USERS.
            int index = Integer.parseInt(mCurrentFragment.getTag());
            switch (index) {
                case FragmentIndex.CAPACITY:
                    finish();
                    jumpTo(FragmentIndex.CAPACITY);
                    break;
                case FragmentIndex.ADD_USER:
                    jumpTo(Integer.parseInt(mLastFragment.getTag()));
                    break;
                // FIRMWARE and USERS both return to the capacity screen.
                default:
                    jumpTo(FragmentIndex.CAPACITY);
            }
        } catch (Exception e) {
            Log.e(tag, "onBackPressed", e);
            jumpTo(FragmentIndex.CAPACITY);
        }
    }

    /**
     * 更新users对话框
     */
    @Override
    public void onGetUsers(List<LocalUser> mUsers) {
        if (mUsersFragment != null) {
            mUsersFragment.initData(mUsers);
        }
    }

    /**
     * 删除user
     */
    @Override
    public void onDeleteUser(boolean isSuccess) {
        if (isSuccess && mUsersFragment != null) {
            mUsersFragment.refreshAfterDeleteUser();
        }
    }

    @Override
    public void onAddUser(boolean isSuccess) {
        // jumpTo(USERS) creates mUsersFragment when it is missing, so it is non-null by the time
        // refresh runs; the two calls must stay in this order.
        if (isSuccess) {
            jumpTo(FragmentIndex.USERS);
            mUsersFragment.refresh(this);
        }
    }

    /**
     * Both branches jump to USERS; getFragmentByIndex creates the fragment when it does not exist
     * yet.
     */
    public void onUsersLayoutClick() {
        if (mUsersFragment == null) {
            jumpTo(FragmentIndex.USERS);
        } else {
            jumpTo(FragmentIndex.USERS);
        }
    }

    /**
     * Returns false while the users fragment has not been created, because no list has been
     * loaded.
     */
    public boolean isExistUser(String userName) {
        boolean isExist = false;
        if (mUsersFragment != null) {
            isExist = mUsersFragment.isExistUser(userName);
        }
        return isExist;
    }

    public void jumpTo(int fragmentIndex) {
        mLastFragment = mCurrentFragment;
        // Defaults to CAPACITY when nothing has been shown yet, as in the first call from
        // onCreate.
        int lastFragmentIndex = mLastFragment == null ? FragmentIndex.CAPACITY : Integer
                .parseInt(mLastFragment.getTag());
        mCurrentFragment = getFragmentByIndex(fragmentIndex);
        // CAPACITY is always forward, and USERS is forward only when not coming from capacity.
        // Example: ADD_USER (3) to USERS gives true, CAPACITY (0) to USERS gives false, and
        // FIRMWARE or ADD_USER always give false.
        boolean isForward = (fragmentIndex == FragmentIndex.CAPACITY || (fragmentIndex == FragmentIndex.USERS && lastFragmentIndex != FragmentIndex.CAPACITY));
        // 加载Fragment
        addFragment(R.id.main_content, mCurrentFragment,
                String.valueOf(fragmentIndex), isForward);

        // 显示Fragment
        showFragment(mCurrentFragment, mLastFragment, isForward);

        // 改变title
        changeTitle(fragmentIndex);
    }

    /**
     * Returns null for an index outside FragmentIndex. A reused add-user fragment is reset, so
     * reopening it starts from a fresh page.
     */
    private Fragment getFragmentByIndex(int fragmentIndex) {
        Fragment fragment = null;
        switch (fragmentIndex) {
            case FragmentIndex.CAPACITY:
                if (mCapacityFragment == null) {
                    mCapacityFragment = DeviceCapacityFragment.newInstance();
                }
                fragment = mCapacityFragment;
                break;
            case FragmentIndex.FIRMWARE:
                if (mFirmWareFragment == null) {
                    mFirmWareFragment = DeviceFirmwareFragment.newInstance();
                }
                fragment = mFirmWareFragment;
                break;
            case FragmentIndex.USERS:
                if (mUsersFragment == null) {
                    mUsersFragment = UsersFragment.newInstance();
                }
                fragment = mUsersFragment;
                break;
            case FragmentIndex.ADD_USER:
                if (mAddUserFragment == null) {
                    mAddUserFragment = AddUserFragment.newInstance();
                } else {
                    mAddUserFragment.resetPage();
                }
                fragment = mAddUserFragment;
                break;
        }
        return fragment;
    }

    /**
     * The capacity title includes the host device's name; with no host device, an empty name or an
     * unknown index, the generic setting string is used.
     */
    private String getTitleByIndex(int fragmentIndex) {
        int resId = R.string.setting;
        Device device;
        switch (fragmentIndex) {
            case FragmentIndex.CAPACITY: {
                device = DeviceManager.getInstance().getHostDevice();
                if (device != null
                        && !TextUtils.isEmpty(device.deviceName)) {
                    return getString(R.string.device_settings,
                            device.deviceName);
                }
                break;
            }
            case FragmentIndex.FIRMWARE:
                resId = R.string.firmware;
                break;
            case FragmentIndex.USERS:
                resId = R.string.users;
                break;
            case FragmentIndex.ADD_USER:
                resId = R.string.add_user;
                break;
        }
        return getString(resId);
    }

    /**
     * On a large pad in portrait the right panel is hidden. Otherwise it is shown, and the left
     * panel gets layout weight 1.5 in portrait or 2 in landscape inside its LinearLayout parent.
     */
    private void changeWeight(int orientation) {
        if (isLargePad() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            setVisibility(mRightPanel, View.GONE);
        } else {
            setVisibility(mRightPanel, View.VISIBLE);
            if (mLeftPanel != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.5));
                } else {
                    mLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, (float) 2));
                }
            }
        }
    }

    private void changeTitle(int fragmentIndex) {
        mToolBar.setTitle(getTitleByIndex(fragmentIndex));
    }

    @Override
    public void onBackClick() {

    }

    @Override
    public void onMenuClick() {

    }

    @Override
    protected int getStatusBarColor() {
        return R.color.navbar_line;
    }

}
