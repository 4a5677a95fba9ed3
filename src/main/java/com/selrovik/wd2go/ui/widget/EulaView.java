/*
 * View callbacks reporting whether app onboarding was shown and whether the EULA was accepted.
 */
package com.selrovik.wd2go.ui.widget;

public interface EulaView extends LoadDataView {
    public void onIsAppOnboardingShown(boolean shown);
    public void onIsEulaAccepted(boolean accepted);
}
