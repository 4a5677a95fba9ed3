/*
 * Stand-in for android.support.v7.media.MediaRouter of the support library's mediarouter-v7, which
 * no registry here serves. It knows the routes that the stand-in cast receivers
 * (com.selrovik.stub.cast.CastReceiver) put on the network with addRoute/removeRoute, and tells the
 * callbacks that asked for discovery. Every route here is a cast route, so it matches any selector.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<Callback> mDiscoveryCallbacks = new ArrayList<Callback>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * With discovery requested, the routes already on the network are found at once and later ones
     * as they come.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) == 0 || mDiscoveryCallbacks.contains(callback)) {
            return;
        }
        mDiscoveryCallbacks.add(callback);
        for (RouteInfo route : new ArrayList<RouteInfo>(mRoutes)) {
            callback.onRouteAdded(this, route);
        }
    }

    public void removeCallback(Callback callback) {
        mDiscoveryCallbacks.remove(callback);
    }

    /** Stand-in only: a receiver appears on the network. */
    public void addRoute(RouteInfo route) {
        mRoutes.add(route);
        for (Callback callback : new ArrayList<Callback>(mDiscoveryCallbacks)) {
            callback.onRouteAdded(this, route);
        }
    }

    /** Stand-in only: a receiver leaves the network. */
    public void removeRoute(RouteInfo route) {
        if (mRoutes.remove(route)) {
            for (Callback callback : new ArrayList<Callback>(mDiscoveryCallbacks)) {
                callback.onRouteRemoved(this, route);
            }
        }
    }

    public static final class RouteInfo {
        private final Bundle mExtras;

        public RouteInfo(Bundle extras) {
            mExtras = extras;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
