/*
 * A TextView that installs the same ColorStateList from every constructor. Its text takes one
 * color when pressed and enabled, selected, or focused, and a second color otherwise.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

public class SelectedTextView extends TextView {
    public SelectedTextView(Context context) {
        super(context);
        setTextColor(getColor());
    }
    public SelectedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(getColor());
    }
    public SelectedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(getColor());
    }
    public ColorStateList getColor(){
        // Rows are matched top to bottom, and the empty row last acts as the default. A view that
        // is selected but not pressed matches the second row.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        int[] colors = new int[]{
                0xFF0C67A6,
                0xFF0C67A6,
                0xFF0C67A6,
                0xFF464646
        };
        return new ColorStateList(states,colors);
    }
}
