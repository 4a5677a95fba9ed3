/*
 * Checks whether a local device has accepted the EULA and routes the user to device selection or
 * onboarding. The constructor registers the device as the DeviceManager host device.
 * doInBackground reads the firmware version, fills in a default device type when one is missing,
 * picks a type version string and saves the type to the database before querying EULA acceptance.
 * On the main thread, onPostExecute selects the local device when the EULA is accepted (or a login
 * is forced) and the onboarding preference is off. Otherwise it opens avatar onboarding or starts
 * the Korra local-login flow. The listener is told when selection finishes, or straight away on
 * the avatar onboarding path.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AvatarOnBoardingActivity;
import com.selrovik.wd2go.ui.loader.SelectLocalDeviceLoader;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class IsAcceptedEulaLoader extends AsyncLoader<Integer, Integer, Boolean> {	
	/**
	 * Optional callback; whether it is present also decides whether this loader shows progress.
	 */
	private IsAcceptedEulaLoaderListener mListener;

	LocalDevice mLocalDevice;
	Device mDevice;
	
	protected boolean force2Login = false;
	
	protected final static String tag = Log.getTag(IsAcceptedEulaLoader.class);	
	
	public IsAcceptedEulaLoader(AbstractActivity activity, LocalDevice localDevice, Device device, IsAcceptedEulaLoaderListener listener) {
		super(activity);
		mLocalDevice = localDevice;
		mDevice = device;
		DeviceManager.getInstance().setHostDevice(mDevice);
		setShowProgress(true);
		
		mListener = listener;
		// This later call is the one that takes effect, so progress shows only when no listener
		// was given.
		setShowProgress(mListener == null);
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		Boolean acceptedEula = null;
		try {		
			if(mWdFileManager == null)
				mWdFileManager = ((AbstractActivity)mActivity).getWdFileManager();			
			if (mWdFileManager != null) {	
				if (mDevice != null) {
					// The firmware is read before the type is changed; if this call throws, the
					// type update and the EULA query are both skipped and acceptedEula stays null.
					String firmware = mWdFileManager.getDeviceAgent(mDevice).getFirmwareVersion(mDevice);
					if(mDevice.deviceType == null){
						mDevice.deviceType = mWdFileManager.getDeviceType(10);
						mDevice.deviceTypeId = mDevice.deviceType.id;
					}
			        // Firmware newer than "1.01.09" gives "2.4.1" whatever the type; otherwise
			        // Korra and Korra Plus types get "2.7" and every other type "2.1". For
			        // example, "1.02.00" gives "2.4.1", while exactly "1.01.09" falls through to
			        // the type check.
			        if(StringUtils.versionCompare(firmware, "1.01.09") > 0 ){
			        	mDevice.deviceType.version = "2.4.1";
			        }else if(mDevice.deviceType.isKorra() || mDevice.deviceType.isKorraPlus()){
			        	mDevice.deviceType.version = "2.7";
			        }
			        else{
			        	mDevice.deviceType.version = "2.1";
			        }	
			        // Inserts the type when its id is not yet stored and updates it otherwise, so
			        // repeated runs keep one row per id.
			        if(mWdFileManager.getDatabaseAgent().getDeviceTypeById(mDevice.deviceType.id) == null){
			        	mWdFileManager.getDatabaseAgent().insert(mDevice.deviceType);
			        }
			        else
			        {
			        	mWdFileManager.getDatabaseAgent().update(mDevice.deviceType);
			        }
		        }

				// mLocalDevice must be non-null here; for Korra the EULA query runs even when
				// mDevice is null.
				if(mLocalDevice.isKorraDevice())
				{
					acceptedEula = mWdFileManager.getAvatarDeviceAgent().isAvatarEulaAccepted(mDevice);
				}
				else if (mDevice != null && mDevice.isMediaSupported())
				{
					acceptedEula = mWdFileManager.getAvatarDeviceAgent().isAvatarEulaAccepted(mDevice);
				}
			}		
		} catch (Exception e) {
			// Only a ResponseException with status 714 forces login; other exceptions are logged
			// and leave acceptedEula null.
			force2Login = (e instanceof ResponseException && ((ResponseException)e).getStatusCode() == 714);			
			Log.i(tag, e.getMessage(), e);
		}
		return acceptedEula;
	}

	@Override
	protected void onPostExecute(Boolean acceptedEula) {
		try {
			if(mActivity != null && mLocalDevice != null) {
				// When "show.onboarding" is true, onboarding runs even if the EULA is already
				// accepted; the default is false.
				boolean isShowOnBoardings = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("show.onboarding", false);
				
				// A null result, from no manager, an unsupported device or an exception, counts as
				// not accepted.
				boolean acceptedOrForceLogin = (force2Login || (acceptedEula != null && acceptedEula));
				if(acceptedOrForceLogin && !isShowOnBoardings){
					new SelectLocalDeviceLoader(mActivity, mLocalDevice, new SelectLocalDeviceLoader.SelectLocalDeviceLoaderListener(){
						@Override
						public void onLoadFinished() {
							if (mListener != null) {
								mListener.onLoadFinished();
							}							
						}
					}).execute();
				}else{
					// Avatar devices open onboarding with request code 100, and Korra devices go
					// through performKorraLocalLogin. Other types start nothing but still get the
					// transition and the listener call.
					if(mLocalDevice.isAvatarDevice()){
						Intent intent = new Intent(mActivity, AvatarOnBoardingActivity.class);
						intent.putExtra("com.selrovik.wd2go.extra.EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT", Boolean.TRUE);
						mActivity.startActivityForResult(intent, 100);
					}else if(mLocalDevice.isKorraDevice()){
						performKorraLocalLogin(mWdFileManager);
					}	
					
					mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
					// The listener is skipped for Korra because that path finishes by launching
					// onboarding from the nested loader instead.
					if (null != mListener && !mLocalDevice.isKorraDevice()) {
						mListener.onLoadFinished();
					}
				}
			}	
			super.onPostExecute(acceptedEula);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a LocalDevice from the file manager's avatar device and selects it, then opens Korra
	 * onboarding from the selection loader's onPostExecute. Missing names fall back to the fixed
	 * model strings.
	 */
	private void performKorraLocalLogin(WdFileManager wdFileManager) {
		Device avatarDevice = wdFileManager.getAvatarDevice();
		LocalDevice localDevice = null;
		if(avatarDevice != null ) {
			String modelNumber = "My Passport Wireless Pro";
			String modelName = "My Passport Wireless Pro";
			String deviceName = avatarDevice.getDeviceName(mApplication);
			String modelNumberForKorra = LocalDevice.mKorraModelNumbers[0];

			if (StringUtils.isEmpty(deviceName))
				deviceName = modelNumber;
			if (avatarDevice.deviceType != null && !StringUtils.isEmpty(avatarDevice.deviceType.modelName))
				modelName = avatarDevice.deviceType.modelName;

			// A device name equal to the fixed SSD name string switches to the first Korra Plus
			// model number instead of the first Korra one.
			if (deviceName.equals("My Passport Wireless SSD"))
				modelNumberForKorra = LocalDevice.mKorraPlusModelNumbers[0];

			localDevice = new LocalDevice(deviceName, modelName, avatarDevice.localAddress, avatarDevice.localUUID, modelNumberForKorra);
		}
		if (localDevice != null)
		{
			// The anonymous subclass replaces the selection loader's usual completion with
			// launching Korra onboarding. The host and device type come from the outer
			// mLocalDevice, not from the LocalDevice rebuilt above.
			SelectLocalDeviceLoader mSelectLocalDeviceLoader = new SelectLocalDeviceLoader(mActivity, localDevice) {
				@Override
				protected void onPostExecute(Device korraDevice) {
					Intent intent = new Intent(IsAcceptedEulaLoader.this.mActivity, KorraOnBoardingActivity.class);
					intent.putExtra("com.selrovik.android.extra.KORRA_DEVICE_URL", IsAcceptedEulaLoader.this.mLocalDevice.getHost());
					intent.putExtra("com.selrovik.wd2go.extra.EXTRA_PART_OF_FTNS_DONT_HAVE_ACCOUNT", Boolean.TRUE);
					intent.putExtra("com.selrovik.android.extra.KORRA_DEVICE_UUID", korraDevice.getId());

					// Device type 25 adds the Korra Plus device-name extra.
					if (IsAcceptedEulaLoader.this.mLocalDevice.getDeviceType() == 25) {
						intent.putExtra("com.selrovik.android.extra.KORRA_PLUS_DEVICE_NAME", "My Passport Wireless SSD");
					}
					if (IsAcceptedEulaLoader.this.mActivity != null && IsAcceptedEulaLoader.this.mActivity.getApplication() != null) {
						WdFilesApplication application = (WdFilesApplication) IsAcceptedEulaLoader.this.mActivity.getApplication();
						if(application.getAddDeviceActivity() != null){
							// The extra records whether the add-device activity is stopped; it is
							// omitted when the application or that activity is unavailable.
							intent.putExtra("com.selrovik.android.extra.MOVE_TASK_TO_BACK", application.getAddDeviceActivity().isActivityCycleInStoppedState());
						}
					}
					IsAcceptedEulaLoader.this.mActivity.startActivityForResult(intent, 100);
					IsAcceptedEulaLoader.this.mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
				}
			};
			// The nested loader inherits this loader's progress setting, so a listener also
			// suppresses its progress.
			mSelectLocalDeviceLoader.setShowProgress(isShowProgress());
			mSelectLocalDeviceLoader.execute();
		}
		else 
		{
			// Without an avatar device only a short toast appears; no onboarding starts.
			Toast.makeText(mApplication, mApplication.getString(R.string.avatar_not_exist), Toast.LENGTH_SHORT).show();
		}
	}

	public interface IsAcceptedEulaLoaderListener {
		public void onLoadFinished();
	}
}
