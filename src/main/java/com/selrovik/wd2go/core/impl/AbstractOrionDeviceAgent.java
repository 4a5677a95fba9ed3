/*
 * Gives a storage device client its shared REST plumbing: logging in and out, registering and
 * deleting a device user, reading file metadata, testing ports and uploading in chunks, each over
 * either the device's LAN address or its WAN domain address. Requests go through RetryTask and its
 * subclasses, which read and update a per-device NetworkState in mDeviceStatusMap, try LAN first
 * when that state says LAN, fall back to WAN, refresh address info through the server agent after
 * connection failures, and retry a bounded number of times. login races a LAN and a WAN login
 * thread, and these threads signal completion through wait/notifyAll on the agent instance itself.
 * HTTP clients are created lazily per connector type under the instance lock, closed by release
 * and replaced by resetHttpConnector after timeouts. The network manager, database agent, server
 * agent and application must be set before requests run, because the retry paths dereference them
 * without checks.
 */
package com.selrovik.wd2go.core.impl;

import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.OrionServerAgent;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.http.SimpleHttpResponse;
import com.selrovik.wd2go.http.SingleClientHttpClient;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.http.WiFiThreadSafeHttpClient;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StopWatch;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import java.nio.charset.Charset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connectors and per-device network state that every request helper shares; the inner
 * task classes are non-static, so they read this instance's fields and use this instance as their
 * monitor.
 */
public abstract class AbstractOrionDeviceAgent implements OrionDeviceAgent {
	protected static final String FILE = "files";
	protected static final String FOLDER_DIR = "dir";
	protected static final String FOLDER_DIRS = "dirs";
	private static final String tag = Log.getTag(AbstractOrionDeviceAgent.class);
	/**
	 * Becomes mMaxRetry in every task, so the LAN and WAN retry loops run at most two attempts (i
	 * = 0 and i = 1); fileUploadInChunks uses it only as the index at which a failure ends its
	 * three-pass loop.
	 */
	protected static final int RETRY_TIMES = 2;
	/**
	 * Connector type codes are mapped to clients in RetryTask.getWdHttpClient and
	 * resetHttpConnector; the main type falls through to the default WAN connector.
	 */
	protected static final int CONNECTOR_TYPE_MAIN = 0;
	protected static final int CONNECTOR_TYPE_DOWNLOAD = 1;
	protected static final int CONNECTOR_TYPE_UPLOAD = 2;
	protected static final int CONNECTOR_TYPE_DONWLOAD_THUMBNAIL = 3;
	protected static final int CONNECTOR_TYPE_DONWLOAD_HDIMAGE = 4;
	/**
	 * Passed to getAndCheckStatusCode on every response; it is a separate code from the connector
	 * types above even though it shares the value 2 with CONNECTOR_TYPE_UPLOAD.
	 */
	protected static final int CONNECTION_TYPE = 2;

	/**
	 * RetryTask forces this type for avatar and Korra devices whatever type the caller asked for.
	 */
	protected static final int CONNECTOR_TYPE_WIRELESS = 5;
	protected final AtomicBoolean mStreamingFlag = new AtomicBoolean(false);
	protected final Map<String, Long> mLastAccessDeviceMap = new ArrayMap<String, Long>();
	/**
	 * 300000 ms is five minutes; GetShareRetryTask asks the server for address info after a WAN
	 * 401 at most once per device id within this period.
	 */
	private final int CENTRAL_SERVER_DEVICE_USER_REQUEST_MAX_PERIOD_MS = 300000; //5*60*1000
	/**
	 * ArrayMap gives no thread safety of its own, so every shown access to this map synchronizes
	 * on the map itself.
	 */
	protected final Map<String, Long> mLastAccessCentralServerDeviceUserMap = new ArrayMap<String, Long>();
	/**
	 * Fallback state with no device, used by isInLan for a null device and by verifyConnection;
	 * its mIsLan starts true.
	 */
	protected final NetworkState mNetworkState = new NetworkState(null);
	/**
	 * On the emulator the model name is "sdk", and such a run is treated like Wi-Fi when deciding
	 * whether to use the local address.
	 */
	protected final boolean mIsAVD = "sdk".equals(Build.MODEL);
	protected final DeviceStatusMap mDeviceStatusMap = new DeviceStatusMap();
	protected DatabaseAgent mDatabaseAgent;
	protected OrionServerAgent mOrionServerAgent;
	protected WdActivityTaskManager mDownloadManager;
	protected WdActivityManager mCacheManager;
	/**
	 * The connector fields are volatile because the lazy getters write them under the instance
	 * lock while updateTimeout reads them without it.
	 */
	private volatile WdHttpClient mHttpConnectorForWan;
	private volatile WdHttpClient mHttpConnectorForLan;
	private volatile WdHttpClient mDownloadingHttpConnector;
	private volatile WdHttpClient mUploadingHttpConnector;
	private volatile WdHttpClient mDownloadingThumbHttpConnector;
	private volatile WdHttpClient mDownloadHDImageHttpConnector;
	private volatile WdHttpClient mWirelessHttpConnector;
	protected NetworkManager mNetworkManager;
	protected WdFilesApplication mWdFilesApplication;

	public AbstractOrionDeviceAgent() {
		super();
		// The login error map has no initializer at its declaration, so each constructor must
		// create it before login can clear it.
		loginExc = new ConcurrentHashMap<>();
	}
	
	public AbstractOrionDeviceAgent(WdFilesApplication app) {
		super();
		setWdFilesApplication(app);
		loginExc = new ConcurrentHashMap<>();
	}

	/**
	 * Only the WAN and downloading connectors get new timeouts; the LAN, upload, thumbnail, HD
	 * image and wireless clients keep the values they were built with. Each field is copied to a
	 * local first so that a concurrent release nulling it cannot cause a failure between the null
	 * check and the calls.
	 */
	protected void updateTimeout(int connectTimeout, int socketTimeout) {
		WdHttpClient wanHttpClient = mHttpConnectorForWan;
		if (wanHttpClient != null) {
			wanHttpClient.setConnectionTimeout(connectTimeout);
			wanHttpClient.setSoTimeout(socketTimeout);
		}
		WdHttpClient downloadingHttpClient = mDownloadingHttpConnector;
		if (downloadingHttpClient != null) {
			downloadingHttpClient.setConnectionTimeout(connectTimeout);
			downloadingHttpClient.setSoTimeout(socketTimeout);
		}
	}

	/**
	 * Replaces the value of device_user_auth up to the next '&' with "xx", e.g.
	 * "u?a=1&device_user_auth=k&b=2" becomes "u?a=1&device_user_auth=xx&b=2"; with no later '&'
	 * the rest of the string is dropped. A match at index 0 is left as is, and a null input
	 * returns "".
	 */
	private String maskUserAuthCode(String restCall) {
		try {
			int s = restCall.indexOf("device_user_auth");
			if (s > 0) {
				int e = restCall
						.indexOf("&", s);
				if (e == -1) {
					return restCall.substring(0, s)
							+ "device_user_auth=xx";
				} else {
					return restCall.substring(0, s)
							+ String.format("device_user_auth=xx")
							+ restCall.substring(e, restCall.length());
				}
			}
		} catch (IndexOutOfBoundsException i) {
			return "";
		} catch (NullPointerException e) {
			return "";
		}
		return restCall;
	}

	@Override public void setNetworkManager(NetworkManager networkManager) {
		mNetworkManager = networkManager;
	}

	@Override
	public boolean logout(Device device) throws ResponseException {
		boolean result = false;

		if (device != null && mNetworkManager.hasConnectivity()) {
			WdHttpResponse response = null;
			try {
				loginLock.lock();
				response = new RetryTask(device) {
					@Override public WdHttpResponse doExecute(WdHttpClient httpClient,
															  Device device, String baseUrl, boolean ignoreCertCheck)
							throws IOException {
						String restCall = UrlConstant
								.format("%s/api/1.0/rest/logout?format=${FORMAT}",
										baseUrl);
						// Auth parameters are appended only for devices with a domain address, the
						// same rule getFile uses.
						if (!TextUtils.isEmpty(device.domainAddress)) {
							restCall = UrlConstant.appendAuth(restCall,
									device.deviceUserId, device.deviceUserAuth);
						}
						return httpClient.executeGet(restCall, ignoreCertCheck);
					}
				}.execute();

				// A null response means RetryTask found no device or, for avatar and Korra
				// devices, no new address after its polling.
				if (response == null) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
				}

				response.getAndCheckStatusCode(CONNECTION_TYPE,
						device.deviceType);

				if (response.isSuccess()) {
					String result_str = response.getSimpleString();
					if (TextUtils.isEmpty(result_str)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
					} else {
						JSONObject obj = new JSONObject(result_str);
						JSONObject logoutObj = obj.getJSONObject("logout");

						// True only when logout.status equals "success" ignoring case; a missing
						// key throws JSONException, which is rethrown as ResponseException.
						result = "success".equalsIgnoreCase(logoutObj
								.getString("status"));
					}
				}
			} catch (IOException e) {
				throw new ResponseException(e);
			} catch (JSONException e) {
				throw new ResponseException(e);
			} catch (ResponseException e) {
				throw e;
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				// The response is released on every path, including the thrown ones, before the
				// lock is released.
				if (response != null) {
					response.release();
				}
                loginLock.unlock();

            }
		}

