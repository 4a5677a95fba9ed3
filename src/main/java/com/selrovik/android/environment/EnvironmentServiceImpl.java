/*
 * Relays local connectivity-change broadcasts to subscribed listeners. The constructor injects the
 * LocalReceiver through a lazily built component and only then registers it, because init uses the
 * injected field; the receiver in turn calls onReceive on this object. Listeners live in a lazily
 * created HashSet, so subscribing the same listener twice has no effect and the order of
 * notification is not defined.
 */
package com.selrovik.android.environment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selrovik.android.domain.internal.di.HasComponent;
import com.selrovik.android.domain.service.EnvironmentService;
import com.selrovik.android.environment.internal.di.components.DaggerEnvironmentComponent;
import com.selrovik.android.environment.internal.di.components.EnvironmentComponent;
import com.selrovik.android.environment.internal.di.modules.EnvironmentModule;
import com.selrovik.android.environment.receiver.LocalReceiver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Implementation of {@link EnvironmentService}.
 *
 */
public class EnvironmentServiceImpl implements HasComponent<EnvironmentComponent>, EnvironmentService, LocalReceiver.Listener {

    @Inject protected LocalReceiver mLocalBroadcastReceiver;

    private Set<EnvironmentService.Listener> mListenerSet;
    private EnvironmentComponent mComponent;

    public EnvironmentServiceImpl(Context context) {
        // Must run before init, which dereferences mLocalBroadcastReceiver.
        getComponent().inject(this);
        init(context);
    }

    @Override
    public EnvironmentComponent getComponent() {
        // Built on first use and cached, so later calls return the same component.
        if (mComponent == null) {
            mComponent = DaggerEnvironmentComponent.builder().environmentModule(new EnvironmentModule()).build();
        }
        return mComponent;
    }

    private void init(Context context) {
        mLocalBroadcastReceiver.subscribe(this);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mLocalBroadcastReceiver, new IntentFilter("connectivity-change"));
    }

    @Override
    public void subscribe(EnvironmentService.Listener listener) {
        getListenerSet().add(listener);
    }

    @Override
    public void unsubscribe(EnvironmentService.Listener listener) {
        getListenerSet().remove(listener);
    }

    @Override
    public void onReceive(Intent intent) {
        // Before any subscribe the set may still be null, so return before iterating.
        if (mListenerSet == null || mListenerSet.isEmpty()) {
            return;
        }

        for (EnvironmentService.Listener listener : mListenerSet) {
            // Only intents with the connectivity-change action notify; each listener is called
            // once per such intent.
            if ("connectivity-change".equals(intent.getAction())) {
                listener.onConnectivityChange();
            }
        }
    }

    public void connectToWifiNetwork(Map<String, String> info) {

    }

    private Set<EnvironmentService.Listener> getListenerSet() {
        if (mListenerSet == null) {
            mListenerSet = new HashSet<>();
        }
        return mListenerSet;
    }

}
