/*
 * Shows a two-page pager that the user cannot swipe: page 0 is an agreement page and page 1 holds
 * the license text with an agree button. The license asset is chosen from the default locale. When
 * the content page is inflated, its first FRONT_LINE_COUNT lines are read on the main thread. If
 * the file may hold more, the reader stays open, and the rest is read by EulaLoader in the
 * background once a scroll on the content page comes to rest. Pages are inflated on demand by
 * LazySparseArray and kept through soft references, so they can be rebuilt if the collector clears
 * them. Agreeing records acceptance in preferences and configuration, starts the next activity and
 * finishes this one.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesEula;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.ShowAnalyticsActivity;
import com.selrovik.wd2go.ui.activity.setup.AllDevicesSetupActivity;
import com.selrovik.wd2go.ui.widget.EulaView;
import com.selrovik.wd2go.ui.widget.FlipTransformer;
import com.selrovik.wd2go.ui.widget.OnBoardingViewPager;
import com.selrovik.wd2go.ui.widget.URLSpanNoUnderline;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The fragment for the Eula screen responsible for creation of the screen.
 */

public class EulaFragment extends Fragment implements View.OnTouchListener, EulaView{

	/**
	 * The logger tag.
	 */
	private static final String TAG = Log.getTag(EulaFragment.class);
	
	
    /**
     * Number of lines readEula reads up front; reaching this count means the file may have more
     * lines, so the reader is left open for EulaLoader.
     */
    private static final int FRONT_LINE_COUNT = 60;
    
    /**
     * Message code for the scroll-stop polling messages; the handler acts only on this code.
     */
    private static final int TOUCH_EVENT_ID = -999;

    /**
     * Asset names under "eulas/"; getEulaAsset picks one by index from the locale, and index 0 is
     * the fallback.
     */
    private static final String[] EULAS = new String[] {
        "WDT Generic EULA 4078-705022-A10.html",
        "WDT Generic EULA 4078-705022-B10.html",
        "WDT Generic EULA 4078-705022-C10.html",
        "WDT Generic EULA 4078-705022-D10.html",
        "WDT Generic EULA 4078-705022-E10.html",
        "WDT Generic EULA 4078-705022-F10.html",
        "WDT Generic EULA 4078-705022-K10.html",
        "WDT Generic EULA 4078-705022-Q10.html",
        "WDT Generic EULA 4078-705022-R10.html",
        "WDT Generic EULA 4078-705022-S10.html",
        "WDT Generic EULA 4078-705022-T10.html",
    };

	/**
	 * Reference to the activity.
	 */
	private AbstractFragmentActivity mActivity;
	
	/**
	 * A reference to the on-boarding pager view
	 */
    private OnBoardingViewPager mViewPager;
    
    /**
     * Reader shared by readEula, which reads the first lines, and EulaLoader, which reads the
     * rest; it stays open between the two only while mIsDoing is true.
     */
    private BufferedReader mBufferedReader;
    
    /**
     * Container that WdFilesEula.addEulaContent fills; it is set when the content page is
     * inflated.
     */
    private LinearLayout mEulaContent;
    
    /**
     * Scroll position seen by the previous poll; an unchanged value means the scroll has stopped.
     */
    private int mLastY = 0;
    
    /**
     * Set when readEula stops at the line limit. The handler clears it before starting EulaLoader
     * and onDestroy clears it when closing the reader, so one pending remainder starts only one
     * load.
     */
    private volatile boolean mIsDoing = false;

	/**
	 * Pages keyed by pager position: 0 is the agreement page and 1 is the content page.
	 */
	private LazySparseArray<View, Integer> mOnBoardings;
    
    /**
     * Created on the first tablet agree-button click and reused after that; onConfigurationChanged
     * asks it to refresh its dialog attributes.
     */
    private WdFilesEula mEula = null;
    
