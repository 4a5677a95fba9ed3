/*
 * Checks PageList over a stub PageListProxy of five strings in pages of two. It covers the size
 * visible before the last page is announced, fetching pages on demand, growing through
 * notificationSizeChange with a listener call, and clear, which closes and empties the list.
 */
package com.selrovik.wd2go.pagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageListTest {

    /** Five entries in pages of two; all five are parsed, but only two pages are written yet. */
    private static class Proxy implements PageListProxy<String> {
        final List<String> mItems = Arrays.asList("a", "b", "c", "d", "e");
        final List<Integer> mRequested = new ArrayList<Integer>();

        public List<String> getList(int page) {
            mRequested.add(page);
            // Page p covers indices 2p and 2p+1, clipped at five: page 1 gives "c" and "d", and
            // page 2 gives only "e".
            return mItems.subList(page * 2, Math.min(mItems.size(), page * 2 + 2));
        }

        public int getPageSize() {
            return 2;
        }

        public int size() {
            return 5;
        }

        public boolean isLoaded() {
            return false;
        }

        public void setPageList(PageList<?> pl) {
        }
    }

    @Test
    public void readsPageByPageAndGrowsAsThePagesComeIn() {
        Proxy proxy = new Proxy();
        PageList<String> list = new PageList<String>(proxy);
        final int[] reported = {0};
        list.addPageListChangeListener(new PageListChangeListener() {
            public void onSizeChanged(PageList<?> pl, int count) {
                reported[0] = count;
            }
        });

        // The list reports 4, which is two pages of two, not the proxy's size of 5.
        assertEquals(4, list.size());
        assertEquals("d", list.get(3));
        assertEquals("c", list.get(2));
        // Indices 3 and 2 both fall in page 1, so a single recorded request shows the page is
        // fetched once and reused.
        assertEquals(Arrays.asList(1), proxy.mRequested);

        // Announcing 5 reaches the listener with that count and makes index 4 readable.
        list.notificationSizeChange(5);
        assertEquals(5, reported[0]);
        assertEquals("e", list.get(4));

        list.clear();
        assertTrue(list.isClosed());
        assertEquals(0, list.size());
    }
}
