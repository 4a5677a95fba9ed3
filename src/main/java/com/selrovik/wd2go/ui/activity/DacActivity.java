/*
 * Runs the device activation screen, where the user types a twelve-character code split over three
 * four-character fields. A text watcher on each field pushes overflow characters into the next
 * field, and delete-key listeners move focus back to the previous field once a field is empty.
 * After every edit, checkBtnActivate enables the Activate button only when all three fields are
 * full. Activate joins the fields and sends the code to mWdFileManager.active on an AsyncLoader,
 * then saves the returned device id and starts its upload. Guide Me opens GuideMeActivity with a
 * help URL built from the "deviceType" intent extra.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class DacActivity  extends AbstractActivity{
	private static final String tag = Log.getTag(DacActivity.class);
	
	private EditText mDac1;
	private EditText mDac2;
	private EditText mDac3;
	
	private ElevatedFlatButton mDacActivateBtn;
	
	private ElevatedFlatButton mDacGuideMeButton;
	
	/**
	 * Trimmed field texts as last read by checkBtnActivate; activate reads the fields again rather
	 * than using these.
	 */
	private String mDac1_value;
	private String mDac2_value;
	private String mDac3_value;
	
	private DeviceType mDeviceType;
	/**
	 * Non-null only while an activation is running; it is read and written under the activity's
	 * monitor, so a second tap during a request starts nothing.
	 */
	private AsyncLoader<String, Integer, Device> mActivateTask;
	
	private CardView mGuideMeCardView;
	private CardView mActivateCardView;
	
	//Guide Me
	private final String appendAppName="?app=wd2go";
	/**
	 * Stays null when the intent carries no deviceType, in which case guideMe passes a null URL.
	 */
	private String helpLink;
	
	/**
	 * Lengths are counted after trimming, so " 123" counts as three characters and keeps the
	 * button disabled.
	 */
	private void checkBtnActivate() {
		mDac1_value = mDac1.getText().toString().trim();
		mDac2_value = mDac2.getText().toString().trim();
		mDac3_value = mDac3.getText().toString().trim();
		
		if(mDac1_value.length()==4 && mDac2_value.length()==4 && mDac3_value.length()==4){
			setState(true, mDacActivateBtn, mActivateCardView);
		}else{
			setState(false, mDacActivateBtn, mActivateCardView);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dac_pad, R.string.dac_devices);
			
			mDac1 = (EditText) findViewById(R.id.dac_1);
			mDac2 = (EditText) findViewById(R.id.dac_2);
			mDac3 = (EditText) findViewById(R.id.dac_3);
			
			mDacActivateBtn = (ElevatedFlatButton) findViewById(R.id.dac_btn_activate);
			mActivateCardView = (CardView) findViewById(R.id.activate_card_view);
			// The fields start empty, so Activate starts disabled, while Guide Me is always
			// enabled.
			setState(false, mDacActivateBtn,mActivateCardView);
			
			mDacGuideMeButton = (ElevatedFlatButton)findViewById(R.id.dac_btn_guidMe);
			mGuideMeCardView = (CardView) findViewById(R.id.guide_me_card_view);
			setState(true, mDacGuideMeButton,mGuideMeCardView);
			
			
			mDac1.requestFocus();
			// The watchers chain the fields 1 to 2 to 3; the third has no next field, so a fifth
			// character typed there is simply removed.
			mDac1.addTextChangedListener(new DacTextWatcher(mDac1, mDac2));
			mDac2.addTextChangedListener(new DacTextWatcher(mDac2, mDac3));
			mDac3.addTextChangedListener(new DacTextWatcher(mDac3, null));
			
			// Returning false leaves the delete key unconsumed, so the default handling still runs
			// after focus has moved to the end of the second field.
			mDac3.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					try {
						if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == keyCode) {
							if(mDac3.getText().length()==0){
								mDac2.setSelection(mDac2.getEditableText().toString().length());
								mDac2.requestFocus();
							}
							
						}
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
					return false;
				}
			});
			
			mDac2.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					try {
						if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == keyCode) {
							if(mDac2.getText().length()==0){
								
								mDac1.setSelection(mDac1.getEditableText().toString().length());
								mDac1.requestFocus();
							}
						}
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
					return false;
				}
			});
			
			mDacActivateBtn.setOnClickListener(mOnClickListener);
			mDacGuideMeButton.setOnClickListener(mOnClickListener);
			
			
			
			// Without this extra, helpLink is never set.
			mDeviceType = getIntent().getParcelableExtra("deviceType");
			String catalogServer = mWdFileManager.getConfiguration().mionetServer;
			if(mDeviceType !=null ) {
				helpLink=UrlConstant.format(mDeviceType.helpLink,catalogServer);
			}
			
			Log.d(tag,"helpLink >>>>>>>>> "+helpLink);
			
			onConfigurationChangedFullScreen(mOrientation);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			// Any setup failure sends the user away; the toolbar code below still runs because it
			// sits outside the try.
			goToSignInOrFinish();
		}
		
		//Toolbar
		mToolBar = (Toolbar) findViewById(R.id.title_bar);
		setSupportActionBar(mToolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	@Override
	public void onBackClick(){
		finish();
	}
	
	
	@Override
	public void onMenuClick(){
	}
	
	
	
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChangedFullScreen(newConfig.orientation);
	}
	
	/**
	 * Lengths are checked here without trimming. For example, "ABCD", "EFGH" and "IJKL" join into
	 * "ABCDEFGHIJKL".
	 */
	public void activate(){
		try {
			
			if (!mNetworkConnected.get()) {
				showNetworkUnreached();
				return;
			}
			
			String dac1 = mDac1.getText().toString();
			String dac2 = mDac2.getText().toString();
			String dac3 = mDac3.getText().toString();
			if(dac1.length()==4 && dac2.length()==4 && dac3.length()==4){
				String activationCode = dac1 + dac2 + dac3;
				// Check-and-create under the monitor, paired with the resets in onCancelled and
				// onPostExecute, keeps at most one request in flight.
				synchronized (this) {
					if (mActivateTask == null) {
						mActivateTask = new AsyncLoader<String, Integer, Device>(this, R.string.ActivateInfo) {

							private ResponseException re;

							@Override
							protected void onCancelled() {
								super.onCancelled();
								synchronized (DacActivity.this) {
									mActivateTask = null;									
								}
							}
							@Override
							protected Device doInBackground(String... params) {
								Device device = null;
								try {
									String deviceType = (mDeviceType == null) ? null : mDeviceType.typeName;
									String activationCode = params[0];
									// A ResponseException is kept as is. Any other failure,
									// including the one raised when no device comes back, becomes
									// an IO_EXCEPTION status, and device stays null so
									// onPostExecute shows the error.
									device = mWdFileManager.active(activationCode);
									String modelName = (device.deviceType == null) ? null : device.deviceType.typeName;
									
									// Records in default shared preferences that a model was
									// collected; this happens only after active returned without
									// throwing.
									if (mActivity!=null) {
										PreferenceManager.getDefaultSharedPreferences(mActivity)
												.edit()
												.putBoolean(mActivity.getString(R.string.analytics_collected_model), true)
												.apply();
									}
								} catch (ResponseException e) {
									Log.e(tag, e.getMessage(), e);
									re = e;
								} catch (Exception e) {
									Log.e(tag, e.getMessage(), e);
									re = new ResponseException(GlobalConstant.StatusCodeConstant.IO_EXCEPTION);
								}
								
								return device;
							}
							
							@Override
							protected void onPreExecute() {}
							
							@Override
							protected void onPostExecute(Device device) {
								try{
									// An error wins over a device; if both are null, nothing is
									// shown and the task is just cleared.
									if (re != null) {
										showResponseError(re);
									} else if (device != null) {
										hideSoftInput();
										
										saveLoginDeviceId(device.getId());
										
										activateDeviceUpload(device);
									}
									
									synchronized (DacActivity.this) {							
										
										// Clearing the field lets the next tap start a fresh
										// request.
										mActivateTask = null;
									}
								}catch(Exception e){
									Log.i(tag, e.getMessage());
								}
								// Runs even if the handling above threw, since that exception is
								// only logged.
								super.onPostExecute(device);
							}
						};
						
						mActivateTask.execute(activationCode);
						
					}
				}
			}else{
				
				// The partial code is put into the error message. Then focus goes to the first
				// short field and every later field is cleared; for "12", "ABCD" and "" the second
				// and third fields are emptied and the first is focused.
				String message = getString(
						R.string.orion_server_status_code_401,
						dac1 + dac2 + dac3);
				String title = getString(R.string.error);
				DialogUtils.alert(this, title,
						message, null);
				
				if(dac1.length()<4){
					mDac2.setText("");
					mDac3.setText("");
					mDac1.requestFocus();
				}else if(dac2.length()<4){
					mDac3.setText("");
					mDac2.requestFocus();
				}else if(dac3.length()<4){
					mDac3.requestFocus();
				}
				
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		
	}
	
	
	
	
	
	
	/**
	 * Connectivity is checked twice, first through the network manager and then through the
	 * mNetworkConnected flag, and each check shows its own alert. The URL is helpLink, then
	 * "?app=wd2go&", then the static keycode string, then the brand parameter.
	 */
	public void guideMe(){
		//Guide Me
		
		if(!mWdFileManager.getNetworkManager().hasConnectivity()){
			String message = getResources().getString(R.string.alert_no_network_msg);
			if (!StringUtils.isEmpty(message)) {
				DialogUtils.alert(this, null, message, null);
			}
			return;
		}
		
		try {
			if (!mNetworkConnected.get()) {
				DialogUtils.alert(this, null, getString(R.string.UnableToConnectToInternet), null);
				return;
			}
			
			String url = null;
			if(helpLink!=null ){
				url=helpLink+appendAppName+"&"+UrlConstant.fixedKeyCode+UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP;
			}
			
			Intent intent = new Intent();
			intent.putExtra("url_help",url);
			
			intent.setClass(this, GuideMeActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
		/**
		 * One listener serves both buttons and dispatches on view id; other ids are ignored.
		 */
		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					switch (v.getId()) {
						case R.id.dac_btn_activate:
							activate();
							break;
						case R.id.dac_btn_guidMe:
							guideMe();
							break;
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		};
	
	
	private void showNetworkUnreached(){
		DialogUtils.alert(this, null, getString(R.string.UnableToConnectToInternet), null);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and is reported as handled; other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Moves the character that overflows a full field into the next one by running twice per
	 * keystroke. With "1234" and a "5" typed at index 4, afterTextChanged sees "12345" and deletes
	 * range 4..5 (4 + 5 − 4). That delete fires beforeTextChanged again with s = "12345" and start
	 * 4, which appends "5" to the next field and focuses it. Text longer than five characters, as
	 * from a paste, is left untrimmed.
	 */
	private class DacTextWatcher implements TextWatcher{
		final EditText currentDac;
		final EditText nextDac;
		int canelStart;
		int sourceLength;
		
		DacTextWatcher(EditText currentDac, EditText nextDac){
			this.currentDac = currentDac;
			this.nextDac = nextDac;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {
				
				if(s.length()==5){
					// The end offset is canelStart plus however many characters the edit added
					// over sourceLength.
					s.delete(canelStart, canelStart+s.length()-sourceLength);
				}
				checkBtnActivate();
				
				
				
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		
		
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			try {
				
				// Saved for the deletion in afterTextChanged that follows.
				canelStart = start;
				sourceLength = currentDac.getText().toString().trim().length();
				
				
				if(s.length()>4){
					if(nextDac != null){
						nextDac.append(""+s.charAt(start));
						nextDac.requestFocus();
					}
				}
				
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			
		}
		
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
	}
	
	/**
	 * Enabled shows a blue button on a raised card and accepts clicks; disabled shows a gray
	 * button with elevation 0 and ignores clicks.
	 */
	public void setState(boolean enabled,ElevatedFlatButton button,CardView cardView){
		if (enabled) {
			button.setState(ElevatedFlatButton.ButtonState.BLUE);
			cardView.setCardElevation(mApplication.getResources().getDimension(R.dimen.cardview_elevation));
			button.setEnabled(true);
		}else {
			button.setState(ElevatedFlatButton.ButtonState.GRAY);
			cardView.setCardElevation(0);
			button.setEnabled(false);
		}
	}
	
	
}
