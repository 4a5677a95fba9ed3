/*
 * Base activity that fixes the screen orientation at creation, wraps common fragment transactions,
 * and routes soft-keyboard requests through a message handler. onCreate must run first, because it
 * fills mResources and mInputMgr, which the handler and hideSoftInput(View) rely on. Every
 * fragment helper commits with commitAllowingStateLoss, so a call made after the state is saved
 * still applies, but the change may be lost when the activity is restored. Subclasses supply the
 * title bar in mTitleBar and handle back and menu clicks.
 */
package com.selrovik.android.korraonboarding.view.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.util.DisplayUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.korraonboarding.R;
import com.selrovik.android.korraonboarding.view.fragment.AbstractTitleFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractFragmentActivity extends FragmentActivity {

    private static final String tag = Log.getTag(AbstractFragmentActivity.class);

    public static final String OPEN = "OPEN";
    protected InputMethodManager mInputMgr;
    protected int mOrientation;
    protected AbstractTitleFragment mTitleBar;
    protected Resources mResources;

    public final AtomicBoolean mNetworkConnected = new AtomicBoolean(false);

    public abstract void onBackClick();

    public abstract void onMenuClick();

    /**
     * Dispatches on message.arg1, not message.what; showInputWithoutFilter and hideSoftInput set
     * arg1 to SHOW_SOFT_INPUT or HIDE_SOFT_INPUT. Other codes do nothing, and any exception, such
     * as a null mInputMgr before onCreate, is logged instead of thrown.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            try {
                switch (message.arg1) {
                    case GlobalConstant.SHOW_SOFT_INPUT:
                        // toggleSoftInput flips the keyboard state, so a show request that arrives
                        // while the keyboard is already open closes it.
                        mInputMgr.toggleSoftInput(0,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                    case GlobalConstant.HIDE_SOFT_INPUT:
                        // A focused view supplies the window token needed to hide the keyboard.
                        // Without one, the code falls back to a toggle that only hides a keyboard
                        // that was shown implicitly.
                        if (AbstractFragmentActivity.this
                                .getCurrentFocus() != null) {
                            mInputMgr.hideSoftInputFromWindow(
                                    AbstractFragmentActivity.this
                                            .getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        } else {
                            mInputMgr.toggleSoftInput(0,
                                    InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The no-title feature must be requested before any content view is set, so it comes
            // ahead of super.onCreate and any subclass setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);

            if (isPhone()) {
                // We don't support landscape mode on phone.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // Tablets follow the user's auto-rotate setting instead.
                lockOrientation4Pad();
            }

            // A value assigned before onCreate is kept.
            if (mResources == null) {
                mResources = getResources();
            }
            // Captured once at creation; nothing here refreshes it on later configuration changes.
            mOrientation = mResources.getConfiguration().orientation;

            if (mInputMgr == null) {
                mInputMgr = (InputMethodManager) this
                        .getSystemService(INPUT_METHOD_SERVICE);
            }
        } catch (Exception e) {
            // Failures above are only logged, so the activity carries on even if, for example,
            // mInputMgr was not obtained.
            Log.e(tag, "onCreate()", e);
        }
    }

    /**
     * A rotation setting of 1 gives SCREEN_ORIENTATION_SENSOR; any other value, or a missing
     * setting, gives SCREEN_ORIENTATION_USER. On phones nothing changes, which leaves the portrait
     * lock from onCreate in place.
     */
    public void lockOrientation4Pad() {
        // Check if auto-rotate is ON in user setting.
        if (!isPhone()) {
            boolean ifAutoRotateEnabled;
            try {
                ifAutoRotateEnabled = (Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION) == 1);
            } catch (Settings.SettingNotFoundException e) {
                ifAutoRotateEnabled = false;
            }
            setRequestedOrientation(ifAutoRotateEnabled ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR :
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    // ////////////////////////////Fragment////////////////////////////

    public void replaceAll(HashMap<Integer, Fragment> fragmentMap) {

        // All replacements go into one transaction committed once. The map must hold at least one
        // entry: the do-while calls next() before checking hasNext(), so an empty map throws
        // NoSuchElementException.
        Iterator<Map.Entry<Integer, Fragment>> fragmentIter = fragmentMap
                .entrySet().iterator();
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {
            do {
                Map.Entry<Integer, Fragment> entry = fragmentIter.next();
                t.replace(entry.getKey(), entry.getValue());
            } while (fragmentIter.hasNext());

            t.commitAllowingStateLoss();
        }
    }

    public void replaceFragment(int containerId, Fragment fragment) {

        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {
            t.replace(containerId, fragment);
            t.commitAllowingStateLoss();
        }

    }

    /**
     * The tag lets the fragment be found later with findFragmentByTag.
     */
    public void replaceFragment(int containerId, Fragment fragment, String Tag) {

        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {
            t.replace(containerId, fragment, Tag);
            t.commitAllowingStateLoss();
        }

    }

    /**
     * Adds the four fragments to one container in argument order and in a single commit; none of
     * them is hidden here.
     */
    public void addFragment(int containerId, Fragment one, Fragment two,
                            Fragment three, Fragment fore) {

        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {
            t.add(containerId, one);
            t.add(containerId, two);
            t.add(containerId, three);
            t.add(containerId, fore);
            t.commitAllowingStateLoss();
        }

    }

    /**
     * Skips the add when a fragment with this tag already exists, so repeated calls don't stack
     * duplicates in the container.
     */
    public void addFragment(int containerId, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction t = fm.beginTransaction();

            if (t != null) {
                t.add(containerId, fragment, tag);
                t.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Same duplicate check; fromRight chooses the slide_right or slide_left enter and exit
     * animations.
     */
    public void addFragment(int containerId, Fragment fragment, String tag,
                            boolean fromRight) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction t = fm.beginTransaction();

            if (t != null) {
                if (fromRight) {
                    t.setCustomAnimations(R.anim.slide_right_in,
                            R.anim.slide_right_out);
                } else {
                    t.setCustomAnimations(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                }
                t.add(containerId, fragment, tag);
                t.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Each step runs only when it changes something: a null argument, an already visible showFg or
     * an already hidden hideFg is skipped. The transaction is committed either way.
     */
    public void showFragment(Fragment showFg, Fragment hideFg, boolean fromRight) {
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {

            if (fromRight) {
                t.setCustomAnimations(R.anim.slide_right_in,
                        R.anim.slide_right_out);
            } else {
                t.setCustomAnimations(R.anim.slide_left_in,
                        R.anim.slide_left_out);
            }
            if (showFg != null && showFg.isHidden()) {
                t.show(showFg);
            }

            if (hideFg != null && !hideFg.isHidden()) {
                t.hide(hideFg);
            }

            t.commitAllowingStateLoss();
        }

    }

    /**
     * Same show-and-hide rule for up to three fragments to hide, without animations.
     */
    public void showFragment(Fragment showFg, Fragment hideFg,
                             Fragment hideSecondFg, Fragment hideThirdFg) {
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();

        if (t != null) {

            if (showFg != null && showFg.isHidden()) {
                t.show(showFg);
            }

            if (hideFg != null && !hideFg.isHidden()) {
                t.hide(hideFg);
            }

            if (hideSecondFg != null && !hideSecondFg.isHidden()) {
                t.hide(hideSecondFg);
            }

            if (hideThirdFg != null && !hideThirdFg.isHidden()) {
                t.hide(hideThirdFg);
            }

            t.commitAllowingStateLoss();

        }

    }

    /**
     * Operator precedence makes the model check cover Xoom only on API 15 but Transformer TF101 on
     * every version. Honeycomb means API 11 to 13.
     */
    public void showSoftInput() {

        boolean affectedHoneyCombVersions = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2));

        String deviceName = android.os.Build.MODEL;
        boolean affectedModels = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && deviceName.equalsIgnoreCase("Xoom"))
                || deviceName.equalsIgnoreCase("Transformer TF101");

        // Honeycomb versions and the listed models are skipped
        if (!affectedHoneyCombVersions && !affectedModels) {
            showInputWithoutFilter();
        }

    }

    public void showInputWithoutFilter() {
        Message m = new Message();
        m.arg1 = GlobalConstant.SHOW_SOFT_INPUT;
        // The toggle runs 400 ms later; two calls inside that window queue two toggles, which can
        // cancel each other out.
        handler.sendMessageDelayed(m, 400);
    }

    public void hideSoftInput() {
        try {

            Message m = new Message();
            m.arg1 = GlobalConstant.HIDE_SOFT_INPUT;
            // Unlike showing, hiding is queued with no delay.
            handler.sendMessage(m);
        } catch (Exception e) {
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);//$NON-NLS-1$
        }
    }

    public void hideSoftInput(View view) {
        try {
            if (view != null) {
                // Acts at once rather than through the handler. It needs mInputMgr from onCreate;
                // otherwise the NullPointerException is caught and logged.
                mInputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        } catch (Exception e) {
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);//$NON-NLS-1$
        }
    }

    public AbstractTitleFragment getTitleBar() {
        return mTitleBar;
    }

    /**
     * Rounds to the nearest integer by adding 0.5 before truncation: 25 px at density 2.0 gives
     * 12.5 + 0.5 = 13 dip.
     */
    public int px2dip(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 10 dip at density 1.5 gives 15 + 0.5 = 15.5, truncated
     * to 15 px.
     */
    public int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public interface AbstractFragmentActivityListener {
        public void onLocalLoginCompleted(Device localDevice);
    }

    public boolean isPhone() {
        return DisplayUtils.isPhone(this);
    }

}
