/*
 * Renders one row of an activity or share list, in which the bound WdActivity supplies the label,
 * a date, a status badge and a left-hand type or thumbnail icon. setWdActivity is the entry point:
 * it stores the item, tags the view with its id, then calls setActivityIcon and initLeftTypeImage.
 * The badge ids chosen by setActivityIcon are kept in fields between bindings. On a failed item
 * the badge opens an error dialog, whose text comes from getErrorMessage and whose retry action
 * resets the item's statuses, saves it and requeues it through the hosting MyDeviceActivity. The
 * view must be created with a MyDeviceActivity context, which it also uses for colors, thumbnails
 * and the current tab index.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareItemView extends LinearLayout {
    
    private final static String tag = Log.getTag(ShareItemView.class);
    
    private TextView mLabel ;
    
    private TextView mShareInfo;
    
    private TextView mShareLink;
    
    private Context mContext;
    
    private ViewGroup mFileIconContainer;
    
    private ImageView mShareTypeIcon;
    
    /**
     * Item bound by setWdActivity; the click handler, its retry action and getErrorMessage read it
     * when they run, not when the row was bound.
     */
    private WdActivity mWdShare;
    
    private MyDeviceActivity mMyDeviceActivity;
    
    private SimpleDraweeView mLeftTypeIcon;
    
    private Resources mResources;
    
    /**
     * Gate for thumbnail loading in initLeftTypeImage; it starts true, so media files on a
     * suitable device get a thumbnail by default.
     */
    private boolean mShowThunbnail = true;
    
    /**
     * Badge ids from the latest setActivityIcon call, with 0 meaning none chosen yet. They persist
     * across bindings, so an activity type that matches no branch leaves the previous item's badge
     * ids in place.
     */
    private int defDrawableId = 0;
    private int selectDrawableId = 0;
    
    public ShareItemView(Context context) {
        super(context);
        init(context);
    }

    public ShareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The cast requires the hosting context to be a MyDeviceActivity; any other context throws
        // ClassCastException here.
        mMyDeviceActivity = (MyDeviceActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attach set to true adds the children to this layout, so the findViewById
        // lookups below resolve against them.
        inflater.inflate(R.layout.share_list_item, this, true);
        mResources = getResources();
        mFileIconContainer = (ViewGroup) findViewById(R.id.share_icon_frame);
        mShareTypeIcon = (ImageView) findViewById(R.id.share_type_image);
        mShareTypeIcon.setVisibility(View.VISIBLE);
        mLabel = (TextView) findViewById(R.id.share_label);
        mShareInfo = (TextView) findViewById(R.id.share_info);
        mShareLink = (TextView) findViewById(R.id.share_link);
        mLeftTypeIcon = (SimpleDraweeView)findViewById(R.id.share_file_type);
        // On the share tab the left icon does not take clicks.
        if(mMyDeviceActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_SHARE){
            mLeftTypeIcon.setClickable(false);  
        }
        // Rows start with the activity's font colors rather than the forced white.
        updateTextViewColor(false);
    }
  
    
    /**
     * Formats the epoch-millis value in the default locale's short date-time style; only when the
     * locale equals Locale.US exactly is it replaced by StringUtils.getDateString, so a locale
     * such as en_GB keeps the platform format.
     */
    public void setFileDate(Long lastModified) {
        String currentDate = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastModified));
        Locale locale = Locale.getDefault();
        boolean bUS = locale != null && locale.equals(Locale.US);
        if(bUS) {
            currentDate = StringUtils.getDateString(mMyDeviceActivity, lastModified);
        }
        mShareInfo.setText(currentDate);
    }
    
    /**
     * Clears the id tag but keeps mWdShare, then reapplies its badge. With no item bound, the type
     * lookup is skipped, and any badge id still held in the fields is shown again with no click
     * listener.
     */
    public void reset() {
        setTag(null);
        setActivityIcon(mWdShare);
    }
    
   public void setWdActivity(WdActivity wdShare){        
       mWdShare = wdShare;
       // The id tag lets callers match this row to its activity; reset sets it back to null.
       this.setTag(mWdShare.id);
       mLabel.setText(mWdShare.name);
       setFileDate(wdShare.activityDate);
       // The date text is filled but both secondary lines are hidden after binding; a caller must
       // make them visible to show them.
       mShareInfo.setVisibility(View.GONE);
       mShareLink.setVisibility(View.GONE);
       // A fixed color replaces the info color set in init.
       this.mShareInfo.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.font2_color));

       setActivityIcon(wdShare);
       initLeftTypeImage(wdShare);
   }
    
   /**
    * Picks the badge by status, then by activity type, compared case-insensitively: a failed item
    * gets the error badge for its type, any other status gets a type selector. A null item or
    * empty type changes no ids. Only a failed item's badge receives the click listener; other
    * badges are made non-clickable. Any exception is logged and swallowed, so one bad item leaves
    * the row as it was.
    */
   public void setActivityIcon(WdActivity wdShare) {
	   try{
        if (wdShare != null&&!TextUtils.isEmpty(wdShare.activityType)) {

        	if (wdShare.status == GlobalConstant.WdActivityStatus.FAILED) {

        		if (wdShare.activityType.equalsIgnoreCase("Download")) {
        			defDrawableId = R.drawable.mob_badge_error_exported_up;
        			selectDrawableId = R.drawable.mob_badge_error_exported_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Upload")) {
        			defDrawableId = R.drawable.mob_badge_error_uploaded_up;
        			selectDrawableId = R.drawable.mob_badge_error_uploaded_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Cut")) {
        			defDrawableId = R.drawable.mob_badge_error_moved_up;
        			selectDrawableId = R.drawable.mob_badge_error_moved_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Copy")) {
        			defDrawableId = R.drawable.mob_badge_error_copied_up;
        			selectDrawableId = R.drawable.mob_badge_error_copied_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Rename")) {
        			defDrawableId = R.drawable.mob_badge_error_renamed_up;
        			selectDrawableId = R.drawable.mob_badge_error_renamed_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Delete")) {
        			defDrawableId = R.drawable.mob_badge_error_deleted_up;
        			selectDrawableId = R.drawable.mob_badge_error_deleted_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("View")) {
        			defDrawableId = R.drawable.mob_badge_error_viewed_up;
        			selectDrawableId = R.drawable.mob_badge_error_viewed_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("EMail")) {
        			defDrawableId = R.drawable.mob_badge_error_emailed_up;
        			selectDrawableId = R.drawable.mob_badge_error_emailed_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share")) {
        			defDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
        			selectDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Save as")) {
        			defDrawableId = R.drawable.mob_badge_error_saved_to_sd_card_up;
        			selectDrawableId = R.drawable.mob_badge_error_saved_to_sd_card_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("New folder")) {
        			defDrawableId = R.drawable.mob_badge_error_new_folder_created_up;
        			selectDrawableId = R.drawable.mob_badge_error_new_folder_created_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Private")) {
        			defDrawableId = R.drawable.mob_badge_error_shared_privatlely_up;
        			selectDrawableId = R.drawable.mob_badge_error_shared_privatlely_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Public")) {
        			defDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
        			selectDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Collaborative")) {
        			defDrawableId = R.drawable.mob_badge_error_shared_collaberatively_up;
        			selectDrawableId = R.drawable.mob_badge_error_shared_collaberatively_up;
        		}
        	}else{

        		if (wdShare.activityType.equalsIgnoreCase("Download")) {
        			defDrawableId = R.drawable.activity_download_selector;
        			selectDrawableId = R.drawable.mob_badge_exported_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Upload")) {
        			defDrawableId = R.drawable.activity_upload_selector;
        			selectDrawableId = R.drawable.mob_badge_uploaded_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Cut")) {
        			defDrawableId = R.drawable.activity_cut_selector;
        			selectDrawableId = R.drawable.mob_badge_moved_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Copy")) {
        			defDrawableId = R.drawable.activity_copy_selector;
        			selectDrawableId = R.drawable.mob_badge_copied_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Rename")) {
        			defDrawableId = R.drawable.activity_rename_selector;
        			selectDrawableId = R.drawable.mob_badge_renamed_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Delete")) {
        			defDrawableId = R.drawable.activity_delete_selector;
        			selectDrawableId = R.drawable.mob_badge_deleted_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("View")) {
        			defDrawableId = R.drawable.activity_view_selector;
        			selectDrawableId = R.drawable.mob_badge_viewed_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("EMail")) {
        			defDrawableId = R.drawable.activity_email_selector;
        			selectDrawableId = R.drawable.mob_badge_emailed_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share")) {
        			defDrawableId = R.drawable.mob_badge_shared_public_selector;
        			selectDrawableId = R.drawable.mob_badge_shared_publicly_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Save as")) {
        			defDrawableId = R.drawable.activity_save_as_selector;
        			selectDrawableId = R.drawable.mob_badge_saved_to_sd_card_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("New folder")) {
        			defDrawableId = R.drawable.activity_new_folder_selector;
        			selectDrawableId = R.drawable.mob_badge_new_folder_created_down;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Private")) {
        			// The three share kinds set only the default id, so selectDrawableId keeps its
        			// value from an earlier call.
        			defDrawableId = R.drawable.mob_badge_shared_private_selector;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Public")) {
        			defDrawableId = R.drawable.mob_badge_shared_public_selector;
        		} else if (wdShare.activityType.equalsIgnoreCase("Share_Collaborative")) {
        			defDrawableId = R.drawable.mob_badge_shared_collaberative_selector;
        		}
        	}
        	
		}
        // False only while no call has ever chosen a badge.
        if(defDrawableId!=0){
        	mShareTypeIcon.setImageResource(defDrawableId);
        	if(wdShare != null && wdShare.status == GlobalConstant.WdActivityStatus.FAILED){
        		mShareTypeIcon.setOnClickListener(mOnClickListener);
        	} else {
        		mShareTypeIcon.setOnClickListener(null);
        		mShareTypeIcon.setClickable(false);
        		isGroupFolder(wdShare);
        	}
        	
       	}
        
		}catch(Exception e){
			Log.e(tag, "setActivityIcon", e);
		}
       
   }
   
   /**
    * True only when the activity date, written as a decimal string, equals fullPath and the group
    * id is "root". For example, activityDate 1500 with fullPath "1500" and groupId "root" gives
    * true, and a null share gives false.
    */
   public boolean isGroupFolder(WdActivity share) {
        if(share != null){
        	
        	if (StringUtils.isEquals(String.valueOf(share.activityDate), share.fullPath) && StringUtils.isEquals(share.groupId, "root") ) {
				return true;
			}
        }
        return false;
    }
   
   public void showTypeIcon() {
       if (mShareTypeIcon.getVisibility() != View.VISIBLE) {
           mShareTypeIcon.setVisibility(View.VISIBLE);
       }
   }
   
   /**
    * With force set to true, the label, link and info lines take the activity's white. With false,
    * they take its font color lists: FONT1 for the label and FONT2 for the other two.
    */
   private void updateTextViewColor(boolean force){
       if(force){
           mLabel.setTextColor(mMyDeviceActivity.WHITE_COLOR);
           mShareLink.setTextColor(mMyDeviceActivity.WHITE_COLOR);
           mShareInfo.setTextColor(mMyDeviceActivity.WHITE_COLOR);
       }else{
           mLabel.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT1);
           mShareLink.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);
           mShareInfo.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);
       }
   }
   
   /**
    * Attached only to failed items' badges; shows an error dialog with the message from
    * getErrorMessage, the retry action and an OK button.
    */
   View.OnClickListener mOnClickListener = new OnClickListener() {
       
       @Override
       public void onClick(View v) {
           
    	   // Guards a click that arrives before any item is bound.
    	   if(mWdShare == null){
    		   return ;
    	   }
           // For 403 or 404 the negated code, such as -404, is passed where a string id goes;
           // every other code uses the try-again label.
           int resId = (mWdShare.errorCode == 403 || mWdShare.errorCode == 404)?-mWdShare.errorCode:R.string.task_try_again;
           DialogUtils.confirm((Activity)getContext(), R.drawable.ic_dialog_alert_holo_light, getResources().getString(R.string.error)
                   , getErrorMessage(), tryAgain(), null, resId, R.string.ok);
       }
       
       // The retry does nothing without connectivity. Otherwise it clears the error code, resets
       // the statuses according to the activity kind, stores the item and only then queues it and
       // reloads the list.
       private Runnable tryAgain() {
           return new Runnable() {
               
               @Override
               public void run() {
                   try{
                       MyDeviceActivity activity = (MyDeviceActivity)getContext();
                       if(activity.getWdFileManager().getNetworkManager().hasConnectivity()){
                    		if (mWdShare.isRoot()){
                    			// Root move or download: both transfer halves restart. The overall
                    			// status becomes IN_PROGRESS when some bytes were already
                    			// downloaded and ASSIGNED otherwise, so a downloadSize of 0 gives
                    			// ASSIGNED.
                    			if (mWdShare.isMove() || StringUtils.isEquals(mWdShare.activityType, "Download")) {
                    				mWdShare.errorCode = 0;
                    				mWdShare.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    				mWdShare.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    				if (mWdShare.downloadSize > 0) {
                    					mWdShare.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
	                                } else {
	                                	mWdShare.status = GlobalConstant.WdActivityStatus.ASSIGNED;
	                                }
                    			} else if (StringUtils.isEquals(mWdShare.activityType, "Upload")){
                    				mWdShare.errorCode = 0;
                    				mWdShare.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    				mWdShare.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    				mWdShare.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    			}else{
	                               mWdShare.errorCode = 0;
	                               mWdShare.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                    			}
                    		}else{
                               mWdShare.errorCode = 0;
                               mWdShare.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                           }
                           // The stored row already holds the reset statuses when the same object
                           // is handed to addTask.
                           activity.getWdFileManager().getDatabaseAgent().update(mWdShare);
                           activity.getWdFileManager().addTask(mWdShare);
                           activity.reload();
                       }
                   }catch(Exception e){
                       // Failures are only logged; any fields reset before the exception stay
                       // changed in memory.
                       Log.e(tag, "try again task error: " + e.getMessage(), e);
                   }
               }
           };
       }
   };
   
   /**
    * Maps the bound item's error code to text, and uses code 0 when no item is bound. The
    * upload-size code gets a provider-specific message for Dropbox, SkyDrive or Baidu Netdisk
    * devices; otherwise it falls through to ResponseException. Codes 400 to 600 inclusive use
    * OrionDeviceResponseException, except 404, which names fullPath when it is known. Any other
    * code, such as 0 or 302, is described by ResponseException.
    */
   public String getErrorMessage(){
	   int errorCode=mWdShare!=null?mWdShare.errorCode:0;
       if(errorCode==GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE){
    	   if(mWdShare!=null&&mWdShare.getUploadDevice()!=null){
	    	   if(mWdShare.getUploadDevice().isDropbox()){
	        		return getContext().getString(R.string.dropbox_upload_file_size_exceeded_limit) ;
	        }else if(mWdShare.getUploadDevice().isSkyDrive()){
	        	return getContext().getString( R.string.skydrive_upload_file_size_exceeded_limit) ;
	        }else if(mWdShare.getUploadDevice().isBaiduNetdisk()){
	        	return getContext().getString( R.string.baidu_netdisk_upload_file_size_exceeded_limit) ;
	        }
    	   }
       }else if(errorCode >= 400 && errorCode<=600){
    	   if(errorCode == 404){
    		   if(mWdShare!=null && mWdShare.fullPath!=null){
        		   return mContext.getString(R.string.given_file_not_exists,mWdShare.fullPath);
        	   }else{
        		   return mContext.getString(R.string.file_not_exists);
        	   }
    	   }else{
    		   return OrionDeviceResponseException.getDescription(errorCode);
    	   }
    	   
       }
       return ResponseException.getDescription(errorCode);
   }
   
   /**
    * Sets the left icon. Share items first try an aggregate icon based on the folder and file
    * counts; when none fits, and for every non-share item, the icon comes from the item itself. A
    * group folder shows the download icon, or the upload icon for Upload, and any other folder
    * shows the folder icon. A file shows a thumbnail, a mime icon or another app's icon.
    */
   public void initLeftTypeImage(WdActivity wdShareInfo){
	   
	   if(wdShareInfo!=null && wdShareInfo.isShare() ){
		   int imageRes = -1;
		   // For example, 2 folders, or 1 folder with 3 files, give the shared-folders icon. Two
		   // or more files with no folders give shared-files. Exactly 1 folder and 0 files gives
		   // the folder icon. A single file, or nothing, leaves -1.
		   if((wdShareInfo.folderCount > 1)||(wdShareInfo.folderCount == 1 && wdShareInfo.fileCount > 0)){
			   imageRes =R.drawable.mob_icn_shared_folders_selector;
		   }else if(wdShareInfo.fileCount>1){
			   imageRes =R.drawable.mob_icn_shared_files_selector;
		   }else if(wdShareInfo.folderCount == 1 && wdShareInfo.fileCount == 0){
			   imageRes = R.drawable.ic_mm_folder_selector;
		   }
		   if(imageRes != -1){
			   mLeftTypeIcon.setImageResource(imageRes);   
		   } else {
			   if(wdShareInfo.isFolder){
		    		if (isGroupFolder(wdShareInfo)) {
		    			int drawableId = R.drawable.ic_activity_download_selector;
	         			if (StringUtils.isEquals(wdShareInfo.activityType, "Download")) {
	         			} else if (StringUtils.isEquals(wdShareInfo.activityType, "Upload")) {
	         				drawableId = R.drawable.ic_activity_upload_selector;
	         			}
		    			mLeftTypeIcon.setImageResource(drawableId);
		    		}else{
		    			mLeftTypeIcon.setImageResource(R.drawable.ic_mm_folder_selector);    			
		    		}
		    	}else{
		            String mimeType=MimeTypeUtils.getMimeType(wdShareInfo.fullPath);
		            Device device = wdShareInfo.getDevice();
		            boolean isImage = MimeTypeUtils.isImage(mimeType);
		            boolean isVidioAndAudio = MimeTypeUtils.isMediaType(mimeType);

		            boolean showThumb = false;

		            // A thumbnail is considered only for a media mime type, on an item that has a
		            // device, while mShowThunbnail is set.
		            if (isVidioAndAudio && device != null && mShowThunbnail) {
		                showThumb = true;
		            }

		            if (showThumb) {
		                // A non-Orion device keeps the thumbnail. An Orion device must support
		                // cover art for this mime type, and for an image also the mediacrawler
		                // thumbnail type.
		                if ((!device.isOrionDevice()) || (device.isOrionDevice() && device.isOrionMediaCoverArtSupported(mimeType))) {
		                    showThumb = true;
		                } else {
		                    showThumb = false;
		                }
		                if(showThumb && device.isOrionDevice() && isImage && !MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(wdShareInfo.fullPath)){
		                	showThumb = false;
		                }
		            }

		            if (showThumb) {
		            	if(mMyDeviceActivity!=null){
		            		// The activity does the loading and fills mLeftTypeIcon.
		            		mMyDeviceActivity.loadThumbnail(wdShareInfo, mLeftTypeIcon);
		            	}
		            }else{
		                int imageId=MimeTypeUtils.getMimeResourceId(getContext(), wdShareInfo.fullPath);
		                // For an unknown type, the icon comes from another installed app that
		                // handles this path.
		                if(imageId!=R.drawable.ic_mm_unknown_selector){
		                	mLeftTypeIcon.setImageResource(imageId);
		                }else{
		                    Drawable mDrawable = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(wdShareInfo.fullPath));
		                    mLeftTypeIcon.setImageDrawable(mDrawable);
		                }
		            }
		    	}
		   }
	   }else{
		    // Same per-item rules as the share fallback above; wdShareInfo is dereferenced here,
		    // so callers must pass a non-null item.
		    if(wdShareInfo.isFolder){
	    		if (isGroupFolder(wdShareInfo)) {
	    			int drawableId = R.drawable.ic_activity_download_selector;
         			if (StringUtils.isEquals(wdShareInfo.activityType, "Download")) {
         			} else if (StringUtils.isEquals(wdShareInfo.activityType, "Upload")) {
         				drawableId = R.drawable.ic_activity_upload_selector;
         			}
	    			mLeftTypeIcon.setImageResource(drawableId);
	    		}else{
	    			mLeftTypeIcon.setImageResource(R.drawable.ic_mm_folder_selector);    			
	    		}
	    	}else{
	            String mimeType=MimeTypeUtils.getMimeType(wdShareInfo.fullPath);
	            Device device = wdShareInfo.getDevice();
	            boolean isImage = MimeTypeUtils.isImage(mimeType);
	            boolean isVidioAndAudio = MimeTypeUtils.isMediaType(mimeType);

	            boolean showThumb = false;

	            if (isVidioAndAudio && device != null && mShowThunbnail) {
	                showThumb = true;
	            }

	            if (showThumb) {
	                if ((!device.isOrionDevice()) || (device.isOrionDevice() && device.isOrionMediaCoverArtSupported(mimeType))) {
	                    showThumb = true;
	                } else {
	                    showThumb = false;
	                }
	                if(showThumb && device.isOrionDevice() && isImage && !MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(wdShareInfo.fullPath)){
	                	showThumb = false;
	                }
	            }

	            if (showThumb) {
	            	if(mMyDeviceActivity!=null){
	            		 mMyDeviceActivity.loadThumbnail(wdShareInfo, mLeftTypeIcon);
	            	}
	            }else{
	                int imageId=MimeTypeUtils.getMimeResourceId(getContext(), wdShareInfo.fullPath);
	                if(imageId!=R.drawable.ic_mm_unknown_selector){
	                	mLeftTypeIcon.setImageResource(imageId);
	                }else{
	                    Drawable mDrawable = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(wdShareInfo.fullPath));
	                    mLeftTypeIcon.setImageDrawable(mDrawable);
	                }
	            }
	    	}
	   }
   }
   /**
    * False while no item is bound.
    */
   public boolean isShare(){
	   return mWdShare != null && mWdShare.isShare();
   }
   
}
