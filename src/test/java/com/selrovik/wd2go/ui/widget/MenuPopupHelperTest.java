/*
 * Tests the popup menu helper on a bare activity that records the id of every item passed to
 * onOptionsItemSelected. Each popup test sets a plain view as the activity's content to use as the
 * anchor, and idles the main looper before showing the popup. The first test checks that the
 * selection starts at the index given to the constructor, follows a click, reaches the activity
 * and returns to that index on reset. The second checks that a reused row loses the icon of the
 * item it showed before. The third only builds a busy file row.
 */
package com.selrovik.wd2go.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuPopupHelperTest {

    /**
     * Public and static so Robolectric can create it.
     */
    public static class MenuActivity extends Activity {
        /**
         * Item ids in the order the menu delivered them.
         */
        final List<Integer> selected = new ArrayList<>();

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            selected.add(item.getItemId());
            return true;
        }
    }

    @Test
    public void filterMenuRemembersTheChosenItemAndHandsItToTheActivity() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        // Runs pending main-thread work from setup and setContentView before the popup uses the
        // anchor.
        shadowOf(Looper.getMainLooper()).idle();
        DummyMenuItem[] items = {new DummyMenuItem(11, "Date"), new DummyMenuItem(12, "Folder"),
                new DummyMenuItem(13, "All")};
        // A hidden item gets no row, so the rows after it move up one position.
        items[1].setVisible(false);
        // The last argument is an index into items: items[2] is "All", id 13.
        MenuPopupHelper menu = new MenuPopupHelper(activity, anchor, items, true, 2);
        assertEquals(13, menu.getSelectId());

        menu.show(false);
        assertTrue(menu.isShowing());
        // Row 0 is "Date"; the hidden "Folder" is not listed.
        menu.onItemClick(null, null, 0, 0);
        assertFalse(menu.isShowing());
        // Row 0 maps to items[0], id 11, because the hidden item is skipped.
        assertEquals(11, menu.getSelectId());
        assertEquals("Date", menu.getCurrentMenuTitle());
        assertEquals(11, (int) activity.selected.get(0));

        menu.resetSelectId();
        // Reset goes back to the constructor's index 2, id 13, not to the last clicked item.
        assertEquals(13, menu.getSelectId());
    }

    @Test
    public void aReusedRowForAnItemWithoutIconShowsNoIcon() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        DummyMenuItem sort = new DummyMenuItem(21, android.R.drawable.ic_menu_sort_by_size, "Sort");
        sort.setIconVisible(true);
        MenuPopupHelper menu = new MenuPopupHelper(activity, anchor,
                new DummyMenuItem[]{sort, new DummyMenuItem(22, "Refresh")}, 0);
        menu.show(false);
        ListView list = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
        ListAdapter adapter = list.getAdapter();
        // With no view to reuse, a new row is built, and the sort item's icon appears as its left
        // drawable.
        TextView row = (TextView) adapter.getView(0, null, list);
        assertNotNull(row.getCompoundDrawables()[0]);
        // Passing the first row back as the view to reuse imitates ListView recycling; Refresh has
        // no icon, so the left drawable must be cleared.
        row = (TextView) adapter.getView(1, row, list);
        assertNull(row.getCompoundDrawables()[0]);
    }

    @Test
    public void busyFileRowIsBuiltWithoutCrashing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileItemView row = new FileItemView(activity, true, true);
        assertEquals(1, row.getChildCount());
    }
}
