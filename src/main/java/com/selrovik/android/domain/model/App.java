/*
 * Plain holder for two integer version codes, the current one and the previous one, each read and
 * written through its own getter and setter with no checks.
 */
package com.selrovik.android.domain.model;

public class App {
    private int currentVersionCode;
    private int previousVersionCode;

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public void setCurrentVersionCode(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }

    public int getPreviousVersionCode() {
        return previousVersionCode;
    }

    public void setPreviousVersionCode(int previousVersionCode) {
        this.previousVersionCode = previousVersionCode;
    }

}
