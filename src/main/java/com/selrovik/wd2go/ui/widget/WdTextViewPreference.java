/*
 * A Preference that always uses the text_view_preference layout and shows its summary in that
 * layout's text_view. setLayoutResource ignores its argument, and getView and onCreateView reapply
 * the layout before the superclass inflates.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.wd2go.R;

public class WdTextViewPreference extends Preference{

	private TextView mTextView;
	
	public WdTextViewPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public WdTextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WdTextViewPreference(Context context) {
		super(context);
	}
	
	@Override
	public void setLayoutResource(int layoutResId) {
		super.setLayoutResource(R.layout.text_view_preference);
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		setLayoutResource(R.layout.text_view_preference);
		return super.getView(convertView, parent);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		setLayoutResource(R.layout.text_view_preference);
		return super.onCreateView(parent);
	}
	
	@Override
	protected void onBindView(View view) {
		// The summary is the only value bound here, and it goes into text_view.
		mTextView = (TextView)view.findViewById(R.id.text_view);
		mTextView.setText(getSummary());
	}
}
