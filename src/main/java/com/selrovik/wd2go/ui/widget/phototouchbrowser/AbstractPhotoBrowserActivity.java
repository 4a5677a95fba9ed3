/*
 * Base activity for a full-screen photo viewer that switches among three display modes: touch
 * browsing, an automatic slideshow (plain animation or page curl, chosen by the animation
 * manager's mode string), and a progress state while an image downloads. Subclasses supply the
 * photo source through the abstract accessors (size, bitmaps, cached and virtual paths, file
 * metadata). Background download callbacks such as onCached, onFailure and onCurrentBitmapCached
 * post Messages to the shared handler, which makes the UI changes on the UI thread. Each Message
 * stores in what the index it was built for, and the handler drops any whose index no longer
 * equals currentIndex. A watcher thread ends a long-running progress bar, and a two-thread pool
 * fetches the HD version of the current photo.
 */
package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.MediaList.PlaylistDownloadListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.widget.DummyMenuItem;
import com.selrovik.wd2go.ui.widget.MenuPopupHelper;
import com.selrovik.wd2go.ui.widget.photoslideshow.BasePhotoAutoShowManager;
import com.selrovik.wd2go.ui.widget.photoslideshow.PhotoAutoAnimationManager;
import com.selrovik.wd2go.ui.widget.photoslideshow.PhotoAutoAnimationView;
import com.selrovik.wd2go.ui.widget.photoslideshow.PhotoAutoPageCurlManager;
import com.selrovik.wd2go.ui.widget.photoslideshow.PhotoPageCurlView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MemoryManager;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

