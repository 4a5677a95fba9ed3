/*
 * A broadcast receiver passes each received intent on to every subscribed listener and drops the
 * Context. Listeners live in a lazily created HashSet, so subscribing the same listener twice
 * keeps one entry and delivery order is unspecified.
 */
package com.selrovik.android.environment.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link BroadcastReceiver} that forwards received intents to its subscribed listeners.
 */

public class LocalReceiver extends BroadcastReceiver {

	// LocalReceiver.Listener interface
	public interface Listener {
		void onReceive(Intent intent);
	}

	private Set<Listener> mListeners;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Before the first subscribe the set is still null, so incoming intents are ignored.
		if (mListeners != null && !mListeners.isEmpty()) {
			for (final Listener listener : mListeners) {
				listener.onReceive(intent);
			}
		}
	}

	public void subscribe(Listener listener) {
		getListeners().add(listener);
	}

	private Set<Listener> getListeners() {
		if (mListeners == null) {
			mListeners = new HashSet<>();
		}
		return mListeners;
	}
	
}
