/*
 * Shows a drive's firmware update progress during setup and rotates an endless carousel of feature
 * pages while the update runs. Status reports come in through changeProgress, which works out a
 * State from the firmware and system statuses. reflectState then sets the progress text, the bars
 * and the warning, or swaps to the error page. When the update finishes, a delayed runnable on
 * mMainHandler tells the FirmwareUpdateListener, and lifecycle events are also passed to that
 * listener, so setStateListener must be called before the fragment starts or stops.
 * NewFeaturesHolder feeds the carousel pager and maps its positions onto the LinePageIndicator.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.ui.widget.AutoScrollViewPager;
import com.selrovik.wd2go.ui.widget.linepageindicator.LinePageIndicator;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Do firmware update after set up drive.
 */
public class FirmwareUpdateFragment extends AbsSetupFragment {

    private static final String TAG = Log.getTag(FirmwareUpdateFragment.class);

    /**
     * Period after the update process started during which an idle status
     * is not taken as finished.
     */
    private static final int UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS = 15 * 1000;

    /** How long the finished screen stays before the listener is notified */
    private static final int EXIT_FINISHED_SCREEN_DELAY = 5 * 1000;

    /**
     * Auto-scroll interval of the feature carousel, 10,000 ms between pages, passed to the pager
     * by NewFeaturesHolder.
     */
    private static final int SWITCHING_INTERVAL = 10 * 1000;
    
    /**
     * Visible while downloading or updating and made INVISIBLE on failure, so it keeps its layout
     * space. It must be assigned before NewFeaturesHolder is built, because that constructor sets
     * its page count.
     */
    private LinePageIndicator mIndicator;

    /**
     * Starts as DOWNLOADING and is changed only by changeProgress and showUpdatingLayout.
     * reflectState reads it to choose which screen to show.
     */
    private State mCurrentState = State.DOWNLOADING;
    
    private TextView mActionDescription;
    
    private TextView mActionPercentage;
    
    private TextView mWarningTextView;
    
    private ProgressBar mUpdateProgress;
    
    /**
     * Indeterminate indicator that is visible only in the RESTARTING state.
     */
    private View mRestartProgress;
    
    private FirmwareUpdateListener mStateListener;
    
    private Device mDevice;

    /**
     * Handler for the main thread. The background image lookup posts its view changes here, and
     * the completion callback is delayed here. onDestroy clears every pending message on it.
     */
    private Handler mMainHandler = new Handler();
    
    /**
     * The latest firmwareUpdate passed to changeProgress, which may be null. reflectState reads
     * its percentage, error description and error code from it.
     */
    private FirmwareUpdate mLastFirmwareUpdate;
    
    /**
     * One display string per State, filled once in the static block below and looked up by
     * reflectState for the description text.
     */
    private static Map<State, Integer> sStateMap = new HashMap<State, Integer>();
    
    /** the time the process had started, in nanoseconds */
    private long mProcessStartedNano;
    
    /**
     * Set in onStop and cleared in onStart. This lets onStart tell a restart after a stop apart
     * from the first start.
     */
    private boolean mFragmentStopped;
    
    private NewFeaturesHolder mFeaturesHolder;
    
    private ImageView mDeviceImage;

    static {
        sStateMap.put(State.DOWNLOADING, R.string.action_downloading_update);
        sStateMap.put(State.UPDATING, R.string.action_update_drive);
        sStateMap.put(State.RESTARTING, R.string.action_restart_drive);
        sStateMap.put(State.INITIALIZING, R.string.action_initializing_drive);
        sStateMap.put(State.FINISHED, R.string.upgrade_firmware_completed);
        sStateMap.put(State.FAILED, R.string.action_failed_to_update);
    }
    
    /**
     * Returns a plain instance. The caller must still call setDevice and setStateListener before
     * the fragment is attached.
     */
    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    @Override
    public View setContentView() {
        return getViewFromLayout(R.layout.onboarding_update_firmware);
    }
    
