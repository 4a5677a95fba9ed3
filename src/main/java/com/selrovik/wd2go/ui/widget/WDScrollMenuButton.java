/*
 * Button for WDScrollMenu that carries a numeric ID and two top-image resources, one for the
 * enabled look and one for the disabled look. setTabImageEnable swaps the top drawable and sets
 * white or dark grey text, so both image IDs must be set before it is called.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

class WDScrollMenuButton extends Button {

	private int _imgSrcID;
	private int _disImgSrcID;
	private int _buttonID;
	
	public WDScrollMenuButton(Context context) {
		super(context);
	}
	
	public void setTabImageEnable(boolean enabled) {
		if (enabled) {
			// A resource ID of 0 leaves the top without an image.
			setCompoundDrawablesWithIntrinsicBounds(0, _imgSrcID , 0, 0);
			setTextColor(Color.WHITE);
		}
		else {
			setCompoundDrawablesWithIntrinsicBounds(0, _disImgSrcID , 0, 0);
			setTextColor(Color.DKGRAY);
		}
	}

	public WDScrollMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public WDScrollMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public int getImgSrcID() {
		return _imgSrcID;
	}

	public void setImgSrcID(int imgSrcID) {
		this._imgSrcID = imgSrcID;
	}

	public int getDisImgSrcID() {
		return _disImgSrcID;
	}

	public void setDisImgSrcID(int disImgSrcID) {
		this._disImgSrcID = disImgSrcID;
	}

	public int getButtonID() {
		return _buttonID;
	}

	public void setButtonID(int buttonID) {
		this._buttonID = buttonID;
	}

}
