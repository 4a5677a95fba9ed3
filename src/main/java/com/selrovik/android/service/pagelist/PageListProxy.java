/*
 * Contract for paged loading: page size, total size, list from an offset, the bound page list, and
 * a loaded flag.
 */
package com.selrovik.android.service.pagelist;

import com.selrovik.android.service.core.ResponseException;
import com.selrovik.wd2go.pagelist.PageList;

import java.util.List;

public interface PageListProxy<E> {
    public int getPageSize();
    public int size();
    public List<E> getList(int offset) throws ResponseException;
    public void setPageList(PageList<?> pageList);
    public boolean isLoaded();
}
