/*
 * Runs a paged onboarding flow hosted in AvatarOnBoardingFragment. onCreate reads two first-setup
 * flags from the intent, then installs the title bar and the fragment. The right title-bar button
 * (onMenuClick) and the back button (onBackClick) both branch on the fragment's current page: they
 * advance, jump to another page, or leave for AddDeviceActivity, and changeTitle refreshes the
 * title bar after each move. Wi-Fi callbacks pass the connection result to the fragment, and a
 * failure shows page 5.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarOnBoardingFragment;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarTitleBarFragment;
import com.selrovik.wd2go.ui.loader.avatar.AcceptEulaLoader;
import com.selrovik.wd2go.util.Log;

public class AvatarOnBoardingActivity extends AbstractAvatarActivity{
    private static final String tag = Log.getTag(AvatarOnBoardingActivity.class);
    
    /**
     * Both extras are read once in onCreate and default to false when absent.
     */
    public static final String EXTRA_PART_OF_FTNS_MAIN = "com.selrovik.wd2go.extra.EXTRA_PART_OF_FTNS_MAIN";
    public static final String EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT = "com.selrovik.wd2go.extra.EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT";
    
    private boolean mPartOfDeviceFirstSetupMainFlow;
    private boolean mPartOfDeviceFirstSetupDontHaveAccount;
    
	AvatarOnBoardingFragment mAvatar = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    // Any exception during setup is logged here and not rethrown.
	    try{
    		super.onCreate(savedInstanceState);
    		
    		Intent data = getIntent();
    		if(data != null){
    		    mPartOfDeviceFirstSetupMainFlow = data.getBooleanExtra(EXTRA_PART_OF_FTNS_MAIN, false);
    		    mPartOfDeviceFirstSetupDontHaveAccount = data.getBooleanExtra(EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT, false);
    		}
    		
    		setContentView(R.layout.avatar_on_boarding);
    		
    		if(!isPhone()) {
    		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		}
    		mAvatar =new AvatarOnBoardingFragment();
    		
    		// The title bar is installed before the content fragment.
    		replaceFragment(R.id.title_bar, getTitleBar());
    		replaceFragment(R.id.main_content, mAvatar);
	    }catch(Exception e){
	        Log.e(tag, "onCreate()", e);
	    }
	}
	
	@Override
	protected void onResume() {
		// The title is refreshed before super.onResume runs.
		changeTitle();
		super.onResume();
	}

	@Override
	public void onMenuClick() {
		int page = mAvatar.getCurrentPage();
		if(page == 0) {
			// accepting the EULA still moves on to the next page
			AcceptEulaLoader eulaLoader = new AcceptEulaLoader(mAvatar);
			eulaLoader.execute();
			mAvatar.showNext();
			changeTitle();
		} else if (page == 1) {
			// On page 1 the right button, labelled Skip, opens the security connect dialog instead
			// of advancing.
			mAvatar.showSecurityConnectDialog();
		} else if (page == 7) {
			// Page 7 jumps back to page 2 instead of moving forward.
			mAvatar.showChild(2, true);
			changeTitle();
		} else if (page == 2 || 
				page == 3) {
			// On pages 2 and 3 the right button stops the progress bar and goes to local login,
			// with no page change.
			mAvatar.hideProgressBar();
			localLogin();
		} else {
			// Pages 4, 5, 6 and 8 and above move forward one page.
			mAvatar.showNext();
			changeTitle();
		}
	}
	
	@Override
	public void onBackClick() {
		// Pages 4 to 6 leave for AddDeviceActivity with a toast, page 0 leaves without one, page 2
		// ignores back, pages 1 and 3 step back one page, and page 7 and above return to page 2.
		int page = mAvatar.getCurrentPage();
		switch(page){
		case 4:
		case 5:
        case 6:
            startActivity(new Intent(AvatarOnBoardingActivity.this, AddDeviceActivity.class));
            Toast.makeText(this, R.string.connect_device, Toast.LENGTH_SHORT).show();
            finish();
            break;
        case 0: // first page
            startActivity(new Intent(this, AddDeviceActivity.class));
            finish();
            break;
        case 2: // do nothing
            break;
        default:
            if(page >= 7){
                mAvatar.showChild(2);
                changeTitle();
            } else {
                mAvatar.showPrevious();
                changeTitle();
            }
		}
	}

	public void changeTitle(){
		changeTitle(mAvatar.getCurrentPage());
	}

	@Override
    public void changeTitle(int page) {
        String rightStr;
        // The right button is hidden only for page 6 and for pages with no case, such as 4 or 9.
        boolean showRightButton = true;
        // the title follows the fragment's current page
        switch(mAvatar.getCurrentPage()){
            case 0:
                getTitleBar().setTitle(R.string.welcome);
                rightStr = getString(R.string.next);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                break;
            case 1:
                getTitleBar().setTitle(R.string.secure_your_device);
                rightStr = getString(R.string.skip);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                mAvatar.getAvatarSSIDName();
                break;
            case 2:
                // Pages 2, 3 and 8 leave the title text as it was; isHomeNetwork is called and its
                // result is not used.
                mAvatar.isHomeNetwork();
                rightStr = getString(R.string.skip);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                break;
            case 3: 
            case 8:
                mAvatar.isHomeNetwork();
                rightStr = getString(R.string.skip);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                break;
            case 5: 
                getTitleBar().setTitle("");
                rightStr = getString(R.string.next);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                break;
            case 6:
                getTitleBar().setTitle("");
                showRightButton = false;
                break;
            case 7: 
                rightStr = getString(R.string.next);
                ((AvatarTitleBarFragment)getTitleBar()).setRight(rightStr);
                break;
            default:
                showRightButton = false;
                break;
        }
        
        // Only the third flag varies; it shows or hides the right button as the switch decided.
        showTitle(false, true, showRightButton);
        
    }
    
    @Override
    public void goToResetPage(String name, String password, String encryptMode, boolean save) {
         // The credentials and save flag are ignored; the name is reported as a failed connection,
         // which shows page 5 with its failure details.
         if (mAvatar != null){
             onWifiConnectFinished(false, name);
         }
    }
    
    @Override
    public void onConnectionChanged(final Boolean connected, final String ssid){
        super.onConnectionChanged(connected, ssid);
        // Only an explicit true is forwarded; null and false reach just the superclass.
        if(mAvatar != null && connected != null && connected){
            mAvatar.onConnectionChanged(ssid);
        }
    }
    
    @Override
    public void onWifiConnectFinished(boolean connected, String ssid){
        // On failure the fragment stores the SSID and switches to page 5; on success it gets the
        // same call as a live connection change.
        if(!connected){
            mAvatar.updateConnectFailedInfo(ssid);
            mAvatar.showChild(5);
        }else{
            mAvatar.onConnectionChanged(ssid);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets only: large pads pass the portrait check and other pads pass the landscape
		// check.
		if(!isPhone()) {
			if(mAvatar != null) {
				mAvatar.showNetworkTypeTitle(isLargePad()?isPortraitPad():isLandscapePad());
			}
		}
	}

    public boolean isPartOfDeviceFirstSetupMainFlow() {
        return mPartOfDeviceFirstSetupMainFlow;
    }

    public boolean isPartOfDeviceFirstSetupDontHaveAccount() {
        return mPartOfDeviceFirstSetupDontHaveAccount;
    }
}
