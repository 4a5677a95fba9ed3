/*
 * Extends the chips recipient field so that finishing an entry moves focus to a view set by the
 * caller, and shows the suggestion dropdown without dividers or a vertical scroll bar. The nested
 * adapter sets the top line of the first row and the bottom line of the last row to the list
 * divider height, framing the list of suggestions.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selrovik.ui.chips.BaseRecipientAdapter;
import com.selrovik.ui.chips.DropdownChipLayouter;
import com.selrovik.ui.chips.RecipientEditTextView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

public class CustomRecipientEditTextView extends RecipientEditTextView {
	private static final String TAG = Log.getTag(CustomRecipientEditTextView.class);
	
	private View mNextFocusView;
	private int mWidth;

	public CustomRecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDropdownChipLayouter(DropdownChipLayouter dropdownChipLayouter) {
		super.setDropdownChipLayouter(dropdownChipLayouter);
    }
	
    /**
     * If the next view is an EditText with text, the cursor moves to its end before focusing.
     * Returns false when no next view is set, otherwise whatever requestFocus returns.
     */
    @Override
    public boolean focusNextEditor() {
        if (mNextFocusView != null) {	
        	if (mNextFocusView instanceof EditText) {
        		EditText editText = (EditText)mNextFocusView;
        		CharSequence content = editText.getText();
        		if (content != null && content.toString().length() > 0) {
        			editText.setSelection(content.toString().length());
        		}
        	}
        	return mNextFocusView.requestFocus();
        }
        return false;
    }
    
    @Override
    public void showDropDown() {
        // Styling runs after the popup is shown because the popup builds its ListView then; the
        // null check covers a popup with no list.
        super.showDropDown();
        ListView listView = getPopupWindow().getListView();
        if (listView != null) {
            listView.setDivider(null);
            listView.setVerticalScrollBarEnabled(false);
        }
    }
    
    public void setNextFocusView(View nextFocusView) {
        mNextFocusView = nextFocusView;
    }

    public void setWidth(int width) {
    	mWidth = width;
    }
	
    public static class EmailRecipientAdapter extends BaseRecipientAdapter {
    	
    	public EmailRecipientAdapter(int layoutId, Context context) {
			super(layoutId, context);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = null;
			retView = super.getView(position, convertView, parent);
			try {
				View topLine = retView.findViewById(R.id.top_line);
				View bottomLine = retView.findViewById(R.id.bottom_line);

				// With a single suggestion both checks apply to the same row, since position 0 is
				// also getCount() - 1.
				if (position == 0 && topLine != null) {
					ViewGroup.LayoutParams lp = topLine.getLayoutParams(); 
					lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
					topLine.setLayoutParams(lp);
				} 
				if (position == (getCount() - 1) && bottomLine != null) {
					ViewGroup.LayoutParams lp = bottomLine.getLayoutParams(); 
					lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
					bottomLine.setLayoutParams(lp);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "getView()", e);
			}
				
			return retView;
		}
	}
}
