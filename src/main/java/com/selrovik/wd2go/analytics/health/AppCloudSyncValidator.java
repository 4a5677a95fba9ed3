/*
 * Checks that the HTTP and HTTPS ports cached in the app's device record, read through AppTester,
 * agree with the ports CloudTester returns for the device user, and that all four ports are
 * positive.
 */
package com.selrovik.wd2go.analytics.health;

public class AppCloudSyncValidator  {

    private AppTester mAppTester;
    private CloudTester mCloudTester;

    public AppCloudSyncValidator(AppTester appTester, CloudTester cloudTester) {
        mAppTester = appTester;
        mCloudTester = cloudTester;
    }

    /**
     * Either tester returns -1 when its data is missing, so this reports a match when both sides
     * failed; areDeviceUserPortsValid is the check that rejects that case.
     */
    public boolean compareDeviceUserHttpPort() {
        int cloudPort = mCloudTester.getDeviceUserHttpPort();
        int appPort = mAppTester.getDeviceHttpPort();
        return cloudPort == appPort;
    }

    public boolean compareDeviceUserHttpsPort() {
        int cloudPort = mCloudTester.getDeviceUserHttpsPort();
        int appPort = mAppTester.getDeviceHttpsPort();
        return cloudPort == appPort;
    }

    public boolean areDeviceUserPortsValid() {
        return (mCloudTester.getDeviceUserHttpPort() > 0)
                && (mCloudTester.getDeviceUserHttpsPort() > 0)
                && (mAppTester.getDeviceHttpPort() > 0)
                && (mAppTester.getDeviceHttpsPort() > 0);
    }

}
