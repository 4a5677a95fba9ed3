package com.selrovik.wd2go.pagelist;

/**
 * The list is passed along with the count, so a single listener can serve several lists.
 */
public interface PageListChangeListener {

    /**
     * Called when the size of the list has changed. The caller may want to update gui
     * accordingly.
     *
     * @param list  the current list.
     * @param count  the new size of the list.
     */
    void onSizeChanged(PageList<?> list, int count);
}
