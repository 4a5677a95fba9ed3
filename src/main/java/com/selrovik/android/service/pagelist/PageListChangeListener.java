/*
 * Callback that receives a page list together with its new size.
 */
package com.selrovik.android.service.pagelist;

import com.selrovik.wd2go.pagelist.PageList;

public interface PageListChangeListener {
    public void onSizeChanged(PageList<?> pageList, int newSize);
}
