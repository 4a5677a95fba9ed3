package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu under an anchor view listing the visible items. A click on an item is handed to
 * the activity's onOptionsItemSelected; an item with sub items opens the sort menu instead. A
 * selectable menu (a filter) remembers and marks the chosen item.
 */
public class MenuPopupHelper implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private static final int MENU_WIDTH_DP = 240;

    private final Activity mActivity;
    private final View mAnchor;
    private final DummyMenuItem[] mItems;
    private final boolean mSelectable;
    private final int mDefaultIndex;
    private int mSelectIndex;
    private MenuPopupHelper mSortMenu;
    private ListPopupWindow mPopup;
    private final List<DummyMenuItem> mShownItems = new ArrayList<DummyMenuItem>();

    /**
     * A menu of actions; nothing is marked as chosen.
     */
    public MenuPopupHelper(Activity activity, View anchor, DummyMenuItem[] items, int defaultIndex) {
        this(activity, anchor, items, false, defaultIndex);
    }

    /**
     * @param selectable   true for a filter menu that marks the chosen item
     * @param defaultIndex the index of the item chosen at first and after resetSelectId
     */
    public MenuPopupHelper(Activity activity, View anchor, DummyMenuItem[] items, boolean selectable, int defaultIndex) {
        mActivity = activity;
        mAnchor = anchor;
        mItems = items;
        mSelectable = selectable;
        mDefaultIndex = defaultIndex;
        mSelectIndex = defaultIndex;
    }

    /** The menu opened by an item that has sub items. */
    public void setSortMenu(MenuPopupHelper sortMenu) {
        mSortMenu = sortMenu;
    }

    /** The id of the chosen item, or 0 when none is. */
    public int getSelectId() {
        return mSelectIndex >= 0 && mSelectIndex < mItems.length ? mItems[mSelectIndex].id : 0;
    }

    public CharSequence getCurrentMenuTitle() {
        return mSelectIndex >= 0 && mSelectIndex < mItems.length ? mItems[mSelectIndex].title : "";
    }

    public void resetSelectId() {
        mSelectIndex = mDefaultIndex;
    }

    public boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    public void show() {
        show(false);
    }

    /**
     * Shows the menu (again, if it is showing, so it follows the anchor's new place).
     */
    public void show(boolean animate) {
        dismiss();
        mShownItems.clear();
        for (DummyMenuItem item : mItems) {
            if (item != null && item.isVisible()) {
                mShownItems.add(item);
            }
        }
        if (mShownItems.isEmpty() || mAnchor == null || mAnchor.getWindowToken() == null) {
            return;
        }
        mPopup = new ListPopupWindow(mActivity);
        mPopup.setAnchorView(mAnchor);
        mPopup.setModal(true);
        mPopup.setWidth((int) (MENU_WIDTH_DP * mActivity.getResources().getDisplayMetrics().density));
        mPopup.setDropDownGravity(Gravity.END);
        mPopup.setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
        mPopup.setAdapter(new MenuAdapter());
        mPopup.setOnItemClickListener(this);
        mPopup.setOnDismissListener(this);
        mPopup.show();
    }

    public void dismiss() {
        if (mPopup != null) {
            ListPopupWindow popup = mPopup;
            mPopup = null;
            popup.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        mPopup = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DummyMenuItem item = mShownItems.get(position);
        dismiss();
        if (item.hasSubItems() && mSortMenu != null) {
            mSortMenu.show(true);
            return;
        }
        if (mSelectable) {
            for (int i = 0; i < mItems.length; i++) {
                if (mItems[i] == item) {
                    mSelectIndex = i;
                }
            }
        }
        mActivity.onOptionsItemSelected(item.getMenuItem());
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mShownItems.size();
        }

        @Override
        public DummyMenuItem getItem(int position) {
            return mShownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DummyMenuItem item = getItem(position);
            boolean chosen = mSelectable && mSelectIndex >= 0 && mSelectIndex < mItems.length && mItems[mSelectIndex] == item;
            TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(
                    mSelectable ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1,
                    parent, false));
            view.setText(item.title);
            if (item.isIconVisible()) {
                int icon = chosen && item.iconChooseId != -1 ? item.iconChooseId : item.iconId;
                view.setCompoundDrawablesWithIntrinsicBounds(icon != -1 ? icon : 0, 0, 0, 0);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (view instanceof CheckedTextView) {
                ((CheckedTextView) view).setChecked(chosen);
            }
            return view;
        }
    }
}
