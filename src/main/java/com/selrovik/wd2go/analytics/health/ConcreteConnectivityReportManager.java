package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.IllegalFormatException;

import org.json.JSONObject;

public class ConcreteConnectivityReportManager implements ConnectivityReportManager {

    private static final String TAG = Log.getTag(ConcreteConnectivityReportManager.class);

    protected FlurryReporter mReporter;

    protected AppNasSyncValidator mAppNasSyncVal;
    protected AppCloudSyncValidator mAppCloudSyncVal;
    protected NasCloudSyncValidator mNasCloudSyncVal;

    protected CloudTester mCloudTester;
    protected AndroidTester mAndroidTester;
    protected NasTester mNasTester;
    protected AppTester mAppTester;

    private Obfuscator mObfuscator;
    private Shrinker mShrinker;

    public ConcreteConnectivityReportManager(FlurryReporter reporter, AppNasSyncValidator appNasSyncValidator,
                                             AppCloudSyncValidator appCloudSyncValidator, NasCloudSyncValidator nasCloudSyncValidator,
                                             CloudTester cloudTester, AndroidTester androidTester, NasTester nasTester, AppTester appTester,
                                             Obfuscator obfuscator, Shrinker shrinker) {
        mReporter = reporter;
        mAppNasSyncVal = appNasSyncValidator;
        mAppCloudSyncVal = appCloudSyncValidator;
        mNasCloudSyncVal = nasCloudSyncValidator;
        mCloudTester = cloudTester;
        mAndroidTester = androidTester;
        mNasTester = nasTester;
        mAppTester = appTester;
        mObfuscator = obfuscator;
        mShrinker = shrinker;
    }

    @Override
    public boolean isSupported() {
        return mNasTester.isDeviceSupportReporting() && WDAnalytics.isEnabled;
    }

    @Override
    public void accumulateCause(Exception e) {
        Log.d(TAG, "accumulateCause");

        // An exception without a message adds nothing, so the report then carries no cause
        // parameter.
        if (e == null || StringUtils.isEmpty(e.getMessage())) {
            return;
        }

        // e.g.:
        // msg=%s;trace=%s
        StringBuilder sBuilder = new StringBuilder();

        // Frames are recorded only when the trace has at least six, and only the top six; a
        // shorter trace leaves the trace part empty, e.g. msg=timeout;trace=.
        final int maxTraceCount = 6;
        if (e.getStackTrace() != null && e.getStackTrace().length >= maxTraceCount) {
            byte traceIndex = 0;
            while (traceIndex < maxTraceCount) {
                StackTraceElement traceElem = e.getStackTrace()[traceIndex];
                if (traceElem != null) {
                    sBuilder.append(traceElem.getFileName());
                    sBuilder.append(":");
                    sBuilder.append(traceElem.getLineNumber());
                    // Separators go only between frames, e.g.
                    // msg=refused;trace=A.java:10;B.java:22;C.java:5;D.java:7;E.java:1;F.java:3. A
                    // null frame is skipped but still uses up one of the six slots.
                    if (traceIndex + 1 != maxTraceCount) {
                        sBuilder.append(";");
                    }
                }
                traceIndex++;
            }
        }

        String cause = String.format("msg=%s;trace=%s", e.getMessage(), sBuilder.toString());
        mReporter.addParam("cause", cause);
    }

    @Override
    public void accumulateBasicInfo() {
        Log.d(TAG, "accumulateBasicInfo");

        // AndroidTester.hasInternet makes HTTP requests, so this call blocks. The result looks
        // like mobile_device_internet=1;nas_internet=0.
        boolean hasInternetOnMobile = mAndroidTester.hasInternet();
        boolean hasInternetOnNas = mNasTester.hasInternet();

        String basicInfo = String.format("mobile_device_internet=%s;nas_internet=%s", encodeBoolean(hasInternetOnMobile), encodeBoolean(hasInternetOnNas));

        mReporter.addParam("basic_info", basicInfo);
    }

