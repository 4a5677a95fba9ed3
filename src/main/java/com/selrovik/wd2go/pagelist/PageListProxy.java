package com.selrovik.wd2go.pagelist;

import com.selrovik.wd2go.ResponseException;

import java.util.List;

/**
 * Supplies a PageList's content one page at a time. getList reports a failed load by throwing
 * ResponseException.
 */
public interface PageListProxy<E> {

    /**
     * Gets the Page List.
     *
     * @param page index
     * @return the list of page
     */
    List<E> getList(int page) throws ResponseException;

    /**
     * Gets the number of elements per pagelist page.
     * @return page size
     */
    int getPageSize();
    
    int size();
    
    boolean isLoaded();
    
    /**
     * The pagelist has changed.
     *
     * @param pl The new page list.
     */
    void setPageList(PageList<?> pl);
}
