/*
 * Holds two independent flags, both false by default: whether the app's EULA was accepted and
 * whether onboarding was shown; it only stores them and does not save them anywhere itself.
 */
package com.selrovik.android.domain.model;

public class SingleTimeEvent {

    private boolean appEulaAccepted;

    private boolean appOnboardingShown;

    public boolean isAppEulaAccepted() {
        return appEulaAccepted;
    }

    public void setAppEulaAccepted(boolean appEulaAccepted) {
        this.appEulaAccepted = appEulaAccepted;
    }

    public boolean isAppOnboardingShown() {
        return appOnboardingShown;
    }

    public void setAppOnboardingShown(boolean appOnboardingShown) {
        this.appOnboardingShown = appOnboardingShown;
    }
}
