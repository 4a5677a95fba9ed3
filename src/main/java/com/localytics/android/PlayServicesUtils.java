package com.localytics.android;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;

/**
 * Various utility methods for interacting with Play Services.
 */
class PlayServicesUtils
{
    /**
     * Set once when the class loads and never changed afterwards, so a library added later in the
     * process is not noticed.
     */
    private static final boolean GCM_IN_CLASSPATH;
    private static final boolean FCM_IN_CLASSPATH;
    private static final boolean LOCATION_IN_CLASSPATH;
    private static final boolean ADVERTISING_IN_CLASSPATH;

    /**
     * Each probe catches Throwable, so missing classes and linkage errors both leave the flag
     * false instead of failing class loading.
     */
    static
    {
        boolean foundGcm = false;
        try
        {
            // Class.forName also initializes the probed class, so its static initializers run
            // here.
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            foundGcm = true;
        }
        catch (final Throwable ignored)
        {
        }
        GCM_IN_CLASSPATH = foundGcm;

        boolean foundFcm = false;
        try
        {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            foundFcm = true;
        }
        catch (final Throwable ignored)
        {
        }
        FCM_IN_CLASSPATH = foundFcm;

        boolean foundLocation = false;
        try
        {
            Class.forName("com.google.android.gms.location.LocationServices");
            foundLocation = true;
        }
        catch (final Throwable ignored)
        {
        }
        LOCATION_IN_CLASSPATH = foundLocation;

        boolean foundAdvertising = false;
        try
        {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            foundAdvertising = true;
        }
        catch (final Throwable ignored)
        {
        }
        ADVERTISING_IN_CLASSPATH = foundAdvertising;
    }

    /**
     * Returns true if the Play Services location library is available.
     */
    static boolean isLocationAvailable()
    {
        return LOCATION_IN_CLASSPATH;
    }

    /**
     * Returns true if GCM library available.
     */
    static boolean isGCMAvailable()
    {
        return GCM_IN_CLASSPATH;
    }

    /**
     * Returns true if FCM library available.
     */
    static boolean isFCMAvailable()
    {
        return FCM_IN_CLASSPATH;
    }

    /**
     * Returns true if Advertising library available.
     */
    static boolean isAdvertisingAvailable()
    {
        return ADVERTISING_IN_CLASSPATH;
    }

    /**
     * Schedules the task using Play Services if Play Services is available and the BackgroundService is enabled. Otherwise, an error
     * is logged.
     * <p/>
     * The service class, or a subclass of it, must be defined in the manifest.
     *
     * @param context              The context to use.
     * @param serviceClass         The task service class.
     * @param tag                  The GCMTask tag
     * @param networkType     One of NETWORK_STATE_CONNECTED or NETWORK_STATE_UNMETERED (connected to wifi) or NETWORK_STATE_NONE.
     * @param bundle the extra data to schedule
     */
    static void scheduleBackgroundTask(@NonNull final Context context,
                                       @NonNull final Class<? extends GcmTaskService> serviceClass,
                                       final String tag,
                                       final int networkType,
                                       final Bundle bundle)
    {
        final boolean gcmAvailable = PlayServicesUtils.canUseGCMNetworkManager(context);
        final boolean backgroundEnabled = LocalyticsConfiguration.getInstance().isBackgroundServiceEnabled();

        // Short-circuit order: the manifest is checked only when GCM is usable, and the background
        // setting is consulted last.
        if (gcmAvailable && PlayServicesUtils.isServiceInManifest(context, serviceClass) && backgroundEnabled)
        {
            // Window is 0 to 30 seconds. setUpdateCurrent(true) replaces a pending task with the
            // same tag rather than queueing a duplicate.
            final OneoffTask oneoffTask = new OneoffTask.Builder()
                    .setService(serviceClass)
                    .setExecutionWindow(0, 30L)
                    .setTag(tag)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(networkType)
                    .setRequiresCharging(false)
                    .setExtras(bundle)
                    .build();

            GcmNetworkManager.getInstance(context).schedule(oneoffTask);
        }
        else
        {
            // Only the first failing cause is reported, in order: GCM unavailable, background
            // disabled, then manifest. If both the setting and the manifest entry are missing,
            // only the setting is named.
            final String message = String.format("Unable to schedule task %s. Task failed due to %s",
                    tag,
                    gcmAvailable ? (backgroundEnabled ? "Service not found in manifest" : "BackgroundService not enabled in localytics.xml") : "GCM not imported or unavailable on this device."
            );

            Localytics.Log.e(message);
        }
    }


    /**
     * Cancels the task using Play Services if Play Services is available and the BackgroundService is enabled
     *
     * @param context              The context to use.
     * @param tag The GCMTask tag
     * @param serviceClass         The task service class.
     */
    static void cancelBackgroundTask(@NonNull final Context context, final String tag, @NonNull final Class<? extends GcmTaskService> serviceClass)
    {
        final boolean backgroundEnabled = LocalyticsConfiguration.getInstance().isBackgroundServiceEnabled();

        // Same three conditions as scheduling, but a failed cancel is silent, with nothing logged.
        if(PlayServicesUtils.canUseGCMNetworkManager(context) && PlayServicesUtils.isServiceInManifest(context, serviceClass) && backgroundEnabled)
        {
            GcmNetworkManager.getInstance(context).cancelTask(tag, serviceClass);
        }
    }

    /**
     * @return True if GCM library available and mobile device has the correct version of Play Services.
     */
    private static boolean canUseGCMNetworkManager(Context context)
    {
        // The device check runs only when the GCM classes were found at class load.
        return isGCMAvailable() && PlayServicesUtils.isPlayServicesAvailableOnDevice(context);
    }

    /**
     * @param context The context used to get GooglePlayServices availability.
     *
     * @return True if the mobile device has the correct version of Play Services.
     */
    private static boolean isPlayServicesAvailableOnDevice(Context context) {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * This should be true if the service is in the manifest or is subclassed in the manifest.
     * <p/>
     * Checks for the subclassed service in the manifest for the given service class
     *
     * @param context              The context to use when getting package name.
     * @param serviceClass         The service class to check manifest for
     *
     * @return True if service in manifest or subclass is in manifest, false otherwise.
     */
    private static boolean isServiceInManifest(@NonNull final Context context, @NonNull Class serviceClass)
    {
        // The canonical name is passed, so a nested class is named with dots rather than '$'.
        final String serviceClassName = serviceClass.getCanonicalName();

        // An exact manifest entry is tried first, and a declared subclass is accepted as well.
        return ManifestUtil.isServiceInManifest(context, serviceClassName) || ManifestUtil.isServiceSubclassedInManifest(context, serviceClassName);
    }
}
