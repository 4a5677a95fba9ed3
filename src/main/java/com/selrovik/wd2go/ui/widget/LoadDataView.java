/*
 * Contract for a view that shows or hides loading and reports errors.
 */
package com.selrovik.wd2go.ui.widget;

public interface LoadDataView {
	public void showLoading();

	public void hideLoading();

	public void showError(String message);
}