    @Override
    public void accumulateAppSyncNas() {
        Log.d(TAG, "accumulateAppSyncNas");

        // Each key names the NAS-side value first and then the app-side value it was compared
        // with; 1 means they agreed.
        boolean cmpLocalIp = mAppNasSyncVal.compareDeviceLocalIp();
        boolean cmpInterPort = mAppNasSyncVal.compareDeviceInternalPort();
        boolean cmpSslPort = mAppNasSyncVal.compareDeviceInternalSslPort();
        boolean cmpDeviceUserId = mAppNasSyncVal.compareDeviceUserId();
        boolean cmpDeviceAuthCode = mAppNasSyncVal.compareDeviceUserAuthCode();

        String appSyncNas = String.format("n_d_localip_a_d_localaddress=%s;n_d_internalport_a_d_httpport=%s;n_d_internalsslport_a_d_httpsport=%s;n_du_duid_a_d_duid=%s;n_du_duac_a_d_dua=%s",
                encodeBoolean(cmpLocalIp),
                encodeBoolean(cmpInterPort),
                encodeBoolean(cmpSslPort),
                encodeBoolean(cmpDeviceUserId),
                encodeBoolean(cmpDeviceAuthCode));

        mReporter.addParam("app_sync_nas", appSyncNas);
    }

