/*
 * Runs a two-page onboarding pager: one intro page followed by the sign-in page, with a dot
 * indicator that follows the pager. onCreateView finds the pager and indicator in the inflated
 * layout, and onActivityCreated must run after it, because the pages and adapter are only built
 * when the pager was found there. onActivityCreated also requires the host activity to be a
 * DeviceFirstSetupActivity. When the pager settles on a page, onPageScrolled fades in that page's
 * title and text blocks one after another and records the intro layout as shown. onPageSelected
 * hides the indicator on the last page and passes the index to the optional Listener.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.adapter.ViewPageAdapter;
import com.selrovik.wd2go.ui.widget.DotPageIndicator;
import com.selrovik.wd2go.ui.widget.OnBoardingViewPager;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOnBoardingFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    static final String TAG = Log.getTag(AppOnBoardingFragment.class);

    /**
     * Number of intro pages. It sizes mOrdinalResIdMapping and limits which pager positions
     * onPageScrolled records in mPagesShown, so the sign-in page at index 1 is never recorded.
     */
    private final byte NUMBER_OF_INTRO_SCREENS = 1;
    /**
     * Equals the sign-in page's index in the adapter, because onActivityCreated adds that page
     * right after the single intro page.
     */
    public static final byte SIGN_IN_SCREEN_ORDINAL = 1;

    private ViewPageAdapter mPageAdapter;
    private OnBoardingViewPager mViewPager;
    private DotPageIndicator mIndicator;

    private View mCloudRight;

    private Listener mListener;

    /**
     * Created lazily in onActivityCreated and kept afterwards, so the same instance is both the
     * pager's last page and the value returned by getSignInFragment. It is null until
     * onActivityCreated has built it.
     */
    private SignInFragment mSignInFragment;

    public SignInFragment getSignInFragment() {
        return mSignInFragment;
    }

    /**
     * Overwritten with the latest offset fraction on every onPageScrolled callback.
     */
    private float mLastOffSize = 0.0f;
    /**
     * Keyed by intro layout resource id, not by page position. A key holds true once that intro
     * page has settled fully on screen, and the live map is returned by getPagesShown.
     */
    private Map<Integer, Boolean> mPagesShown = new HashMap<Integer, Boolean>();

    /*
       Layout resource id of each intro screen, indexed by the screen's ordinal.
     */
    private int[] mOrdinalResIdMapping = new int[NUMBER_OF_INTRO_SCREENS];
    {
       // Only slot 0 exists, matching NUMBER_OF_INTRO_SCREENS. Adding an intro page needs both a
       // new slot here and a larger count. If only the count grows, the empty slot stays 0 and
       // that page is recorded under key 0.
       mOrdinalResIdMapping[0] = R.layout.fragment_app_intro_1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, so a failed setup leaves the pager
        // without an adapter instead of ending the activity.
        try {
            super.onActivityCreated(savedInstanceState);
            // The cast fails with a ClassCastException for any other host activity, and the catch
            // below only logs it. This activity receives sign-in state changes and resize events
            // from the sign-in page.
            DeviceFirstSetupActivity activity = (DeviceFirstSetupActivity) getActivity();
            // mViewPager comes from onCreateView; if that lookup left it null, nothing is built
            // here.
            if (mViewPager != null) {
                // The null checks here and below make a repeated call reuse the existing sign-in
                // page and adapter instead of registering the activity as a listener again.
                if (mSignInFragment == null) {
                    mSignInFragment = new SignInFragment();
                    mSignInFragment.setStateListener(activity);
                    activity.addOnResizeListener(mSignInFragment);
                }
                if (mPageAdapter == null) {
                    List<Fragment> pageFrags = new ArrayList<Fragment>();
                    pageFrags.add(AppIntroFragment.newInstance(R.layout.fragment_app_intro_1, R.drawable.ic_intro_background_1, this));

                    // Appended second, so its index is SIGN_IN_SCREEN_ORDINAL and it is the last
                    // page, which onPageSelected uses to hide the indicator.
                    pageFrags.add(mSignInFragment);
                    mPageAdapter = new ViewPageAdapter(getActivity().getSupportFragmentManager(), pageFrags);
                    mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    mViewPager.setAdapter(mPageAdapter);
                    mViewPager.setOnPageChangeListener(this);
                    // The custom pager is given the adapter's page count, 2 here, once the adapter
                    // is attached.
                    mViewPager.setPagerCount(mPageAdapter.getCount());
                }
                // The indicator is bound last, after the pager already has its adapter.
                if (mIndicator != null) {
                    mIndicator.setViewPager(mViewPager);
                }
            }

        } catch (Exception e){
            Log.e(TAG, "onActivityCreated()", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated with a null parent, so the layout_ attributes of the XML root are not
            // resolved against the container.
            View view = inflater.inflate(R.layout.app_on_boarding_fragment, null);
            mViewPager = (OnBoardingViewPager) view.findViewById(R.id.app_on_boarding_flipper);
            mIndicator = (DotPageIndicator) view.findViewById(R.id.indicator);

            return view;
        } catch (Exception e) {
            Log.e(TAG,"onCreateView()",e);
        }
        // Reached only when an exception was caught above; the fragment then has no view.
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int position, float offsetPercent, int offsetPixels) {
        // Uses the page at the left edge of the visible area. Its view is null when that page has
        // not been created yet; in that case only the offset is stored.
        Fragment fragment = mPageAdapter.getItem(position);
        View targetView = fragment.getView();
        if (targetView != null) {
            // An offset of exactly 0 means the page at position fills the screen. For example,
            // after a swipe from page 0 to page 1 finishes, the callback reports position 1 with
            // offset 0. Page 1's text is then animated if it has those views, and nothing is
            // recorded, because 1 is not below NUMBER_OF_INTRO_SCREENS.
            if (offsetPercent == 0.0f) {
                // Safe to repeat on every zero-offset callback: runAnimationOnText returns at once
                // when the title is already visible, so the fade does not restart.
                runAnimationOnText(targetView, true);
                if (position < NUMBER_OF_INTRO_SCREENS) {
                    getPagesShown().put(mOrdinalResIdMapping[position], true);
                }
            }
        }
        mLastOffSize = offsetPercent;
    }

    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentIndex(position);
        mIndicator.onPageSelected(position);
        // Hide dot indicator if last page selected
        boolean hideIndicator = (null != mPageAdapter) && (position == mPageAdapter.getCount() - 1);
        mIndicator.setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
        if (getListener() != null) {
            getListener().onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        try {
            mIndicator.onPageScrollStateChanged(state);
            // The flag is written whenever the scroll state changes while the intro page is
            // current and the sign-in page exists. Reading it first skips the write once it is
            // already true, and apply() saves it asynchronously.
            if (mViewPager.getCurrentItem() == 0 && mSignInFragment != null) {
                SharedPreferences appOnBoardingSP = getActivity().getSharedPreferences("APP_ON_BOARDING", Context.MODE_PRIVATE);
                if (appOnBoardingSP != null && !appOnBoardingSP.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false)) {
                    appOnBoardingSP.edit().putBoolean("APP_ON_BOARDING_ACCEPTED_23", true).apply();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Moves the view left by its own x plus a quarter of the screen width, and up by its own y,
     * over 400 ms while shrinking it to 80% about its centre. It fades out during the first 200
     * ms. Example: on a 1080 px wide screen with the view at x 300, the x delta is -300 - 270 =
     * -570. AnimationSet(false) lets each child keep its own interpolator.
     */
    private Animation createAnimationForCloud2(final View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -view.getX() - width/4,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -view.getY());
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f,
                1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(400);

        AnimationSet cloudAnimationSet = new AnimationSet(false);
        cloudAnimationSet.addAnimation(translateAnimation);
        cloudAnimationSet.addAnimation(alphaAnimation);
        cloudAnimationSet.addAnimation(scaleAnimation);

        cloudAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is made INVISIBLE before its animation is cleared, so removing the held
                // end transform does not show the view back at its start position.
                view.setVisibility(View.INVISIBLE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return cloudAnimationSet;
    }

    /**
     * Same as createAnimationForCloud2, except that the view ends 300 pixels higher, because the y
     * delta is -y - 300.
     */
    private Animation createAnimationForCloud1(final View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -view.getX() - width/4,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -view.getY() - 300);
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f,
                1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(400);

        AnimationSet cloudAnimationSet = new AnimationSet(false);
        cloudAnimationSet.addAnimation(translateAnimation);
        cloudAnimationSet.addAnimation(alphaAnimation);
        cloudAnimationSet.addAnimation(scaleAnimation);

        cloudAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return cloudAnimationSet;
    }

    /**
     * Moves the view right by its own x and up past its y by 300 pixels. The fade takes only 100
     * ms, while the move and the shrink to 80% take 400 ms.
     */
    private Animation createAnimationForCloud3(final View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, view.getX(),
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -view.getY() - 300);
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(100);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f,
                1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(400);

        AnimationSet cloudAnimationSet = new AnimationSet(false);
        cloudAnimationSet.addAnimation(translateAnimation);
        cloudAnimationSet.addAnimation(alphaAnimation);
        cloudAnimationSet.addAnimation(scaleAnimation);

        cloudAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return cloudAnimationSet;
    }

    private Animation createAnimation(final View view, final boolean toShow) {
        // Uses the default duration of 200 ms.
        return createAnimation(view, toShow, 200);
    }

    /**
     * Fades alpha from 0 to 1 to show, or from 1 to 0 to hide. setFillAfter holds the final alpha
     * until the end callback sets the real visibility and clears the animation, so a hide ends
     * with the view INVISIBLE.
     */
    private Animation createAnimation(final View view, final boolean toShow, int duration) {
        float startFraction = toShow ? 0.0f : 1.0f;
        float endFraction = toShow ? 1.0f : 0.0f;

        Animation alphaAnimation = new AlphaAnimation(startFraction, endFraction);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(toShow ? View.VISIBLE : View.INVISIBLE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return alphaAnimation;
    }

    /**
     * Shows all four views at once, then fades each in over 500 ms, starting at 200, 400, 500 and
     * 600 ms. The title therefore appears first and the third block finishes at 1100 ms. Hiding
     * just sets the views INVISIBLE without an animation. Pages that lack any of the four views
     * are left as they are.
     */
    private void runAnimationOnText(View targetView, final boolean toShow) {
        View titleView = targetView.findViewById(R.id.title);
        // A visible title marks the page as already revealed, so later settles on the same page
        // return here without animating again.
        if (null != titleView && titleView.getVisibility() == View.VISIBLE) {
            return;
        }
        View text1Container = targetView.findViewById(R.id.text_1_container);
        View text2Container = targetView.findViewById(R.id.text_2_container);
        View text3Container = targetView.findViewById(R.id.text_3_container);

        if (titleView != null && text1Container != null && text2Container != null && text3Container != null) {
            if (toShow) {
                setVisibility(titleView, View.VISIBLE);
                setVisibility(text1Container, View.VISIBLE);
                setVisibility(text2Container, View.VISIBLE);
                setVisibility(text3Container, View.VISIBLE);

                Animation slowAlpha = createAnimation(titleView, toShow, 500);
                slowAlpha.setStartOffset(200);

                Animation slowAlpha1 = createAnimation(text1Container, toShow, 500);
                slowAlpha1.setStartOffset(400);

                Animation slowAlpha2 = createAnimation(text2Container, toShow, 500);
                slowAlpha2.setStartOffset(500);

                Animation slowAlpha3 = createAnimation(text3Container, toShow, 500);
                slowAlpha3.setStartOffset(600);

                titleView.startAnimation(slowAlpha);
                text1Container.startAnimation(slowAlpha1);
                text2Container.startAnimation(slowAlpha2);
                text3Container.startAnimation(slowAlpha3);
            }
            else {
                setVisibility(titleView, View.INVISIBLE);
                setVisibility(text1Container, View.INVISIBLE);
                setVisibility(text2Container, View.INVISIBLE);
                setVisibility(text3Container, View.INVISIBLE);
            }
        }
    }

    /**
     * Writes only when the visibility differs, and ignores a null view.
     */
    private void setVisibility(View targetView, int visibility) {
        if (targetView != null && targetView.getVisibility() != visibility) {
            targetView.setVisibility(visibility);
        }
    }

    /**
     * Returns the live map, so changes made by callers affect this fragment's state.
     */
    public Map<Integer, Boolean> getPagesShown() {
        return mPagesShown;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * Implemented by the host to learn each selected page index, passed on from onPageSelected.
     */
    public interface Listener {

        public void onPageSelected(int position);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Depends on mViewPager, so it can only be used after onCreateView has found the pager.
     */
    public void setCanViewPagerScroll(boolean canScroll) {
        mViewPager.setCanScroll(canScroll);
    }
}
