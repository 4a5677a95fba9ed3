/*
 * Lifecycle hooks a screen forwards to its presenter: resume, pause and destroy.
 */
package com.selrovik.android.korraonboarding.presenter;

public interface Presenter {
       void resume();
       void pause();
       void destroy();
}
