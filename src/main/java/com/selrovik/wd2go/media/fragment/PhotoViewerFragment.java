/*
 * Hosts a photo viewer inside a fragment by starting a PhotoPage state on the state manager, with
 * a bundle holding a uid, a uri string and a MIME type. newInstance builds those arguments, and
 * onActivityCreated either restores saved state or starts the page from them; updateStatus starts
 * a fresh PhotoPage with new values. onResume needs at least one state and moves the top page to
 * the application play list's current index, while fullScreen hands that list's current path to
 * PhotoViewerActivity. Teardown destroys the state manager while the GL render thread is locked.
 */
package com.selrovik.wd2go.media.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.photoviewer.app.DownloadMediaTaskManager;
import com.selrovik.wd2go.photoviewer.app.PhotoPage;
import com.selrovik.wd2go.photoviewer.app.PhotoViewerActivity;
import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.util.Utils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

@SuppressLint("ValidFragment")
public class PhotoViewerFragment extends AbstractGalleryFragment {
    private static final String tag = Log.getTag(PhotoViewerFragment.class);
	public static final String UID = StringUtils.md5(PhotoViewerFragment.class
			.getName());

	private View mContentView;
	private ImageView mCleanScreenBt;

	private DownloadMediaTaskManager downloadMediaTaskManager;

    private String sourceKey;

	private WdFilesApplication mApplication;

	/**
	 * Created on first use; synchronized so that callers on different threads share one manager
	 * instead of each building its own.
	 */
	@Override
	public synchronized DownloadMediaTaskManager getDownloadMediaTaskManager() {
		if (downloadMediaTaskManager == null)
			downloadMediaTaskManager = new DownloadMediaTaskManager();
		return downloadMediaTaskManager;
	}

	/**
	 * The bundle keys must match those read by fullScreen and by PhotoPage. The uri must be
	 * non-null because its toString is stored.
	 */
	public static final PhotoViewerFragment newInstance(Uri uri, String mimeType, String uid) {
		final PhotoViewerFragment fragment = new PhotoViewerFragment();

		Bundle bundle = new Bundle();
		bundle.putString("PhotoBrowserActivity.uid", uid);
		bundle.putString("photo.viewer.uri", uri.toString());
		bundle.putString(PhotoViewerActivity.MIME_TYPE, mimeType);

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on mActivity already being set by the time onCreate runs.
		mApplication = (WdFilesApplication) mActivity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Any exception while inflating or wiring the layout is logged, and the view from the
	    // superclass is returned in its place.
	    try {
	        mContentView = inflater.inflate(R.layout.photo_viewer, null);
	        mCleanScreenBt = (ImageView) mContentView.findViewById(R.id.clean_screen_bt);
	        mCleanScreenBt.setOnClickListener(cleanListener);
	        
	        mContentView.findViewById(R.id.image_title).setVisibility(View.VISIBLE);
	        setContentView(mContentView);
	        
	        Bundle arguments = getArguments();
	        if (arguments != null) {
	            // tab index 1 hides the clean screen button
	            if (arguments.getInt("tabIndex") != GlobalConstant.MDActivity.TAB_INDEX_PHOTOS) {
	                showCleanScreenButton();
	            } else {
	                hideCleanScreenButton();
	            }
	        }
	        return mContentView;
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
	    return super.onCreateView(inflater, container, savedInstanceState);
	}

	private View.OnClickListener cleanListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mActivity.back2Default();
		}
	};

	public String getDataSourceKey() {
		return sourceKey;
	}

	public void setDataSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restoring instead of starting keeps a recreated fragment from pushing a second PhotoPage
		// on top of the restored states.
		if (savedInstanceState != null) {
			getStateManager().restoreFromState(savedInstanceState);
		} else {
			startPhotoPage();
		}
	}

	@Override
	public void fullScreen() {
		Bundle arguments = getArguments();
		String uid = arguments.getString("PhotoBrowserActivity.uid");

        // The path comes from the play list's current entry rather than the uri argument, so the
        // activity opens whatever item is current now.
        MediaList playingList = mApplication.getPlayList(true);
        String fullpath = playingList.getFullpath(playingList.getCurrentIndex());

		String mimeType = arguments.getString(PhotoViewerActivity.MIME_TYPE);
		
		Intent intent = new Intent();
		intent.setDataAndType(Uri.parse(fullpath),mimeType);
		intent.setClass(mActivity, PhotoViewerActivity.class);
		intent.putExtra("PhotoBrowserActivity.uid", uid);
		mActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_AVATAR_OPENING);
	}

	
	public void showCleanScreenButton() {
		if (mCleanScreenBt != null)
			mCleanScreenBt.setVisibility(View.VISIBLE);
	}

	public void hideCleanScreenButton() {
		// INVISIBLE keeps the button's layout space, so the surrounding views do not shift.
		if (mCleanScreenBt != null)
			mCleanScreenBt.setVisibility(View.INVISIBLE);
	}

	public void startPhotoPage() {
		Bundle data = getArguments();
		getStateManager().startState(PhotoPage.class, data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		final GLRoot root = getGLRoot();
		// Holding the render lock stops drawing from racing the state teardown; the finally block
		// releases it even if destroy throws.
		root.lockRenderThread();
		try {
			getStateManager().destroy();
		} finally {
			root.unlockRenderThread();
		}
	}

	@Override
	public void onResume() {
		// Precondition: onActivityCreated must already have started or restored a state, or the
		// assertion fails.
		Utils.assertTrue(getStateManager().getStateCount() > 0);
		super.onResume();
		if(mApplication.getPlayList(true)!=null)
		jumpToIndex(mApplication.getPlayList(true).getCurrentIndex());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void updateStatus(Uri uri, String mimeType, String uid, int tabIndex) {
		if (tabIndex != GlobalConstant.MDActivity.TAB_INDEX_PHOTOS)
			showCleanScreenButton();
		else
			hideCleanScreenButton();

		Bundle bundle = new Bundle();
		bundle.putString("PhotoBrowserActivity.uid", uid);
		bundle.putString("photo.viewer.uri", uri.toString());
		bundle.putString(PhotoViewerActivity.MIME_TYPE, mimeType);

		// Only the new state receives these values; the fragment's own arguments are unchanged, so
		// fullScreen still reads the uid and MIME type given at creation.
		getStateManager().startState(PhotoPage.class, bundle);
	}

	public void jumpToIndex(int index) {
	    try {
	        // A top state that is not a PhotoPage throws ClassCastException, which is caught and
	        // logged. The jump happens only when the page shows the very same MediaList instance,
	        // compared by reference.
	        PhotoPage photoPage = (PhotoPage) (getStateManager().getTopState());
	        if(mApplication.getPlayList(true)==photoPage.getMediaList())
	            photoPage.jumpToIndex(index);
        } catch (Exception e) {
         Log.e(tag, e.getMessage());
        }
	}

	public void toggleInfo() {
	    try {
            PhotoPage photoPage = (PhotoPage) (getStateManager().getTopState());
            photoPage.toggleInfoLayout();
        } catch (Exception e) {
         Log.e(tag, e.getMessage());
        }
	}

	public Device getCurrentMediaDevice() {
		if (getMediaList() != null) {
			// Index 0 is passed, and null is returned whenever there is no list or no activity at
			// that index.
			WdActivity currentWdActivity = getMediaList().getCurrentWdActivity(0);
			if (currentWdActivity != null) {
				return currentWdActivity.getDevice();
			}
		}
		return null;
	}
}
