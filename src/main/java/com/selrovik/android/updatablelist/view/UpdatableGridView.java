/*
 * A GridView that builds its own UpdatableAdapter over an empty list in every constructor,
 * installs it, and hands it back already typed from getAdapter.
 */
package com.selrovik.android.updatablelist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.selrovik.android.updatablelist.adapter.UpdatableAdapter;

import java.util.ArrayList;

/**
 * This is the grid view with UpdatableAdapter.
 */
public class UpdatableGridView<T> extends GridView {

	private UpdatableAdapter<T> mAdapter;

	public UpdatableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public UpdatableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UpdatableGridView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		// Runs during construction, so getParent() is read before the view has been added to any
		// parent.
		mAdapter = new UpdatableAdapter<>(context, -1, new ArrayList<T>(),
			(RelativeLayout) getParent(), 100.0F, null,
			-1, false, -1
		);
		setAdapter(mAdapter);
	}

	@Override
	public UpdatableAdapter<T> getAdapter() {
		return mAdapter;
	}
}
