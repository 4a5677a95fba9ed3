/*
 * Lets listeners subscribe and unsubscribe to be told when connectivity changes.
 */
package com.selrovik.android.domain.service;

public interface EnvironmentService {

    public interface Listener {

        void onConnectivityChange();

    }

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

}