    @Override
    public void accumulateAppSyncCloud() {
        // Without cloud support the app_sync_cs parameter is never added, so the report simply
        // lacks it.
        if (!mNasTester.isDeviceSupportCloud()) {
            return;
        }

        Log.d(TAG, "accumulateAppSyncCloud");

        boolean cmpHttpPort = mAppCloudSyncVal.compareDeviceUserHttpPort();
        boolean cmpHttpsPort = mAppCloudSyncVal.compareDeviceUserHttpsPort();

        String appSyncCloud = null;
        try {
            // If formatting threw, appSyncCloud would stay null and addParam ignores null values,
            // so the section would be left out rather than sent empty; the same holds for the
            // other sections.
            appSyncCloud = String.format("cs_du_httpport_a_d_httpport=%s;cs_du_httpsport_a_d_httpsport=%s",
                    encodeBoolean(cmpHttpPort),
                    encodeBoolean(cmpHttpsPort));
        } catch (IllegalFormatException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        mReporter.addParam("app_sync_cs", appSyncCloud);
    }

    @Override
    public void accumulateLanAccessibility() {
        Log.d(TAG, "accumulateLanAccessibility");

        // Calls getVersion and tryShares with false, where the WAN section passes true. A null
        // version is written as the text null by String.format.
        String nasVersion = mNasTester.getVersion(false);
        boolean nasTrySharesRes = mNasTester.tryShares(false);

        String lanAccess = null;
        try {
            // e.g.:
            // n_version=%s;n_shares=%s
            lanAccess = String.format("n_version=%s;n_shares=%s", nasVersion, encodeBoolean(nasTrySharesRes));
        } catch (IllegalFormatException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        mReporter.addParam("lan_access", lanAccess);
    }

    @Override
    public void accumulateWanAccessibility() {
        if (!mNasTester.isDeviceSupportCloud()) {
            return;
        }

        Log.d(TAG, "accumulateWanAccessibility");

        // Runs three NAS calls with true and then reads the flag checks. cs_du_ports is 1 only
        // when all four app and cloud ports are positive, and the last key holds
        // NasCloudSyncValidator.compareDeviceUserLocalIp.
        String nasVersion = mNasTester.getVersion(true);
        boolean nasTrySharesRes = mNasTester.tryShares(true);
        boolean nasTryLoginRes = mNasTester.tryLogin(true);
        boolean cmpRemoteAccess = mAppNasSyncVal.isDeviceRemoteAccessOn();
        boolean cmpEnableWanAccess = mAppNasSyncVal.isDeviceUserEnableWanAccessOn();
        boolean cmpIsActive = mAppNasSyncVal.isDeviceUserActive();
        boolean cmpAreUsPortsValid = mAppCloudSyncVal.areDeviceUserPortsValid();
        boolean cmpLocalIp = mNasCloudSyncVal.compareDeviceUserLocalIp();

        String wanAccess = null;
        try {
            wanAccess = String.format("n_version=%s;n_shares=%s;n_login=%s;n_d_remoteaccess=%s;n_du_enable_wan_access=%s;n_du_active=%s;cs_du_ports=%s;cs_du_local_ip_n_d_local_ip=%s",
                    nasVersion,
                    encodeBoolean(nasTrySharesRes),
                    encodeBoolean(nasTryLoginRes),
                    encodeBoolean(cmpRemoteAccess),
                    encodeBoolean(cmpEnableWanAccess),
                    encodeBoolean(cmpIsActive),
                    encodeBoolean(cmpAreUsPortsValid),
                    encodeBoolean(cmpLocalIp));
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        mReporter.addParam("wan_access", wanAccess);
    }

    @Override
    public void accumulateAppState() {
        Log.d(TAG, "accumulateAppState");

        String domainAddress = mAppTester.getDeviceDomainAddress();
        String deviceUserId = mAppTester.getDeviceUserId();
        String localAddress = mAppTester.getDeviceLocalAddress();
        String deviceUserName = mAppTester.getDeviceUserName();
        int orionDeviceTypeId = mAppTester.getDeviceOrionDeviceTypeId();

        String appState = null;
        try {
            appState = String.format("a_d_domainaddresshash=%s;a_d_deviceuseridhash=%s;a_d_localaddress=%s;a_d_deviceusername=%s;a_d_oriondevicetypeid=%s",
                    obfuscate(domainAddress),
                    obfuscate(deviceUserId),
                    obfuscate(localAddress),
                    obfuscate(deviceUserName),
                    String.valueOf(orionDeviceTypeId));
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        mReporter.addParam("app_state", appState);
    }

    @Override
    public void accumulateCloudState() {
        if (!mNasTester.isDeviceSupportCloud()) {
            return;
        }

        Log.d(TAG, "accumulateCloudState");

        // CloudTester caches a successful fetch, so this reuses the record when earlier calls on
        // the same tester already loaded it, and otherwise requests it now.
        JSONObject cloudDeviceUserJson = mCloudTester.getDeviceUserJson();
        String cloudState = obfuscateAndShrink(cloudDeviceUserJson);
        // A null here means the record was missing or a transform returned null, and the parameter
        // is then not added.
        if (cloudState != null) {
            mReporter.addParam("cs_device_user", cloudState);
        }
    }

    @Override
    public void accumulateNasDeviceUserState() {
        Log.d(TAG, "accumulateNasDeviceUserState");

        JSONObject nasDeviceUserJson = mNasTester.getDeviceUserJson();
        String nasDeviceUserState = obfuscateAndShrink(nasDeviceUserJson);
        if (nasDeviceUserState != null) {
            mReporter.addParam("nas_device_user", nasDeviceUserState);
        }
    }

    @Override
    public void accumulateNasDeviceState() {
        Log.d(TAG, "accumulateNasDeviceState");

        JSONObject nasDeviceJson = mNasTester.getDeviceJson();
        String nasDeviceState = obfuscateAndShrink(nasDeviceJson);
        if (nasDeviceState != null) {
            mReporter.addParam("nas_device", nasDeviceState);
        }
    }

    @Override
    public void submitReport() {
        Log.d(TAG, "# submitting connectivity report");

        // FlurryReporter keeps its map after sending, so a second call resends the same
        // parameters.
        String reportKey = "Connectivity Report";
        mReporter.reportEvent(reportKey);
    }

    private String obfuscateAndShrink(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        JSONObject obfuscatedJson = obfuscate(jsonObject);
        if (obfuscatedJson == null) {
            return null;
        }

        String shrunkString = shrink(obfuscatedJson);
        if (shrunkString == null) {
            return null;
        }

        return shrunkString;
    }

    private JSONObject obfuscate(JSONObject jsonObject) {
        return mObfuscator.obfuscate(jsonObject);
    }

    private String obfuscate(String plainString) {
        return mObfuscator.obfuscate(plainString);
    }

    private String shrink(JSONObject jsonObject) {
        return mShrinker.shrink(jsonObject);
    }

    /**
     * Every boolean in the report goes through this, so 1 means the check passed and 0 that it
     * failed.
     */
    private String encodeBoolean(boolean bool) {
        return bool ? "1" : "0";
    }
}