abstract public class AbstractPhotoBrowserActivity extends Activity 
	implements BasePhotoAutoShowManager.PhotoAutoShowInterface{
	private final static String tag = "AbstractPhotoBrowserActivity";

	/**
	 * Display modes kept in slideMode and passed to initMode: AUTO runs a slideshow view, TOUCH
	 * shows photoTouchView, and PROGRESS hides every photo view and leaves only the spinner.
	 */
	public static final int SLIDE_MODE_AUTO = 0;
	public static final int SLIDE_MODE_TOUCH = 1;
	public static final int SLIDE_MODE_PROGRESS = 2;
	
	/**
	 * HD-image action codes share msg.arg1 and the same switch as the HANDLER_ codes below, so
	 * every value must differ from those; Java rejects duplicate case labels.
	 */
	private static final int MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST = 332;
	private static final int MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR = 333;
	private static final int MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR = 334;
	
	/**
	 * Action codes carried in msg.arg1, while msg.what carries the index the action belongs to.
	 */
	public static final int HANDLER_SWITCH_MODE = 1;
	public static final int HANDLER_SHOW_BUTTON_GROUP = 2;
	public static final int HANDLER_UPDATE_NAVIGATOR = 3;
	public static final int HANDLER_DOWNLOADING_FAILDE = 4;
	public static final int HANDLER_LAST_DOWNLOADING_FAILDE = 5;
	public static final int HANDLER_NEXT_DOWNLOADING_FAILDE = 6;
	public static final int HANDLER_PROGRESS_BAR_TIMEOUT = 7;
	public static final int HANDLER_REFRESH_TITLE = 8;
	public static final int HANDLER_HIDE_BUTTON_GROUP = 10;
	public static final int HANDLER_SWITCH_BUTTON_GROUP = 11;
	public static final int HANDLER_HIDE_PROGRESSBAR = 15;
	public static final int HANDLER_NAS_OFFLINE = 16;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS = 17;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE = 18;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE = 19;
	public static final int HANDLER_SHOW_PROGRESSBAR = 151;
	public static final int HANDLER_SHOW_POPUP_MENU = 22;
	
	protected MediaList photoList = null;
	
	public WdFilesApplication mWdFilesApplication;
	
	public int slideMode = SLIDE_MODE_TOUCH;
	/**
	 * Bounds the pre-download window: preDownloadingFile runs i from 1 to 5, so at most five
	 * neighbours on each side of a position are queued.
	 */
	private static final int PREDOWNLOADFILENO = 6;
	private TextView errorMessageView;
	/**
	 * Changed only through compareAndSet in showButtonGroup and hideButtonGroup, so repeated calls
	 * act once per real transition.
	 */
	public final AtomicBoolean isShowButtonGroup = new AtomicBoolean(false);
	/**
	 * True while the loading spinner is up; the whole-layout touch listener forwards events to
	 * photoTouchView only in that state.
	 */
	public final AtomicBoolean isShowProgressBar = new AtomicBoolean(false);
	public PhotoAutoAnimationManager photoAutoManager;
	public PhotoAutoPageCurlManager photoPageCurlManager;
	public PhotoTouchView photoTouchView;
	public PhotoAutoAnimationView photoAutoView;
	public PhotoPageCurlView pageCurlView;
	public FrameLayout wholeLayout;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private LinearLayout buttonGroup;
	private RelativeLayout infoLayout;
	private Button btnSlide;
	private TextView imageNavigatorTxt;
	private RelativeLayout mTitleBar;
	public int currentIndex;
	private Button btnInfo = null;
	public DownloadImageTaskManager downloadImageTaskManager;
	/**
	 * Index recorded at the end of each completed initMode and in onCreate; showButtonGroup posts
	 * a navigator update only while it still equals currentIndex.
	 */
	public AtomicInteger lockCurrentIndex = new AtomicInteger(0);
	
	private ProgressBar progressBar;
	private ProgressBar progressBarForHDImage;
	private Button hdImageBut;
	private RelativeLayout mBottomBar; 
	private Animation inAnimation;
	/**
	 * Stays -1 until getStatusBarHeight measures it, then holds the cached value.
	 */
	private int statusBarHeight = -1;

	/**
	 * Refreshed from the auto manager in onResume; when true, entering AUTO mode does not acquire
	 * the wake lock.
	 */
	private boolean autolockScreen = false;
	
	/**
	 * Loaded from the debug.enable preference; when set, refreshTitle appends the photo name in
	 * brackets.
	 */
	private boolean isDebug = false;

	/**
	 * Dispatches on arg1, but only when what equals currentIndex, so a message posted for a photo
	 * the user has already left is silently dropped. Any exception thrown by an action is logged
	 * and swallowed so one failed UI update does not reach the message loop.
	 */
	public Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {			
			try {
				if(msg.what == currentIndex){
					switch (msg.arg1) {
					case HANDLER_SWITCH_MODE:
						initMode(msg.arg2, false);
						break;
					case HANDLER_SHOW_BUTTON_GROUP:
						showButtonGroup();
						break;
					case HANDLER_HIDE_BUTTON_GROUP:
						hideButtonGroup();
						break;
					case HANDLER_SWITCH_BUTTON_GROUP:
						switchButtonGroupState();
						break;
					case HANDLER_HIDE_PROGRESSBAR:
						hideProgressBar();
						break;
					case HANDLER_UPDATE_NAVIGATOR:
						updateImageNavigator();
						break;
					// A download failure returns to touch mode; passing msg lets initMode copy its
					// arg2 and error text into the follow-up failure message.
					case HANDLER_DOWNLOADING_FAILDE:
						initMode(SLIDE_MODE_TOUCH, true,msg);
						break;
					case HANDLER_LAST_DOWNLOADING_FAILDE:
					// A failed neighbour download clears photoTouchView's move lock so swiping
					// works again, then shows the error text from msg.obj.
					case HANDLER_NEXT_DOWNLOADING_FAILDE:
						hideProgressBar();
						photoTouchView.clickMoveLock.set(false);
						showDownloadingInfo(msg);
						break;
					// Acts only while the watcher's run flag is still set; if a successful load
					// already hid the spinner, the message does nothing. Otherwise the touch view
					// is refreshed as a failed download and any text in msg.obj is shown.
					case HANDLER_PROGRESS_BAR_TIMEOUT:
						if ( showProgressBar.get()){
							showSlideTouchModeView(true,isShowButtonGroup.get());
							showDownloadingInfo(msg);
						}
						break;
					case HANDLER_REFRESH_TITLE:
						refreshTitle(currentIndex, getCurrectPhotoName());
						break;
					case HANDLER_NAS_OFFLINE:
						showDownloadingInfo(msg);
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS:
						showSlideTouchModeView(false,isShowButtonGroup.get());
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE:
						showSlideTouchModeView(true, false,isShowButtonGroup.get());
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE:
						showSlideTouchModeView(true, isShowButtonGroup.get());
						showDownloadingInfo(msg);
						break;
					case HANDLER_SHOW_PROGRESSBAR:
						showProgressBar();
						break;
					// showMenuAtBottom holds whichever placement was last used or restored from
					// saved state.
					case HANDLER_SHOW_POPUP_MENU:
					    showPopupMenu(showMenuAtBottom);
						break;
					case MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST:
						Toast toast = Toast.makeText(getBaseContext(), R.string.start_download_hdimage, Toast.LENGTH_SHORT);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						break;
					case MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR:
						showHDImageLoadingProgress(true);
						break;
					case MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR:
						showHDImageLoadingProgress(false);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}

		
	};

	/**
	 * Expects msg.obj to be a String; any other type raises ClassCastException, which is logged
	 * and leaves the error view untouched.
	 */
	private void showDownloadingInfo(Message msg) {
		try {
			String showInfo = (String) msg.obj;
			errorMessageView.setText(showInfo);
			errorMessageView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Closes the info panel (only if it was open) as well as the error text; called on every mode
	 * change and on each touch-down in the slideshow.
	 */
	public void hideMessageView(){
		hideInfoLayout();
		errorMessageView.setVisibility(View.GONE);
	}
	
	/**
	 * Built only when an action bar is present; it and mActionMenu stay null otherwise, which
	 * showPopupMenu checks before use.
	 */
	protected MenuPopupHelper mMenuPopupHelper;
	protected DummyMenuItem[] mActionMenu;
	
    /**
     * The on-screen menu button opens the popup with showMenuAtBottom false, while the menu-key
     * path in onPrepareOptionsMenu uses true.
     */
    public OnClickListener mMenuButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            // popup the menu when the menu button is clicked.
            showMenuAtBottom = false;
            showPopupMenu(showMenuAtBottom);
        }
    };
    
    protected boolean showMenuAtBottom;
	private AppSinglePhotoMenuHelper singlePhotoMenu;

	/**
	 * Restored from saved state; onResume reopens the popup 500 ms after resuming when it is set.
	 */
	protected boolean mIsPopupMenuShowing = false;
	
	/**
	 * Called in onCreate after the layout is set but before the download manager, views and auto
	 * managers are created, so a subclass can fill photoList and currentIndex before initView
	 * passes currentIndex to the managers.
	 */
	abstract public void onFirstInit();
	
	/**
	 * Teardown order: dismiss the popup, stop the timeout watcher thread, interrupt the HD-image
	 * pool, clear the shared MemoryManager, then stop the image download manager. Steps on objects
	 * that onCreate builds are null-guarded, since onCreate may have failed part way.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mMenuPopupHelper != null && mMenuPopupHelper.isShowing()) {
			mMenuPopupHelper.dismiss();
			mIsPopupMenuShowing = false;
		}
		
		stopProgressTimeoutMonitor();
		if(executor != null){
			executor.shutdownNow();
		}
		MemoryManager.getInstance().clear();
		if(downloadImageTaskManager != null){
			downloadImageTaskManager.stop();	
			
		}
	}
	
	
	/**
	 * initializing all the important objects and listeners
	 */
	public void onCreate(Bundle savedInstanceState){
		try {
			super.onCreate(savedInstanceState);
			mWdFilesApplication = (WdFilesApplication) this.getApplication();
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.single_image);			
		
			initDebugLevel(this.getBaseContext());

			// currentIndex must be set by this point; the lines below copy it into
			// lockCurrentIndex and the auto managers.
			onFirstInit();
			
			downloadImageTaskManager  = new DownloadImageTaskManager(this);
			setNeedCancelNetworkRequests(false);
			
			isCreate = true;
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
			// The full wake lock is held only in AUTO mode; showSlideTouchModeView, PROGRESS mode
			// and onPause release it.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
			
			singlePhotoMenu = new AppSinglePhotoMenuHelper( this, true );
			
			cancelDownloadImageRequests();

			// Seeds the index check so the first showButtonGroup may post a navigator update.
			lockCurrentIndex.set(currentIndex);
			slideMode = SLIDE_MODE_TOUCH;

			initView();
			
			initListener();
			
			// Marked visible first, so the call below sees the group as already shown:
			// showButtonGroup's compareAndSet fails and the status-bar toggle is skipped on
			// creation.
			isShowButtonGroup.set(true);
			showSlideTouchModeView(true,false,isShowButtonGroup.get());
			 
			 //support popup menu from menu button when an action bar is used
			Button mMenuButton = (Button)findViewById(R.id.menu_button);
			// With an action bar, options come from a four-item MenuPopupHelper anchored to the
			// title bar; without one, the button is hidden and the classic options menu from
			// onCreateOptionsMenu is used.
			if ( !noActionBar() ){
				mActionMenu = new DummyMenuItem[4];
				mActionMenu[0] = new DummyMenuItem(R.id.single_menu_sub_contact, getResources().getString(R.string.Set_As));
				mActionMenu[1] = new DummyMenuItem(R.id.single_menu_sub_email, getResources().getString(R.string.share));
				mActionMenu[2] = new DummyMenuItem(R.id.single_menu_sub_savetosdcard, getResources().getString(R.string.Save_to_SDCard));
				mActionMenu[3] = new DummyMenuItem(R.id.single_menu_slidesetting, getResources().getString(R.string.SlideShowSettings));
				
			    RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.title_bar);
				mMenuButton.setOnClickListener(mMenuButtonClickListener);
			    mMenuPopupHelper = new MenuPopupHelper( this, 
			    		mTitleBar, mActionMenu, 0);
			} else {
				mMenuButton.setVisibility(View.INVISIBLE);
			}
						
		} catch (Exception e) {
			Log.w(tag, "onCreate", e);
			showDisopenMsgAndFinish();
		}
		
	}

	 /**
	  * newsettings is passed straight to MenuPopupHelper.show; callers pass showMenuAtBottom.
	  * Nothing happens without an action bar or before the menu has been built.
	  */
	 private void showPopupMenu(boolean newsettings) {
		try {
			if ( !noActionBar() && (mActionMenu != null) && (mMenuPopupHelper != null) ){
				mMenuPopupHelper.show(newsettings);
			}
		}catch(Exception e){
			Log.i(tag, e.getMessage(), e);
		} 		
	 }

	 public void initDebugLevel(Context context) {
		//check debug level
		final SharedPreferences sharedPreferences = PreferenceManager
		.getDefaultSharedPreferences(context);
		isDebug = sharedPreferences.getBoolean("debug.enable", false);
	}

	/**
	 * The name shown is the intent URI's decoded path, or the literal Empty when the intent has no
	 * data; if the dialog itself cannot be built, the activity finishes at once.
	 */
	private void showDisopenMsgAndFinish(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AbstractPhotoBrowserActivity.this.finish();
				
			}
		};
		try {
		Uri uri = getIntent().getData();
		String fileName;
		if(uri == null)
			fileName = "Empty";
		else
			fileName = URLDecoder.decode(uri.getEncodedPath());
		Log.w(tag, "can't show the file : "+fileName);
		DialogUtils.makeConfirmDialog(this, String.format(getString(R.string.OpenImageFail), "("+fileName+")"),listener,null).show();
		}catch (Exception ex){
			Log.w(tag, "show can't open the file alert dialog", ex);
			this.finish();
		}
	}
	/**
	 * handles an orientation change: resets the view of the current mode and refreshes the HD image state
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			Log.i(tag, "MMMMMMMMMMMMMMM onConfigurationChanged() MMMMMMMMMMMMMMM");
			this.hideMessageView();
			// Both orientations load the same fade animation; it is used once by the next
			// showSlideTouchModeView or showAutoView, which then set it back to null.
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				inAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_photo_view_alpha);
				inAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			}
			else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				inAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_photo_view_alpha);
				inAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			}
			// Touch and progress modes are rebuilt through initMode with isCreate true; a running
			// slideshow is kept going, and only the page-curl manager is notified of the change.
			if ( slideMode != SLIDE_MODE_AUTO ){
				initMode(true,slideMode, false);
			}
			else {
				if("pageCurl".equals(photoAutoManager.getAnimationMode()))
					photoPageCurlManager.onConfigurationChanged();				
			}
			// Re-reads the HD state for the current photo: the button follows flag[1], and the HD
			// spinner is shown when flag[1] is false.
			setHDMenuStatus();
			if(photoList != null){
				boolean[] flag = photoList.getHDMenuStatus(photoList.getCurrentWdActivity(currentIndex));
				if (flag != null) {
					showHDImageLoadingProgress(!flag[1]);
				}
			}
			
		} catch (Exception e) {
			Log.w(tag, "onConfigurationChanged", e);
		}
	}


	public boolean onSearchRequested() {       // request a forbid of search
	    return false;  
	}
	
	/**
	 * initializing the view
	 */
	private void initView(){
		errorMessageView = (TextView)findViewById(R.id.errorMessage);
		
		buttonGroup = (LinearLayout)findViewById(R.id.single_image_navigation_group);
		btnSlide = (Button) findViewById(R.id.button_slide);
		wholeLayout = (FrameLayout) findViewById(R.id.whole_layout);
		imageNavigatorTxt = (TextView)findViewById(R.id.title);
		infoLayout = (RelativeLayout)findViewById(R.id.info_layout);
		// Alpha 100 out of 255 makes the info panel, title bar and bottom bar translucent over the
		// photo.
		infoLayout.getBackground().setAlpha(100);
		btnInfo = (Button) findViewById(R.id.btn_info);
		
		mTitleBar = (RelativeLayout)findViewById(R.id.title_bar);
		mTitleBar.getBackground().setAlpha(100);
	
		mBottomBar = (RelativeLayout)findViewById(R.id.bottom_bar);		
		mBottomBar.getBackground().setAlpha(100);
		progressBar = (ProgressBar)findViewById(R.id.single_image_progress);
		// The spinner sits above the photo, so it takes touches itself and hands each to
		// photoTouchView; returning true keeps the events from reaching views beneath it.
		progressBar.setClickable(true);
		progressBar.setLongClickable(true);
		progressBar.setFocusableInTouchMode(true);
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				try {
					Log.d(tag, "On Touch Progress Bar");
					photoTouchView.onTouchEvent(event);
				} catch (Exception e) {
					Log.w(tag, "progressBar->OnTouch", e);
				} 
				return true;
			}
		});
		// Background touches reach photoTouchView only while the spinner is up; at other times
		// they are consumed and ignored.
		wholeLayout.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (isShowProgressBar.get()){
					try {
						Log.d(tag, "On Touch Whole Layout");
						photoTouchView.onTouchEvent(event);
					} catch (Exception e) {
						Log.w(tag, "wholeLayout->OnTouch",e);
					}  
				}
				return true;
			}
		});
		photoTouchView = (PhotoTouchView)findViewById(R.id.single_photo_touch);
		photoAutoView = (PhotoAutoAnimationView)findViewById(R.id.single_photo_auto);
		// Both auto managers receive this activity as their PhotoAutoShowInterface and the index
		// current at creation.
		photoAutoManager = new PhotoAutoAnimationManager(this,photoAutoView,this,currentIndex);

		pageCurlView = (PhotoPageCurlView)findViewById(R.id.single_photo_pagecurl);

		photoPageCurlManager = new PhotoAutoPageCurlManager(this, pageCurlView, this, currentIndex);
		
		hdImageBut = (Button)findViewById(R.id.HD_image);		
		progressBarForHDImage = (ProgressBar)findViewById(R.id.progress);	
		// Returning false means the HD spinner does not consume touches.
		progressBarForHDImage.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	private void showSlideTouchModeView(boolean isDownLoadingFail,boolean isNeedShowButton){
		// The two-flag form passes isOnCreate as false.
		showSlideTouchModeView(false, isDownLoadingFail,isNeedShowButton);
	}
	/**
	 *  If the bitmap is loaded, show the view; otherwise, show the progress bar and wait for an async download  
	 * @param isDownLoadingFail whether downloading the current image failed
	 */
	private void showSlideTouchModeView(boolean isOnCreate, boolean isDownLoadingFail,boolean isNeedShowButton) {
		// Both slideshow views are stopped and hidden first, so only the touch view is visible and
		// animating afterwards.
		photoAutoView.setVisibility(View.GONE);
		photoAutoManager.setAutoShowStartStop(View.GONE);
		pageCurlView.setVisibility(View.GONE);
		photoPageCurlManager.setAutoShowStartStop(View.GONE);
		this.hideMessageView();
		try {
			if ( inAnimation != null ) {
				photoTouchView.startAnimation(inAnimation);
				inAnimation = null;
			}
			photoTouchView.setVisibility(View.VISIBLE);
			// refresh returns false when the bitmap is not ready; the spinner then shows and the
			// timeout watcher starts, otherwise the spinner and watcher are stopped.
			boolean isSuccess = photoTouchView.refresh(isDownLoadingFail);
			if ( !isSuccess ){
				showProgressBar();
			}
			else {
				hideProgressBar();
			}
			Log.d(tag, "refresh isSuccess =="+isSuccess);
			if(isNeedShowButton){
				showButtonGroup();
			} else {
				hideButtonGroup();
			}
		} catch (Exception e) {
			Log.e(tag, "showSlideTouchModeView", e);
		}
		// Leaving the slideshow always ends with the wake lock released.
		if ( wakeLock != null && wakeLock.isHeld() ) {wakeLock.release();}		
	}

	/**
	 * changing the display mode 
	 * @param mode : slide show mode, progress mode, slide touch mode
	 */
	public synchronized void initMode(int mode,boolean isDownLoadingFail){
		// The overloads all funnel into the five-argument form, supplying isCreate false and the
		// current button-group state.
		initMode(false, mode, isDownLoadingFail, isShowButtonGroup.get(), null);
	}
	
	public synchronized void initMode(int mode,boolean isDownLoadingFail, Message msg){
		initMode(false, mode, isDownLoadingFail, isShowButtonGroup.get(),msg);
	}

	/**
	 * Set by onCreate and cleared by the first onResume, so that resume does not rebuild a touch
	 * view onCreate has just drawn.
	 */
	private boolean isCreate = false;
	public synchronized void initMode(boolean isCreate,int mode,boolean isDownLoadingFail){
		initMode(isCreate, mode,isDownLoadingFail,isShowButtonGroup.get(),null);
	}
	
	public synchronized void initMode(int mode,boolean isDownLoadingFail,boolean needShowButtonGroup){
		initMode(false, mode,isDownLoadingFail,isShowButtonGroup.get(),null);
	}
	
	/**
	 * Entering AUTO while already in AUTO returns early so a running slideshow is not restarted.
	 * TOUCH mode is not drawn here but posted to the handler, so the refresh runs on the UI thread
	 * after the current message; only the failure variant takes arg2 and the error text from
	 * msgParam.
	 */
	public synchronized void initMode(boolean isCreate,int mode,boolean isDownLoadingFail,boolean needShowButtonGroup,Message msgParam){
		if ( slideMode == SLIDE_MODE_AUTO && mode == SLIDE_MODE_AUTO ){
			return ;
		}
		
		slideMode = mode;

		switch(mode) {
		case SLIDE_MODE_AUTO:
			// Keeps the screen on during the slideshow unless autolockScreen is set or the lock is
			// already held.
			if ( !autolockScreen && wakeLock != null && !wakeLock.isHeld() ) {wakeLock.acquire();}
			photoTouchView.setVisibility(View.GONE);
			hideProgressBar();
			showAutoView();
			break;
		case SLIDE_MODE_TOUCH:
			// Example: isCreate false and isDownLoadingFail true give arg1 = 18 (FAILURE), so
			// msgParam's text is copied; isCreate true gives 19 whatever the other flags are, and
			// msgParam is ignored.
			Message msg = new Message();
			if(isCreate) {
				msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE;
			} else {
				msg.arg1 = isDownLoadingFail ? HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE : HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS;
			}
			msg.what = currentIndex;
			if ( msgParam != null && msg.arg1 == HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE ){
				msg.arg2 = msgParam.arg2;
				msg.obj = msgParam.obj;
			}
			handler.sendMessage(msg);
			showButtonGroup();	
			break;
		case SLIDE_MODE_PROGRESS:
			if ( wakeLock != null && wakeLock.isHeld() ) {wakeLock.release();}
			showProgressBar();
			photoAutoView.setVisibility(View.GONE);
			photoAutoManager.setAutoShowStartStop(View.GONE);
			pageCurlView.setVisibility(View.GONE);
			photoPageCurlManager.setAutoShowStartStop(View.GONE);
			photoTouchView.setVisibility(View.GONE);
			break;
		}

		// Updated on every completed switch; the AUTO-to-AUTO early return leaves it unchanged.
		lockCurrentIndex.set(currentIndex);
		
	}

	/**
	 * Overriding, used for processing "Home button" event 
	 */
	protected void onUserLeaveHint() {
		try {
			// Leaving the app puts the viewer back in touch mode, which stops the slideshow and
			// releases the wake lock.
			initMode(true,SLIDE_MODE_TOUCH,false);
			super.onUserLeaveHint();
		} catch (Exception e) {
			Log.e(tag, "onUserLeaveHint", e);
		}
	}
	/**
	 * While loading, the slideshow and HD buttons are disabled and the timeout watcher runs; a
	 * watcher already alive is not started twice.
	 */
	public void showProgressBar(){
		isShowProgressBar.set(true);
		photoTouchView.downloadingProgress.set(true);
		toggleNavButtonStatus(false);
		hdImageBut.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		startProgressTimeoutMonitor();
	}
	
	/**
	 * Re-enables the slideshow button under the rules in toggleNavButtonStatus and interrupts the
	 * watcher; the HD button is left for setHDMenuStatus to decide.
	 */
	public void hideProgressBar(){
		isShowProgressBar.set(false);
		photoTouchView.downloadingProgress.set(false);
		toggleNavButtonStatus(true);
		progressBar.setVisibility(View.GONE);
		progressBar.clearAnimation();
		stopProgressTimeoutMonitor();
	}
	/**
	 * Shows or hides the system status bar through FLAG_FULLSCREEN; the lock serialises callers,
	 * and the 100 ms sleep inside it blocks the calling thread before the lock is released.
	 */
	private void toggleStatusBar(boolean enabled) {
		lock.lock();
		try {
			if(enabled){
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			Thread.sleep(100);
		} catch(Exception ex){
			Log.e(tag, ex.toString());
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The slideshow button is enabled only with more than one photo and either no internet access
	 * or the current photo already cached. Example: size 5, internet accessible, current photo not
	 * cached gives disabled. Disabling is unconditional.
	 */
	private void toggleNavButtonStatus(boolean enabled) {
		if(enabled){
			if(size() > 1 && (!isInternetAccessable() || (getCachedPath(currentIndex) != null))){
				btnSlide.setEnabled(true);
			}
			else{
				btnSlide.setEnabled(false);
			}
		}
		else{
			btnSlide.setEnabled(enabled);
		}
	}

	/**
	 * Lets callers push back the two-minute timeout, since the watcher measures elapsed time from
	 * startTime.
	 */
	public void resetStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Guards toggleStatusBar only.
	 */
	private Lock lock = new ReentrantLock();
	private long startTime = 0;
	/**
	 * Two minutes in milliseconds: 2*60*1000 = 120000.
	 */
	final static long PROGRESS_BAR_TIMEOUT = 2*60*1000;
	/**
	 * Run flag for the watcher thread: set just before the thread starts, cleared by
	 * stopProgressTimeoutMonitor, and checked on every pass of the loop.
	 */
	private final AtomicBoolean showProgressBar = new AtomicBoolean(false);
	private Thread progressBarTask;
	/**
	 * The watcher checks about every 1.2 s: it posts HANDLER_PROGRESS_BAR_TIMEOUT at once with an
	 * open-failed text when the current name is not an image type Android decodes, or without text
	 * once more than 120000 ms have passed since startTime. Any exception, including the
	 * InterruptedException a sleep throws on interrupt, ends the thread. A new thread starts only
	 * when none exists, the previous one is interrupted, or it has finished.
	 */
	private synchronized void startProgressTimeoutMonitor() {
		Runnable work = new Runnable() {
			public void run() {
				try {
					// startTime is reset when each thread starts, so every spinner gets the full
					// two minutes unless resetStartTime or onResume moves it.
					startTime = System.currentTimeMillis();
					while (!Thread.currentThread().isInterrupted() && showProgressBar.get()) {
						try {
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							Thread.sleep(200);
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							try {
								// A type that cannot be decoded fails immediately instead of
								// waiting out the timeout.
								if (!MimeTypeUtils.isAndroidBuildInImageType(getCurrectPhotoName())) {
									Message msg = new Message();
									msg.arg1 = HANDLER_PROGRESS_BAR_TIMEOUT;
									msg.what = currentIndex;
									msg.obj = getString(R.string.OpenImageFail, getCurrectPhotoName());
									handler.sendMessage(msg);
									return;
								}
							} catch(Exception e) {
								Log.i(tag, e.getMessage(), e);
							}

							if ((System.currentTimeMillis() - startTime) > PROGRESS_BAR_TIMEOUT) {
								Message msg = new Message();
								msg.arg1 = HANDLER_PROGRESS_BAR_TIMEOUT;
								msg.what = currentIndex;
								handler.sendMessage(msg);
								Log.d(tag,"==== progress bar timeout, send message to end it.=====");
								return;
							}
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							Thread.sleep(1*1000);
						} catch (Exception ex) {
							Log.w(tag, "startProgressTimeoutMonitor", ex);
							return;
						}
					}
				} catch (Exception e) {
					Log.e(tag, "startProgressTimeoutMonitor", e);
				}
			}
			};
		if ((progressBarTask == null || progressBarTask.isInterrupted() || !progressBarTask.isAlive())) {
			showProgressBar.set(true);
			progressBarTask = new Thread(work);
			progressBarTask.setName("AbstractPhotoBrowserActivity-->progress Bar Task Thread");
			progressBarTask.start();
		}
	}
	
	/**
	 * Interrupts and drops the watcher; the finally block clears the run flag even if interrupt
	 * throws, and notifyAll wakes any thread waiting on that flag's monitor.
	 */
	private synchronized void stopProgressTimeoutMonitor() {
		try {
			if (progressBarTask != null) {
				progressBarTask.interrupt();
				progressBarTask = null;
			}
		}
		finally {
			showProgressBar.set(false);
			synchronized (showProgressBar) {
				showProgressBar.notifyAll();
			}
		}
	}
	/**
	 * hiding the buttons, switching the screen mode to AUTO SCREEN MODE
	 */
	private void showAutoView(){
		 // The animation mode string picks which slideshow view runs while the other stays hidden;
		 // both get onTouchListener so a tap ends the slideshow, and the pending fade animation
		 // applies only to the plain view.
		 try {
			 hideButtonGroup();  
			 if("pageCurl".equals(photoAutoManager.getAnimationMode())){
				 photoPageCurlManager.resetBitmap();
				 pageCurlView.setVisibility(View.VISIBLE); 
				 photoPageCurlManager.setAutoShowStartStop(View.VISIBLE);
				 pageCurlView.setOnTouchListener(onTouchListener);
			 } else {
				 if(inAnimation != null) {
					 photoAutoView.startAnimation(inAnimation);
					 inAnimation = null;
				 }
				 photoAutoManager.resetBitmap();
				 photoAutoView.setVisibility(View.VISIBLE); 
				 photoAutoManager.setAutoShowStartStop(View.VISIBLE);
				 photoAutoView.setOnTouchListener(onTouchListener);
			 }
			 showInfoLayout();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	 }

	/**
	 * Created in initListener and attached to whichever slideshow view showAutoView starts.
	 */
	private OnTouchListener onTouchListener;
	public void switchButtonGroupState() {
		if(isShowButtonGroup.get()) {
			hideButtonGroup();
		}else {
			showButtonGroup();
		}
	}
	
	public void showButtonGroup() {
		// Only the false-to-true transition acts: it shows the controls and, if open, the info
		// panel, leaves full screen, and posts a navigator refresh while lockCurrentIndex still
		// equals currentIndex.
		if(isShowButtonGroup.compareAndSet(false, true)){
			buttonGroup.setVisibility(View.VISIBLE);
			
			btnInfo.setVisibility(View.VISIBLE);
			showInfoLayout();
			this.toggleStatusBar(true);
			if ( lockCurrentIndex.get() == currentIndex ) sendHandlerMessage(HANDLER_UPDATE_NAVIGATOR);
			this.btnSlide.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideButtonGroup() {
		// Only the true-to-false transition acts; hiding the info panel also clears isShowInfo, so
		// showing the group again does not reopen it.
		if(isShowButtonGroup.compareAndSet(true, false)) {
			buttonGroup.setVisibility(View.INVISIBLE);
			
			btnInfo.setVisibility(View.INVISIBLE);
			hideInfoLayout();
			this.toggleStatusBar(false);
		}
	}
	private OnClickListener btnSlideListener; 
	/**
	 * Must run after initView, which fills the button and layout fields these listeners attach to.
	 */
	private void initListener(){
		// Slideshow touch: a down event hides the messages and an up event returns to touch mode
		// with the button group shown. Returning false leaves the event for the view's own
		// handling.
		onTouchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int eventaction = event.getAction(); 
					switch (eventaction) { 
					case MotionEvent.ACTION_DOWN:
						 hideMessageView();
						break;
		                
					case MotionEvent.ACTION_UP: 
						initMode(true,SLIDE_MODE_TOUCH,false,true,null);
						break;
					}
				} catch (Exception e) {
					Log.e(tag, "onTouch", e);
				} 
				return false;
			}
		};
		btnSlideListener = new OnClickListener() {
			
			public void onClick(View v) {
				try{
					hideHDProgress();
					hideMessageView();
					 // isCreate true has no effect here, since it is read only for TOUCH mode.
					 initMode(true,SLIDE_MODE_AUTO,false);
					 Toast.makeText(AbstractPhotoBrowserActivity.this, R.string.StartingSlideshow, Toast.LENGTH_SHORT).show();
				} catch(Exception e){
					Log.e(tag, "btnSlide->OnClick", e);
				}
			}
		};
		btnSlide.setOnClickListener(btnSlideListener);		
		btnInfo.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				 try{
					 toggleInfoLayout();
				}catch (Exception e){
					Log.e(tag, "btnInfo On Click", e);
				} 
			}
		});
		
		infoLayout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					toggleInfoLayout();
				} catch(Exception e) {
					Log.e(tag, "btnInfo On Click", e);
				}
			}
		});
		hdImageBut.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
		
				getHDImage();
			}
		});

	}
	/**
	 * Posted rather than applied directly so the HD worker thread can call it; the change then
	 * runs on the handler's thread and is dropped if the index has changed.
	 */
	public void hideHDProgress() {
		Message msg = new Message();
		msg.arg1 = MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR;
		msg.what = currentIndex;
		handler.sendMessage(msg);
	}
	
	/**
	 * Whether the user opened the info panel; hideInfoLayout clears it, so showInfoLayout reopens
	 * the panel only if nothing has hidden it since.
	 */
	public boolean isShowInfo = false;
	/**
	 * Holds the last hide animation; opening the panel reattaches it with setAnimation, and it is
	 * null until the panel is first hidden.
	 */
	private Animation infoAnimation;
	
	private void toggleInfoLayout(){
		if(isShowInfo) {
			infoAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_info_gone);
			infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			infoLayout.startAnimation(infoAnimation);
			infoLayout.setVisibility(View.GONE);
			isShowInfo = false;
		}else {
			infoLayout.setAnimation(infoAnimation);
			infoLayout.setVisibility(View.VISIBLE);
			updateImageInfo();
			isShowInfo = true;
		}
	}

	private void showInfoLayout() {
		if(isShowInfo) {
			infoLayout.setAnimation(infoAnimation);
			infoLayout.setVisibility(View.VISIBLE);
			updateImageInfo();
		}
	}
	
	private void hideInfoLayout() {
		if(isShowInfo) {
			infoAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_info_gone);
			infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			infoLayout.startAnimation(infoAnimation);
			infoLayout.setVisibility(View.GONE);
			isShowInfo = false;
		}
	}

	/**
	 *  the slideshow setting item is handled directly; the other items act on the cached current image
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        try {
	        if( mMenuPopupHelper != null && mMenuPopupHelper.isShowing() ) {
	            mMenuPopupHelper.dismiss();
	            mIsPopupMenuShowing = false;
	        }
			// Any item picked during a slideshow only returns to touch mode.
			if(slideMode == SLIDE_MODE_AUTO) {				
				initMode(SLIDE_MODE_TOUCH,false);
			} else if(item.getItemId() == R.id.single_menu_slidesetting){
				ret = singlePhotoMenu.onOptionsItemSelected(item, null, null);
			} else {					
				// The remaining items work on the cached file; with no cached path nothing happens
				// and true is returned.
				String path = getCachedPath(currentIndex);
				if (path != null) {
					java.io.File imageFile = new java.io.File(path);
			        WdFile wdFile = getWdFile(currentIndex);
					ret = singlePhotoMenu.onOptionsItemSelected(item, imageFile, wdFile.getWdActivity() );
				}
			}
		} catch(Exception e){
			Log.e(tag, "onOptionsItemSelected", e);
		} 
		return ret;  
	}
	/**
	 * The classic options menu is built only without an action bar and outside the slideshow;
	 * otherwise the menu stays empty and true is returned.
	 */
	public boolean onCreateOptionsMenu( Menu menu ) {
		try {
			if( noActionBar() && slideMode != SLIDE_MODE_AUTO ){
				return singlePhotoMenu.onCreateOptionsMenu( menu );
			}
		} catch(Exception e){
			Log.e(tag, "onCreateOptionsMenu", e);
		} 
		return true;
	}

	/**
	 * With an action bar the system menu is closed and the popup is shown 100 ms later at the
	 * bottom, or dismissed if it is already showing; true is returned in both cases.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
	    boolean ret = false;
        if (noActionBar()) {
            ret = super.onPrepareOptionsMenu(menu);
        } else { //show the popup menu instead of the options menu
            if ( !mMenuPopupHelper.isShowing() ){
                Runnable worker = new Runnable() {            
                    public void run() {
                        showMenuAtBottom = true;
                        showPopupMenu(showMenuAtBottom);                        
                        closeOptionsMenu();
                    }
                };    
                handler.postDelayed( worker, 100);
                closeOptionsMenu();    
             } else {
                mMenuPopupHelper.dismiss();
            }
            ret = true;
        }
		return ret;
	}
	
	public boolean noActionBar() {	
		return DisplayUtils.noActionBar();
	}
	
	/**
	 * marks the network requests for cancellation before leaving the activity 
	 */
	public void onBackPressed() {
		try {
			this.setNeedCancelNetworkRequests(true);
			super.onBackPressed();
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);
		}
	}
	
	/**
	 * Releases the wake lock and, in AUTO mode, pauses both slideshow managers.
	 */
	protected void onPause() {
		try {
			super.onPause();
			if ( wakeLock != null && wakeLock.isHeld() ) {wakeLock.release();}
			if ( slideMode == SLIDE_MODE_AUTO )	{
				if ( photoAutoView != null ) {
					photoAutoManager.pause();
				}
				if (pageCurlView != null) {
					photoPageCurlManager.pause();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "onPause", e);
		}
	}

	/**
	 * Re-reads the lock-screen setting and restarts the timeout clock. In AUTO mode both managers
	 * resume; otherwise touch mode is rebuilt, except on the first resume after onCreate, which
	 * has already drawn it.
	 */
	protected void onResume() {
		try {
			super.onResume();
			autolockScreen = photoAutoManager.getIsLockScreen();
			startTime = System.currentTimeMillis();
			if ( slideMode == SLIDE_MODE_AUTO )	{
				if ( photoAutoView != null ) {
					photoAutoManager.resume();
				}
				if (pageCurlView != null) {
					photoPageCurlManager.resume();
				}
			} else if ( slideMode == SLIDE_MODE_AUTO && photoAutoView != null && pageCurlView != null ){
				initMode(SLIDE_MODE_AUTO,false);
			} else if (!isCreate) {
				 initMode(SLIDE_MODE_TOUCH,false);
			}
			isCreate = false;
			
            //reopen the popup menu if it was showing when the state was saved
            if(mIsPopupMenuShowing) {
                // Sent 500 ms later and dropped if currentIndex changes first.
                Message msg = new Message();
                msg.arg1 = HANDLER_SHOW_POPUP_MENU;
                msg.what = currentIndex;
                handler.sendMessageDelayed(msg, 500);
            }
			
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
		}
	}

	/**
	 * Starts at -1 so the first navigator update always runs updateNavigationStatus; later ones
	 * run it only when the index changes.
	 */
	private int previousIndex = -1;
	public void updateImageNavigator() {
		int index = updateTitleBtnStatus();
		if ( previousIndex != index){
			previousIndex = index;
			updateNavigationStatus();
		}

	}


	

	public int updateTitleBtnStatus() {
		int index = getCurrentIndex();
		refreshTitle(index, getCurrectPhotoName());
		return index;
	}
	
	/**
	 * The format gets a 1-based position: index 0 of 12 photos supplies the arguments 1 and 12.
	 */
	private void refreshTitle(int index,String name) {
		String titleArea = getString(R.string.PhotoTitleArea);
		titleArea = String.format(titleArea, (index+1),size());
		String title = titleArea;
		if ( isDebug ){
			title += "["+name+"] ";
		}
		imageNavigatorTxt.setText(title);
	}
	

	/**
	 * At the first or last photo the button group is forced visible. Example: size 10 and index 9
	 * give 9 >= 9, so it is shown; index 0 is shown too.
	 */
	private void updateNavigationStatus() {
		int index = getCurrentIndex();
		if(index <= 0 || index >= (this.size()-1)){
			if ( !isShowButtonGroup.get() ){
				showButtonGroup();
			}
		}

	}

	/**
	 * Synchronized with the index setters so readers see the last completed change.
	 */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}
	  
	abstract public Bitmap getCurrentBitmap();
	abstract public Bitmap getBitmap(int position);
	abstract public boolean isWDMyCloud();
	abstract public WdFile getWdFile(int currentIndex);
	abstract public void updateImageInfo();
	abstract public String getVirtualPath(int iPos);
	abstract public String getCachedPath(int currentIndex);
	abstract public String getCurrectPhotoName();
	abstract public void addToActivityTab();
	abstract public void addRecentInfo(int currentIndex);
	abstract public void downloadTask(int position) throws ResponseException;
	
	abstract public void generateThumbnail(int position);
	
	public synchronized void setCurrentIndex(int currentIndex){
		this.currentIndex = currentIndex;
	}
	
	/**
	 * Stops at the last photo without wrapping and then returns the index unchanged.
	 */
	public synchronized int incrementAndGetCurrentIndex(){
		return incrementAndGetCurrentIndex(false);
	}
	
	/**
	 * The title is redrawn directly only when the caller says it is on the UI thread; otherwise a
	 * refresh message is posted.
	 */
	public synchronized int incrementAndGetCurrentIndex(boolean isRunInUIThread){
		if(currentIndex < (size() - 1)){
			currentIndex += 1;
			if (this.photoList != null) this.photoList.setCurrentIndex(currentIndex);
			Log.i(tag, "incrementAndGetCurrentIndex:"+currentIndex );
			if ( isRunInUIThread ) refreshTitle(currentIndex, getCurrectPhotoName());
			else sendRefreshTitleMessage();
		}
		return currentIndex;
	}
	
	abstract public int size();
	
	/**
	 * Carries the new index in what, so it passes the handler's index check.
	 */
	protected void sendRefreshTitleMessage(){
		Message msg = new Message();
		msg.arg1 = AbstractPhotoBrowserActivity.HANDLER_REFRESH_TITLE;
		msg.what = currentIndex;
		handler.sendMessage(msg);			
	}
	
	public synchronized int decrementAndGetCurrentIndex(){
		return decrementAndGetCurrentIndex(false);
	}
	
	/**
	 * Stops at 0 without wrapping; the title is updated as in the increment variant.
	 */
	public synchronized int decrementAndGetCurrentIndex(boolean isRunInUIThread){
		if(currentIndex > 0){
			currentIndex -= 1;
			if (this.photoList != null) this.photoList.setCurrentIndex(currentIndex);
			Log.i(tag, "decrementAndGetCurrentIndex:"+currentIndex );
			if ( isRunInUIThread ) refreshTitle(currentIndex, getCurrectPhotoName());
			else sendRefreshTitleMessage();
		}
		return currentIndex;
	}
	
	abstract public boolean hasConnectivity();

	public synchronized int incrementAndLoopCurrentIndex(){
		return incrementAndLoopCurrentIndex(false);
	}
	
	/**
	 * Wraps to 0 past the end: size 4 and index 3 give 0. With size 0 the result is always 0.
	 */
	public synchronized int incrementAndLoopCurrentIndex(boolean isRunInUIThread){
		currentIndex += 1;
		if(currentIndex >= size()){
			currentIndex = 0;
		}
		if (this.photoList != null) this.photoList.setCurrentIndex(currentIndex);
		if ( isRunInUIThread ) refreshTitle(currentIndex, getCurrectPhotoName());
		else sendRefreshTitleMessage();
		return currentIndex;
	}
	
	/**
	 * Volume keys keep their default handling; any other key during a slideshow returns to touch
	 * mode and reports the key as not handled.
	 */
	public  boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		try {
			if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				ret = super.onKeyDown(keyCode, event);
			} else if(slideMode == SLIDE_MODE_AUTO){
				initMode(SLIDE_MODE_TOUCH,false);
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			Log.e(tag, "onKeyDown", e);
		} 
		return ret;
	}

	
	/**
	 * Returns false during a slideshow so no menu opens.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean ret = false;
		try {
			if ( slideMode != SLIDE_MODE_AUTO ){
				ret = super.onMenuOpened(featureId, menu);
			}
		} catch (Exception e) {
			Log.e(tag,"onMenuOpened", e);
		}
		return ret;
	}

	/**
	 * Saves whether the popup was open and where, for onRestoreInstanceState and onResume to
	 * reopen it.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try {
	        outState.putBoolean( "is_popup_menu_showing", this.mMenuPopupHelper != null && this.mMenuPopupHelper.isShowing() );
	        outState.putBoolean( "is_popup_menu_showing_at_bottom", showMenuAtBottom );
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
            this.mIsPopupMenuShowing = savedInstanceState.getBoolean( "is_popup_menu_showing",false );
            this.showMenuAtBottom = savedInstanceState.getBoolean( "is_popup_menu_showing_at_bottom" );
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
    }

	
	/**
	 * Posts an action for the current index; it runs only if the index is unchanged when handled.
	 */
	public void sendHandlerMessage(int handlerIndex) {
		Message msg = new Message();
		msg.arg1 = handlerIndex;
		msg.what = currentIndex;
		handler.sendMessage(msg);
	}

	public abstract void setNeedCancelNetworkRequests(boolean needCancelRequests);
	/**
	 * Outside the slideshow, a cached current bitmap switches to touch mode through the handler,
	 * which refreshes photoTouchView.
	 */
	public void onCurrentBitmapCached(String fullPath) {
		if(slideMode != SLIDE_MODE_AUTO) {
			Message msg = new Message();
			msg.arg1 = HANDLER_SWITCH_MODE;
			msg.arg2 = SLIDE_MODE_TOUCH;
			msg.what = currentIndex;
			handler.sendMessage(msg);				
		}
	}
	
	/**
	 * In AUTO mode each cache callback advances the slideshow with nextAndLoopPhoto and hands the
	 * bitmap to whichever manager is active; otherwise only a path equal to the current photo's
	 * virtual path triggers a redraw.
	 */
	public void onCached(String fullPath) {
		if(slideMode == SLIDE_MODE_AUTO) {
			Bitmap bitmap = nextAndLoopPhoto();
			if("pageCurl".equals(photoAutoManager.getAnimationMode())){
				photoPageCurlManager.notifyBitmapDownloaded(bitmap);
			} else {
				photoAutoManager.notifyBitmapDownloaded(bitmap);
			}
		} else {
			if(fullPath.equals(getVirtualPath(currentIndex)))
				onCurrentBitmapCached(fullPath);
		}
	}
	
	/**
	 * In touch mode a failure for the current photo shows its message. In the slideshow a failure
	 * for the next photo, wrapping past the end, moves currentIndex onto it so the next search
	 * starts beyond it. Example: size 3 and index 2 give next index 0.
	 */
	public  synchronized void onFailure(String fullPath, String msg) {
		if(slideMode != SLIDE_MODE_AUTO) {
			if(fullPath.equals(getVirtualPath(currentIndex))) {
				showMessage(msg);			
			}
		} else {
			int nextAndLoopIndex = (currentIndex >= (size()-1)) ? 0 : (currentIndex+1);
			if(StringUtils.isEquals(getVirtualPath(nextAndLoopIndex), fullPath)) {
				currentIndex = nextAndLoopIndex;
			}
		}		
	}
	
	/**
	 * Queues up to five neighbours on each side, nearest first and alternating sides; isNext puts
	 * the forward neighbour first. Backward requests need startPosition >= 5, otherwise nothing is
	 * queued. Cached positions are skipped. Example: start 3, isNext true, size 10 queues 4, 2, 5,
	 * 1, 6, 0, 7, 8 where uncached.
	 */
	public synchronized void preDownloadingFile(int startPosition,boolean isNext) {
			if ( hasConnectivity() ){
				for(int i = 1;i<PREDOWNLOADFILENO && (startPosition>=0) && startPosition < size() && 
						(isNext || (startPosition - PREDOWNLOADFILENO + 1)>= 0);++i) {
					try {
						if(isNext) {
							if(startPosition+i < size() && !isCached(startPosition+i))
								downloadImageTaskManager.addTaskToLast(startPosition+i);
							if(startPosition-i >= 0 && !isCached(startPosition-i))
								downloadImageTaskManager.addTaskToLast(startPosition-i);
						} else {
							if(startPosition-i >= 0 && !isCached(startPosition-i))
								downloadImageTaskManager.addTaskToLast(startPosition-i);
							if(startPosition+i < size() && !isCached(startPosition+i))
								downloadImageTaskManager.addTaskToLast(startPosition+i);
						}
					}catch(Exception e) {
						Log.w(tag, "preDownloadingFile", e);
					}
				}
			}
	}

	public void stopDownloadRequest() {
		downloadImageTaskManager.stop();
	}
	public void cancelDownloadImageRequests() {
		downloadImageTaskManager.clearTasks();	
	}
	
	public void addImgDownloadTask(int position){
		downloadImageTaskManager.addTask(new Integer(position));
	}
	/**
	 * Returns true here; toggleNavButtonStatus reads this to decide whether an uncached photo
	 * blocks the slideshow button.
	 */
	public boolean isInternetAccessable() {
		return true;
	}
	abstract public Bitmap getDefaultBitmap();
	
	/**
	 * Reuses the neighbour-failure action: hides the spinner, clears the move lock and shows msg.
	 */
	public void showMessage(String msg) {
		Message errMsg = new Message();
		errMsg.arg1 = HANDLER_LAST_DOWNLOADING_FAILDE;
		errMsg.obj = msg;
		errMsg.what = currentIndex;
		handler.sendMessage(errMsg);			
	}
	
	/**
	 * Clears queued downloads, then walks forward from currentIndex, wrapping to 0, for at most
	 * size() steps. A found bitmap is returned; if the next photo has no cached file on disk it is
	 * queued with its neighbours and null is returned; if its file exists but no bitmap does,
	 * currentIndex moves onto it and the search continues. currentIndex is not moved onto the
	 * photo returned. Example: size 3, index 2, bitmap at 0 returns it with index still 2.
	 */
	public Bitmap nextAndLoopPhoto() {
		Bitmap retBitmap = null;
		if(downloadImageTaskManager != null) {
			downloadImageTaskManager.clearTasks();	
		}
		int nextIndex = currentIndex;
		for( int i = 0; i < size();i++) {
			if (currentIndex >= (size()-1)) { //last one
				nextIndex = 0;
				retBitmap = getBitmap(nextIndex);
				if (retBitmap == null) { 
					WdFile wdFile = getWdFile(nextIndex);
					String imagePath = getCachedPath(nextIndex); 
					if (wdFile != null && (imagePath == null || !(new java.io.File(String.valueOf(imagePath)).exists()))) {
						downloadImageTaskManager.addTask(nextIndex);
						preDownloadingFile(nextIndex, true);
						break;
					} else {
						currentIndex = nextIndex;
					}
				} else {
					break;
				}
			} else {
				nextIndex = currentIndex + 1;
				retBitmap = getBitmap(nextIndex);
				if (retBitmap == null) { 
					WdFile wdFile = getWdFile(nextIndex);
					String imagePath = getCachedPath(nextIndex); 
					if (wdFile != null && (imagePath == null || !(new java.io.File(String.valueOf(imagePath)).exists()))) {
						if(downloadImageTaskManager != null) {
							downloadImageTaskManager.addTask(nextIndex);
							preDownloadingFile(nextIndex,true);
						}
						break;
					} else {
						currentIndex = nextIndex;
					}
				} else {
					break;
				}
			}
		}
		addRecentInfo(nextIndex);
		return retBitmap; 
	}

	/**
	 * Falls back to the subclass's default bitmap when the current one is not loaded.
	 */
	public Bitmap currentPhoto() {
		Bitmap ret = null;
		ret = getBitmap(currentIndex);
		if(ret == null) {
			ret = getDefaultBitmap();			
		}
		return ret;
	}

	public int getSlideshowDuration() {
		return photoAutoManager.getSlideshowDuration();
	}
	/**
	 * Switches to PROGRESS mode through the handler, so it can be called from any thread.
	 */
	public void sendSlideModeProgress() {
		Message msg = new Message();
		msg.arg1 = HANDLER_SWITCH_MODE;
		msg.arg2 = SLIDE_MODE_PROGRESS;
		msg.what = currentIndex;
		handler.sendMessage(msg);				
	}
	/**
	 * Returns 0 on API levels 11 to 13; elsewhere it measures the top of the decor view's visible
	 * frame once and caches it, re-measuring while the cached value is 0 or less.
	 */
	public int getStatusBarHeight() {
		int ret = 0;
		try {
			String strSdkVersion = android.os.Build.VERSION.SDK;
			int iSdkVersion = Integer.parseInt(strSdkVersion);
			if ( iSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && iSdkVersion <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			} else {
				if ( statusBarHeight <= 0 ) {
					Rect r = new Rect();
					Window w = getWindow();
					w.getDecorView().getWindowVisibleDisplayFrame(r);
					statusBarHeight = r.top;
				}
				ret = statusBarHeight;
			}
		} catch (Exception e) {
			Log.e(tag, "getStatusBarHeight", e);
		} 
		return ret;
	}

	/**
	 * Returns 48 on API levels 11 to 13 and 0 on all others.
	 */
	public int getBottomSatusBarHeight() {
		int ret = 0;
		try {
			String strSdkVersion = android.os.Build.VERSION.SDK;
			int iSdkVersion = Integer.parseInt(strSdkVersion);
			if ( iSdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && iSdkVersion <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
				ret = 48;
			} 
		} catch (Exception e) {
			Log.e(tag, "getStatusBarHeight", e);
		} 
		return ret;
	}
	public boolean isCached(int position){
		return getCachedPath(position) != null;
	}
	
	//***********************************************************************
	//* Self-defined ThreadPool
	
	private List<DownloadHDImageTask> taskRecord = Collections.synchronizedList(new ArrayList<DownloadHDImageTask>());
	/**
	 * Bounded to 10 waiting tasks; when it is full, DiscardOldestPolicy drops the oldest waiting
	 * task to make room.
	 */
	private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);
	private ThreadPoolExecutor executor;
	/**
	 * Two core and two maximum threads with a 30 s keep-alive; created lazily on the first HD
	 * request, and synchronized so concurrent callers build only one executor.
	 */
	private synchronized void initThreadPool(){	
		if(executor == null){			
			// ensure the executor will be lazily initialized
			RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();		
			executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, taskQueue, handler);
		}
	}
	

	
	/**
	 * Without connectivity an error dialog is shown. Otherwise a task is built for the current
	 * photo; since equals compares the index and download path, another tap for the same photo
	 * while its task is still recorded does nothing.
	 */
	public void getHDImage() {
		try{
			boolean connected = mWdFilesApplication.getWdFileManager().getNetworkManager().hasConnectivity();
			if(!connected){
				DialogUtils.error(this, null, getString(R.string.alert_no_network_msg), null);
			}
			else{
				if(photoList != null){				
					if(executor == null){						
						initThreadPool();	
					}
					DownloadHDImageTask task = new DownloadHDImageTask();
					if(!taskRecord.contains(task)){
						Message msg = new Message();
						msg.arg1 = MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR;
						msg.what = currentIndex;
						handler.sendMessage(msg);
						taskRecord.add(task);
						executor.execute(task);
					}
				}
			}	
		}
	    catch (Exception e) {
			Log.e(tag, "toGetHDImage exception ", e);
		}		
	}
	
	/**
	 * Captures the list's current index, activity and download path at construction, so later
	 * navigation does not change which photo it fetches.
	 */
	class DownloadHDImageTask implements Runnable{
		int mCurrentIndex;
		WdActivity activity;
		String downloadPath;				
		volatile boolean isCancelled;
		
		public DownloadHDImageTask(){
			if(photoList != null){
				mCurrentIndex = photoList.getCurrentIndex();
				activity = photoList.getCurrentWdActivity(mCurrentIndex);
				if (activity != null) {
					downloadPath = activity.downloadPath;
				}
			}
		}

		/**
		 * Posts the start toast, asks photoList to fetch the HD image, then removes itself from
		 * taskRecord and hides the HD spinner, which also happens after an exception. The finish
		 * callback updates the HD button only if the user is still on the same index.
		 */
		public void run() {		
			 try{
				 if( activity != null) {	
					Message msg = new Message();
					msg.arg1 = MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST;
					msg.what = currentIndex;
					handler.sendMessage(msg);
					photoList.downLoadMediaHDImage(mCurrentIndex, new MediaList.PlaylistHDDownloadListener(){
						public void popUpError(String fullPath, String msg) {
							setHDMenuStatus();
						}
						public void onCached(int position) {
						}
						public void onHDDownloadFinished(long dataVersion, String path) {
							onDownloadFinished(path);
						}
						public void onDownloadFinished(String path) {
							try {
								if (photoList!= null && currentIndex == mCurrentIndex) {
									setHDMenuStatus();
								}
							} catch(Exception e) {
								Log.e(tag, "onDownloadFinished exception ", e);
							} 
						}					
					});		
				}
	        }
		    catch (Exception e) {
				Log.e(tag, "DownloadHDImageTask exception ", e);
			}
		     if(taskRecord!=null)
		    	 taskRecord.remove(this);

		     hideHDProgress();
			 
		}

		/**
		 * Uses the same fields as equals (outer activity, index and download path), so equal tasks
		 * hash alike in taskRecord.
		 */
		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + mCurrentIndex;
			result = prime * result
					+ ((downloadPath == null) ? 0 : downloadPath.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DownloadHDImageTask other = (DownloadHDImageTask) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (mCurrentIndex != other.mCurrentIndex) {
				return false;
			}
			if (downloadPath == null) {
				if (other.downloadPath != null) {
					return false;
				}
			}
			else if (!downloadPath.equals(other.downloadPath)) {
				return false;
			}
			return true;
		}
		
		private AbstractPhotoBrowserActivity getOuterType() {
			return AbstractPhotoBrowserActivity.this;
		}
	}
	
	/**
	 * Can be called from HD callbacks on worker threads, so the button change is posted with
	 * runOnUiThread; flag[1] decides whether the HD button is enabled.
	 */
	protected void setHDMenuStatus() {
		try{
		if( photoList != null) {
		final boolean[] flag = photoList.getHDMenuStatus(photoList.getCurrentWdActivity(currentIndex));
		if(hdImageBut != null && flag != null) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					hdImageBut.setEnabled(flag[1]);
				}
			});
		}
		}
		}catch(Exception e) {
			Log.e(tag,"setHDMenuStatus exception ", e);
		}
		
	}
	
	/**
	 * The HD spinner shows only when the main spinner is absent or gone, so the two never appear
	 * together.
	 */
	public void showHDImageLoadingProgress(boolean show) {
		try {
		    if(progressBarForHDImage != null)
		    	progressBarForHDImage.setVisibility(show && (progressBar == null || progressBar.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
		}catch(Exception e) {
			Log.e(tag,"showHDImageLoadingProgress exception ", e);
		}
	}
}
