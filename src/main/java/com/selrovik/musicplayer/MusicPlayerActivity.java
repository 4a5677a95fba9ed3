/*
 * Shows the music player fragment once READ_PHONE_STATE is granted, which is checked on Android M
 * and later. onCreate checks the permission and, if it is missing, requests it. The player is then
 * built only when the result callback reports a grant, or when the user comes back from the app
 * settings screen with the permission given. After a denial, a dialog either asks again or sends
 * the user to app settings; cancelling either dialog finishes the activity. Key and back events
 * reach the fragment first once it exists.
 */
package com.selrovik.musicplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerActivity extends AbstractActivity 
{
	private final static String tag = Log.getTag(MusicPlayerActivity.class);
	private MusicPlayerFragment mMusicPlayFragment;
	/**
	 * Permissions still to request; granted ones are removed, and the rationale dialog asks again
	 * for what is left.
	 */
	private List<String> mRequiredPermissions = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(isPermissionsCheckDone())
		{
			proceedToPlayer();
		}
	}

	private boolean isPermissionsCheckDone()
	{
		// Below M, permissions are granted at install, so this returns true and the player is
		// built at once.
		int currentVersion = Build.VERSION.SDK_INT;
		if (currentVersion >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(MusicPlayerActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			checkAndRequestPermissions(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_PHONE_STATE);
			return false;
		}
		return true;
	}

	private void proceedToPlayer()
	{
		try {
			int titleId = R.string.mp3_player;

			setContentView(R.layout.music_player_pad, mApplication.isJellyBeanOrAbove() ? -66 : titleId, false, false);

			// On Jelly Bean or above, the layout's title bar and its divider are hidden; either
			// view may be missing, hence the null checks.
			if(mApplication.isJellyBeanOrAbove()){
				View previewTitleBar = findViewById(R.id.title_bar);

				if(previewTitleBar != null)
					setVisibility(previewTitleBar, View.GONE);

				View previewTitleBarDiv = findViewById(R.id.title_bar_divider);

				if(previewTitleBarDiv != null)
					setVisibility(previewTitleBarDiv, View.GONE);
			}

			mMusicPlayFragment = new MusicPlayerFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

			fragmentTransaction.replace(R.id.music_player_layout, mMusicPlayFragment);
			// Unlike commit, this does not throw if the activity's state was already saved, which
			// matters because proceedToPlayer can run from result callbacks; the transaction may
			// then be lost on restore.
			fragmentTransaction.commitAllowingStateLoss();

		} catch (Exception e) {
           // On failure the activity stays open; mMusicPlayFragment may be set or null depending
           // on where it failed.
           Log.e(tag, "onCreate", e);
		}
	}

	private void checkAndRequestPermissions(int requestCode)
	{
		// Guard stops the permission being listed twice when it is requested again.
		if(!mRequiredPermissions.contains(Manifest.permission.READ_PHONE_STATE))
			mRequiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
		ActivityCompat.requestPermissions(MusicPlayerActivity.this, mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]), requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty array means the request was interrupted, so nothing happens and no dialog is
		// shown.
		if(grantResults.length > 0)
		{
			for(int i = 0 ; i < grantResults.length ; i++)
			{
				switch (grantResults[i])
				{
					case PackageManager.PERMISSION_GRANTED:
					{
						mRequiredPermissions.remove(permissions[i]);
						// Only a READ_PHONE_STATE grant under this request code builds the player.
						if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && requestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_PHONE_STATE)
						{
							proceedToPlayer();
						}
						break;
					}
					case PackageManager.PERMISSION_DENIED:
					{
						// True after an ordinary denial and false once the user chose not to be
						// asked again; that second case leads to the settings dialog.
						if(ActivityCompat.shouldShowRequestPermissionRationale(MusicPlayerActivity.this, permissions[i]))
						{
							if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
							{
								CharSequence message = PermissionsUtils.getMessage(MusicPlayerActivity.this, requestCode);

								AlertDialog.Builder builder = new AlertDialog.Builder(MusicPlayerActivity.this);

								builder.setTitle(R.string.permission_required).setMessage(message)
										.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Same request code, so a grant comes back to this
												// callback and builds the player.
												ActivityCompat.requestPermissions(MusicPlayerActivity.this, mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]), requestCode);
											}
										}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										finish();
									}
								}).show();
							}
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MusicPlayerActivity.this);

							builder.setTitle(R.string.permission_required)
									.setMessage(getText(R.string.navigate_to_settings_info_phone_state))
									.setPositiveButton(getString(R.string.settings_tab), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.setData(Uri.fromParts("package", getPackageName(), null));
											// Started for a result with the same code, so
											// onActivityResult checks the permission again on
											// return.
											startActivityForResult(intent, requestCode);
										}
									}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									MusicPlayerActivity.this.finish();
								}
							}).show();
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if(requestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_READ_PHONE_STATE)
		{
			// Back from settings: the player opens only if the permission is now granted;
			// otherwise the activity closes.
			if(isPermissionGranted())
			{
				proceedToPlayer();
			}
			else
				finish();
		}
	}

	private boolean isPermissionGranted()
	{
		if(ContextCompat.checkSelfPermission(MusicPlayerActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			// Keeps the pending list in step, so a later request does not ask for it again.
			mRequiredPermissions.remove(Manifest.permission.READ_PHONE_STATE);
			return true;
		}
		return false;
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // After setIntent, getIntent returns this intent with "new_intent" set to true.
        intent.putExtra("new_intent", true);
        setIntent(intent);
    }

	@Override
	public void onMenuClick() 
	{
	}

	@Override
	public void onBackClick() 
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The fragment sees the key first, but its result is ignored and the superclass always
		// handles the key as well.
		if(mMusicPlayFragment != null)
			mMusicPlayFragment.onKeyDown(keyCode, event);
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(mMusicPlayFragment != null)
			mMusicPlayFragment.onKeyUp(keyCode, event);
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() 
	{
		try
		{
			// With no fragment, the default back action runs; otherwise the fragment returns false
			// to consume back itself.
			boolean parentCall = mMusicPlayFragment == null || mMusicPlayFragment.onBackPressed();

			if(parentCall)
				super.onBackPressed();
		}
		catch(Exception e)
		{
			Log.e(tag, "onBackPressed", e);
		}
	}
}
