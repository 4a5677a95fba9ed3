/*
 * Takes the share data from the starting intent, shows a titled screen with a sign-in button, and
 * on that button passes the data to DeviceFirstSetupActivity and closes itself. The data is read
 * in onCreate and kept in a field until onClick packs it. onResume uses the title fragment that
 * onCreate created, so it relies on onCreate having run first.
 */
package com.selrovik.wd2go.ui.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.fragment.TitleSecondaryFragment;
import com.selrovik.wd2go.util.Log;

/**
 * Shown instead of the private share while the first sharing setup is not done: it tells the user
 * that sharing needs the account and leads through the account sign-in, which then opens
 * SharePrivateActivity with the same share data (DeviceFirstSetupActivity's share sign-in path).
 */
public class ShareCollaborativeActivity extends AbstractActivity implements View.OnClickListener {

    private static final String TAG = Log.getTag(ShareCollaborativeActivity.class);

    private TitleSecondaryFragment mTitleSecondaryFragment;

    private SharePrivateActivity.ShareIntentData mShareIntentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives an empty ShareIntentData, so the bundle built in onClick never
        // carries a null share object.
        mShareIntentData = (SharePrivateActivity.ShareIntentData) getIntent()
                .getSerializableExtra(SharePrivateActivity.EXTRA_SHARE_INTENT_DATA);
        if (mShareIntentData == null) {
            mShareIntentData = new SharePrivateActivity.ShareIntentData();
        }

        setContentView(R.layout.activity_share_collaborative);

        mTitleSecondaryFragment = new TitleSecondaryFragment();
        // The fragment is created here because onResume sets its title and close icon each time
        // the screen returns.
        addFragment(R.id.title_bar, mTitleSecondaryFragment, null);

        findViewById(R.id.sign_in).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTitleSecondaryFragment.setTitle(getString(R.string.share_collaborative_title));
        mTitleSecondaryFragment.showCloseIcon(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in) {
            Bundle next = new Bundle();
            // The share data and a flag saying this screen started the setup travel together in
            // one nested bundle under EXTRA_BUNDLE, next to the page selector.
            next.putSerializable(SharePrivateActivity.EXTRA_SHARE_INTENT_DATA, mShareIntentData);
            next.putBoolean(DeviceFirstSetupActivity.STARTED_BY_SHARE_COLLABORATIVE_ACTIVITY, true);

            Intent intent = new Intent(this, DeviceFirstSetupActivity.class);
            intent.putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_SIGNIN_FOR_SHARE);
            intent.putExtra(DeviceFirstSetupActivity.EXTRA_BUNDLE, next);
            Log.d(TAG, "sign in for the share");
            startActivity(intent);
            // Finishing after the start takes this screen off the back stack, so backing out of
            // the sign-in does not return here.
            finish();
        }
    }

    @Override
    public void onBackClick() {
        finish();
    }
}
