/*
 * Implements both sides of an account-sharing handshake between apps. A requesting app calls
 * callWdcSharingProvider, which starts a matching activity and passes it an encrypted check
 * string. The started subclass verifies that string in onCreate and has setSendAccount fill
 * devices through putOrionAccount. It then returns the whole result object, encrypted under the
 * same key. The requester passes the returned intent to onReceiveResult, which decrypts and parses
 * it and hands each orion entry to onReceiveOrionAccount. Both directions use AesCryptoUtils with
 * the one KEY_SEED, so the two apps must share it and the field names below.
 */
package com.selrovik.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharingBaseActivity extends Activity {

	private static final String tag="SharingBaseActivity";
	
	
	/**
	 * Plaintext that the requester encrypts and the provider must recover by decryption; any other
	 * result cancels the request.
	 */
	private static final String VERIFY_STRING = "example vendor android mobile share";
	
	private static final String KEY_SEED = "SHARE_CRYPTO_KEY_PLACEHOLDER";
	
	
	/**
	 * Field names of the shared JSON; sender and receiver must use the same ones, so renaming any
	 * of them breaks the exchange with the other app.
	 */
	private static final String DEVICES_LIST = "devices_list";
	private static final String TECHNOLOGY_TYPE = "technology_type";
	private static final String TECHNOLOGY_VERSION = "technology_version";
	private static final String SERVER = "server";
	private static final String DEVICE_NAME = "device_name";
	private static final String DEVICE_ID = "device_id";
	private static final String DEVICE_USER_ID = "device_user_id";
	private static final String DEVICE_USER_AUTH = "device_user_auth";
	private static final String DEVICE_SUBDOMAIN = "device_subdomain";
	private static final String HELP_LINK = "help_link";
	
	private static final String CRYPTO_KEY = "crypto";
	private static final String DATA = "data";
	/**
	 * MIME type set on the request intent, so it resolves to activities whose filters declare this
	 * type.
	 */
	private static final String PROVIDER_TYPE = "com.selrovik/*";
	
	private static final String ORION = "orion";
	
	/** The devices. */
	protected JSONArray devices;
	
	// ////////////////////////////////////////////////
	// ////// methods related to abstract functions start.
	// ////////////////////////////////////////////////

	/**
	 * Collects the local accounts to send.
	 */
	public abstract void setSendAccount() throws JSONException;

	/** Show the dialog to warn user there is no account information in the selected WD product. */
	public abstract void showNoAccountDialog(Activity ct);

	
	public abstract void showImportFailureDialog(Activity ct);

	// ////////////////////////////////////////////////
	// ////// methods related to abstract functions end.
	// ////////////////////////////////////////////////

	protected JSONObject result = new JSONObject();

	
	
	/**
	 * Shows no UI: every path finishes in this same call. It returns RESULT_OK with the encrypted
	 * accounts in the "data" extra, or RESULT_CANCELED if verification fails or any step throws,
	 * including runtime errors raised inside setSendAccount. The reply is the incoming intent
	 * itself with the extra added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			byte[] crypto = getIntent().getByteArrayExtra(CRYPTO_KEY);
			// A missing or wrong "crypto" extra stops here, before any account is collected.
			if (!checkVerifyString(crypto)) {
				setResult(Activity.RESULT_CANCELED, getIntent());
				this.finish();
			} else {
				sendAccount();
				byte[] accountEncrptoBytes = null;
				// The result object is serialised only after sendAccount has put the device list
				// into it.
				accountEncrptoBytes = AesCryptoUtils.encrypt(KEY_SEED, result.toString());
				getIntent().putExtra(DATA, accountEncrptoBytes);
				setResult(Activity.RESULT_OK, getIntent());
				this.finish();
			}
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
			setResult(Activity.RESULT_CANCELED, getIntent());
			this.finish();
		}
	}
	
	
	/**
	 * Decrypts the request's extra and compares it with VERIFY_STRING; any decryption exception is
	 * logged and counts as a mismatch, so this returns false instead of throwing.
	 */
	private boolean checkVerifyString(byte[] encrypBytes) {
		try {
			String verify = null;
			verify = new String(AesCryptoUtils.decrypt(KEY_SEED, encrypBytes));
			if (VERIFY_STRING.equals(verify)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(tag, "checkVerifyString", e);
		}
		Log.w(tag, "The encryp verify string is incorrect!");
		return false;
	}
	
	
	/**
	 * Send account.
	 */
	protected void sendAccount() throws JSONException {
		setSendAccount();
		// If setSendAccount added nothing, devices is still null and org.json's put removes the
		// key. The receiver then finds no devices_list and shows its no-account dialog.
		result.put(DEVICES_LIST, devices);
	}

	
	/**
	 * Appends one orion entry per call, creating the array on first use; repeated calls with equal
	 * values add duplicate entries. It must run inside setSendAccount, before sendAccount stores
	 * the array.
	 */
	protected void putOrionAccount(String orionServer,
										String technologyVersion, 
										String deviceName,
										String deviceID,
										String deviceUserID,
										String deviceUserAuth,
										String subdomain,
										String helpLink) throws JSONException 
	{
		if (devices == null) {
			devices = new JSONArray();
		}
		JSONObject orionDeviceJSONObj = new JSONObject();
		orionDeviceJSONObj.put(TECHNOLOGY_TYPE, ORION);
		orionDeviceJSONObj.put(TECHNOLOGY_VERSION, technologyVersion);
		orionDeviceJSONObj.put(SERVER, orionServer);
		orionDeviceJSONObj.put(DEVICE_NAME, deviceName);
		orionDeviceJSONObj.put(DEVICE_ID, deviceID);
		orionDeviceJSONObj.put(DEVICE_USER_ID, deviceUserID);
		orionDeviceJSONObj.put(DEVICE_USER_AUTH, deviceUserAuth);
		orionDeviceJSONObj.put(DEVICE_SUBDOMAIN, subdomain);
		orionDeviceJSONObj.put(HELP_LINK, helpLink);
		devices.put(orionDeviceJSONObj);
	}

	/**
	 * Decrypts the accounts returned by the sharing provider and imports them.
	 * 
	 * @return true if at least one account was imported
	 */
	public boolean onReceiveResult(Activity ct, int requestCode,  
			int resultCode, Intent data) {
		
		// This local result and the devices array below shadow the fields of the same names; the
		// fields are not touched here.
		boolean result = false;
		try {
			
			if (data != null && data.hasExtra(DATA)) {
	           
	            byte[] encrptoAccountBytes = data.getByteArrayExtra(DATA);
				
				String accountJson = null;
				try {
					accountJson = AesCryptoUtils.decrypt(KEY_SEED, encrptoAccountBytes);
				} catch (Exception e) {
					Log.e(tag, "", e);
				} finally {
					// A decryption exception leaves accountJson null, so this finally block shows
					// the no-account dialog and returns false.
					if(accountJson == null) {
						showNoAccountDialog(ct);
						return false;
					}
				}
				
	            String data2 = accountJson;
	            Log.w(tag, "data ... length=" + data2.length());
	            JSONObject account = null;
				try {
					account = new JSONObject(data2);
					if (account.has(DEVICES_LIST)) {
						JSONArray devices = account.getJSONArray(DEVICES_LIST);
						String orionServer, technologyVersion, deviceName, deviceID, deviceUserID, deviceUserAuth, subdomain, helpLink, technology_type;
						for (int i=0 ; i<devices.length(); i++) {
							JSONObject orionDeviceJSONObj = devices.optJSONObject(i);

							// Every entry must carry both type and version, even non-orion ones. A
							// missing key throws JSONException, which ends the whole loop with the
							// no-account dialog even after earlier imports. A non-object entry
							// yields null, and the resulting exception reaches the outer handler,
							// which returns false without a dialog.
							technology_type = orionDeviceJSONObj.getString(TECHNOLOGY_TYPE);
							technologyVersion = orionDeviceJSONObj.getString(TECHNOLOGY_VERSION);
							if (!ORION.equals(technology_type)) {
								continue;
							}
							orionServer = orionDeviceJSONObj.getString(SERVER);
							deviceName = orionDeviceJSONObj.getString(DEVICE_NAME);
							deviceID = orionDeviceJSONObj.getString(DEVICE_ID);
							deviceUserID = orionDeviceJSONObj.getString(DEVICE_USER_ID);
							deviceUserAuth = orionDeviceJSONObj.getString(DEVICE_USER_AUTH);
							subdomain = orionDeviceJSONObj.getString(DEVICE_SUBDOMAIN);
							helpLink = orionDeviceJSONObj.getString(HELP_LINK);
							// result stays true once any entry is imported, so the dialog below
							// appears only when none were.
							if (onReceiveOrionAccount(ct, orionServer, technologyVersion, deviceName, deviceID, deviceUserID, deviceUserAuth, subdomain, helpLink)) {
								result = true;
							}
						}
					}
					if (!result) {
						showNoAccountDialog(ct);
					}
		        
		        } catch (JSONException e) {
		        	Log.e(tag, "import account from other wd application",  e);
		        	showNoAccountDialog(ct);
		        }
	           
           } else {
           	showNoAccountDialog(ct);
           }
			
		} catch (Exception e) {
			Log.w(tag, "onReceiveResult", e);
			return false;
		}
		
		return result;
		
	}

	/**
	 * Returns true if the account was imported.
	 */
	public abstract boolean onReceiveOrionAccount(Activity ct, String orionServer,
			String technologyVersion,
			String deviceName,
			String deviceID,
			String deviceUserID,
			String deviceUserAuth,
			String subdomain,
			String helpLink);
	
	public static void onReceiveMionetAccount(String mionetServer,
			String userNameMionet,
			String passwordMionet) {

	}
	
	/**
	 * Starts the activity matching appName as data URI and PROVIDER_TYPE; its answer arrives later
	 * in the caller's onActivityResult under requestCode. Returns true once the start call
	 * returns, which says nothing about whether the provider accepted. A start failure, such as no
	 * matching activity, is logged and gives false.
	 */
	public static boolean callWdcSharingProvider(Activity ct,
			int requestCode,
			String appName) {
		boolean success = false;
		try {
			Intent intent = new Intent();
			//start searching method.
			intent.setAction(Intent.ACTION_SEARCH);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			byte[] crypto = null;
			crypto = AesCryptoUtils.encrypt(KEY_SEED, VERIFY_STRING);
			intent.setDataAndType(Uri.parse(appName), PROVIDER_TYPE);
			
			
			intent.putExtra(CRYPTO_KEY, crypto);
			ct.startActivityForResult(intent, requestCode);
			
			
			success = true;
		} catch (Exception e) {
			Log.e(tag, "callWdcSharingProvider", e);
		}
		return success;
	}
		
}
