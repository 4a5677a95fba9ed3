/*
 * Cross-checks values the app holds about a device, read through AppTester, against values
 * reported by NasTester: local IP, internal HTTP and SSL ports, device user id and auth code. The
 * three is-methods read flag strings from NasTester alone and compare them with fixed literals.
 * ConcreteConnectivityReportManager turns each boolean result into 1 or 0 in its report.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.util.StringUtils;

public class AppNasSyncValidator {

    private AppTester mAppTester;
    private NasTester mNasTester;

    public AppNasSyncValidator(AppTester appTester, NasTester nasTester) {
        mAppTester = appTester;
        mNasTester = nasTester;
    }

    public boolean compareDeviceLocalIp() {
        String nasLocalIp = mNasTester.getDeviceLocalIp();
        String appLocalIp = mAppTester.getDeviceLocalAddress();
        return StringUtils.isEquals(nasLocalIp, appLocalIp);
    }

    public boolean compareDeviceInternalPort() {
        int nasPort = mNasTester.getDeviceInternalPort();
        // The NAS internal port is matched against the app's cached HTTP port, and the SSL port
        // against the HTTPS port; AppTester yields -1 when it holds no device.
        int appPort = mAppTester.getDeviceHttpPort();
        return nasPort == appPort;
    }

    public boolean compareDeviceInternalSslPort() {
        int nasSslPort = mNasTester.getDeviceInternalSslPort();
        int appSslPort = mAppTester.getDeviceHttpsPort();
        return nasSslPort == appSslPort;
    }

    public boolean compareDeviceUserId() {
        String nasDeviceUserId = mNasTester.getDeviceUserId();
        String appDeviceUserId = mAppTester.getDeviceUserId();
        return StringUtils.isEquals(nasDeviceUserId, appDeviceUserId);
    }

    public boolean compareDeviceUserAuthCode() {
        String nasDeviceUserAuthCode = mNasTester.getDeviceUserAuthCode();
        String appDeviceUserAuthCode = mAppTester.getDeviceUserAuth();
        return StringUtils.isEquals(nasDeviceUserAuthCode, appDeviceUserAuthCode);
    }

    /**
     * Returns true unconditionally; the cloud-side port check is in
     * AppCloudSyncValidator.areDeviceUserPortsValid.
     */
    public boolean areDeviceUserPortsValid() {
        return true;
    }

    public boolean isDeviceRemoteAccessOn() {
        String remoteAccess = mNasTester.getDeviceRemoteAccess();
        // Remote access counts as on only for the exact string "true", while the two user flags
        // below expect "1"; any other value counts as off.
        return StringUtils.isEquals(remoteAccess, "true");
    }

    public boolean isDeviceUserEnableWanAccessOn() {
        String enableWanAccess = mNasTester.getDeviceUserEnableWanAccess();
        return StringUtils.isEquals(enableWanAccess, "1");
    }

    public boolean isDeviceUserActive() {
        String active = mNasTester.getDeviceUserActive();
        return StringUtils.isEquals(active, "1");
    }
}
