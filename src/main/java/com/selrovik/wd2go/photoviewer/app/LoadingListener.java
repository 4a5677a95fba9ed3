/*
 * Callbacks for the start and end of a loading operation.
 */
package com.selrovik.wd2go.photoviewer.app;

public interface LoadingListener {
	void onLoadingStarted();
	void onLoadingFinished();

}
