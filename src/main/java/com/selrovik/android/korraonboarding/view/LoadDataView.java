/*
 * Minimal screen contract: toggle a loading indicator and report an error message.
 */
package com.selrovik.android.korraonboarding.view;

public interface LoadDataView {
    void showLoading();
    void hideLoading();
    void showError(String message);
}
