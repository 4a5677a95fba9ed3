/*
 * Shows a centered dialog listing two capture choices, photo and video; tapping one records the
 * current time in seconds with the activity's file manager, launches the matching camera intent
 * for a result on the activity, and closes the dialog. The constructor fills the item list, and
 * onCreate sizes the list from the screen size and item count before the parent's onCreate runs. A
 * private adapter renders each row from the shared list, and click positions index into that same
 * list, so both always agree on order.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AddItemDialog extends Dialog implements DialogInterface.OnDismissListener{
    
    private static final String tag = Log.getTag(AddItemDialog.class);
    
    private ListView mListView;
    
    private AddItemAdapter mAdapter = new AddItemAdapter();
    
    /**
     * Backing list for both the adapter and the click listener; row positions map one to one onto
     * entries.
     */
    private List<AddFileBean> mAddFileList = new ArrayList<AddFileBean>();
    
    /**
     * Owning activity: source of strings, screen size, device type and file manager, and the
     * target that receives the camera results.
     */
    MyDeviceActivity mActivity ;

    public AddItemDialog(MyDeviceActivity activity) {
        super(activity, R.style.move_file_dialog);
        mActivity = activity;
        if(mAddFileList==null)
            mAddFileList = new ArrayList<AddFileBean>();
        mAddFileList.clear();
        
        AddFileBean photo = new AddFileBean();
        photo.mIsDivider = false;
        photo.mTitle = mActivity.getString(R.string.create_photo);
        photo.mType = AddFileType.Photo;
        photo.mIconId = R.drawable.ic_mm_image;
        mAddFileList.add(photo);
        
        AddFileBean video = new AddFileBean();
        video.mIsDivider = false;
        video.mTitle = mActivity.getString(R.string.create_video);
        video.mType = AddFileType.Video;
        video.mIconId = R.drawable.ic_mm_video;
        mAddFileList.add(video);
              
        // The adapter is only attached to the list view later, in initDialogParams.
        mAdapter.notifyDataSetChanged();
        // Registers this dialog as its own dismiss listener.
        setOnDismissListener(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content and sizing are set before the parent onCreate; any exception from setup is
        // logged and swallowed, which also skips the parent call.
        try {
            initDialogParams();
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }
    
    /**
     * Computes the list's width and maximum height, inflates the content layout, wires the adapter
     * and click listener, then applies the sizes to the list's layout params.
     */
    private void initDialogParams() {
        int screenHeight = mActivity.getWdApplication().getHeight();
        int screenWidth = mActivity.getWdApplication().getWidth();
        
        int itemHeight = (int) mActivity.getResources().getDimension(R.dimen.breadcrumb_list_item_height);
        int listHeight = mAddFileList.size() * itemHeight;
    
        // On phones the dialog is two thirds of the screen width and three fifths of the screen
        // height.
        int dialogWidth = screenWidth * 2/3;
        int dialogHeight = screenHeight * 3/5;
        int dialogSideLength = screenWidth/2;

        // On other devices both come from half the longer screen side: for 1600x2560 the side is
        // 1280, giving 853 wide and 768 high.
        if (screenHeight > screenWidth) {
            dialogSideLength = screenHeight/2;
        }
        
        if(!mActivity.isPhone()){
            dialogWidth = dialogSideLength * 2/3;
            dialogHeight = dialogSideLength * 3/5;
        }

        // With two items of 48 px each, listHeight is 96, below the cap, so the list keeps its
        // layout height.
        if (listHeight > dialogHeight) {
            listHeight = dialogHeight;
        }
        
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wl);
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_file_layout, null);
        setContentView(layout);
        mListView = (ListView) layout.findViewById(R.id.add_file_list);
        mListView.setSelector(android.R.color.transparent);
        mListView.setOnItemClickListener(mListener);
        mListView.setAdapter(mAdapter);
        
        // Width is always set; height is only forced below when the items would overflow the
        // dialog.
        mListView.getLayoutParams().width = dialogWidth;
        
        // Cap the list height when the items don't fit in the dialog
        if (listHeight == dialogHeight) {
            mListView.getLayoutParams().height = dialogHeight;
        }
    }
    
    /**
     * Looks up the entry by position, runs addFile, and dismisses the dialog in every case,
     * including when the lookup or launch throws.
     */
    public AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                addFile(mAddFileList.get(position));   
            } catch (Exception e) {
                Log.w(tag, "onItemClick -> mListener", e);
            } finally {
               dismiss();
            }
        }
    };
    
    /**
     * Null beans are ignored. Each capture choice stamps the file manager with the current time in
     * seconds and a numeric kind, then starts the camera with a request code the activity's result
     * handling must match; any other type does nothing.
     */
    private void addFile(AddFileBean addBean) {
    	if(addBean == null) return;
    	try {
    		switch(addBean.mType) {
    			case Photo:{
    			    // Seconds come from integer division, so 1700000000123 ms is stored as
    			    // 1700000000.
    			    mActivity.getWdFileManager().setLatestAddDate(System.currentTimeMillis()/1000, 4);
    			    Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    			    mActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_CREATE_PHOTO);
    				break;
    			}
    			case Video:{
    			    mActivity.getWdFileManager().setLatestAddDate(System.currentTimeMillis()/1000, 5);
    			    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    				mActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_CREATE_VIDEO);
    				break;
    			}
    			default:
    				break;
    		}
    	} catch (Exception e) {
    	    // A failure, such as no installed app handling the intent, is shown to the user as a
    	    // toast.
    	    Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();  
        }
    }

    private class AddItemAdapter extends BaseAdapter {
        /**
         * Inflates a fresh row on every call without reusing convertView; divider entries use the
         * divider layout, others fill in icon and label. A null item yields a null view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            AddFileBean item = getItem(position);
            View v = null;
            if(item!=null){
                if(item.mIsDivider){
                    v = inflater.inflate(R.layout.add_file_divder_item, null);
                }else{
                    v = inflater.inflate(R.layout.add_file_item, null);
                    ImageView imageview = (ImageView) v.findViewById(R.id.create_type_icon);
                    imageview.setImageResource(item.mIconId);
                    TextView textview = (TextView) v.findViewById(R.id.create_type_label);
                    textview.setText(item.mTitle);
                }
            }
            return v;
        }

        @Override
        public AddFileBean getItem(int position) {
            try {
                if (mAddFileList == null)
                    return null;
                return mAddFileList.get(position);
            } catch (Exception e) {
                Log.e(tag, "getItem", e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            try {
                return mAddFileList == null ? 0 : mAddFileList.size();
            } catch (Exception e) {
                Log.e(tag, "getCount", e);
            }
            return 0;
        }

    }
    
    /**
     * Holder for one list row: label, kind, icon resource and whether it is a divider.
     */
    class AddFileBean {
        String mTitle;
        AddFileType mType;
        int mIconId;
        boolean mIsDivider;
        
        public String toString() {
            return "mTitle : " + mTitle + ", mType : " + mType.name();
        }
    }
    
    /**
     * Kinds addFile switches on; a kind without a case there does nothing.
     */
    enum AddFileType {
        Photo, Video, Audio, Word, PowerPoint, Excel, Other
    }
    


	public void onDismiss(DialogInterface dialog) {
	}
}
