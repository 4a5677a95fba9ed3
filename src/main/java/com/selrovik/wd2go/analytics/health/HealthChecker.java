/*
 * Runs a connectivity health check in the background and hands the results to a
 * ConnectivityReportManager. A caller builds the checker with the application and the exception
 * that prompted the check, then calls init so Dagger fills mConnReportMgr from a component shared
 * by every instance, then calls checkConnectivity. When the manager says reporting is supported,
 * checkConnectivity starts one thread. That thread feeds the cause and then app, NAS and cloud
 * state into the manager in a fixed order, and submits the report last.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.health.internal.DaggerHealthCheckerComponent;
import com.selrovik.wd2go.analytics.health.internal.HealthCheckerComponent;
import com.selrovik.wd2go.analytics.health.internal.HealthCheckerModule;
import com.selrovik.wd2go.util.Log;

import javax.inject.Inject;

public class HealthChecker {
    private static final String TAG = Log.getTag(HealthChecker.class);
    
    /**
     * Static, so the component built from the first instance's application is reused by all later
     * instances, even ones given a different application.
     */
    private static HealthCheckerComponent sComponent;
    
    private Exception mCause;
    private WdFilesApplication mApp;
    
    @Inject
    protected ConnectivityReportManager mConnReportMgr;
    
    private Thread mHealthCheckerThread;

    public HealthChecker(WdFilesApplication app, Exception cause) {
        mApp = app;
        mCause = cause;
    }
    
    public HealthCheckerComponent getComponent() {
        if (sComponent == null) {
            sComponent = DaggerHealthCheckerComponent.builder()
                .healthCheckerModule(new HealthCheckerModule(mApp))
                .build();
        }
        return sComponent;
    }
    
    /**
     * Must run before checkConnectivity; until then mConnReportMgr is null and that call fails on
     * isSupported.
     */
    public void init() {
        getComponent().inject(this);
    }

    /**
     * Returns true as soon as the worker thread is started, not when the report is sent; false
     * means nothing ran because the manager reported no support.
     */
    public boolean checkConnectivity() {
        
        if (mConnReportMgr.isSupported()) {
            mHealthCheckerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Started to collect connectivity report");
                    try {
                        // Cause of the check
                        mConnReportMgr.accumulateCause(mCause);
                        
                        // Basic info
                        mConnReportMgr.accumulateBasicInfo();
                        
                        // App to NAS
                        mConnReportMgr.accumulateAppSyncNas();
                        
                        // App to cloud
                        mConnReportMgr.accumulateAppSyncCloud();
                        
                        // LAN accessibility
                        mConnReportMgr.accumulateLanAccessibility();
                        
                        // WAN accessibility
                        mConnReportMgr.accumulateWanAccessibility();
                        
                        // User states from app
                        mConnReportMgr.accumulateAppState();
                        
                        // User states from cloud
                        mConnReportMgr.accumulateCloudState();
                        
                        // User state from device
                        mConnReportMgr.accumulateNasDeviceUserState();
                        
                        // Device state from device
                        mConnReportMgr.accumulateNasDeviceState();
                        
                        // Send health check report
                        mConnReportMgr.submitReport();
                    } catch (Exception e) {
                        // An exception from any step ends the run here, so later steps and
                        // submitReport are skipped and only a warning is logged.
                        Log.w(TAG, "Failed to capture connectivity report", e);
                    }
                }
            });
            mHealthCheckerThread.start();
            return true;
        } else {
            return false;
        }
    }
}
