package com.selrovik.wd2go.pagelist;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.util.Log;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A read-only list whose elements are fetched from a PageListProxy one page at a time. Its size is
 * the count of elements the proxy has made readable so far, raised by notificationSizeChange while
 * the proxy loads, and each change is passed on to the PageListChangeListeners. The page read last
 * is kept. clear() closes the list: it then reads as empty and its proxy may stop loading.
 */
public class PageList<E> extends AbstractList<E> implements ReleasableList<E> {
    private static final String tag = Log.getTag(PageList.class);

    private final PageListProxy<E> mProxy;
    private final List<PageListChangeListener> mListeners = new CopyOnWriteArrayList<PageListChangeListener>();
    private final AtomicInteger mSemaphore = new AtomicInteger(0);
    private final AtomicBoolean mDirty = new AtomicBoolean(false);
    private final long mCreatedTime = System.currentTimeMillis();
    private volatile int mSize;
    private volatile boolean mClosed = false;
    private int mPageIndex = -1;
    private List<E> mPage;

    public PageList(PageListProxy<E> proxy) {
        this.mProxy = proxy;
        proxy.setPageList(this);
        // Sizes reported before this list was handed to the proxy went to nobody: until the proxy
        // has loaded everything, its full pages are readable.
        int size = proxy.size();
        this.mSize = proxy.isLoaded() ? size : size / proxy.getPageSize() * proxy.getPageSize();
    }

    @Override
    public synchronized E get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size());
        }
        int pageSize = mProxy.getPageSize();
        int page = index / pageSize;
        if (page != mPageIndex) {
            try {
                mPage = mProxy.getList(page);
                mPageIndex = page;
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                return null;
            }
        }
        int offset = index % pageSize;
        return (mPage == null || offset >= mPage.size()) ? null : mPage.get(offset);
    }

    @Override
    public int size() {
        return mClosed ? 0 : mSize;
    }

    /**
     * Not synchronized, so a reader waiting for a page does not hold up the close.
     */
    @Override
    public void clear() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void notificationSizeChange(int size) {
        mSize = size;
        for (PageListChangeListener listener : mListeners) {
            listener.onSizeChanged(this, size);
        }
    }

    public void addPageListChangeListener(PageListChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removePageListChangeListener(PageListChangeListener listener) {
        mListeners.remove(listener);
    }

    public void acquire() {
        mSemaphore.incrementAndGet();
    }

    public void release() {
        mSemaphore.decrementAndGet();
    }

    public int getSemaphore() {
        return mSemaphore.get();
    }

    public boolean isDirty() {
        return mDirty.get();
    }

    public void setDirty(boolean isDirty) {
        mDirty.set(isDirty);
    }

    /**
     * Expired one day after creation, or when marked dirty, like the other cached listings.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - mCreatedTime > 86400000L || isDirty();
    }
}
