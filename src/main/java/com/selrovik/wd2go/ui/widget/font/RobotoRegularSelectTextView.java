/*
 * Text view with a regular Roboto typeface from assets and two color schemes that callers switch
 * with setTextColor(boolean). Both schemes use the same first color while pressed and enabled.
 * They differ in the default color: the normal scheme uses a fixed literal, and the selected
 * scheme uses mUpColor, which is resolved from a color resource during construction.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.R;

public class RobotoRegularSelectTextView extends TextView {

    public RobotoRegularSelectTextView(Context context) {
        super(context);
        style(context);
    }

    public RobotoRegularSelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        style(context);
    }

    public RobotoRegularSelectTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        style(context);
    }

    /**
     * Default-state color for the selected scheme, set in style; getSelectedColor depends on it
     * being set first.
     */
    private int mUpColor;

    private void style(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        // The normal scheme does not read mUpColor, so applying it before mUpColor is resolved is
        // harmless.
        setTextColor(getNormalColor());

        // The literal is a fallback kept when the context or its resources are null; otherwise the
        // resource color on the next lines replaces it.
        mUpColor = 0xFF0067A6;
        Context ctx = getContext();
        if (ctx != null) {
            Resources res = ctx.getResources();
            if (res != null) {
                mUpColor = res.getColor(R.color.cursor_tab_selected_color);
            }
        }
    }
	public ColorStateList getNormalColor()
	{
		int[][] states = new int[][] {
				View.PRESSED_ENABLED_STATE_SET, // pressed
				View.EMPTY_STATE_SET // default
		};
		int[] colors = new int[] {
				0xFFFFFFFF,
				0xFFA1DDFF
		}; 
		return new ColorStateList(states,colors);
	}
	
	/**
	 * Same state order as getNormalColor: pressed and enabled first, and the empty set last as the
	 * catch-all that takes mUpColor.
	 */
	public ColorStateList getSelectedColor()
	{
		int[][] states = new int[][] {
				View.PRESSED_ENABLED_STATE_SET, // pressed
				View.EMPTY_STATE_SET // default
		};
		int[] colors = new int[] {
				0xFFFFFFFF,
				mUpColor
		}; 
		return new ColorStateList(states,colors);
	}

	/**
	 * true applies the selected scheme and false the normal one; each call builds a new
	 * ColorStateList.
	 */
	public void setTextColor(boolean selected) {
		setTextColor(selected?getSelectedColor():getNormalColor());
	}
}
