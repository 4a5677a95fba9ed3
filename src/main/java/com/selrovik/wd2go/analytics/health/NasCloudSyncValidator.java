/*
 * Cross-checks the NAS and cloud views of one device by comparing the local IP the cloud tester
 * reports for the device user with the local IP the NAS reports.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.util.StringUtils;

public class NasCloudSyncValidator {

    private NasTester mNasTester;
    private CloudTester mCloudTester;
    
    public NasCloudSyncValidator(NasTester nasTester, CloudTester cloudTester) {
        mNasTester = nasTester;
        mCloudTester = cloudTester;
    }
    
    public boolean compareDeviceUserLocalIp() {
        return StringUtils.isEquals(mCloudTester.getDeviceUserLocalIp(),
                mNasTester.getDeviceLocalIp());
    }
    
}
