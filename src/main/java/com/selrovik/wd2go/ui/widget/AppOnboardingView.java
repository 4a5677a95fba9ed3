/*
 * View contract adding a callback reporting whether the app version is new.
 */
package com.selrovik.wd2go.ui.widget;

public interface AppOnboardingView extends LoadDataView {
	public abstract void onGetAppVersionCode(boolean isNewVersion);
}
