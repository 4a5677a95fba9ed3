/*
 * Contract for building a connectivity report in sections: isSupported gates reporting, each
 * accumulate method adds one section, and submitReport sends what has been collected.
 */
package com.selrovik.wd2go.analytics.health;

public interface ConnectivityReportManager {
    public boolean isSupported();

    public void accumulateCause(Exception e);

    public void accumulateBasicInfo();

    public void accumulateAppSyncNas();

    public void accumulateLanAccessibility();

    public void accumulateAppSyncCloud();

    public void accumulateWanAccessibility();

    public void accumulateAppState();

    public void accumulateCloudState();

    public void accumulateNasDeviceUserState();

    public void accumulateNasDeviceState();

    public void submitReport();
}
