/*
 * Plain holder for a menu entry. It carries an id and title, normal and chosen icon resource ids
 * (-1 when a constructor leaves them unset), two visibility flags and optional sub-entries.
 * getMenuItem() turns it into a SimpleMenuItem that carries only the id and title.
 */
package com.selrovik.wd2go.ui.widget;

import android.view.MenuItem;

import com.selrovik.wd2go.ui.widget.actionbar.SimpleMenuItem;

public class DummyMenuItem {
    public int iconId = -1;
    public int iconChooseId = -1;
    public int id;
    public String title;

    public boolean hasSubItems;
    public DummyMenuItem[] subItems;
    public boolean mIsVisible = true;

    public DummyMenuItem(int id, int iconId, int iconChooseId, String title) {
        this.id = id;
        this.title = title;
        this.iconId = iconId;
        this.iconChooseId = iconChooseId;
    }

    public DummyMenuItem(int id, int iconId, String title) {
        this.id = id;
        this.title = title;
        this.iconId = iconId;
    }

    public DummyMenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }


    public boolean hasSubItems() {
        return hasSubItems;
    }

    /**
     * Marks sub-items present even when the array is null or empty, so hasSubItems() alone does
     * not guarantee a non-empty getSubMenu().
     */
    public void setSubItems(DummyMenuItem[] subItems) {
        this.hasSubItems = true;
        this.subItems = subItems;
    }

    public DummyMenuItem[] getSubMenu() {
        return subItems;
    }

    public MenuItem getMenuItem() {
        return new SimpleMenuItem(null, id, 0, title);
    }

    /**
     * Kept separately from mIsVisible and false by default.
     */
    private boolean isIconVisible = false;

    public boolean isIconVisible() {
        return isIconVisible;
    }

    public void setIconVisible(boolean isIconVisible) {
        this.isIconVisible = isIconVisible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
