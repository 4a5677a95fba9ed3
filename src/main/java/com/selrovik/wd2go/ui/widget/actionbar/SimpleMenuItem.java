/*
 * Value holder implementing MenuItem: setters store into fields and return this for chaining, and
 * getters read them back. Every part needing a menu, resources or an action-view framework is a
 * no-op or a fixed answer: group 0, no submenu, no provider, no expansion. Id and order are final;
 * the rest can change.
 */
package com.selrovik.wd2go.ui.widget.actionbar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A plain MenuItem that holds its values, for menus the app draws itself (popup menus); clicking
 * one is handed on as this item.
 */
public class SimpleMenuItem implements MenuItem {

    /**
     * Fixed at construction; no setter changes these.
     */
    private final int mId;
    private final int mOrder;
    /**
     * Null until given. getTitleCondensed falls back to it when no condensed title is set.
     */
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private Drawable mIconDrawable;
    private Intent mIntent;
    /**
     * Char 0 until a shortcut setter runs; setShortcut sets both shortcuts at once.
     */
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    /**
     * Items start visible and enabled, while checkable and checked start false.
     */
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private View mActionView;
    private OnMenuItemClickListener mClickListener;

    /**
     * @param menu the menu holding the item; null for an item standing alone (the only use here)
     */
    public SimpleMenuItem(Menu menu, int id, int order, CharSequence title) {
        // The menu argument is not kept, so the item has no link back to any menu.
        mId = id;
        mOrder = order;
        mTitle = title;
    }

    @Override
    public int getItemId() {
        return mId;
    }

    @Override
    public int getGroupId() {
        // Always 0, as no group is ever stored.
        return 0;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // A resource title needs a context, which an item standing alone does not have.
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Example: title "Delete file" with no condensed title returns "Delete file"; after
        // setTitleCondensed("Del") it returns "Del".
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIconDrawable = icon;
        return this;
    }

    /**
     * The resource id is ignored, like setTitle(int), so the icon stays as it was; only a Drawable
     * sets one.
     */
    @Override
    public MenuItem setIcon(int iconResId) {
        return this;
    }

    @Override
    public Drawable getIcon() {
        return mIconDrawable;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Stored even when the item is not checkable; nothing ties the two flags together.
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * No submenu is ever held, so these report none.
     */
    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        mClickListener = menuItemClickListener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * Show-as-action flags are dropped; nothing here places the item in an action bar.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        mActionView = view;
        return this;
    }

    /**
     * A layout id is ignored; only a View given to setActionView(View) is kept and returned.
     */
    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    /**
     * No action view can be expanded here, so expand, collapse and the state query all report
     * false.
     */
    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
