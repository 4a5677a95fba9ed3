/*
 * Shows a themed popup of capture choices for MyDeviceActivity and starts the matching camera
 * activity for a result when an entry is tapped. showDialog rebuilds the shared mAddFileList and
 * hands it to the inner BaseAdapter. It then builds the AlertDialog and calls initDialog to size
 * the list and place the window. The click listener passes the tapped bean to addFile and then
 * closes the dialog. addFile first stores a latest-add date and type in the activity's file
 * manager, preferring the newest camera record date, and then launches the intent. Exceptions in
 * these steps are logged rather than thrown.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.camera.CameraRecord;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AddFileDialog {
	private static final String tag = Log.getTag(AddFileDialog.class);	
	private static final String[] OFFICE_FORMATS = {"doc", "ppt", "xls", "jpg"};
    
	enum AddFileType {
		Photo,
		Video,
		Audio,
		Word,
		PowerPoint,
		Excel,
		Other,
	};
	
	/**
	 * One list row: either a divider, whose other fields getView ignores, or an entry with a
	 * title, an icon resource and the type that addFile switches on.
	 */
	class AddFileBean {
		boolean mIsDivider;
		String mTitle;
		AddFileType mType;
		
		int mIconId;
		
		@Override
		public String toString() {
			// mType must be set here because name() is called on it, so a bean without a type
			// would throw.
			return "mTitle : " + mTitle + ", mType : " + mType.name();
		}
	};
	
	/**
	 * Reads the enclosing dialog's mAddFileList directly, so that list must be built before the
	 * ListView asks for rows.
	 */
	class AddFileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public AddFileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mAddFileList.size();
		}

		public Object getItem(int position) {
			return mAddFileList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			AddFileBean bean = mAddFileList.get(position);
			if (bean != null && !bean.mIsDivider) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * convertView is never reused, so each call inflates a fresh row from either the divider
		 * layout or the item layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View addFileItemView = null;
			AddFileBean bean = mAddFileList.get(position);
			if (bean != null) {
				if (bean.mIsDivider) {
					addFileItemView = mInflater.inflate(R.layout.add_file_divder_item, null);
				} else {
					addFileItemView = mInflater.inflate(R.layout.add_file_item, null);
					
					ImageView addFileIcon = (ImageView)addFileItemView.findViewById(R.id.create_type_icon);
					addFileIcon.setImageResource(bean.mIconId);
					
					TextView addFileLabel = (TextView)addFileItemView.findViewById(R.id.create_type_label);
					addFileLabel.setText(bean.mTitle);
				}
			}
			
			return addFileItemView;
		}		
	}

	private AlertDialog mDialog = null;
	private MyDeviceActivity mActivity = null;
	/**
	 * Shared by the adapter, initDialog and the click handler, and replaced on every showDialog
	 * call.
	 */
	private List<AddFileBean> mAddFileList = null;

	public AddFileDialog(MyDeviceActivity activity) {
		mActivity = activity;
	}

	public void showDialog() {
		try {
			
			if (mAddFileList != null) {
				mAddFileList.clear();
			}

			initAddFileList();
			
			LinearLayout myMenuContentView = (LinearLayout) LayoutInflater
					.from(mActivity).inflate(R.layout.add_file_layout, null);

			ListView appListView = (ListView) myMenuContentView
					.findViewById(R.id.add_file_list);

			AddFileAdapter adapter = new AddFileAdapter(mActivity);

			appListView.setAdapter(adapter);
			appListView.setOnItemClickListener(itemClickListener);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(mActivity,
							R.style.move_file_dialog));
			builder.setView(myMenuContentView);
			// The dialog must exist before initDialog runs, because initDialog reads its Window to
			// set the vertical offset.
			mDialog = builder.create();

			initDialog(appListView);
			
			mDialog.show();
			
		} catch (Exception e) {
			Log.e(tag, "open choose app dialog exception ", e);
		}
		
	}
	
	/**
	 * Only the photo and video entries are added and neither is a divider, so every row can be
	 * clicked.
	 */
	private void initAddFileList() {
		mAddFileList = new ArrayList<AddFileBean>();
		
		AddFileBean photoBean = new AddFileBean();
		photoBean.mIsDivider = false;
		photoBean.mTitle = mActivity.getString(R.string.create_photo);
		photoBean.mType = AddFileType.Photo;
		photoBean.mIconId = R.drawable.ic_mm_image;
		mAddFileList.add(photoBean);
		
		AddFileBean videoBean = new AddFileBean();
		videoBean.mIsDivider = false;
		videoBean.mTitle = mActivity.getString(R.string.create_video);
		videoBean.mType = AddFileType.Video;
		videoBean.mIconId = R.drawable.ic_mm_video;
		mAddFileList.add(videoBean);
	}
	
	private void initDialog(ListView listView) {
        //获取当前屏幕的高度和宽度
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        
        int verticalMargin = (int)mActivity.getResources().getDimension(R.dimen.scroll_menu_bar_height);
        
        //设置listview的最大高度，当列表的实际高度大于设置的最大值时，listview将使用滚动条
        int listViewHeight = (int)mActivity.getResources().getDimension(R.dimen.file_item_height);
        // This is the height the rows would need without scrolling: two entries at
        // file_item_height each.
        int actualListViewHeight = this.mAddFileList.size() * listViewHeight;
        
        //根据当前方向设置listview的最大高度
        int actualListViewHeightWhenNotPhone = screenWidth * 2 /3;
        int actualListViewMaxHeight = screenHeight * 3 / 5;
        // maxLengthList ends up as half of the longer screen side.
        int maxLengthList = screenWidth / 2;
        if (screenHeight > screenWidth) {
            maxLengthList = screenHeight / 2;
        }
        // On a non-phone screen of 1920x1200, maxLengthList = 1920/2 = 960, so the cap becomes
        // 960*3/5 = 576 instead of 1200*3/5 = 720.
        if (!mActivity.isPhone()) {
            actualListViewMaxHeight = maxLengthList * 3 / 5;
            actualListViewHeightWhenNotPhone = maxLengthList * 2 / 5;
        }
    	// Clamp: with a 100px row height the two rows need 200, which stays below either cap, so
    	// no clamping happens.
    	if (actualListViewHeight > actualListViewMaxHeight) {
    		actualListViewHeight = actualListViewMaxHeight;
    	}

        int actualVerticalMargin = 0;
        if (!mActivity.isPhone()) {
        }
        
	    //设置dialog的位置
	    Window window = mDialog.getWindow();
	    WindowManager.LayoutParams lp = window.getAttributes();
	  	// With a y of 0, no extra vertical offset is added to the window's gravity position.
	  	lp.y = actualVerticalMargin;
	  		    
	  	window.setAttributes(lp);
        
        //只有当listview的实际高度大于最大高度的时候才设置listview高度为最大高度，实际高度小于最大高度使用控件默认的高度（warp contenr）
        if (actualListViewHeight == actualListViewMaxHeight) {
        	listView.getLayoutParams().height = actualListViewMaxHeight;
        }		
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// getItemAtPosition goes through the adapter's getItem, which returns the
				// AddFileBean at that position.
				AddFileBean bean = (AddFileBean)parent.getItemAtPosition(position);
				
				if (Log.DEBUG.get()) {
					Log.d(tag, bean.toString());
				}
				
				addFile(bean);
				
			} catch (Exception e) {
				Log.e(tag, "use specified app open file exception ", e);
			} finally {
				// Runs in finally, so the popup closes even when addFile or the logging throws.
				mDialog.dismiss();
			}
		}
	};
	
	private void addFile(AddFileBean bean) {
		if (bean != null) {
			try {
				// The add date is first stamped with the current time in seconds, then overwritten
				// below with the newest camera record date when one exists (-1 means none). Audio
				// keeps the current-time stamp. The type stored with it is the request code used below.
				mActivity.getWdFileManager().setLatestAddDate((System.currentTimeMillis() / 1000), bean.mType.ordinal() + 4);
				switch (bean.mType) {
					case Photo: {
						long date = CameraRecord.getLatestImageDate(mActivity);
						if (date != -1) {
							mActivity.getWdFileManager().setLatestAddDate(date, 4);							
						}
						
						Intent createIntent = null;
						// INTENT_ACTION_STILL_IMAGE_CAMERA opens a camera app in still-photo mode,
						// while ACTION_IMAGE_CAPTURE asks an app to take one picture and return
						// it.
						if(mActivity.isNexus7()){
							createIntent = new Intent(
									android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
						}else{
							createIntent = new Intent(
									android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						}
						
						// The outcome comes back to MyDeviceActivity.onActivityResult under this
						// request code.
						mActivity.startActivityForResult(createIntent, GlobalConstant.MDActivity.REQUEST_CREATE_PHOTO);
						
						break;
					}
					case Video: {
						long date = CameraRecord.getLatestVideoDate(mActivity);
						if (date != -1) {
							mActivity.getWdFileManager().setLatestAddDate(date, 5);							
						}

						Intent createIntent = new Intent(
								android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
						
						mActivity.startActivityForResult(createIntent, GlobalConstant.MDActivity.REQUEST_CREATE_VIDEO);
						
						break;
					}
					case Audio: {
						Intent createIntent = new Intent(
								android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
						
						mActivity.startActivityForResult(createIntent, 6);
						
						break;
					}
				}
			} catch (Exception e) {
				Log.e(tag, "close choose app exception ", e);
				// For example, startActivityForResult throws ActivityNotFoundException when no app
				// handles the intent. Its message is shown to the user instead of crashing.
				Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public boolean isShowing() {
		// Returns false before the first showDialog, while mDialog is still null.
		return (mDialog == null ? false : mDialog.isShowing());
	}
	
	public void dismiss() {
		try {
			// The guard skips the call when the dialog was never created or is already closed.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(tag, "close choose app exception ", e);
		}
		
	}
}
