package com.selrovik.ui.validationedittext;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Where a wrapped EditText stood before ValidationEditTextWrapper moved it into its own layout.
 */
public class ViewsInfo {
    public final int index;
    public final ViewGroup parent;
    public final View layout;
    public final EditText editText;

    public ViewsInfo(int index, ViewGroup parent, View layout, EditText editText) {
        this.index = index;
        this.parent = parent;
        this.layout = layout;
        this.editText = editText;
    }
}
