/*
 * Callbacks for showing or clearing an error and reporting validity on focus change.
 */
package com.selrovik.ui.validationedittext;

public interface ValidatorDeliver {
    void showError(String aMsg);
    void resetError();
    void onFocusChange(boolean isValid);
}
