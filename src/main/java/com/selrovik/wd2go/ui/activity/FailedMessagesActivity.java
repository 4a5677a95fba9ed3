/*
 * Lists the failed activities that the file manager reports, ordered by
 * CompareUtils.RECENT_ACCESSDATE_COMPARATOR_REV, each row showing a type icon, the error code with
 * its description, the source device and path, and for Copy, Cut and Upload also the destination.
 * The adapter reads the list once, when onCreate builds it, so failures added later are not shown
 * until the screen is recreated. Leaving by the system Back, the title-bar back, or a failure in
 * onCreate all go through doBack, which cancels the failed-task notification before finishing.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.widget.MoveListViewHelper;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

/**
 * 失败任务列表页面
 */
public class FailedMessagesActivity extends AbstractActivity  {

	private static final String tag = Log.getTag(FailedMessagesActivity.class);
	private ListView  mErrorListView;
	private MoveListViewHelper mListViewHelper;
	/**
	 * Built once in onCreate; its list is not reloaded afterwards.
	 */
	private FailedInfoAdapter mFailedInfoAdapter;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		try {
			super.onCreate( savedInstanceState );

			setContentView( R.layout.failed_messages_pad, R.string.failed_messages );
			

			mFailedInfoAdapter = new FailedInfoAdapter();
			
			mListViewHelper = (MoveListViewHelper) findViewById( R.id.failed_info_list_view_helper );

			// The helper gets 14 minus the number of rows, never below zero. Example: 3 failures
			// give 11; 20 failures give -6, clamped to 0.
			int itemCount = 14 - mFailedInfoAdapter.getCount();
			if ( itemCount < 0 ) {
				itemCount = 0;
			}
			mListViewHelper.setItemCount( itemCount );

			mErrorListView = (ListView) findViewById( R.id.failed_info_list );
			mErrorListView.setSelection( 0 );
			mErrorListView.setAdapter( mFailedInfoAdapter );
			// Taps do nothing, and the long-click listener returns false, so long clicks are not
			// consumed.
			mErrorListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick( AdapterView<?> parent, View view, final int position, long id ) {

				}

			} );
			mErrorListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
					return false;
				}
			} );
			onConfigurationChangedFullScreen( mOrientation );

		} catch ( Exception e ) {
			Log.e( tag, e.getMessage(), e );
			// A setup failure leaves the same way as Back, cancelling the notification too.
			doBack();
		}

	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		onConfigurationChangedFullScreen( newConfig.orientation );

	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
	}

	/**
	 * 失败任务列表适配器
	 */
	public class FailedInfoAdapter extends BaseAdapter {

		/**
		 * May be null, which getCount and getItem treat as an empty list.
		 */
		private List<WdActivity> mFailedWdActivities;

		public FailedInfoAdapter() {
			this.mFailedWdActivities = mApplication.getWdFileManager().getFailedWdActivities();
			CompareUtils.sort( mFailedWdActivities, CompareUtils.RECENT_ACCESSDATE_COMPARATOR_REV );
		}

		@Override
		public int getCount() {
			// Zero for a null or empty list, otherwise the list size.
			return mFailedWdActivities == null || mFailedWdActivities.isEmpty() ? 0 : mFailedWdActivities.size();
		}

		@Override
		public WdActivity getItem( int position ) {
			return mFailedWdActivities == null || mFailedWdActivities.isEmpty() ? null : mFailedWdActivities.get( position );
		}

		@Override
		public long getItemId( int position ) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// Reuses the recycled row when the list supplies one; every field set below must be
			// reset here, because a reused view keeps the previous row's state.
			View view = convertView;
			try {
				WdActivity activity = getItem( position );
				if ( activity == null ) {
					// A missing item yields no view at all.
					return null;
				}
				if ( view == null ) {
					LayoutInflater inflater = (LayoutInflater) FailedMessagesActivity.this.getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					view = inflater.inflate( R.layout.failed_messages_item, null );
				}
				
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.failed_to_layout);
				// Hidden first because a recycled view may still show the destination from an
				// earlier Copy, Cut or Upload row.
				layout.setVisibility(View.GONE);
                
				// Compared with StringUtils.isEquals, whereas setActivityIcon compares types with
				// equalsIgnoreCase.
				if( StringUtils.isEquals( activity.activityType, "Copy" ) || StringUtils.isEquals( activity.activityType, "Cut" ) || StringUtils.isEquals( activity.activityType, "Upload" ) ) {
					layout.setVisibility(View.VISIBLE);
				}

				setActivityIcon( (ImageView) view.findViewById( R.id.failed_icon ), activity );

				setFailedDetail( (TextView) view.findViewById( R.id.failed_detail ), activity );

				setFromDetail( (TextView) view.findViewById( R.id.failed_from_detail ), activity );

				setToDetail( (TextView) view.findViewById( R.id.failed_to_detail ), activity );

			} catch ( Exception e ) {
				// The error is only logged; the partly filled view is still returned below.
				Log.e( tag, "getView", e );
			}
			return view;
		}

		/**
		 * Starts from the copy icon, which Upload and Copy keep. A null or empty type, or any type
		 * not listed, gives 0, and then the ImageView is left as it was, including on a recycled
		 * row.
		 */
		void setActivityIcon( ImageView failedIconImageView, WdActivity wdActivity ) {
			int iconResId = R.drawable.ic_activity_copy_up;
			try {
				if ( wdActivity == null || TextUtils.isEmpty( wdActivity.activityType ) ) {
					iconResId = 0;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Download" ) ) {
					iconResId = R.drawable.ic_activity_download_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Upload" ) ) {
					// 上传与复制使用默认的复制图标
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Cut" ) ) {
					iconResId = R.drawable.ic_activity_cut_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Copy" ) ) {
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Rename" ) ) {
					iconResId = R.drawable.ic_activity_rename_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Delete" ) ) {
					iconResId = R.drawable.ic_activity_delete_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "View" ) ) {
					iconResId = R.drawable.ic_activity_view_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "EMail" ) ) {
					iconResId = R.drawable.ic_activity_email_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Share" ) ) {
					iconResId = R.drawable.ic_activity_share_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "Save as" ) ) {
					iconResId = R.drawable.ic_activity_save_as_up;
				} else if ( wdActivity.activityType.equalsIgnoreCase( "New folder" ) ) {
					iconResId = R.drawable.ic_activity_new_folder_up;
				} else {
					iconResId = 0;
				}
				if ( iconResId != 0 ) {
					failedIconImageView.setEnabled( false );
					failedIconImageView.setImageResource( iconResId );
					failedIconImageView.invalidate();
				}
			} catch ( Exception e ) {
				Log.e( tag, "setActivityIcon", e );
			}
		}

		/**
		 * The base text is the ResponseException description. For FILE_SIZE_EXCEEDED_LIMIT it
		 * becomes the Dropbox, SkyDrive or Baidu Netdisk message when the upload device is that
		 * service, and otherwise stays as it is. Codes 400 to 600 inclusive use
		 * OrionDeviceResponseException instead. A null activity counts as code 0.
		 */
		void setFailedDetail( TextView failedDetail, WdActivity wdActivity ) {
			int errorCode = ( wdActivity != null ) ? wdActivity.errorCode : 0;
			String result = ResponseException.getDescription( errorCode );
			if ( errorCode == GlobalConstant.StatusCodeConstant.FILE_SIZE_EXCEEDED_LIMIT ) {
				if (wdActivity != null && wdActivity.getUploadDevice() != null) {
					if ( wdActivity.getUploadDevice().isDropbox() ) {
						result = FailedMessagesActivity.this.getBaseContext().getString(R.string.dropbox_upload_file_size_exceeded_limit);
					} else if ( wdActivity.getUploadDevice().isSkyDrive() ) {
                        result = FailedMessagesActivity.this.getBaseContext().getString(R.string.skydrive_upload_file_size_exceeded_limit);
                    } else if ( wdActivity.getUploadDevice().isBaiduNetdisk() ) {
						result = FailedMessagesActivity.this.getBaseContext().getString(R.string.baidu_netdisk_upload_file_size_exceeded_limit);
					}
				}
			} else if ( errorCode >= 400 && errorCode <= 600 ) {
				result = OrionDeviceResponseException.getDescription( errorCode );
			}
			// Example: code 404 is shown as "404 - " followed by the Orion device description;
			// after this concatenation result is never null.
			result = errorCode + " - " + result;
			if ( result != null ) {
				failedDetail.setText( result );
				failedDetail.invalidate();
			}
		}

		/**
		 * Gives "device name, newline, path", or either part alone when the other is missing; with
		 * both missing the text is left unchanged. wdActivity must be non-null, which getView
		 * ensures.
		 */
		void setFromDetail( TextView failedFromDetail, WdActivity wdActivity ) {
			String result = null;
			if ( wdActivity.getDevice() != null && wdActivity.getDevice().deviceName != null ) {
				result = wdActivity.getDevice().deviceName + "\n";
			}
			if ( wdActivity.fullPath != null ) {
				result = result == null ? wdActivity.fullPath : result + wdActivity.fullPath;
			}

			if ( result != null ) {
				failedFromDetail.setText( result );
				failedFromDetail.invalidate();
			}

		}

		/**
		 * Same rules as setFromDetail, using the upload device name and uploadPath.
		 */
		void setToDetail( TextView failedToDetail, WdActivity wdActivity ) {
			String result = null;

			if ( wdActivity.getUploadDevice() != null && wdActivity.getUploadDevice().deviceName != null ) {
				result = wdActivity.getUploadDevice().deviceName + "\n";
			}
			if ( wdActivity.uploadPath != null ) {
				result = result == null ? wdActivity.uploadPath : result + wdActivity.uploadPath;
			}
			if ( result != null ) {
				failedToDetail.setText( result );
				failedToDetail.invalidate();
			}
		}
	}

	/**
	 * Cancels the failed-task notification before closing, so leaving this list also removes that
	 * notification.
	 */
	private void doBack() {
		NotificationUtils.cancelFailedNotication( this );
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Wrapped so that a failure in cancelling the notification is logged rather than thrown
		// from the back press.
		try {
			doBack();
		} catch ( Exception e ) {
			Log.e( tag, e.getMessage(), e );
		}
	}

	@Override
	public void onBackClick() {
		doBack();
	}

	@Override
	public void onMenuClick() {
		
	}

}