    /**
     * Looks up the views and builds the carousel. The indicator is found before NewFeaturesHolder
     * is created because the holder's constructor calls mIndicator.setPageCount.
     */
    @Override
    public void initView() {
        mActionDescription = (TextView) findViewById(R.id.action_state_desc);
        mActionPercentage = (TextView) findViewById(R.id.action_state_percentage);
        // Hidden until a downloading or updating state gives it a percentage.
        mActionPercentage.setVisibility(View.GONE);
        mWarningTextView = (TextView) findViewById(R.id.do_not_unplug);
        mUpdateProgress = (ProgressBar) findViewById(R.id.update_progress);
        mRestartProgress = findViewById(R.id.restart_progress);
        mViewController.setOnClickListener(R.id.try_again);
        mIndicator = (LinePageIndicator)findViewById(R.id.indicator);
        AutoScrollViewPager newFeaturesContainer = (AutoScrollViewPager)findViewById(R.id.new_features_container);
        mFeaturesHolder = new NewFeaturesHolder(newFeaturesContainer);
        mIndicator.setViewPager(newFeaturesContainer);
        mDeviceImage = (ImageView) findViewById(R.id.device_image);
    }
    
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The device image loads only when the view exists and a device with a type was set
        // through setDevice; otherwise the layout's default image stays.
        if (mDeviceImage != null && mDevice != null && mDevice.deviceType != null) {
            setupDeviceImageView(mDeviceImage);
        }
        return v;
    }

    /**
     * Reports onFragmentRestarted only on a start that follows an onStop, not on the first start.
     */
    public void onStart() {
        super.onStart();
        if (this.mFragmentStopped) {
            this.mStateListener.onFragmentRestarted();
            this.mFragmentStopped = false;
        }
    }
    
    public void onResume() {
        super.onResume();
        mFeaturesHolder.startAnimation();
    }
    
    public void onPause() {
        super.onPause();
        mFeaturesHolder.stopAnimation();
    }

    /**
     * No null check here, so a listener must have been set by the time the fragment stops.
     */
    public void onStop() {
        super.onStop();
        this.mFragmentStopped = true;
        this.mStateListener.onFragmentStopped();
    }
    
    /**
     * Removing the pending callbacks drops any delayed onFirmwareUpgradeComplete that has not yet
     * run, so the listener is not called after destruction.
     */
    public void onDestroy() {
        super.onDestroy();
        mMainHandler.removeCallbacksAndMessages(null);
        this.mStateListener.onFragmentDestroyed();
    }
    
    /**
     * The try-again button on the error page asks the listener to resume the upgrade for the same
     * device.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.try_again) {
            mStateListener.onClickContinueFirmwareUpgrade(mDevice);
        }
    }
    
    /**
     * Switches from the error page back to the progress layout and resets to DOWNLOADING.
     * reflectState then reads the percentage from mLastFirmwareUpdate, so changeProgress must
     * already have stored a firmware update.
     */
    public void showUpdatingLayout() {
        mViewController.gone(R.id.upgrade_error_page);
        mViewController.show(R.id.updateing_layout);
        
        mCurrentState = State.DOWNLOADING;
        reflectState();
    }
    
    /**
     * Called whenever the firmware update status and/or the system state changed.
     * 
     * @param firmwareUpdate
     * @param systemState
     */
    public void changeProgress(FirmwareUpdate firmwareUpdate, SystemState systemState) {
        Log.d(TAG, "# changeProgress. firmwareUpdate=" + (firmwareUpdate != null && firmwareUpdate.getStatus() != null ? firmwareUpdate.getStatus().toString() : "null") + "; systemState=" + (systemState != null && systemState.getStatus() != null ? systemState.getStatus().toString() : "null"));
        mLastFirmwareUpdate = firmwareUpdate;
        // Kept so a repeated FINISHED report can be recognised at the end.
        State previousState = mCurrentState;
        if (systemState != null) {
            // READY with a firmware update goes by the update status. READY without one is taken
            // as a restart. INITIALIZING maps directly, and any other system status leaves the
            // state unchanged.
            if (systemState.getStatus().equals(SystemState.SystemStatus.READY)) {
                
                if (firmwareUpdate != null) {
                    FirmwareUpdate.Status us = firmwareUpdate.getStatus();
                    
                    // A value of 0 in mProcessStartedNano means no DOWNLOADING or UPGRADING status
                    // has been seen yet, so an IDLE report cannot count as finished.
                    boolean afterGrace = false;
                    if (mProcessStartedNano != 0) {
                        // the process already started - check whether the insensitivity period passed
                        afterGrace =  System.nanoTime() - mProcessStartedNano > UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS * Math.pow(10, 6);
                    }
                    
                    // IDLE means finished only after the grace period. For example, IDLE 20 s
                    // after the last busy report gives FINISHED. IDLE 5 s after it, or before any
                    // busy report, is shown as DOWNLOADING.
                    if (us.equals(FirmwareUpdate.Status.IDLE)) {
                        if (afterGrace) {
                            mCurrentState = State.FINISHED;
                        } else {
                            mCurrentState = State.DOWNLOADING;
                        }
                    } else if (us.equals(FirmwareUpdate.Status.DOWNLOADING)) {
                        // The timer restarts on every busy report, so the 15 s grace is measured
                        // from the most recent DOWNLOADING or UPGRADING status rather than the
                        // first.
                        mProcessStartedNano = System.nanoTime();
                        mCurrentState = State.DOWNLOADING;
                    } else if (us.equals(FirmwareUpdate.Status.UPGRADING)) {
                        mProcessStartedNano = System.nanoTime();
                        mCurrentState = State.UPDATING;
                    } else if (us.equals(FirmwareUpdate.Status.FAILED)) {
                        // Firmware statuses not listed here leave mCurrentState as it was.
                        mCurrentState = State.FAILED;
                    }
                } else {
                    mCurrentState = State.RESTARTING;
                }
            } else if (systemState.getStatus().equals(SystemState.SystemStatus.INITIALIZING)) {
                mCurrentState = State.INITIALIZING;
            }
        } else {
            // With no system state at all, the drive is treated as restarting.
            mCurrentState = State.RESTARTING;
        }
        // The view is redrawn unless both the old and new states are FINISHED. This keeps repeated
        // finished reports from showing the toast and scheduling the completion callback again.
        if (previousState != State.FINISHED || mCurrentState != State.FINISHED) {
            reflectState();
        }
    }

    /**
     * Must be set before the fragment starts, because the lifecycle methods and onClick call it
     * without a null check.
     */
    public void setStateListener(FirmwareUpdateListener stateListener) {
        mStateListener = stateListener;
    }
    
    public void setDevice(Device device) {
        this.mDevice = device;
    }

    /**
     * Applies mCurrentState to the views. DOWNLOADING and UPDATING read the completion percent
     * from mLastFirmwareUpdate for both the text and the bar.
     */
    private void reflectState() {
        Log.d(TAG, "# reflectState=" + (mCurrentState != null ? mCurrentState.toString() : "null"));
        if (mCurrentState == State.DOWNLOADING) {
            // Only DOWNLOADING re-shows the do-not-unplug warning. Every other state either leaves
            // it alone or hides it.
            mWarningTextView.setVisibility(View.VISIBLE);
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.VISIBLE);
            mActionPercentage.setText(getString(R.string.action_percentage,
                    mLastFirmwareUpdate.getCompletionPercent()));
            mRestartProgress.setVisibility(View.GONE);
            mUpdateProgress.setProgress(mLastFirmwareUpdate.getCompletionPercent());
            if (mIndicator != null && mIndicator.getVisibility() != View.VISIBLE) {
                mIndicator.setVisibility(View.VISIBLE);
            }
        } else if (mCurrentState == State.UPDATING) {
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.VISIBLE);
            mActionPercentage.setText(getString(R.string.action_percentage,
                    mLastFirmwareUpdate.getCompletionPercent()));
            mRestartProgress.setVisibility(View.GONE);
            mUpdateProgress.setProgress(mLastFirmwareUpdate.getCompletionPercent());
            if (mIndicator != null && mIndicator.getVisibility() != View.VISIBLE) {
                mIndicator.setVisibility(View.VISIBLE);
            }
        } else if (mCurrentState == State.RESTARTING) {
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.GONE);
            mRestartProgress.setVisibility(View.VISIBLE);
        } else if (mCurrentState == State.INITIALIZING) {
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.GONE);
            mRestartProgress.setVisibility(View.GONE);
        } else if (mCurrentState == State.FINISHED) {
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.GONE);
            mRestartProgress.setVisibility(View.GONE);
            mWarningTextView.setVisibility(View.GONE);
            this.showToast(R.string.upgrade_firmware_completed);
            // Notify the listener after the finished screen has been shown for a while
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStateListener != null && mDevice != null) {
                        mStateListener.onFirmwareUpgradeComplete(mDevice);
                    }
                }
            }, EXIT_FINISHED_SCREEN_DELAY);
        } else if (mCurrentState == State.FAILED) {
            mActionDescription.setText(sStateMap.get(mCurrentState));
            mActionPercentage.setVisibility(View.GONE);
            mRestartProgress.setVisibility(View.GONE);
            mWarningTextView.setVisibility(View.GONE);
            mViewController.show(R.id.upgrade_error_page);
            mViewController.gone(R.id.updateing_layout);
            ImageView imageView = (ImageView) findViewById(R.id.device_image_for_failure);
            if (imageView != null && mDevice != null && mDevice.deviceType != null) {
                setupDeviceImageView(imageView);
            }
            TextView errMessage = (TextView) findViewById(R.id.err_message);
            if (errMessage != null){
                String errDescription = mLastFirmwareUpdate.getErrorDescription();
                // The layout's default message stays when the description is null or empty.
                // Otherwise its first letter is capitalized.
                if (!StringUtils.isEmpty(errDescription)){
                    errMessage.setText(StringUtils.capitalize(errDescription));
                }
            }

            TextView suggestMessage = (TextView) findViewById(R.id.suggest);
            suggestMessage.setText(getString(R.string.show_error_code, mLastFirmwareUpdate.getErrorCode()));
            if (mIndicator != null && mIndicator.getVisibility() != View.INVISIBLE) {
                mIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Looks up the device type by model name on a ThreadPool task and posts every view change back
     * through mMainHandler. The image is the catalog bitmap when the lookup returns one, and
     * ic_unknown otherwise.
     */
    private void setupDeviceImageView(final ImageView imageView) {
        ThreadPool.excuteShortTask(new Runnable() {
            @Override
            public void run() {
                boolean needFallback = true;
                DeviceType dt = ((WdFilesApplication) getActivity().getApplication()).getWdFileManager()
                        .getDatabaseAgent().getDeviceTypeByModelName(mDevice.deviceType.modelName);
                if (dt != null) {
                    final Bitmap bitmap = dt.getBitmap();
                    if (bitmap != null) {
                        needFallback = false;
                        mMainHandler.post(new Runnable() {
                            public void run() {
                            Utils.setupDeviceIconImageViewForCatalogServer(imageView, true);
                            imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
                            }
                        });
                    }
                }
                if (needFallback) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.drawable.ic_unknown);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Callbacks to the host for the retry click, completion, and the fragment's stop, restart and
     * destroy events.
     */
    public interface FirmwareUpdateListener {
        
        public void onClickContinueFirmwareUpgrade(Device device);
        
        public void onFirmwareUpgradeComplete(Device device);
        
        public void onFragmentDestroyed();

        public void onFragmentRestarted();

        public void onFragmentStopped();
    }
    
    /**
     * Pager adapter for the feature carousel that also forwards page events to mIndicator. It
     * reports a nearly endless count and maps every position onto the four pages with getPosition.
     */
    private class NewFeaturesHolder extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private AutoScrollViewPager mNewFeaturesContainer;
        /**
         * Cache of inflated page views indexed by page slot, so each of the four pages is inflated
         * once and then reused.
         */
        private List<View> mViewHolderList = new ArrayList<View>();
        /**
         * One int array per page, holding a title string, a description string and an image
         * drawable, in that order.
         */
        private List<int[]> mResourceIds = new ArrayList<int[]>();

        /**
         * Fills mResourceIds before setting the indicator's page count, so that count is 4.
         */
        public NewFeaturesHolder(AutoScrollViewPager newFeaturesContainer) {
            mNewFeaturesContainer = newFeaturesContainer;
            mNewFeaturesContainer.setInterval(SWITCHING_INTERVAL);
            mNewFeaturesContainer.setAdapter(this);
            setResourceIds(mResourceIds);
            newFeaturesContainer.setOnPageChangeListener(this);
            mIndicator.setPageCount(mResourceIds.size());
        }

        @Override
        public int getCount() {
            // A huge count lets the pager keep scrolling forward. getPosition folds each position
            // back onto a real page.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached. It stays in mViewHolderList so it can be added again when
            // the page returns.
            int nPosition = getPosition(position);
            if (nPosition < mViewHolderList.size()) {
                container.removeView(mViewHolderList.get(nPosition));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int nPosition = getPosition(position);
            // Reuses the cached view for this slot if one exists; otherwise it inflates the item
            // layout and fills it from the resource triple.
            View view = nPosition < mViewHolderList.size() ? mViewHolderList.get(nPosition) : null;
            if (view == null) {
                int[] resourceIds = mResourceIds.get(nPosition);
                view = getViewFromLayout(R.layout.onboaring_new_features_item);
                TextView title = (TextView)view.findViewById(R.id.title);
                TextView desc = (TextView)view.findViewById(R.id.desc);
                ImageView image = (ImageView)view.findViewById(R.id.image);
                title.setText(resourceIds[0]);
                desc.setText(resourceIds[1]);
                image.setImageResource(resourceIds[2]);
                mViewHolderList.add(nPosition, view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator receives the folded position, so it always shows one of the four
            // pages.
            mIndicator.onPageScrolled(getPosition(position), positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            mIndicator.onPageSelected(getPosition(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mIndicator.onPageScrollStateChanged(state);
        }
        
        public void startAnimation() {
            mNewFeaturesContainer.startAutoScroll();
        }
        
        public void stopAnimation() {
            mNewFeaturesContainer.stopAutoScroll();
        }
        
        /**
         * Maps a pager position onto a page index. For example, position 9 gives 9 % 4 = 1, the
         * collaborate page.
         */
        private int getPosition(int position) {
            return position % mResourceIds.size();
        }
        
        private void setResourceIds(List<int[]> idList) {
            idList.add(new int[]{ R.string.share_privately, R.string.share_privately_info, R.drawable.carousel1 });
            idList.add(new int[]{ R.string.collaborate, R.string.collaborate_info_1st_setup, R.drawable.carousel2 });
            idList.add(new int[]{ R.string.share_with_anyone, R.string.share_socially_info, R.drawable.carousel3 });
            idList.add(new int[]{ R.string.auto_backup, R.string.ftns_backup_desc_1, R.drawable.carousel4 });
        }
    }

    /**
     * Screens the fragment can show. FINISHED and FAILED end the flow, and FAILED swaps in the
     * error page.
     */
    private enum State {
        DOWNLOADING, UPDATING, RESTARTING, INITIALIZING, FINISHED, FAILED;
    }
}
