/*
 * Top-level settings menu. It inflates a page of five rows and maps each row click to a page index
 * that AvatarSettingsActivity shows. After the view is built, a badge reading "1" is placed
 * centered over badge_layout. The fragment sets no flipper, so the base navigation methods here
 * only change the title.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.widget.BadgeView;
import com.selrovik.wd2go.util.Log;

public class AvatarSettingsFragment extends AbstractAvatarFragment implements View.OnClickListener {	
	
	static final String tag = Log.getTag(AvatarSettingsFragment.class);	
	
	public static final AvatarSettingsFragment newInstance() {
    	return new AvatarSettingsFragment();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // mMain comes from onCreateView, which runs earlier, so it is null only if inflation
	    // failed. Badge errors are logged and skipped.
	    try {
            if (mMain != null) {
                View m = mMain.findViewById(R.id.badge_layout);
                BadgeView b = new BadgeView(mActivity, m);
                b.setText("1");
                b.setBadgePosition(BadgeView.POSITION_CENTER);
                b.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(tag, "onActivityCreated()", e);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			mMain = (ViewGroup)inflater.inflate(R.layout.avatar_setting_page, null);
			
			mMain.findViewById(R.id.media_layout).setOnClickListener(this);
			mMain.findViewById(R.id.network_layout).setOnClickListener(this);
			mMain.findViewById(R.id.hardware_layout).setOnClickListener(this);
			mMain.findViewById(R.id.admin_layout).setOnClickListener(this);
			mMain.findViewById(R.id.firmware_layout).setOnClickListener(this);
			
			return mMain;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		try {
			// Maps each row to an activity page: media 1, network 2, hardware 3, admin 5, firmware
			// 6. No row here leads to 4, and an unknown id falls back to 1. If the host is not an
			// AvatarSettingsActivity, the cast below throws and the error is only logged.
			int pageIdx = 1;
			switch (view.getId()) {
			case R.id.media_layout:
				pageIdx = 1;
				break;
			case R.id.network_layout:
				pageIdx = 2;
				break;
			case R.id.hardware_layout:
				pageIdx = 3;
				break;
			case R.id.admin_layout:
				pageIdx = 5;
				break;
			case R.id.firmware_layout:
				pageIdx = 6;
				break;
			default:
				break;
			}	
			
			((AvatarSettingsActivity)mActivity).showChild(pageIdx);
		} catch (Exception e) {
			Log.e(tag, "onClick()", e);
		}
	}
}