		return result;
	}

	/**
	 * Closes all seven connectors under the instance lock, the same lock the lazy getters take, so
	 * no getter can hand out a client while it is being closed; the next getter call builds a
	 * fresh one.
	 */
	@Override public void release() {
		synchronized (this) {
			if (mHttpConnectorForWan != null) {
				mHttpConnectorForWan.close();
				mHttpConnectorForWan = null;
			}
			if (mDownloadingHttpConnector != null) {
				mDownloadingHttpConnector.close();
				mDownloadingHttpConnector = null;
			}
			if (mHttpConnectorForLan != null) {
				mHttpConnectorForLan.close();
				mHttpConnectorForLan = null;
			}
			if (mUploadingHttpConnector != null) {
				mUploadingHttpConnector.close();
				mUploadingHttpConnector = null;
			}
			if (mDownloadingThumbHttpConnector != null) {
				mDownloadingThumbHttpConnector.close();
				mDownloadingThumbHttpConnector = null;
			}
			if (mDownloadHDImageHttpConnector != null) {
				mDownloadHDImageHttpConnector.close();
				mDownloadHDImageHttpConnector = null;
			}
			if (mWirelessHttpConnector != null) {
				mWirelessHttpConnector.close();
				mWirelessHttpConnector = null;
			}
		}
	}

	/**
	 * Returns true when the server agent returns non-null address info for the device; callers
	 * compare device fields before and after this call to see whether the address moved. Other
	 * errors are logged and give false. A 401 for a device that is not an avatar device triggers
	 * checkDeviceDeleted, whose own ResponseException is the only error that escapes.
	 */
	private boolean getAddressInfoWithException(Device device) throws
			ResponseException {
		boolean hasLocalAddress = false;
		try {
			if (mOrionServerAgent.getAddressInfo(device) != null) {
				hasLocalAddress = true;
			}
		} catch (ResponseException e) {
			if (e.getStatusCode() == 401 && !device.isAvatarDevice()) {
				mOrionServerAgent.checkDeviceDeleted(device);
			}
			Log.e(tag, e.getMessage(), e);
		} catch (Exception error) {
			Log.e(tag, error.getMessage(), error);
		}

		return hasLocalAddress;
	}

	/**
	 * Taken only by logout in this class.
	 */
	private final Lock loginLock = new ReentrantLock();

	private  void relogin() throws ResponseException{
		Device curDevice = DeviceManager.getInstance().getHostDevice();
		if(null == curDevice){
			Log.w(tag, "mReloginTask.run() >> device is null!");
		}
	}

	/**
	 * Scheduled on the long-task pool by verifyConnection; any exception is logged at info level
	 * so it does not escape the pool thread.
	 */
	protected Runnable mReloginTask = new Runnable() {
		@Override public void run() {
			try {
				relogin();
			} catch (Exception e) {
				Log.i(tag, e.toString());
			}

		}
	};


	/**
	 * Collects at most one exception per device from the login worker threads and the address
	 * refresh in DetectWanLanLogin; putIfAbsent keeps the earliest. login clears it at its start
	 * and in its finally block, and throws the stored error only when the login result is false.
	 */
	private ConcurrentHashMap<Device,ResponseException> loginExc;
	/**
	 * Runs one login through DetectWanLanLogin and, when that fails without fresh address info,
	 * refreshes the address and retries only the routes whose address changed. A null or local
	 * device returns false; no connectivity throws DEVICE_OFFLINE. On success the main connector
	 * is reset and the downloading connector closed so that it is later cloned from the fresh main
	 * one.
	 */
	@Override public boolean login(final Device device) throws ResponseException {
		boolean result = false;
		boolean getAddressInfo = false;
		loginExc.clear();
		try {
			if (device == null || device.isLocalDevice()) {
				Log.e(tag, "device is NULL!");
				return false;
			}

			final boolean hasWifi = mNetworkManager.hasWifi();
			// LAN is attempted only on Wi-Fi or on the emulator.
			final boolean needLocalAddress = hasWifi || mIsAVD;
			boolean hasConnectivity = mNetworkManager.hasConnectivity();
			if (!hasConnectivity) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}

			// Touching the last-access time here keeps the next RetryTask within its 15-minute
			// window, so it does not reset the state to LAN.
			NetworkState s = mDeviceStatusMap.getNetworkState(device);
			s.mLastAccessDevice.set(System.currentTimeMillis());

			// query the local address information.
			if ((needLocalAddress && TextUtils.isEmpty(device.localAddress)
					&& !TextUtils.isEmpty(device.domainAddress))
					|| (device.deviceTypeId != null && device.deviceTypeId
					.equalsIgnoreCase("Cloud"))) {
				getAddressInfo = getAddressInfoWithException(device);
			}

			// Both branches make the same call; the debug branch only times it with a StopWatch.
			if(Log.DEBUG.get()){
				StopWatch stopWatch = new StopWatch("click -> login -> login -> DetectWanLanLogin_1st");
				stopWatch.begin();
				result = DetectWanLanLogin(device, needLocalAddress,!TextUtils.isEmpty(device.domainAddress));
				stopWatch.end();
			}else{
				result = DetectWanLanLogin(device, needLocalAddress,!TextUtils.isEmpty(device.domainAddress));
			}
			// An interrupted caller gets false before any retry or state change.
			if(Thread.currentThread().isInterrupted()){
				return false;
			}

			// Snapshots domain, local address and port, refreshes address info, then retries only
			// the changed routes. Example: the local address moves from A to B with the same port,
			// so localAddrChanged is true and, with the domain unchanged, domainChanged is false,
			// and only LAN is tried. If nothing changed, DetectWanLanLogin returns false at once.
			if (!getAddressInfo && !result && !TextUtils.isEmpty(device.domainAddress)) {
				String oldDomain = device.domainAddress;
				String oldLocalAddr = device.localAddress;
				int oldPort = device.httpsPort;
				if(Log.DEBUG.get()) {
					StopWatch stopWatch = new StopWatch("click -> login -> login -> DetectWanLanLogin_2cd");
					stopWatch.begin();
					getAddressInfo = getAddressInfoWithException(device);
					boolean localAddrChanged = !TextUtils.isEmpty(device.localAddress)
							&& (!TextUtils.equals(oldLocalAddr, device.localAddress)
							|| oldPort != device.httpsPort);

					boolean domainChanged = !oldDomain
							.equals(device.domainAddress)
							|| oldPort != device.httpsPort;
					result = DetectWanLanLogin(device,
							needLocalAddress && localAddrChanged,
							domainChanged);
					stopWatch.end();
				}else{
					getAddressInfo = getAddressInfoWithException(device);
					boolean localAddrChanged = !TextUtils.isEmpty(device.localAddress)
							&& (!TextUtils.equals(oldLocalAddr, device.localAddress)
							|| oldPort != device.httpsPort);

					boolean domainChanged = !oldDomain
							.equals(device.domainAddress)
							|| oldPort != device.httpsPort;
					result = DetectWanLanLogin(device,
							needLocalAddress && localAddrChanged,
							domainChanged);
				}
			}
			if (result) {
				resetHttpConnector(CONNECTOR_TYPE_MAIN);
			}else{
				// With no success, the earliest recorded worker error is rethrown; with none
				// recorded the method returns false.
				if(loginExc.get(device)!=null){
					throw loginExc.get(device);
				}
			}

		} finally {
			if (result) {
				synchronized (this) {
					// The device is persisted only when address info was actually fetched during
					// this login.
					if (getAddressInfo && mDatabaseAgent != null) {
						mDatabaseAgent.update(device);
					}

					if (mDownloadingHttpConnector != null) {
						mDownloadingHttpConnector.close();
						mDownloadingHttpConnector = null;
					}
				}
			}

			loginExc.clear();
		}
		return result;
	}


	/**
	 * Starts up to two threads, a LAN login and a WAN login, and returns true as soon as either
	 * succeeds, or false once every started thread has finished without success or the caller is
	 * interrupted. Both threads set their finish flag and call notifyAll under the agent monitor,
	 * which this method waits on. It returns false at once when neither route is requested.
	 */
	private boolean DetectWanLanLogin(final Device device, boolean needLocalAddress, boolean needDomainAddress) {
		if(!needDomainAddress && !needLocalAddress){
			return false;
		}
		// Demo mode turns LAN off, so only the WAN thread can run.
		needLocalAddress = (mWdFilesApplication != null&&mWdFilesApplication.mIsDemo.get())?false:needLocalAddress;
		final AtomicBoolean lanLogin  = new AtomicBoolean(false);
		final AtomicBoolean wanLogin = new AtomicBoolean(false);
		final AtomicBoolean lanFinish = new AtomicBoolean(false);
		final AtomicBoolean wanFinish = new AtomicBoolean(false);
		Log.format(tag, "lanFinish = %b, l1anLogin = %b", lanFinish.get(), lanLogin.get());
		Thread lanLoginThread = null;
		// The LAN thread starts only when a local address is known; otherwise its finish flag is
		// set at once so the waits below do not block on it.
		if (needLocalAddress && !TextUtils.isEmpty(device.localAddress)) {
			lanLoginThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								// Each LAN attempt builds its own client with a 15 s connect
								// timeout and a 60 s socket timeout instead of using the shared
								// connectors.
								ThreadSafeClientHttpClient httpClient = new ThreadSafeClientHttpClient(15 * 1000, 60 * 1000);
								// A device with no domain is logged in through
								// Orion36GAgentImpl.localLogin, and its client is kept on the
								// device; a device with a domain uses the private login below with
								// the certificate check skipped.
								if(TextUtils.isEmpty(device.domainAddress)){
									boolean isLogin  = Orion36GAgentImpl.localLogin(httpClient,device.getLanUrl(),
											device.deviceUserId, device.deviceUserAuth, device.deviceType);
									device.httpClient = httpClient ;
									lanLogin.set(isLogin);
								}else{
									boolean isLogin = AbstractOrionDeviceAgent.this.login(httpClient,device.getLanUrl(),
											device.deviceUserId, device.deviceUserAuth, device.deviceType, true);
									lanLogin.set(isLogin);
								}

							} catch (ResponseException error) {
								// LAN errors are recorded only for devices without a domain, since
								// for others the WAN attempt decides the outcome; an interrupted
								// thread records nothing.
								if(Thread.currentThread().isInterrupted()){
									return;
								}
								Log.e(tag, "lanLoginThread", error);
								if(TextUtils.isEmpty(device.domainAddress)){
									loginExc.putIfAbsent(device,error);
								}
							} catch (Exception error) {
								if(Thread.currentThread().isInterrupted()){
									return;
								}
								Log.e(tag, "lanLoginThread", error);
								if(TextUtils.isEmpty(device.domainAddress)) {
									loginExc.putIfAbsent(device, new ResponseException(error));
								}
							} finally {

								// The flag is set under the monitor so the waiting caller sees it
								// together with the notify; an interrupted thread returns without
								// setting it, because the caller has already moved on.
								synchronized (AbstractOrionDeviceAgent.this) {
									if(Thread.currentThread().isInterrupted()){
										return;
									}
									lanFinish.set(true);
									if (lanLogin.get()) {
										mDeviceStatusMap
												.getNetworkState(device).setLan(true);
									}
									AbstractOrionDeviceAgent.this.notifyAll();
								}
							}
						}
					});
			lanLoginThread.start();
		} else {
			lanFinish.set(true);
		}

		Thread wanLoginThread = null;
		if (needDomainAddress) {
			wanLoginThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A domain equal to the literal string "null" is treated as absent, and
						// the thread then finishes without a login.
						if (!TextUtils.isEmpty(device.domainAddress)
								&& !TextUtils.equals(device.domainAddress,"null")) {
							// The WAN client uses 60 s for both timeouts and is closed in the
							// inner finally even when login throws.
							ThreadSafeClientHttpClient httpClient = new ThreadSafeClientHttpClient(60 * 1000, 60 * 1000);
							try {
								boolean isLogin = AbstractOrionDeviceAgent.this.login(httpClient, device.getWanUrl(),
										device.deviceUserId, device.deviceUserAuth, device.deviceType, canCertCheckIgnored(device.deviceOrionVersion));
								wanLogin.set(isLogin);
							} finally {
								httpClient.close();
							}
						}
					} catch (ResponseException error) {
						synchronized (AbstractOrionDeviceAgent.this){
							if(Thread.currentThread().isInterrupted()){return;}
							// On a 401 the server agent is asked whether the device was deleted;
							// only an exception from that check is recorded, kept as is for 401
							// and replaced by a status 0 ResponseException otherwise. Any other
							// login error is recorded directly.
							if (error.getStatusCode() == 401) {
								try {
									if (mOrionServerAgent != null) {
										mOrionServerAgent
												.checkDeviceDeleted(device);
									}
								} catch (ResponseException e) {
									if(e.getStatusCode()==401){
										loginExc.putIfAbsent(device,e);
									}else {
										loginExc.putIfAbsent(device,new ResponseException(0));
									}
								}
							} else {
								loginExc.putIfAbsent(device,error);
							}
						}
					} catch (Exception error) {
						if(Thread.currentThread().isInterrupted()){
							return;
						}
						Log.e(tag, error.getMessage(), error);
					}finally {
						synchronized (AbstractOrionDeviceAgent.this) {
							if(Thread.currentThread().isInterrupted()){
								return;
							}
							wanFinish.set(true);
							if(wanLogin.get()) {
								// A WAN success marks the device as not on LAN; a later LAN
								// success in the caller overrides this.
								mDeviceStatusMap.getNetworkState(device).setLan(false);
							}
							AbstractOrionDeviceAgent.this.notifyAll();
						}
					}
				}
			});
			wanLoginThread.start();
		} else {
			wanFinish.set(true);
		}

		Log.format(tag, "lanFinish = %b, lanLogin = %b", lanFinish.get(), lanLogin.get());
		Log.format(tag, "wanFinish = %b, wanLogin = %b", wanFinish.get(), wanLogin.get());

		// When neither thread was started, both flags are already true and the login fails.
		if (lanFinish.get() && wanFinish.get()) {
			return false;
		}

		synchronized (this) {
			try {
				// The first wait ends as soon as either thread reports finishing.
				while (!lanFinish.get() && !wanFinish.get()) {
					this.wait();
				}
			} catch (InterruptedException e) {
				if (lanLoginThread != null) {
					lanLoginThread.interrupt();
				}
				if (wanLoginThread != null) {
					wanLoginThread.interrupt();
				}
				return false;
			}

			// If the first thread to finish failed, the loop keeps waiting until a success or
			// until both are done. Example: LAN fails after 2 s and WAN succeeds after 8 s; the
			// first wait wakes at 2 s with result false, and the loop waits again until wanLogin
			// is set, returning true.
			boolean result = lanLogin.get() || wanLogin.get() ;
			if (!result) {
				while (!lanLogin.get() && !wanLogin.get() && (!lanFinish.get() || !wanFinish.get())) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						if (lanLoginThread != null) {
							lanLoginThread.interrupt();
						}
						if (wanLoginThread != null) {
							wanLoginThread.interrupt();
						}
						return false;
					}
					result = lanLogin.get() || wanLogin.get() ;
				}
			}

			// After a WAN success the address info is refreshed and persisted; a failure here is
			// only recorded, and login throws recorded errors only when the result is false.
			try {
				if (wanLogin.get()) {
					mOrionServerAgent.getAddressInfo(device);
					mDatabaseAgent.update(device);
				}
			}catch (ResponseException responseException){
				Log.i(tag,responseException.getMessage(),responseException);
				loginExc.putIfAbsent(device,responseException);
			}

			// LAN wins when both succeeded, and the shared timeouts are set to match the route
			// chosen.
			if (lanLogin.get()) {
				mDeviceStatusMap.getNetworkState(device).setLan(true);
				updateTimeout(15 * 1000, 60 * 1000);
			} else if (wanLogin.get()) {
				mDeviceStatusMap.getNetworkState(device).setLan(false);
				updateTimeout(60 * 1000, 60 * 1000);
			}
			// Threads still running are interrupted; their finally blocks then return without
			// touching the flags or notifying.
			if(lanLoginThread!=null&&lanLoginThread.isAlive()){
				lanLoginThread.interrupt();
			}
			if(wanLoginThread!=null&&wanLoginThread.isAlive()){
				wanLoginThread.interrupt();
			}
		Log.format(tag, "lanFinish = %b, lanLogin = %b", lanFinish.get(), lanLogin.get());
		Log.format(tag, "wanFinish = %b, wanLogin = %b", wanFinish.get(), wanLogin.get());
		return result;
		}
	}

	/**
	 * Calls local_login as user admin with an empty password, ignoring its result, then GETs the
	 * user list over plain HTTP on the local address through the LAN connector and returns the
	 * number of entries in users.user. Every failure, including a missing key or an offline
	 * device, is logged and yields 0.
	 */
	private int getLocalUsersCount(Device device) throws ResponseException{
		try {
			String loginUrl = "http://%s/api/1.0/rest/local_login?format=${FORMAT}&username=admin&password=";
			String restURL = UrlConstant.format(loginUrl, device.localAddress);
			WdHttpClient httpClient = getHttpConnector(device, false);
			try{
				httpClient.executeGet(restURL, true);
			}catch (Exception exc){
				// the result of the local login is not checked
			}
			restURL = UrlConstant.format("http://%s/api/1.0/rest/users?format=${FORMAT}", device.localAddress);
			WdHttpResponse response = httpClient.executeGet(restURL, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE,
					device.deviceType);
			if(response.isSuccess()){
				String jsonResult = response.getSimpleString();
				if(TextUtils.isEmpty(jsonResult)){
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				if (Log.DEBUG.get()){
					Log.d(tag, "JSON: " + jsonResult);
				}
				if (!TextUtils.isEmpty(jsonResult)) {
					JSONObject jsonObj = new JSONObject(jsonResult);
					JSONObject usersObj = jsonObj
							.getJSONObject("users");
					JSONArray usersArray = usersObj
							.getJSONArray("user");
					return usersArray.length();
				} else {
					Log.e(tag, "json string is NULL!", new Exception());
				}
			}
		}	catch (Exception exc){
			Log.d("Exception", exc.toString());
		}
		return 0;
	}
	/**
	 * Logs in to the device.
	 * 
	 * @param httpClient
	 * @param baseUrl
	 *            device url
	 * @param deviceUserId
	 * @param deviceUserAuth
	 * @param deviceType
	 * @param ignoreCertCheck
	 *            
	 * @return true if the device reports a successful login
	 * @throws ResponseException
	 */
	private boolean login(
			WdHttpClient httpClient, String baseUrl, String deviceUserId,
			String deviceUserAuth, DeviceType deviceType, boolean ignoreCertCheck
			) throws ResponseException {
		WdHttpResponse response = null;
		boolean result = false;
		try {
			// User id and auth code travel as query parameters of the GET.
			String loginUrl = "%s/api/1.0/rest/login?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s";
			String restURL = UrlConstant.format(loginUrl, baseUrl, deviceUserId,
					deviceUserAuth);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// The certificate check is skipped for local-style URLs (see isMyCloudLocalURL) or
			// when the caller asks for it.
			boolean flag = isMyCloudLocalURL(baseUrl)||ignoreCertCheck;
			response = httpClient.executeGet(restURL, flag);
			response.getAndCheckStatusCode(CONNECTION_TYPE,
					deviceType);

			if (response.isSuccess()) {
				String result_str = response.getSimpleString();
				if (TextUtils.isEmpty(result_str)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				} else {
					if (Log.DEBUG.get()){
						Log.d(tag, "JSON: " + result_str);
					}
					// True only when login.status equals "success" ignoring case; all other
					// exceptions are rethrown as ResponseException.
					if (!TextUtils.isEmpty(result_str)) {
						JSONObject obj = new JSONObject(result_str);
						JSONObject loginObj = obj.getJSONObject("login");
						result = "success".equalsIgnoreCase(loginObj
								.getString("status"));
					} else {
						Log.e(tag, "json string is NULL!", new Exception());
					}
				}
			}
		} catch (ResponseException ex) {
			throw ex;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return result;
	}

	@Override
	public boolean registDevice(final Device device, final Map<String, String> properties)
			throws ResponseException {
		// A null device or a known loss of connectivity returns false; a null network manager does
		// not stop the request here.
		boolean result = false;
		if (device == null
				|| (mNetworkManager != null && !mNetworkManager
				.hasConnectivity())) {
			return result;
		}

		// Korra devices report success without contacting anything.
		if (device.isKorraDevice()) {
			return true;
		}

		WdHttpResponse response = null;
		try {
			// RetryTaskWithoutLogin is used so that a device other than the host goes through that
			// class's own LAN and WAN loops.
			response = new RetryTaskWithoutLogin(device) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient httpClient,
												Device host_device, String baseUrl, boolean ignoreCertCheck)
						throws IOException {
					String restCall = UrlConstant.format(
							"%s/api/1.0/rest/device_user/%s?format=${FORMAT}",
							baseUrl, host_device.deviceUserId);
					if ("jp".equals("defaultFlavor")) {
						restCall += "&brand=wdcloud-jp";
					}
					// properties is copied first, so the device_user_id and device_user_auth_code
					// put afterwards replace any entries with the same keys.
					Map<String, String> mmap = new HashMap<String, String>();
					mmap.putAll(properties);
					mmap.put("device_user_id",
							host_device.deviceUserId);
					mmap.put("device_user_auth_code",
							host_device.deviceUserAuth);
					return httpClient.executePut(restCall, mmap, ignoreCertCheck);
				}
			}.execute();

			if (response == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}

			// The returned status code is used only in the debug log below.
			int statusCode = response.getAndCheckStatusCode(CONNECTION_TYPE,
					device.deviceType);

			if (response.isSuccess()) {
				String result_str = response.getSimpleString();
				if (TextUtils.isEmpty(result_str)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				} else {
					if (Log.DEBUG.get()){
						Log.d(tag, statusCode + " >>> " + "JSON:"
								+ result_str);
					}
					JSONObject obj = new JSONObject(result_str);
					JSONObject deviceUserObj = obj
							.getJSONObject("device_user");

					// True only when device_user.status equals "success" ignoring case.
					result = "success".equalsIgnoreCase(deviceUserObj
							.getString("status"));
				}
			}
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			Log.e(tag, "", e);
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return result;
	}

	@Override
	public boolean deleteDevice(Device device) throws ResponseException {
		boolean result = false;
		if (device == null || !mNetworkManager.hasConnectivity()) {
			return result;
		}

		WdHttpResponse response = null;
		try {
			response = new RetryTaskWithoutLogin(device) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient httpClient,
												Device host_device, String baseUrl, boolean ignoreCertCheck)
						throws IOException {
					String restCall = UrlConstant
							.formatWithAuth(
									"%s/api/1.0/rest/device_user/%s?format=${FORMAT}",
									baseUrl, host_device.deviceUserId,
									host_device.deviceUserId,
									host_device.deviceUserAuth);
					return httpClient.executeDelete(restCall, ignoreCertCheck);
				}
			}.execute();

			if (response == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}

			response.getAndCheckStatusCode(CONNECTION_TYPE,
					device.deviceType);

			if (response.isSuccess()) {
				String result_str = response.getSimpleString();
				if (TextUtils.isEmpty(result_str)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				} else {
					JSONObject obj = new JSONObject(result_str);
					JSONObject deviceUserObj = obj
							.getJSONObject("device_user");

					result = "success".equalsIgnoreCase(deviceUserObj
							.getString("status"));
				}
			}
		} catch (ResponseException e) {
			throw e;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return result;
	}

	/**
	 * Returns null for a null device or empty path and, at three checkpoints, whenever the thread
	 * is interrupted; throws OFFLINE without connectivity. Otherwise it GETs the file record and
	 * builds a WdFile from the "file" JSON object.
	 */
	public WdFile getFile(final Device device, final String fullPath)
			throws ResponseException {
		if (device == null || TextUtils.isEmpty(fullPath)) {
			return null;
		} else if (!mNetworkManager.hasConnectivity()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.OFFLINE);
		} else if(Thread.currentThread().isInterrupted()){
			return null;
		}

		WdHttpResponse response = null;
		try {
			response = new RetryTask(device) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient httpClient,
												Device device, String baseUrl, boolean ignoreCertCheck)
						throws IOException {
					String restCall = UrlConstant.format(
							"%s/api/1.0/rest/file%s?format=${FORMAT}",
							baseUrl, UrlConstant.encodePath(fullPath));

					if (!TextUtils.isEmpty(device.domainAddress)) {
						restCall = UrlConstant.appendAuth(restCall,
								device.deviceUserId, device.deviceUserAuth);
					}

					return httpClient.executeGet(restCall, ignoreCertCheck);
				}
			}.execute();

			if (response == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}else if(Thread.currentThread().isInterrupted()){
				return null;
			}

			response.getAndCheckStatusCode(CONNECTION_TYPE,
					device.deviceType);

			WdFile file = null;
			if (response.isSuccess()) {
				String result_str = response.getSimpleString();
				if (TextUtils.isEmpty(result_str)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				} else {
					JSONObject obj = new JSONObject(result_str);
					JSONObject upFileObj = obj.getJSONObject("file");

					file = new WdFile();
					file.isFolder = upFileObj.getBoolean("is_dir");
					// Size is read only for files; folders keep the default.
					if (!file.isFolder) {
						file.size = upFileObj.getLong("size");
					}
					// The name is the part after the last slash, e.g. a path "/Public/a/b.jpg"
					// gives "b.jpg"; a path with no slash gives the whole path.
					file.fullPath = FileUtils.fix(upFileObj.getString("path"));
					if(file.fullPath!=null){
						file.name = file.fullPath.substring(file.fullPath.lastIndexOf("/") + 1);
					}
					file.modifiedDate = upFileObj.getLong("mtime");
					file.is_linked = upFileObj.optBoolean("show_is_linked");
					file.setDevice(device);
					file.mDatabaseAgent = mDatabaseAgent;
					// The streaming URL is computed after path, device and database agent are set,
					// since it is derived from the filled-in file.
					file.streamUrl = getStreamingUrl(file);

					// A new WdFile has no download path yet, so the cache manager supplies a cache
					// file location.
					if (file.downloadPath == null) {
						final File f = mCacheManager.generateCacheFile(file);
						file.downloadPath = f.getAbsolutePath();
					}
				}
			}

			if(Thread.currentThread().isInterrupted()){
				return null;
			}else {
				return file;
			}
		} catch (ResponseException e) {
			throw e;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

	}

	/**
	 * Needs a host device only for its network state and device type; the request goes straight to
	 * the main WAN connector with the certificate check skipped, not through a RetryTask. Example:
	 * domain "host" and port "8443" give the base "host:8443"; an empty port keeps the domain
	 * alone.
	 */
	public boolean portTest(final String domainName, final String port)
			throws ResponseException {
		Device hostDevice = DeviceManager.getInstance().getHostDevice();
		if (hostDevice == null || !mNetworkManager.hasConnectivity()) {
			return false;
		}

		boolean result = false;
		WdHttpResponse response = null;
		try {
			String url = domainName;
			if (!TextUtils.isEmpty(port)) {
				url = domainName + ":" + port;
			}
			String restCall = UrlConstant.format("%s/api/1.0/rest/port_test?format=${FORMAT}", url);

			NetworkState s = mDeviceStatusMap.getNetworkState(hostDevice);
			s.mLastAccessDevice.set(System.currentTimeMillis());
			WdHttpClient httpConnector = getHttpConnector();
			response = httpConnector.executeGet(restCall, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE,
					hostDevice.deviceType);

			if (response.isSuccess()) {
				String result_str = response.getSimpleString();
				JSONObject obj = new JSONObject(result_str);
				// A missing port_test key throws JSONException, which is rethrown as
				// ResponseException, so a success response yields true only when the key is
				// present.
				JSONObject portObj = obj.getJSONObject("port_test");
				if (portObj != null) {
					result = true;
				}
			}
		} catch (ResponseException e) {
			throw e;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return result;
	}

	/**
	 * The downloading and thumbnail connectors are clones of the main WAN connector, so they start
	 * with its configuration; each is built once and reused until released or reset.
	 */
	protected synchronized WdHttpClient getDownloadingHttpConnector() {
		if (mDownloadingHttpConnector == null) {
			mDownloadingHttpConnector = getHttpConnector().clone();
		}
		return mDownloadingHttpConnector;
	}

	/**
	 * The upload client is a SingleClientHttpClient with 15 s connect and 60 s socket timeouts.
	 */
	protected synchronized WdHttpClient getUploadingHttpConnector() {
		if (mUploadingHttpConnector == null) {
			mUploadingHttpConnector = new SingleClientHttpClient(15 * 1000, 60 * 1000);
		}
		return mUploadingHttpConnector;
	}

	protected synchronized WdHttpClient getDownloadingThumbnailHttpConnector() {
		if (mDownloadingThumbHttpConnector == null) {
			mDownloadingThumbHttpConnector = getHttpConnector().clone();
		}
		return mDownloadingThumbHttpConnector;
	}

	/**
	 * The HD image and wireless clients use 60 s for both timeouts and are not changed by
	 * updateTimeout or resetHttpConnector.
	 */
	protected synchronized WdHttpClient getDownloadHDImageHttpConnector() {
		if (mDownloadHDImageHttpConnector == null) {
			mDownloadHDImageHttpConnector  = new ThreadSafeClientHttpClient(60 * 1000, 60 * 1000);
		}
		return mDownloadHDImageHttpConnector;
	}

	protected synchronized WdHttpClient getWirelessHttpConnector() {
		if (mWirelessHttpConnector == null) {
			mWirelessHttpConnector  = new WiFiThreadSafeHttpClient(60 * 1000, 60 * 1000);
		}
		return mWirelessHttpConnector;
	}

	protected synchronized WdHttpClient getHttpConnector(){
		return getHttpConnector(true);
	}
	/**
	 * The WAN client uses 60 s connect and socket timeouts; the LAN client uses 15 s connect and
	 * 60 s socket timeouts. Each is built once under the instance lock.
	 */
	protected synchronized WdHttpClient getHttpConnector(boolean wan) {
		if (wan) {
			if (mHttpConnectorForWan == null) {
				mHttpConnectorForWan = new ThreadSafeClientHttpClient(60 * 1000, 60 * 1000);
			}
			return mHttpConnectorForWan;
		} else {
			if (mHttpConnectorForLan == null) {
				mHttpConnectorForLan = new ThreadSafeClientHttpClient(15 * 1000, 60 * 1000);
			}
			return mHttpConnectorForLan;
		}
	}

	/**
	 * The main and downloading connectors are replaced by a clone of themselves before the old one
	 * is closed, so the replacement keeps the configuration but none of the old connection state;
	 * the upload connector is rebuilt from scratch. Other types and connectors not yet built are
	 * left alone.
	 */
	protected synchronized void resetHttpConnector(int connectorType) {
		if (connectorType == CONNECTOR_TYPE_MAIN && mHttpConnectorForWan != null) {
			WdHttpClient httpClient = mHttpConnectorForWan.clone();
			mHttpConnectorForWan.close();
			mHttpConnectorForWan = httpClient;
			Log.d(tag, "@... reset mHttpConnector ...@");

		}
		if (connectorType == CONNECTOR_TYPE_DOWNLOAD
				&& mDownloadingHttpConnector != null) {
			WdHttpClient httpClient = mDownloadingHttpConnector.clone();
			mDownloadingHttpConnector.close();
			mDownloadingHttpConnector = httpClient;
			Log.d(tag, "@... reset mDownloadingHttpConnector ...@");
		}
		if (connectorType == CONNECTOR_TYPE_UPLOAD
				&& mUploadingHttpConnector != null) {
			mUploadingHttpConnector.close();
			mUploadingHttpConnector = null;
			mUploadingHttpConnector = new SingleClientHttpClient(15 * 1000, 60 * 1000);
		}
	}

	public void setOrionServerAgent(OrionServerAgent orionServerAgent) {
		mOrionServerAgent = orionServerAgent;
	}

	@Override public void setDatabaseAgent(DatabaseAgent agent) {
		this.mDatabaseAgent = agent;
	}

	/**
	 * For a non-null device getNetworkState creates an entry if none exists, so the device-less
	 * fallback applies only to a null device.
	 */
	@Override public boolean isInLan(Device device) {
		if (device != null && mDeviceStatusMap != null
				&& mDeviceStatusMap.getNetworkState(device)!=null)
			return mDeviceStatusMap.getNetworkState(device).isLan();
		return mNetworkState.isLan();
	}

	@Override public void setDownloadManager(WdActivityTaskManager manager) {
		this.mDownloadManager = manager;
	}

	/**
	 * Re-queues a download task when the remote file no longer matches it. Tasks that are
	 * canceled, failed, deleted or assigned are left alone, and a file with no task queues
	 * nothing. A re-download is needed when size or modified time differ, or when the downloaded
	 * file is missing or of the wrong length. Example: task size 100, file size 100, local file
	 * length 60 gives a re-download, with downloadSize reset to 0 and the task added at the end of
	 * the queue.
	 */
	public void checkAndAddTask(WdFile file) {
		WdActivity task = file.getWdActivityDownload();
		if (task != null
				&& (task.status == GlobalConstant.WdActivityStatus.CANCELED
				|| task.status == GlobalConstant.WdActivityStatus.FAILED || task.status == GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS || task.status == GlobalConstant.WdActivityStatus.ASSIGNED)) {
			return;
		}
		boolean needReDownload = (task != null && (task.size != file.size || task.modifiedDate != file.modifiedDate));
		if ((!needReDownload) && task != null) {
			final File dFile = task.getDownloadedFile();
			if (dFile == null || !dFile.exists()
					|| dFile.length() != file.size) {
				needReDownload = true;
			}
		}

		if (needReDownload) {
			if (Log.DEBUG.get()) {
				Log.d(tag, file.fullPath + " has modified, will redownload again!");
			}
			task.setWdFile(file);
			task.downloadSize = 0;
			mDownloadManager.addLastTask(task);
		}
	}

	@Override public void setCacheManager(WdActivityManager manager) {
		this.mCacheManager = manager;
	}

	@Override public void verifyConnection() {
		// Schedules the relogin task only on WAN and when the last setLan on the fallback state is
		// older than 14 minutes.
		if (!mNetworkState.isLan() && mNetworkState.isTimeout()) {
			ThreadPool.excuteLongTask(mReloginTask);
		}
	}

	/**
	 * Per-device LAN or WAN choice and access times. mIsLan starts true, so a device's first
	 * RetryTask tries LAN first.
	 */
	protected class NetworkState {
		String wifiSSID;
		private boolean mIsLan = true;
		/**
		 * whether the last connection type was LAN; such a device gets its
		 * LAN information retested after five minutes.
		 */
		private boolean onceLan;
		long lastUpdateTime = System.currentTimeMillis();
		private Device mDevice;
		/**
		 * Set by login and by the tasks; RetryTask compares it with now to decide whether more
		 * than 15 minutes of idling warrants retrying LAN.
		 */
		AtomicLong mLastAccessDevice;

		public NetworkState(Device d){
			super();
			mDevice = d;
			mLastAccessDevice = new AtomicLong(System.currentTimeMillis());
		}

		/**
		 * Also records the choice in WdFilesApplication.deviceLanWanMap under the device's
		 * orionDeviceId and restarts the timer that isTimeout and neetTestLanInfo measure.
		 */
		public synchronized void setLan(boolean isLan) {
			mIsLan = isLan;
			onceLan = isLan;
			lastUpdateTime = System.currentTimeMillis();
			WdFilesApplication.deviceLanWanMap.put(mDevice.orionDeviceId, isLan);
		}

		public synchronized boolean isTimeout() {
			long now = System.currentTimeMillis();
			// 14 * 60 * 1000 = 840000 ms since the last setLan or LAN retest.
			return (now - lastUpdateTime) > 14 * 60 * 1000;
		}

		/**
		 * Returns true once after LAN was last set and five minutes (300000 ms) have passed, then
		 * restarts the timer so the next true comes five minutes later; always false after a
		 * setLan(false).
		 */
		public synchronized boolean neetTestLanInfo(){
			long now = System.currentTimeMillis();
			boolean needTest =  onceLan&&(now-lastUpdateTime)>5*60*1000;
			if(needTest){
				lastUpdateTime = now;
			}
			return needTest;
		}

		public synchronized void setWanTemporarily(){
			setLan(false);
		}

		/**
		 * Avatar and Korra devices always count as LAN, whatever was last set.
		 */
		public synchronized boolean isLan() {
			if(mDevice!=null && (mDevice.isAvatarDevice()|| mDevice.isKorraDevice())){
				return true;
			}else{
				return mIsLan;
			}

		}

		/**
		 * Compares the cached SSID with the current one and caches the current one whenever they
		 * differ. The first non-null SSID counts as a change; a cached SSID followed by none also
		 * counts and caches null. Example: cached "home", current "office" returns true and caches
		 * "office".
		 */
		public boolean hasWIFIChanged(){
			if(wifiSSID==null && mNetworkManager.getWifiSSID()==null){
				return false;
			}else if (wifiSSID==null && mNetworkManager.getWifiSSID()!=null){
				wifiSSID = mNetworkManager.getWifiSSID();
				return true;
			}else if(!wifiSSID.equals(mNetworkManager.getWifiSSID())){
				wifiSSID = mNetworkManager.getWifiSSID();
				return true;
			}
			return false;
		}
	}


	/**
	 * Builds a multipart POST that tunnels a PUT through the form fields rest_method, http_range,
	 * the file body and an optional mtime. Returns null for an empty URL or any error while
	 * building the parts, which fileUploadInChunks treats as the end of its attempts.
	 */
	private  HttpPost buildHttprequest(final String url,final String range, final ContentBody cbFile, final String mtime){
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		HttpPost httppost = new HttpPost(url);

		try {
			final MultipartEntity entity = new MultipartEntity();
			entity.addPart("rest_method", new StringBody("PUT",
					Charset.forName("UTF-8")));
			entity.addPart("http_range", new StringBody(range,
					Charset.forName("UTF-8")));
			entity.addPart("file", cbFile);
			if (mtime != null)
				entity.addPart("mtime", new StringBody(mtime, Charset.forName("UTF-8")));
			entity.getContentEncoding();
			httppost.setEntity(entity);
		} catch (Exception e) {
			return null;
		}
		return httppost;
	}

	/**
	 * Runs one upload on a new SingleClientHttpClient whose connect timeout is 15 s for LAN and 60
	 * s otherwise; any error is logged and the call returns null instead of throwing.
	 */
	class ExecuteHttpUpload implements Callable<Object> {
		private HttpPost httppost;
		private boolean isLan;
		public ExecuteHttpUpload(HttpPost httppost, boolean isLan) {
			this.httppost = httppost;
			this.isLan = isLan;
		}

		@Override
		public HttpResponse call() throws Exception {
			SingleClientHttpClient instance = isLan ?  new SingleClientHttpClient(15 * 1000, 60 * 1000): new SingleClientHttpClient(60 * 1000, 60 * 1000);
			HttpClient client =instance.getHttpClient();
			HttpResponse response = null;
			Log.d(tag, "uploading in chunks --1 isLan " + isLan);
			try {
				response = client.execute(httppost);
			} catch (Exception e) {
				Log.e(tag, "uploading:" + e.getMessage());
			}
			Log.d(tag, "uploading in chunks --2 isLan " + isLan);
			return response;
		}
	}

	/**
	 * Makes up to three upload attempts, each with a freshly built POST, on the LAN connector of
	 * getHttpConnector, passing tryLan on to executePost. A socket timeout on the third attempt
	 * (index 2) is rethrown and then wrapped in ResponseException by the outer handler; any other
	 * error there ends the loop. Example: timeouts at index 0 and 1 are logged and retried, and a
	 * third timeout ends the call.
	 */
	public WdHttpResponse fileUploadInChunks(final Device device, final String url,
			final String range, final ContentBody cbFile, final String mtime,boolean tryLan)
			throws ResponseException, SocketTimeoutException {
		try {
			if (!mNetworkManager.hasConnectivity()) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			ResponseException exc = null;
			WdHttpResponse response = null;
			int index = 0;
			while (index<3) {
				HttpPost httppost = buildHttprequest(url, range, cbFile,mtime);
				if(httppost==null){
					break;
				}
				boolean exitFor = false;
				try{
					WdHttpClient httpClient = getHttpConnector(device,false);
					Log.d(tag, "uploading in chunks --1 isLan " +tryLan);
					response = httpClient.executePost(httppost,null,tryLan);
					exitFor = true;

				}catch(SocketTimeoutException ste){
					Log.e(tag, "upload file SocketTimeoutException retry time "+index);
					exc = new ResponseException(ste);
					if (index >= RETRY_TIMES) {
						throw ste;
					}
				}catch(Exception ste){
					Log.e(tag,"upload file exception retry time "+index+" ->>"+ste.getClass().getSimpleName()+" exception: "+ste.getMessage());
					exc = new ResponseException(ste);
					if (index >= RETRY_TIMES) {
						exitFor=true;
					}
				}
				if(exitFor){
					break;
				}
				index++;
			}

			// Any response status of 400 or above becomes a ResponseException with that status;
			// with no response the last recorded error is thrown, and if the request could not be
			// built at all the result is null.
			if (response != null) {
				int sc = response.getStatusCode();
				if (sc >= 400) {
					throw new ResponseException(sc);
				}
			} else if (exc != null) {
				throw exc;
			}
			return response;

		} catch (ResponseException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new ResponseException(exc);
		}
	}

	/**
	 * Skips the certificate check for local-style URLs or for an old, missing or unparsable
	 * version; the one-argument form looks at the version only.
	 */
	boolean canCertCheckIgnored(final String baseUrl,String orionVersion){
		return isMyCloudLocalURL(baseUrl)||isLowerOrionVersionToIgnoreCert(orionVersion);
	}

	boolean canCertCheckIgnored(String orionVersion){
		return  isLowerOrionVersionToIgnoreCert(orionVersion);
	}

	private boolean isMyCloudLocalURL(final String baseUrl){
		if(TextUtils.isEmpty(baseUrl)){
			return false;
		}
		String domain = baseUrl;
		if(baseUrl.contains("://")){

			domain = baseUrl.substring(baseUrl.indexOf("://")+3);
		}

		String tmpStr[] = domain.split("\\.");

		if(tmpStr.length<3){
			return false;
		}

		String second = tmpStr[1];
		try{
			int ip = Integer.parseInt(second);

			if(ip<0||ip>255){
				return false;
			}
			return  true;
		}catch (NumberFormatException nfe){
			String name = tmpStr[0];
			if(name.endsWith("-local")){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Parses major and minor from the dotted version; null or anything unparsable gives true.
	 * Examples: "2.5" and "2.5.1" give true, "2.6" and "3" give false.
	 */
	private boolean isLowerOrionVersionToIgnoreCert(String version){
		if(version !=null){
			int major;
			int minor = 0;
			try{
				String[] parts = version.trim().split("\\.");
				major = Integer.parseInt(parts[0]);
				if (parts.length > 1) {
					minor = Integer.parseInt(parts[1]);
				}
			}catch (Exception exc){
				return true;

			}
			if (major > 2 || (major == 2 && minor > 5)){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}

	}

	/**
	 * Marks the device as WAN and consumes any pending SSID change, so the next RetryTask does not
	 * see a Wi-Fi change and reset the state to LAN.
	 */
	protected void forceWanForDevice(Device device){
		final NetworkState networkState = mDeviceStatusMap.getNetworkState(device);
		if(networkState!=null){
			networkState.setWanTemporarily();
			networkState.hasWIFIChanged();
		}
	}

	@Override public void setWdFilesApplication(WdFilesApplication app) {
		mWdFilesApplication = app;
	}
	
	public WdHttpClient getHttpConnector(LocalDevice localDevice) {
		// Korra and avatar devices use the wireless client; all others use the main WAN client.
		return (localDevice.isKorraDevice() || localDevice.isAvatarDevice() ) ? getWirelessHttpConnector() : getHttpConnector();
	}
	
	public WdHttpClient getHttpConnector(Device device) {
		return getHttpConnector(device,true);
	}

	public WdHttpClient getHttpConnector(Device device,boolean wan) {
		// The wan flag chooses between the WAN and LAN clients only for devices that are neither
		// Korra nor avatar devices.
		return (device.isKorraDevice() || device.isAvatarDevice() ) ? getWirelessHttpConnector() : getHttpConnector(wan);
	}

	/**
	 * Maps each device to one NetworkState, keyed by the Device's equals and hashCode.
	 */
	protected class DeviceStatusMap {
		protected final ConcurrentHashMap<Device, AbstractOrionDeviceAgent.NetworkState> mDeviceStatusMap = new ConcurrentHashMap<>();

		public DeviceStatusMap() {
		}

		public AbstractOrionDeviceAgent.NetworkState getNetworkState(
				Device device) {
			// putIfAbsent followed by get makes concurrent callers share the first stored state; a
			// spare NetworkState is built on every call even when one already exists.
			mDeviceStatusMap.putIfAbsent(device,
					new AbstractOrionDeviceAgent.NetworkState(device));
			return mDeviceStatusMap.get(device);
		}
	}

	/**
	 * obtain IP address for AVD device when its IP address is changed.
	 */

	private WdHttpResponse obtainIpAddress(Device device , RetryTask task, WdHttpClient wdHttpClient, String lanUrl )
		throws ResponseException {
		// Opens the scanner, then polls it for the device's new address up to six times, 5 s apart
		// (up to 30 s). On a hit it stores the address as both local and domain address, updates
		// the file manager and host device, and runs the task once against it. It returns null if
		// no address turns up; any error is rethrown as ResponseException, and the scanner is
		// closed in every case.
		WdHttpResponse response = null;
		ScanDeviceService dmc = null;
		try {

			ScanDeviceService scanDeviceService = dmc = ScanDeviceService.getInstance();

			if (dmc != null) {
				dmc.openDmc(mWdFilesApplication);
			}

			// poll for the new address every 5 seconds
			int times = 0;
			while (times <= 5) {
				Thread.sleep(5 * 1000);
				times++;
				String newIP = scanDeviceService.getAvatarNewIPAddress(device.localUUID);
				if (newIP != null) {
					device.localAddress = newIP;
					device.domainAddress = newIP;
					mWdFilesApplication.getWdFileManager().updateDevice(device);
					DeviceManager.getInstance().setHostDevice(device);
					response = task.doExecute(wdHttpClient, device, newIP, true);
					break;
				}
			}
		}catch (Exception exc){
			Log.i(tag,exc.getMessage());
			throw new ResponseException(exc) ;
		}finally {
			if (dmc != null) {
				dmc.closeDmc();
			}
		}
		return response;
	}
	

	/**
	 * Follows the same LAN-then-WAN flow as RetryTask but returns SimpleHttpResponse and has no
	 * certificate flag; only avatar devices take the direct LAN path, while Korra devices go
	 * through the normal flow.
	 */
	protected abstract class RetryTaskWithSimpleConnection {
		protected final Device mDevice;
		protected final int mHttpConnectorType;
		protected final int mMaxRetry;
		protected boolean doRetry = true;

		public RetryTaskWithSimpleConnection(Device device,
											 int httpConnectorType) {
			this.mDevice = device;
			this.mHttpConnectorType = httpConnectorType;
			this.mMaxRetry = RETRY_TIMES;
		}

		public RetryTaskWithSimpleConnection(Device device) {
			this(device, CONNECTOR_TYPE_MAIN);
		}

		/**
		 * Returns null unless a subclass overrides it, and that value is what every doExecute call
		 * below receives.
		 */
		protected WdHttpClient getWdHttpClient() {
			return null;
		}

		public abstract SimpleHttpResponse doExecute(WdHttpClient httpClient,
				Device device, String baseUrl) throws IOException;

		public SimpleHttpResponse execute() throws Exception {
			if (mDevice == null) {
				Log.w(tag, "RetryTask.execute() >> device is null!");
				return null;
			}
			WdHttpClient httpClient = getWdHttpClient();
			if (mDevice.isAvatarDevice()) {
				String baseUrl = mDevice.getLanUrl();
				// updateTimeout changes only the WAN and downloading connectors, not the client
				// used for this avatar request.
				updateTimeout(15 * 1000, 15 * 1000);
				try {
					return doExecute(httpClient, mDevice, baseUrl);
				} catch (IOException e) {
					// the device may have got a new address; look it up and retry
					ScanDeviceService dmc = null;
					try {
						dmc = ScanDeviceService.getInstance();
						if (dmc != null) {
							dmc.openDmc(mWdFilesApplication);
						}
						int times = 0;
						while (times <= 5) {
							Thread.sleep(5 * 1000);
							times++;
							String newIP = dmc.getAvatarNewIPAddress(mDevice.localUUID);
							if (newIP != null) {
								mDevice.localAddress = newIP;
								mWdFilesApplication.getWdFileManager().updateDevice(mDevice);
								return doExecute(httpClient, mDevice, newIP);
							}
						}
						return null;
					} catch (Exception exc) {
						Log.i(tag, exc.getMessage());
						throw new ResponseException(e);
					} finally {
						if (dmc != null) {
							dmc.closeDmc();
						}
					}
				}
			} else {
				SimpleHttpResponse response = null;
				long now = System.currentTimeMillis();
				long lastAccessTime = mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
						.get();
				boolean wifiChanged = mDeviceStatusMap.getNetworkState(mDevice)
						.hasWIFIChanged();

				// As in RetryTask, a Wi-Fi change or more than 15 minutes since the last access
				// resets the state to LAN, so LAN is tried again.
				if (!wifiChanged && (now - lastAccessTime) <= 15 * 60 * 1000) {
					mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
							.set(System.currentTimeMillis());
				} else {
					Log.i(tag, "Do login with wifi change:" + wifiChanged);
					mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
				}
				boolean isLan = mDeviceStatusMap.getNetworkState(mDevice)
						.isLan();

				if (!doRetry) {
					updateTimeout(60 * 1000, 60 * 1000);
				} else {
					updateTimeout(15 * 1000, 60 * 1000);
				}
				boolean tryLanFirst = false;
				if(!mWdFilesApplication.mIsDemo.get()) {
					if (isLan) {
						final int statusCode = 0;
						// try LAN first
						try {
							String baseUrl = mDevice.getLanUrl();
							response = doExecute(getWdHttpClient(), mDevice,
									baseUrl);
							mDeviceStatusMap.getNetworkState(mDevice).setLan(
									true);
							tryLanFirst = true;
						} catch (SocketException e) {
							Log.e(tag, ">>> LAN Retry[" + statusCode + "] "
									+ e.getMessage(), e);
						} catch (SocketTimeoutException e) {
							if (doRetry) {
								Log.e(tag, ">>> WAN Retry[" + statusCode + "] "
										+ e.getMessage(), e);
								resetHttpConnector(mHttpConnectorType);
							} else {
								throw e;
							}
						} catch (IOException e) {
							Log.e(tag, ">>> LAN Retry[" + statusCode + "] "
									+ e.getMessage(), e);
						}
						// A 401 over LAN is reported as 403 and the WAN route is not tried.
						if (response != null && response.getStatusCode() == 401) {
							// a 401 on LAN is reported as 403
							response.release();
							throw new ResponseException(403, OrionDeviceResponseException.getDescription(403));
						}
					}
				}
				if (response == null) {
					// use WAN at last
					mDeviceStatusMap.getNetworkState(mDevice).setLan(false);
					updateTimeout(60 * 1000, 60 * 1000);
					String device_domain = mDevice.domainAddress;
					int device_httpsPort = mDevice.httpsPort;
					boolean hasGetAddressInfo = false;
					// The WAN loop handles errors the same way as RetryTask.execute, including the
					// one LAN fallback after a failed first attempt.
					for (int i = 0; i < mMaxRetry; i++) {
						Log.e(tag, i + " >> WAN Retry");
						long retryTime = System.currentTimeMillis();
						try {
							String baseUrl = mDevice.getWanUrl();
							response = doExecute(getWdHttpClient(), mDevice,
									baseUrl);
						} catch (ConnectTimeoutException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								hasGetAddressInfo = getAddressInfoWithException(mDevice);
								if(!hasGetAddressInfo || (device_domain.equals(mDevice.domainAddress) && device_httpsPort == mDevice.httpsPort)){
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
									}
									// the address is unchanged, so WAN is not retried
									break;
								}
							} else {
								throw e;
							}
						} catch (SocketException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								hasGetAddressInfo = getAddressInfoWithException(mDevice);
								if(!hasGetAddressInfo || (device_domain.equals(mDevice.domainAddress) && device_httpsPort == mDevice.httpsPort)){
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
									}
									// the address is unchanged, so WAN is not retried
									break;
								}
							} else {
								throw e;
							}
						} catch (SocketTimeoutException e) {
							if (doRetry) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								if (i == 0) {
									resetHttpConnector(mHttpConnectorType);
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
										if(response!=null) {
											break;
										}
									}
								} else if (i >= mMaxRetry - 1) {
									throw e;
								}
							} else {
								throw e;
							}
						} catch (UnknownHostException e) {
							if (i > 1) {
								throw e;
							}
						} catch (IOException e) {
							Log.e(tag, ">>> WAN Retry[" + i + "] "
									+ e.getMessage(), e);
							if (i > 0) {
								throw e;
							}
						} finally {
							Log.d(tag, i + " >> WAN retry time >> "
									+ (System.currentTimeMillis() - retryTime));
						}

						if (response != null) {
							if (response.getStatusCode() == 401) {
								Log.w(tag,
										"subdomain may map to incorrect NAS, we need login again");
								response.release();
								if (i < 1) {
									response = null;
									continue;
								}
								throw new ResponseException(403, OrionDeviceResponseException.getDescription(403));
							}
							break;
						}
					}
					// The device is persisted only when a refresh in the WAN loop fetched address
					// info.
					if (hasGetAddressInfo) {
						mDatabaseAgent.update(mDevice);
					}
				}
				mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
						.set(now);
				return response;
			}
		}

	}

	/**
	 * Uses the upload connector and does not change the device's LAN or WAN state; it only chooses
	 * a route for this request and retries it.
	 */
	protected abstract class UploadRetryTask extends RetryTask {
		public UploadRetryTask(Device device) {
			super(device, CONNECTOR_TYPE_UPLOAD);
		}

		@Override
		public WdHttpResponse execute() throws IOException, ResponseException {
			if (mDevice == null) {
				Log.w(tag, "RetryTaskWithoutLogin.execute() >> device is null!");
				return null;
			}
			boolean hasConnectivity = mNetworkManager.hasConnectivity();
			boolean hasWifi = mNetworkManager.hasWifi();
			boolean needLocalAddress = hasWifi || mIsAVD;
			if (!hasConnectivity) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			boolean hasGetAddressInfo = false;
			// Without a local address the address info is fetched first, which can provide one for
			// the LAN attempt below.
			if (TextUtils.isEmpty(mDevice.localAddress)) {
				hasGetAddressInfo = getAddressInfoWithException(mDevice);
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, String.format("needLocalAddress=%s, device.localAddress=%s",
						"" + needLocalAddress, mDevice.localAddress));
			}
			WdHttpResponse response = null;
			NetworkState networkState = mDeviceStatusMap.getNetworkState(mDevice);
			// neetTestLanInfo is evaluated only when the state says WAN and, when it returns true,
			// restarts its timer, so a device last set to LAN is retried over LAN at most every
			// five minutes.
			if (needLocalAddress && (networkState.isLan() || networkState.neetTestLanInfo())
					&& !TextUtils.isEmpty(mDevice.localAddress)) {
				for (int i = 0; i < mMaxRetry; i++) {
					try {
						String baseUrl = mDevice.getLanUrl();
						response = doExecute(getWdHttpClient(), mDevice, baseUrl, true);
					} catch (SocketException e) {
						Log.e(tag, i + ">> LAN Retry", e);
						if (hasGetAddressInfo) {
							break;
						}
						// After a socket error on the first LAN attempt the address is refreshed,
						// and LAN is tried a second time only if the local address changed; a
						// refresh that already happened before the loop ends LAN at once.
						if (i == 0) {
							String oldLocalAddr = mDevice.localAddress;
							hasGetAddressInfo = getAddressInfoWithException(mDevice);
							if (oldLocalAddr.equals(mDevice.localAddress)) {
								break;
							}
						}
					} catch (IOException e) {
						Log.e(tag, ">>> LAN Retry[" + i + "] " + e.getMessage(), e);
						// A socket timeout rebuilds the upload connector before the next attempt.
						if (e instanceof SocketTimeoutException) {
							resetHttpConnector(mHttpConnectorType);
						}
					}
					if (response != null) {
						break;
					}
				}
			}
			if (response == null) {
				// On WAN, a socket error on the first attempt refreshes the address and retries,
				// unless a refresh already happened, in which case the loop stops; any error on
				// the second attempt is thrown.
				for (int i = 0; i < mMaxRetry; i++) {
					try {
						String baseUrl = mDevice.getWanUrl();
						boolean ignoreCertCheck = canCertCheckIgnored(mDevice.deviceOrionVersion);
						response = doExecute(getWdHttpClient(), mDevice, baseUrl, ignoreCertCheck);
					} catch (SocketException e) {
						Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
						if (hasGetAddressInfo) {
							break;
						}
						if (i != 0) {
							throw e;
						}
						hasGetAddressInfo = getAddressInfoWithException(mDevice);
					} catch (IOException e) {
						Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
						if (i > 0) {
							throw e;
						}
						if (e instanceof SocketTimeoutException) {
							resetHttpConnector(mHttpConnectorType);
						}
					}
					if (response != null) {
						break;
					}
				}
			}
			if (hasGetAddressInfo) {
				mDatabaseAgent.update(mDevice);
			}
			return response;
		}
	}

	/**
	 * Runs the LAN and WAN attempts on two threads at once and prefers the LAN response. The
	 * result and exception fields are written by the worker threads and read by execute after its
	 * waits; completion is signalled through the finish flags and notifyAll on the agent.
	 */
	protected abstract class GetShareRetryTask extends RetryTask {
		Exception mLanException;
		WdHttpResponse mLanResponse;
		Thread mLanThread;
		Exception mWanException;
		WdHttpResponse mWanResponse;
		Thread mWanThread;
		AtomicBoolean mLanFinish = new AtomicBoolean(false);
		AtomicBoolean mWanFinish = new AtomicBoolean(false);
		AtomicBoolean mHasGetAddressInfo = new AtomicBoolean(false);

		public GetShareRetryTask(Device device) {
			super(device);
		}

		@Override
		public WdHttpResponse execute() throws Exception {
			final Device device = mDevice;
			if (device == null) {
				Log.w(tag, "RetryTask.execute() >> device is null!");
				return null;
			}
			long now = System.currentTimeMillis();
			long lastAccessTime = mDeviceStatusMap.getNetworkState(device).mLastAccessDevice
					.get();
			boolean wifiChanged = mDeviceStatusMap.getNetworkState(device)
					.hasWIFIChanged();

			// A Wi-Fi change or more than 15 minutes since the last access resets the state to LAN
			// before isLan is read.
			if (!wifiChanged && (now - lastAccessTime) <= 15 * 60 * 1000) {
				mDeviceStatusMap.getNetworkState(device).mLastAccessDevice
						.set(System.currentTimeMillis());
			} else {
				Log.i(tag, "Do login with wifi change:" + wifiChanged);
				mDeviceStatusMap.getNetworkState(device).setLan(true);
			}
			final boolean isLan = mDeviceStatusMap.getNetworkState(device)
					.isLan();

			Runnable lanRunnable = new Runnable() {
				@Override
				public void run() {
					// In demo mode or when not on LAN the runnable does nothing; its finish flag
					// is then already set below, although the thread is still started.
					if (!mWdFilesApplication.mIsDemo.get() && isLan) {
						try {
							WdHttpClient httpConnector = getHttpConnector(device, false);
							String baseUrl = device.getLanUrl();
							mLanResponse = doExecute(httpConnector, device, baseUrl, true);
						} catch (SocketException e) {
							Log.e(tag, e.getMessage(), e);
						} catch (SocketTimeoutException e) {
							Log.e(tag, e.getMessage(), e);
							// For a Korra device a LAN timeout triggers the address poll in
							// obtainIpAddress, which retries this task once at the new address.
							if (device.isKorraDevice()) {
								try {
									mLanResponse = obtainIpAddress(device, GetShareRetryTask.this,
											getHttpConnector(device, false), device.getLanUrl());
								} catch (ResponseException e1) {
									Log.e(tag, e1.getMessage(), e1);
								}
							}
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
						} finally {
							// A LAN 401 becomes a stored 403 exception with no response, so the
							// WAN result or that exception decides the outcome.
							if (mLanResponse != null && mLanResponse.getStatusCode() == 401) {
								// a 401 on LAN is reported as 403
								mLanResponse.release();
								mLanResponse = null;
								mLanException = new ResponseException(403,
										OrionDeviceResponseException.getDescription(403));
							}
							if (mLanResponse != null) {
								mDeviceStatusMap.getNetworkState(device).setLan(true);
								updateTimeout(15 * 1000, 60 * 1000);
							}
							synchronized (AbstractOrionDeviceAgent.this) {
								if (Thread.currentThread().isInterrupted()) {
									return;
								}
								mLanFinish.set(true);
								AbstractOrionDeviceAgent.this.notifyAll();
							}
						}
					}
				}
			};
			if (mWdFilesApplication.mIsDemo.get() || !isLan) {
				mLanFinish.set(true);
			}
			mLanThread = new Thread(lanRunnable);
			mLanThread.start();

			Runnable wanRunnable = new Runnable() {
				@Override
				public void run() {
					// Makes up to mMaxRetry WAN attempts on the WAN connector and stops early when
					// interrupted.
					WdHttpClient httpConnector = getHttpConnector(device, true);
					for (int i = 0; i < mMaxRetry; i++) {
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						Log.e(tag, i + " >> WAN Retry");
						long retryTime = System.currentTimeMillis();
						// when set, a failed attempt ends this thread instead of retrying
						boolean stopOnFailure = false;
						Throwable unexpected = null;
						try {
							String baseUrl = device.getWanUrl();
							// With no usable domain, a device without credentials ends after this
							// attempt; one with credentials gets its address info fetched and
							// persisted before the request.
							if (TextUtils.isEmpty(device.domainAddress)
									|| TextUtils.equals(device.domainAddress, "null")) {
								if (device.deviceUserId == null || device.deviceUserAuth == null) {
									stopOnFailure = true;
								} else {
									try {
										mHasGetAddressInfo.set(getAddressInfoWithException(device));
										mDatabaseAgent.update(device);
									} catch (ResponseException e) {
										// the address lookup is optional here
									}
								}
							}
							if (!stopOnFailure) {
								boolean ignoreCertCheck = canCertCheckIgnored(device.deviceOrionVersion);
								mWanResponse = doExecute(httpConnector, device, baseUrl, ignoreCertCheck);
							}
						} catch (ConnectTimeoutException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
								try {
									mHasGetAddressInfo.set(getAddressInfoWithException(device));
								} catch (ResponseException e1) {
									// retried on the next attempt
								}
							} else {
								mWanException = e;
							}
						} catch (SocketException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
								try {
									mHasGetAddressInfo.set(getAddressInfoWithException(device));
								} catch (ResponseException e1) {
									// retried on the next attempt
								}
							} else if (device.isCloudAccessEnabled()) {
								mWanException = new ResponseException(GlobalConstant.StatusCodeConstant.STORAGE_DEVICE_OFFLINE);
								mWanFinish.set(true);
								stopOnFailure = true;
							} else {
								mWanException = e;
							}
						} catch (SocketTimeoutException e) {
							Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
							if (i >= mMaxRetry - 1) {
								mWanException = e;
							}
						} catch (UnknownHostException e) {
							if (i == 0) {
								try {
									mHasGetAddressInfo.set(getAddressInfoWithException(device));
								} catch (ResponseException e1) {
									// retried on the next attempt
								}
								// An unknown host on the first attempt with cloud access disabled
								// is reported as CLOUD_ACCESS_DISABLED and ends the thread.
								if (!device.isCloudAccessEnabled()) {
									mWanException = new ResponseException(GlobalConstant.StatusCodeConstant.CLOUD_ACCESS_DISABLED);
									mWanFinish.set(true);
									stopOnFailure = true;
								}
							} else {
								mWanException = e;
							}
						} catch (IOException e) {
							Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
							if (i > 0) {
								mWanException = e;
							}
						} catch (RuntimeException | Error e) {
							unexpected = e;
						}

						Log.d(tag, i + " >> WAN retry time >> "
								+ (System.currentTimeMillis() - retryTime));
						// A WAN 401 before the last attempt triggers a retry. For Orion devices
						// that are neither avatar nor Korra devices, the address info is refreshed
						// first, but at most once per device id per five minutes. Example: a 401
						// at t = 0 s refreshes; another at t = 180 s is within 300000 ms and
						// retries without refreshing. A 401 on the last attempt is stored as 403.
						if (mWanResponse != null && mWanResponse.getStatusCode() == 401) {
							mWanResponse.release();
							mWanResponse = null;
							if (i < mMaxRetry - 1) {
								if (device.isOrionDevice() && !device.isAvatarDevice()
										&& !device.isKorraDevice()) {
									long accessTime = System.currentTimeMillis();
									// ask the central server at most once per period
									Long lastAccess;
									synchronized (mLastAccessCentralServerDeviceUserMap) {
										lastAccess = mLastAccessCentralServerDeviceUserMap.get(device.getId());
									}
									if (!(lastAccess != null
											&& accessTime - lastAccess
											.longValue() <= CENTRAL_SERVER_DEVICE_USER_REQUEST_MAX_PERIOD_MS)) {
										try {
											mHasGetAddressInfo.set(getAddressInfoWithException(device));
											synchronized (mLastAccessCentralServerDeviceUserMap) {
												mLastAccessCentralServerDeviceUserMap.put(device.getId(), accessTime);
											}
										} catch (ResponseException e) {
											Log.w(tag, e.getMessage(), e);
										}
									}
								}
								continue;
							}
							mWanException = new ResponseException(403,
									OrionDeviceResponseException.getDescription(403));
						}
						if (mWanResponse != null) {
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							mDeviceStatusMap.getNetworkState(device).setLan(false);
							updateTimeout(60 * 1000, 60 * 1000);
						}
						// With no response and attempts left, the held error is rethrown;
						// stopOnFailure ends the thread with its finish flag set, and otherwise
						// the loop tries again.
						if (mWanResponse == null && i < mMaxRetry - 1) {
							if (unexpected instanceof RuntimeException) {
								throw (RuntimeException) unexpected;
							}
							if (unexpected instanceof Error) {
								throw (Error) unexpected;
							}
							if (stopOnFailure) {
								synchronized (AbstractOrionDeviceAgent.this) {
									mWanFinish.set(true);
									AbstractOrionDeviceAgent.this.notifyAll();
								}
								return;
							}
							continue;
						}
						// Reached after a response or after the last attempt; the finish flag is
						// set under the monitor so execute sees it.
						synchronized (AbstractOrionDeviceAgent.this) {
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							mWanFinish.set(true);
							AbstractOrionDeviceAgent.this.notifyAll();
						}
						return;
					}
				}
			};
			// Korra devices get no WAN thread and rely on the LAN thread alone.
			if (device.isKorraDevice()) {
				mWanFinish.set(true);
			} else {
				mWanThread = new Thread(wanRunnable);
				mWanThread.start();
			}

			// The monitor is the agent itself, shared with DetectWanLanLogin and other tasks, so a
			// wake-up does not by itself mean this task's threads have finished; the flags and
			// responses are checked again after each wait.
			if (!mLanFinish.get() && !mWanFinish.get()) {
				synchronized (AbstractOrionDeviceAgent.this) {
					try {
						AbstractOrionDeviceAgent.this.wait();
					} catch (InterruptedException e) {
						mLanThread.interrupt();
						if (mWanThread != null) {
							mWanThread.interrupt();
						}
						return null;
					}
				}
			}
			Log.format(tag, "lanFinish = %b", mLanFinish.get());
			Log.format(tag, "wanFinish = %b", mWanFinish.get());

			// A second, single wait covers the case where the first finisher produced no response
			// and the other thread is still running.
			if (mLanResponse == null && mWanResponse == null
					&& !(mLanFinish.get() && mWanFinish.get())) {
				synchronized (AbstractOrionDeviceAgent.this) {
					if (!mLanFinish.get() || !mWanFinish.get()) {
						try {
							AbstractOrionDeviceAgent.this.wait();
						} catch (InterruptedException e) {
							mLanThread.interrupt();
							if (mWanThread != null) {
								mWanThread.interrupt();
							}
							return null;
						}
					}
				}
			}
			// A LAN response wins and interrupts a still-running WAN thread; next comes the WAN
			// response, then the LAN exception, then the WAN exception. Null is returned when
			// neither thread produced anything.
			if (mLanResponse != null) {
				if (mHasGetAddressInfo.get()) {
					mDatabaseAgent.update(device);
				}
				mDeviceStatusMap.getNetworkState(device).mLastAccessDevice.set(now);
				mDeviceStatusMap.getNetworkState(device).setLan(true);
				if (mWanThread != null && mWanThread.isAlive()) {
					mWanThread.interrupt();
				}
				return mLanResponse;
			}
			if (mWanResponse != null) {
				if (mHasGetAddressInfo.get()) {
					mDatabaseAgent.update(device);
				}
				mDeviceStatusMap.getNetworkState(device).mLastAccessDevice.set(now);
				mDeviceStatusMap.getNetworkState(device).setLan(false);
				return mWanResponse;
			}
			if (mLanException != null) {
				throw mLanException;
			}
			if (mWanException != null) {
				throw mWanException;
			}
			return null;
		}
	}

	/**
	 * Handles devices other than the host without touching their NetworkState; for the host device
	 * it uses RetryTask.execute.
	 */
	protected abstract class RetryTaskWithoutLogin extends RetryTask {
		public RetryTaskWithoutLogin(Device device) {
			super(device);
		}

		/**
		 * Compares ids with the host device; a null device, host or id counts as a different
		 * device.
		 */
		protected boolean isSameDevice() {
			Device hostDevice = DeviceManager.getInstance().getHostDevice();
			if (mDevice != null && hostDevice != null && mDevice.id != null) {
				return mDevice.id.equals(hostDevice.id);
			}
			return false;
		}

		@Override
		public WdHttpResponse execute() throws Exception {
			if (isSameDevice()) {
				return super.execute();
			}
			if (mDevice == null) {
				Log.w(tag, "RetryTaskWithoutLogin.execute() >> device is null!");
				return null;
			}
			boolean hasConnectivity = mNetworkManager.hasConnectivity();
			boolean inLan = isInLan(mDevice);
			// LAN is tried when isInLan says so or on the emulator, not on the strength of Wi-Fi
			// alone.
			boolean needLocalAddress = inLan || mIsAVD;
			if (!hasConnectivity) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			boolean hasGetAddressInfo = false;
			if (TextUtils.isEmpty(mDevice.localAddress)) {
				hasGetAddressInfo = getAddressInfoWithException(mDevice);
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, String.format("needLocalAddress=%s, device.localAddress=%s",
						"" + needLocalAddress, mDevice.localAddress));
			}
			WdHttpResponse response = null;
			if (needLocalAddress && !TextUtils.isEmpty(mDevice.localAddress)) {
				updateTimeout(15 * 1000, 60 * 1000);
				for (int i = 0; i < mMaxRetry; i++) {
					try {
						String baseUrl = mDevice.getLanUrl();
						response = doExecute(getWdHttpClient(), mDevice, baseUrl, true);
					} catch (SocketException e) {
						Log.e(tag, i + ">> LAN Retry", e);
						if (hasGetAddressInfo) {
							break;
						}
						// After a socket error on the first LAN attempt the address is refreshed,
						// and LAN is retried only if the local address changed; a refresh done
						// before the loop ends LAN at once.
						if (i == 0) {
							String oldLocalAddr = mDevice.localAddress;
							hasGetAddressInfo = getAddressInfoWithException(mDevice);
							if (oldLocalAddr.equals(mDevice.localAddress)) {
								break;
							}
						}
					} catch (IOException e) {
						Log.e(tag, ">>> LAN Retry[" + i + "] " + e.getMessage(), e);
					}
					if (response != null) {
						break;
					}
				}
			}
			if (response == null) {
				updateTimeout(60 * 1000, 60 * 1000);
				// On WAN, a socket error on the first attempt refreshes the address and retries
				// unless a refresh already happened; any error on the second attempt is thrown.
				for (int i = 0; i < mMaxRetry; i++) {
					try {
						String baseUrl = mDevice.getWanUrl();
						boolean ignoreCertCheck = canCertCheckIgnored(mDevice.deviceOrionVersion);
						response = doExecute(getWdHttpClient(), mDevice, baseUrl, ignoreCertCheck);
					} catch (SocketException e) {
						Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
						if (hasGetAddressInfo) {
							break;
						}
						if (i != 0) {
							throw e;
						}
						hasGetAddressInfo = getAddressInfoWithException(mDevice);
					} catch (IOException e) {
						Log.e(tag, ">>> WAN Retry[" + i + "] " + e.getMessage(), e);
						if (i > 0) {
							throw e;
						}
					}
					if (response != null) {
						break;
					}
				}
			}
			if (hasGetAddressInfo) {
				mDatabaseAgent.update(mDevice);
			}
			return response;
		}
	}

	/**
	 * Base request runner: subclasses supply doExecute for one HTTP call, and execute decides the
	 * URL, connector and retries around it.
	 */
	protected abstract class RetryTask {
		protected final Device mDevice;
		protected final int mHttpConnectorType;
		protected final int mMaxRetry;
		protected boolean doRetry = true;

		/**
		 * The device is dereferenced here, and avatar and Korra devices always get the wireless
		 * connector type whatever type the caller passes.
		 */
		public RetryTask(Device device, int httpConnectorType) {
			super();
			this.mDevice = device;
			if (device.isAvatarDevice() || device.isKorraDevice())
			{
				httpConnectorType = CONNECTOR_TYPE_WIRELESS;
			}
			this.mHttpConnectorType = httpConnectorType;
			this.mMaxRetry = RETRY_TIMES;
		}

		public RetryTask(Device device) {
			this(device, device != null && (device.isAvatarDevice() || device.isKorraDevice())? CONNECTOR_TYPE_WIRELESS : CONNECTOR_TYPE_MAIN);
		}

		/**
		 * Maps the connector type to its lazily built client; the main type and any unmapped value
		 * fall back to the default WAN connector. Example: CONNECTOR_TYPE_UPLOAD gives the upload
		 * client.
		 */
		protected WdHttpClient getWdHttpClient() {
			WdHttpClient wdHttpClient = null;
			switch (mHttpConnectorType) {
			case CONNECTOR_TYPE_DOWNLOAD:
				wdHttpClient = getDownloadingHttpConnector();
				break;
			case CONNECTOR_TYPE_DONWLOAD_THUMBNAIL:
				wdHttpClient = getDownloadingThumbnailHttpConnector();
				break;
			case CONNECTOR_TYPE_UPLOAD:
				wdHttpClient = getUploadingHttpConnector();
				break;
				case CONNECTOR_TYPE_DONWLOAD_HDIMAGE:
					wdHttpClient = getDownloadHDImageHttpConnector();
					break;
				case CONNECTOR_TYPE_WIRELESS:
					wdHttpClient = getWirelessHttpConnector();
					break;
			}
			if (wdHttpClient == null) {
				wdHttpClient = getHttpConnector();
			}

			return wdHttpClient;
		}

		public abstract WdHttpResponse doExecute(WdHttpClient httpClient,
				Device device, String baseUrl, boolean ignoreCertCheck) throws IOException;

		public WdHttpResponse execute() throws Exception {
			if (mDevice == null) {
				Log.w(tag, "RetryTask.execute() >> device is null!");
				return null;
			}
			WdHttpClient httpClient = getWdHttpClient();
			// Avatar and Korra devices are always reached over LAN with the certificate check
			// skipped. On an IO error the scanner is polled up to six times, 5 s apart (up to 30
			// s), for a new address; the first one found is stored and the request is retried
			// once, and null is returned if none turns up.
			if (mDevice.isAvatarDevice() || mDevice.isKorraDevice()) {
				String baseUrl = mDevice.getLanUrl();
				updateTimeout(15*1000,15*1000);
				boolean ignoreCertCheck = true;
				try{
					WdHttpResponse response = doExecute(httpClient, mDevice,
							baseUrl, ignoreCertCheck);
					return response;
				}catch (IOException e){
					// the device may have got a new address; look it up and retry
					ScanDeviceService dmc = null;
					try {
						dmc = ScanDeviceService.getInstance();
						if (dmc != null) {
							dmc.openDmc(mWdFilesApplication);
						}
						int times = 0;
						while (times <= 5) {
							Thread.sleep(5 * 1000);
							times++;
							String newIP = dmc.getAvatarNewIPAddress(mDevice.localUUID);
							if (newIP != null) {
								mDevice.localAddress = newIP;
								mWdFilesApplication.getWdFileManager().updateDevice(mDevice);
								return doExecute(httpClient, mDevice, newIP, true);
							}
						}
						return null;
					} catch (Exception exc) {
						Log.i(tag, exc.getMessage());
						throw new ResponseException(e);
					} finally {
						if (dmc != null) {
							dmc.closeDmc();
						}
					}
				}
			} else {
				WdHttpResponse response = null;
				long now = System.currentTimeMillis();
				long lastAccessTime = mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
						.get();
				boolean wifiChanged = mDeviceStatusMap.getNetworkState(mDevice)
						.hasWIFIChanged();

				// A Wi-Fi change or more than 15 minutes (900000 ms) since the last access resets
				// the state to LAN, so LAN is tried again. Example: a last access 20 minutes ago
				// leads to setLan(true) and a LAN attempt.
				if (!wifiChanged && (now - lastAccessTime) <= 15 * 60 * 1000) {
					mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
							.set(System.currentTimeMillis());
				} else {
					Log.i(tag, "Do login with wifi change:" + wifiChanged);
					mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
				}
				boolean isLan = mDeviceStatusMap.getNetworkState(mDevice)
						.isLan();

				// With doRetry off the connect timeout is 60 s; with it on, 15 s, so a slow LAN
				// fails fast and leaves time for WAN.
				if (!doRetry) {
					updateTimeout(60 * 1000, 60 * 1000);
				} else {
					updateTimeout(15 * 1000, 60 * 1000);
				}

				boolean tryLanFirst = false;
				if(!mWdFilesApplication.mIsDemo.get()) {
					if (isLan) {
						final int statusCode = 0;
						// try LAN first
						try {
							String baseUrl = mDevice.getLanUrl();
							response = doExecute(getWdHttpClient(), mDevice,
									baseUrl, true);
							mDeviceStatusMap.getNetworkState(mDevice).setLan(
									true);
							// Set only when the LAN call returned without an exception, so the WAN
							// fallback below does not retry LAN a second time.
							tryLanFirst = true;
						} catch (SocketException e) {
							Log.e(tag, ">>> LAN Retry[" + statusCode + "] "
									+ e.getMessage(), e);
						} catch (SocketTimeoutException e) {
							if (doRetry) {
								Log.e(tag, ">>> WAN Retry[" + statusCode + "] "
										+ e.getMessage(), e);
								resetHttpConnector(mHttpConnectorType);
							} else {
								throw e;
							}
						} catch (IOException e) {
							Log.e(tag, ">>> LAN Retry[" + statusCode + "] "
									+ e.getMessage(), e);
						}
						// A 401 over LAN is reported as 403 and WAN is not tried.
						if (response != null && response.getStatusCode() == 401) {
							// a 401 on LAN is reported as 403
							response.release();
							throw new ResponseException(403, OrionDeviceResponseException.getDescription(403));
						}
					}
				}
				if (response == null) {
					// use WAN at last
					mDeviceStatusMap.getNetworkState(mDevice).setLan(false);
					updateTimeout(60 * 1000, 60 * 1000);
					String device_domain = mDevice.domainAddress;
					int device_httpsPort = mDevice.httpsPort;
					boolean hasGetAddressInfo = false;
					boolean ignoreCertCheck = false;
					for (int i = 0; i < mMaxRetry; i++) {
						Log.e(tag, i + " >> WAN Retry");
						long retryTime = System.currentTimeMillis();
						try {
							String baseUrl = mDevice.getWanUrl();
							ignoreCertCheck =  canCertCheckIgnored(mDevice.deviceOrionVersion);
							response = doExecute(getWdHttpClient(), mDevice,
									baseUrl, ignoreCertCheck);
						} catch (ConnectTimeoutException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								hasGetAddressInfo = getAddressInfoWithException(mDevice);
								if(!hasGetAddressInfo || (device_domain.equals(mDevice.domainAddress) && device_httpsPort == mDevice.httpsPort)){
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl, true);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
									}
									// the address is unchanged, so WAN is not retried
									break;
								}
							} else {
								throw e;
							}
						} catch (SocketException e) {
							if (i == 0) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								hasGetAddressInfo = getAddressInfoWithException(mDevice);
								if(!hasGetAddressInfo || (device_domain.equals(mDevice.domainAddress) && device_httpsPort == mDevice.httpsPort)){
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl, true);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
									}
									// the address is unchanged, so WAN is not retried
									break;
								}
							} else {
								throw e;
							}
						} catch (SocketTimeoutException e) {
							if (doRetry) {
								Log.e(tag, ">>> WAN Retry[" + i + "] "
										+ e.getMessage(), e);
								if (i == 0) {
									resetHttpConnector(mHttpConnectorType);
									if(!tryLanFirst) {
										updateTimeout(15 * 1000, 60 * 1000);
										try {
											String baseUrl = mDevice.getLanUrl();
											Log.i(tag, "wan failed, try lan for request:" + baseUrl);
											response = doExecute(getWdHttpClient(),
													mDevice, baseUrl, true);
											mDeviceStatusMap.getNetworkState(mDevice).setLan(true);
										} catch (Exception ex) {
											Log.i(tag, ex.getMessage(), ex);
										}
										if(response!=null) {
											break;
										}
									}
								} else if (i >= mMaxRetry - 1) {
									throw e;
								}
							} else {
								throw e;
							}
						} catch (UnknownHostException e) {
							if (i==0) {
								try {
									getAddressInfoWithException(mDevice);
								} catch (ResponseException e1) {
									// retried on the next attempt
								}
							} else {
								throw e;
							}
						} catch (IOException e) {
							Log.e(tag, ">>> WAN Retry[" + i + "] "
									+ e.getMessage(), e);
							if (i > 0) {
								throw e;
							}
						} finally {
							Log.d(tag, i + " >> WAN retry time >> "
									+ (System.currentTimeMillis() - retryTime));
						}

						// A WAN 401 is retried once after releasing the response; a second 401
						// becomes a 403 ResponseException.
						if (response != null) {
							if (response.getStatusCode() == 401) {
								Log.w(tag,
										"subdomain may map to incorrect NAS, we need login again");
								response.release();
								if (i < 1) {
									response = null;
									continue;
								}
								throw new ResponseException(403, OrionDeviceResponseException.getDescription(403));
							}
							break;
						}
					}
					// The device is persisted only when a refresh in this loop fetched address
					// info.
					if (hasGetAddressInfo) {
						mDatabaseAgent.update(mDevice);
					}
				}
				// The last-access time records when this request started, not when it finished.
				mDeviceStatusMap.getNetworkState(mDevice).mLastAccessDevice
						.set(now);
				return response;
			}
		}

	}
}
