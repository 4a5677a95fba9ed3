/*
 * Shows an AlertDialog list of text rows, each with an optional left icon, and reports the chosen
 * row's action tag to an OnIconContextMenuClickListener. Callers add items, which go into the
 * adapter, and then call createMenu. Selection runs through the click listener each row view
 * installs in getView, not through the dialog's own item callback. A row click and a dialog cancel
 * both run cleanup, which asks the owning MyDeviceActivity to dismiss its icon and upload context
 * menus. The dialog is not dismissed directly here.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
	/**
	 * Passed to setMinHeight as raw pixels, without dip conversion.
	 */
	private static final int LIST_PREFERED_HEIGHT = 65;

	private IconMenuAdapter mIconMenuAdapter = null;

	private MyDeviceActivity mParentActivity = null;
	private Resources mResources = null;
	private OnIconContextMenuClickListener mOnClickListener = null;
	

	public interface OnIconContextMenuClickListener {
		public void onClick(int menuId);
	}

	public IconContextMenu(MyDeviceActivity parent) {
		mParentActivity = parent;
		mResources = parent.getResources();
		// mResources must be set before any item is built, because the item constructors read it.
		mIconMenuAdapter = new IconMenuAdapter(mParentActivity);
	}

	public void addItem(CharSequence title, int imageResourceID, int actionTag) {
		mIconMenuAdapter.addItem(new IconContextMenuItem(title, imageResourceID, actionTag));
	}

	public void addItem(int titleID, int imageResourceID, int actionTag) {
		mIconMenuAdapter.addItem(new IconContextMenuItem(titleID, imageResourceID, actionTag));
	}

	public void setOnClickListener(OnIconContextMenuClickListener listener) {
		mOnClickListener = listener;
	}

	public Dialog createMenu(String menuTitle) {
		
		// A null title falls back to the menu_title string, the same string the no-argument
		// overload passes.
		String title = menuTitle == null ? mResources.getString(R.string.menu_title) : menuTitle;

		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);

		builder.setTitle(title);
		// This callback is empty; each row's own click listener drives selection and cleanup.
		builder.setAdapter(mIconMenuAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		
		builder.setInverseBackgroundForced(true);

		AlertDialog menu = builder.create();
		
		// Touching outside cancels the dialog, which reaches onCancel and so cleanup.
		menu.setCanceledOnTouchOutside(true);
		menu.setOnCancelListener(this);
		menu.setOnDismissListener(this);

		return menu;
	}

	public Dialog createMenu() {		
		return createMenu(mResources.getString(R.string.menu_title));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {		
	}

	/**
	 * Both activity dismiss methods are called on every cleanup, whichever menu is showing.
	 */
	private void cleanup() {
		mParentActivity.dismissIconContextMenu();
		mParentActivity.dismissUploadContextMenu();
	}
	
	protected class IconMenuAdapter extends BaseAdapter {

		private Context context = null;

		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

		public IconMenuAdapter(Context context) {
			this.context = context;
		}

		public void addItem(IconContextMenuItem menuItem) {
			mItems.add(menuItem);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			// The item id is the caller's action tag, not the list position.
			return item.actionTag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IconContextMenuItem item = (IconContextMenuItem) getItem(position);

			TextView temp;

			// A new row is styled only when there is no recycled view; a recycled TextView keeps
			// its styling, and only its tag, text, icon and click listener are reset below.
			if (convertView == null) {
				temp = new TextView(context);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				temp.setLayoutParams(param);
				// Horizontal padding is 15dip converted to pixels, while vertical padding is 15
				// raw pixels.
				temp.setPadding((int) toPixel(15), 15, (int) toPixel(15), 15);
				temp.setGravity(Gravity.CENTER_VERTICAL);

				// get Theme's attribute
				Resources.Theme th = context.getTheme();
				TypedValue tv = new TypedValue();

				// The large inverse text appearance is applied only when the current theme
				// resolves that attribute.
				if (th.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv, true))
					temp.setTextAppearance(context, tv.resourceId);

				temp.setMinHeight(LIST_PREFERED_HEIGHT);
				temp.setCompoundDrawablePadding((int) toPixel(15));
				
				temp.setBackgroundResource(R.layout.listview_item_selector);
			} else {
				temp = (TextView) convertView;
			}

			temp.setTag(item);
			temp.setText(item.text);
			temp.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			
			// Without an icon, the left padding drops to 15 raw pixels.
			if (item.icon == null) {
				temp.setPadding(15, 15, (int) toPixel(15), 15);
			}
			
			temp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menus are dismissed before the listener receives the tag, and a missing
					// listener just skips the callback.
					cleanup();
					if (mOnClickListener != null) {
						mOnClickListener.onClick(item.actionTag);
					}
				}
			});
			
			return temp;
		}

		private float toPixel(int dip) {
			// Converts dip to pixels using the display density, for example 15dip at density 2.0
			// gives 30.0 pixels.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mResources.getDisplayMetrics());
		}
	}

	protected class IconContextMenuItem {

		public final CharSequence text;
		public final Drawable icon;
		public final int actionTag;

		public IconContextMenuItem(int textID, int imageResourceID, int actionTag) {
			this.text = mResources.getString(textID);

			// An imageResourceID of -1 means no icon, which leaves icon null and gives the row its
			// reduced left padding.
			if (imageResourceID != -1)
				this.icon = mResources.getDrawable(imageResourceID);
			else
				this.icon = null;

			this.actionTag = actionTag;
		}

		public IconContextMenuItem(CharSequence title, int imageResourceID, int actionTag) {
			this.text = title;

			if (imageResourceID != -1)
				this.icon = mResources.getDrawable(imageResourceID);
			else
				this.icon = null;

			this.actionTag = actionTag;
		}
	}
}