    /**
     * After a finger lift, polls the touched view every 5 ms until two polls in a row see the same
     * scroll Y. For example, readings of 120, 340 and 340 repost twice, and the third poll starts
     * the load. A view already resting at the stored Y starts the load on its first poll.
     */
    private Handler mScrollStopHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View v = (View) msg.obj;
            if(msg.what == TOUCH_EVENT_ID) {
                if(mLastY == v.getScrollY()) {
                    // Clearing the flag before execute keeps a later finger lift from starting a
                    // second loader on the same reader.
                    if (mIsDoing) {
                        mIsDoing = false;
                        new EulaLoader().execute();
                    }
                } else {
                    mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, v), 5 );
                    mLastY = v.getScrollY();
                }
            }
        }
    };
    
    /**
     * The EulaView callbacks have empty bodies here, so loading, error and state reports change
     * nothing on this screen.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showError(String msg) {
    }
    
    @Override
    public void showLoading() {
    }

    @Override
    public void onIsEulaAccepted(boolean accepted) {
    }

    @Override
    public void onIsAppOnboardingShown(boolean shown) {
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for readEula's asset access and for the click handlers, which start activities and
		// finish through it.
		mActivity = (AbstractFragmentActivity) getActivity();

        // Stays null if onCreateView failed before it found the pager.
        if (mViewPager != null) {
            // set listeners and custom view
            mViewPager.setCanScroll(false);
            mViewPager.setActivity(mActivity);
            mViewPager.setAdapter(new ViewPagerAdapter());
            // size() returns the length of the layout list, which is two, whether or not the pages
            // have been inflated.
            mViewPager.setPagerCount(mOnBoardings.size());
            mViewPager.setPageTransformer(true, new FlipTransformer());
        }
	}
    
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
			View v = inflater.inflate(R.layout.eula_fragment, null);

            mViewPager = ((OnBoardingViewPager) v.findViewById(R.id.app_on_boarding_flipper));
            
            // The list order fixes the page positions: agreement at 0, content at 1. Nothing is
            // inflated until the pager asks for a page.
            mOnBoardings = new LazySparseArray<View, Integer>(inflater, Arrays.asList(
                    R.layout.eula_agreement, R.layout.eula_content));
            return v;
		}catch(Exception e){
			Log.e(TAG, "onCreateView()", e);
			// Falls back to the base implementation, which by default supplies no view.
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
	}
	
	public ViewPager getViewPager() {
	    return mViewPager;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the reader if the rest of the EULA has not started loading.
		if (mIsDoing) {
			mIsDoing = false;
			closeStream(mBufferedReader);
		}
	}
	
	/**
	 * Serves the two lazily inflated pages; each page's key object is the view itself, so
	 * isViewFromObject compares by identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Fixed to match the two layouts given to LazySparseArray.
            return 2;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {    
            try
            {
				// A view is removed only while its soft reference still holds it; errors are
				// logged and swallowed so paging carries on.
				SoftReference<View> softRef = mOnBoardings.get(position);
                if (softRef != null && softRef.get() != null) {
                    View view = softRef.get();
                    container.removeView(view);
                }
            }
            catch (Exception e)
            {
				Log.d(TAG, e.getMessage(), e);
            }
        }

        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {        	
            try
            {
                // Yields null when no pages exist or inflation failed.
                if (mOnBoardings != null && mOnBoardings.size() > 0)
                {
					SoftReference<View> softRef = mOnBoardings.get(position);
					if (softRef != null && softRef.get() != null) {
						// The same view that is added is returned, so isViewFromObject matches it
						// by identity.
						container.addView(softRef.get(), 0);
						return softRef.get();
                    } else {
                        Log.d(TAG,"instantiateItem: referenced item is empty");
                        return null;
                    }
                }
            }
            catch (Exception e)
            {
				Log.d(TAG,e.getMessage(),e);
            }            
            return null;
        }        
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Only the tablet path creates mEula; on phones it stays null and nothing is refreshed.
        if (mEula != null) {
            mEula.setmDialogAttr();
        }
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger lift starts polling. Returning false lets the scroll view handle the touch
        // and any fling as usual.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mScrollStopHandler.sendMessageDelayed(mScrollStopHandler.obtainMessage(TOUCH_EVENT_ID, v), 5 );
        }
        return false;
    }
    
    /**
     * Reads up to FRONT_LINE_COUNT lines and decides whether a remainder is pending. A 45-line
     * file breaks out at i=45, so the flag is cleared, the reader is closed and all 45 lines are
     * shown. A 200-line file reaches i=60, so the flag is set, 60 lines are shown and EulaLoader
     * later reads the other 140.
     */
    private void readEula() {
        try {
            final String asset = "eulas/" + getEulaAsset();
            // An existing reader is reused, so re-inflating the content page while a remainder is
            // pending carries on from where reading stopped.
            if (mBufferedReader == null) {
                mBufferedReader =  new BufferedReader(
                        new InputStreamReader(mActivity.getAssets().open(asset)));    
            }
            StringBuilder text = new StringBuilder();
            int i = 0;
            for (i = 0; i < FRONT_LINE_COUNT; i++) {
                String line = mBufferedReader.readLine();
                if(line != null) {
                    text.append(line);
                    text.append('\n');
                } else {
                    break;
                }
            }
            // read at least FRONT_LINE_COUNT lines head
            if (i == FRONT_LINE_COUNT) {
                mIsDoing = true;
            } else {
                // Fewer lines than the limit means the file ended, so the reader is closed and
                // dropped and no background load will happen.
                mIsDoing = false;
                closeStream(mBufferedReader);
                mBufferedReader = null;
            }
            // Shows the first chunk with true; EulaLoader passes false when it adds the remainder.
            WdFilesEula.addEulaContent(mEulaContent, mActivity, text, true);
        } catch (IOException e) {
            // On a read error the reader is closed and dropped, and nothing from this read is
            // shown.
            closeStream(mBufferedReader);
            mBufferedReader = null;
        }
    }
    
    
    /**
     * Maps the default locale's language, named in English, to an asset index. For example, French
     * gives index 3. Chinese matches none of the names, so it falls to the script checks:
     * simplified gives 9 and other Chinese gives 10. Anything else, or an exception, gives index
     * 0.
     */
    private String getEulaAsset() {
        String eula = null;
        try {
            final Locale defaultLoc = Locale.getDefault();
            final String curLoc = defaultLoc.getDisplayLanguage(Locale.US);
            
            if (curLoc == null || curLoc.equalsIgnoreCase("English")) {
                eula = EULAS[0];
            } else if (curLoc.equalsIgnoreCase("Spanish")) {
                eula = EULAS[1];
            } else if (curLoc.equalsIgnoreCase("Portuguese")) {
                eula = EULAS[2];
            } else if (curLoc.equalsIgnoreCase("French")) {
                eula = EULAS[3];
            } else if (curLoc.equalsIgnoreCase("German")) {
                eula = EULAS[4];
            } else if (curLoc.equalsIgnoreCase("Italian")) {
                eula = EULAS[5];            
            } else if (curLoc.equalsIgnoreCase("Russian")) {
                eula = EULAS[6];            
            } else if (curLoc.equalsIgnoreCase("Korean")) {
                eula = EULAS[7];
            } else if (curLoc.equalsIgnoreCase("Japanese")) {
                eula = EULAS[8];
            } else if (defaultLoc.getLanguage() != null 
                    && (defaultLoc.equals(Locale.SIMPLIFIED_CHINESE) 
                            || defaultLoc.toString().contains("Hans"))) {
                eula = EULAS[9];
            } else if (defaultLoc.getLanguage() != null 
                    && defaultLoc.getLanguage().contains("zh")) {
                eula = EULAS[10];
            }
        } catch (Exception e) {
            
        }
        return eula == null ? EULAS[0] : eula;
    }
    
    /**
     * Accepts null and ignores close errors, so callers can close in error paths without further
     * handling.
     */
    private void closeStream(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * SparseArray of soft references keyed by pager position, backed by a list of layout IDs. get
     * inflates a page when none is cached or its reference was cleared, wires that page's
     * listeners and caches it. size reports the list length, not the number of cached pages.
     */
    public class LazySparseArray<T extends View, I extends Integer> extends SparseArray<SoftReference<T>> {
        
        private List<I> mResourceList;
        
        private LayoutInflater mInflater;
        
        public LazySparseArray(final LayoutInflater inflater, final List<I> resourceList) {
            if (resourceList != null && !resourceList.isEmpty()) {
                mResourceList =  resourceList;
            }
            mInflater = inflater;
        }
        
        @Override
        public SoftReference<T> get(int index) {
            SoftReference<T> v = super.get(index);
            // The layout for this position is looked up before the code knows whether inflation is
            // needed.
            final Integer resourceId = mResourceList.get(index);
            // Inflates only when nothing is cached or the collector has cleared the reference.
            if ((v == null || v.get() == null) && mInflater != null && resourceId != null) {
                View inflated = null;
                try {
                    System.gc();
                    inflated =  mInflater.inflate(resourceId, null);
                    if (resourceId == R.layout.eula_content) {
                        // Touches on the scroll view reach onTouch, which drives the scroll-stop
                        // polling that loads the remainder of the text.
                        inflated.findViewById(R.id.scroll_view).setOnTouchListener(EulaFragment.this);
                        // Must be assigned before readEula, which appends the first chunk into it.
                        mEulaContent = (LinearLayout) inflated.findViewById(R.id.eula_content);
                        final TextView license = (TextView) inflated.findViewById(R.id.license);
                        final String language = WdFilesEula.getCurrentLanguage();
                        final String privacy = String.format("https://www.westerndigital.com/legal/privacy-statement.%s", language);
                        final Spannable s = URLSpanNoUnderline.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.privacy_extra_msg, privacy))));
                        license.setText(s);
                        license.setMovementMethod(LinkMovementMethod.getInstance());
                        
                        readEula();
                        
                        inflated.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Acceptance is stored under the versioned key in the "eula"
                                // preferences, and the configuration flags are set, before the
                                // next screen is chosen.
                                SharedPreferences preferences = getActivity().getSharedPreferences("eula", 0);
                                WdFilesEula.accept(preferences, "eula.accepted.A09_1");
                                WdFileManager wdFileManager = ((WdFilesApplication) mActivity.getApplication()).getWdFileManager();
                                wdFileManager.getConfiguration().setPrivacyPolicyAcceptedFlag(true);
                                wdFileManager.getConfiguration().setEulaAccepted();
                                SharedPreferences sp = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                // A non-empty decrypted value leads to MyDeviceActivity.
                                // Otherwise, if third-party analytics is off and its dialog has
                                // not been shown, ShowAnalyticsActivity opens. In every other case
                                // the device setup activity opens.
                                String wdmycloudInput1Key = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input1", ""));
                                if (!StringUtils.isEmpty(wdmycloudInput1Key)) {
                                    startActivity(new Intent(getActivity(), MyDeviceActivity.class));
                                } else if (wdFileManager.getConfiguration() != null
                                        && !wdFileManager.getConfiguration().isThirdPartyAnalyticsEnabled()
                                        && !wdFileManager.getConfiguration().isAnalyticsDialogShown()) {
                                    Intent shItent = new Intent(getActivity(),
                                            ShowAnalyticsActivity.class);
                                    shItent.putExtra("callingActivity", 11);
                                    startActivity(shItent);
                                } else {
                                    Intent shItent = new Intent(mActivity,
                                            AllDevicesSetupActivity.class);
                                    startActivity(shItent);
                                }

                                // Written after the next activity has started. Finishing then
                                // takes this screen off the back stack behind a slide transition.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean(getActivity().getString(R.string.pref_privacy_Key_updated), true);
                                editor.commit();
                                mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
                                mActivity.finish();
                            }
                        });
                        inflated.findViewById(R.id.content_back).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Returns to the agreement page with animation.
                                        mViewPager.setCurrentItem(0, true);
                                    }
                                });
                    } else if (resourceId == R.layout.eula_agreement) {
                        final TextView license = (TextView) inflated.findViewById(R.id.license);
                        final String language = WdFilesEula.getCurrentLanguage();
                        final String privacy = String.format("https://www.westerndigital.com/legal/privacy-statement.%s", language);
                        // The license text resource differs between phone and tablet layouts.
                        final Spannable s = URLSpanNoUnderline.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(mActivity.isPhone()?R.string.ao_license_phone:R.string.ao_license, privacy))));
                        license.setText(s);
                        license.setMovementMethod(LinkMovementMethod.getInstance());
                        
                        final ElevatedFlatButton button = (ElevatedFlatButton) inflated.findViewById(R.id.agree_button);
                        // Posting runs the check after layout, so getWidth returns the measured
                        // width. With text 300 wide and a view 180 wide, 300 > 270 gives END
                        // truncation; text 250 wide gets marquee. A width of 0 also gets marquee.
                        button.post(new Runnable() {
                            @Override
                            public void run() {
                                Rect bounds = new Rect();
                                Paint textPaint = button.getPaint();
                                String text = button.getText().toString();
                                textPaint.getTextBounds(text, 0, text.length(), bounds);
                                int textWidth = bounds.width();
                                int viewWidth = button.getWidth();
                                if (viewWidth != 0 && textWidth > viewWidth * 3 / 2) {
                                    button.setEllipsize(TextUtils.TruncateAt.END);
                                } else {
                                    button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                }
                            }
                        });
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Phones move to the content page; tablets show the dialog
                                // instead, reusing one instance.
                                if (mActivity.isPhone()) {
                                    mViewPager.setCurrentItem(1, true);
                                } else {
                                    if (mEula == null) {
                                        mEula = new WdFilesEula();
                                        mEula.show(mActivity);
                                    } else {
                                        mEula.show(mActivity);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors are logged, and the partly set-up view is still cached below.
                    Log.e(TAG, String.format("Error for resource=%d at " +
                    		"index=%d ",
                            resourceId, index), e);
                }
                // keep the inflated view even if its setup failed
                if (inflated != null) {
                    // Unchecked cast of the inflated view to the element type.
                    v = new SoftReference<T>((T)inflated);
                    put(index, v);
                } else {
                    v = null;
                }
            }
            return v;
        }
        
        @Override
        public int size() {
            return mResourceList.size();
        }
    }
    
    
    /**
     * Reads every remaining line from the shared reader off the main thread. The reader is closed
     * whatever happens, and the text is handed to the main thread for display. If an IOException
     * occurs, the lines read before it are still returned.
     */
    private class EulaLoader extends AsyncTask<Void, Void, StringBuilder> {
        @Override
        protected StringBuilder doInBackground(Void... voids) {
            StringBuilder text = new StringBuilder();
            try {
                for (;;) {
                    String line = mBufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    text.append(line);
                    text.append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeStream(mBufferedReader);
            }
            return text;
        }
        
        @Override
        protected void onPostExecute(final StringBuilder text) {
            super.onPostExecute(text);
            // Appends the remainder 500 ms later on the main thread, passing false to mark it as
            // the continuation of the first chunk.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WdFilesEula.addEulaContent(mEulaContent, mActivity, text, false);
                }
            }, 500L);
        }
    }
}
