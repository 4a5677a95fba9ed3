/*
 * Two-part on/off switch built in code: an outer layout holds one container per state, and each
 * container wraps a single-line text. Tapping a container calls onClick, which changes the state
 * through toggle and tells the listener only when the state actually changes; setChecked goes
 * through the same path. toggle holds the visible state: it sets mIsOn, the container backgrounds,
 * the text colors and the selected flags that isChecked reads. onMeasure sizes the view from the
 * wider text, and onLayout splits it into two equal halves.
 */
package com.selrovik.android.korraonboarding.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.android.korraonboarding.R;

public class CustomToggleView extends LinearLayout implements View.OnClickListener {
	private TextView mBtnOn;
	private TextView mBtnOff;
	private LinearLayout mMainContainer;
	private LinearLayout mBtnOnContainer;
	private LinearLayout mBtnOffContainer;
	private boolean mEnabled = true;
    private CharSequence mTextOn;
    private CharSequence mTextOff;
    /**
     * Current state; init overwrites it with the open attribute through toggle, so a view built
     * from a Context alone starts off.
     */
    private boolean mIsOn = true;
    private CustomToggleOnCheckedChangeListener mCheckedListener;
    /**
     * Value of the open attribute, false when the attribute is missing or the view is built from
     * code.
     */
    private boolean mCheck;

	private Context mContext;

	public CustomToggleView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Reads the optional on and off labels and the starting state; the array must be recycled
        // after use.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToggleView);
        mTextOn = a.getText(R.styleable.CustomToggleView_textOpen);
        mTextOff = a.getText(R.styleable.CustomToggleView_textClose);
        mCheck = a.getBoolean(R.styleable.CustomToggleView_open,false);
        a.recycle();
		mContext = context;
		
		init();
	}
	
	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		mMainContainer = new LinearLayout(mContext);
		mMainContainer.setOrientation(HORIZONTAL);
		LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		localParams.leftMargin = dip2px(mContext, 0);
		mMainContainer.setLayoutParams(localParams);
        mMainContainer.setBackgroundResource(R.drawable.rect_layout_white);
		
		LinearLayout.LayoutParams btnContainerParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT);
		btnContainerParams.weight = 1;
		btnContainerParams.gravity = Gravity.CENTER;
		
		mBtnOnContainer = new LinearLayout(mContext);
		mBtnOffContainer = new LinearLayout(mContext);
		mBtnOnContainer.setLayoutParams(btnContainerParams);
		mBtnOffContainer.setLayoutParams(btnContainerParams);
		
		mBtnOn = new TextView(mContext);
		mBtnOff = new TextView(mContext);
		
		mBtnOn.setSingleLine();
		mBtnOff.setSingleLine();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(1, 1, 1, 1);
		mBtnOn.setLayoutParams(layoutParams);
		mBtnOff.setLayoutParams(layoutParams);

		mBtnOn.setMinWidth(dip2px(mContext, 40));
		mBtnOff.setMinWidth(dip2px(mContext, 40));
		
		mBtnOnContainer
				.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		mBtnOffContainer
				.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		
        mBtnOn.setText("ON");
        mBtnOff.setText("OFF");
        
		mBtnOn.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.text_selector_font3));
		mBtnOff.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.text_selector_font3));
		mBtnOn.setTextSize(18);
		mBtnOff.setTextSize(18);
		


        // Labels from attributes replace the ON and OFF defaults only when they were given.
        if(null != mTextOff){
            mBtnOff.setText(mTextOff);
        }
        if(null != mTextOn){
            mBtnOn.setText(mTextOn);
        }
		mBtnOn.setPadding(dip2px(mContext, 10), dip2px(mContext, 2), dip2px(
				mContext, 10), dip2px(mContext, 2));
		mBtnOff.setPadding(dip2px(mContext, 10), dip2px(mContext, 2), dip2px(
				mContext, 10), dip2px(mContext, 2));
		
		mBtnOn.setGravity(Gravity.CENTER);
		mBtnOff.setGravity(Gravity.CENTER);
		
		mBtnOnContainer.setOnClickListener(this);
		mBtnOffContainer.setOnClickListener(this);
		
        for (int i=0; i < 2; ++i){
		    TextView tempView = (i == 0 ?mBtnOn :mBtnOff);
            tempView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tempView.setHorizontallyScrolling(true);
            tempView.setSingleLine();
            tempView.setMarqueeRepeatLimit(-1);
            // A TextView runs its marquee only while it is selected or focused; toggle later sets
            // these flags again for each state.
            tempView.setSelected(true);
            tempView.setDuplicateParentStateEnabled(false);
        }

		mBtnOnContainer.addView(mBtnOn);
		mBtnOffContainer.addView(mBtnOff);

		
		mMainContainer.addView(mBtnOnContainer);
		mMainContainer.addView(mBtnOffContainer);
		
		addView(mMainContainer);

        // Must run after all the views exist, because toggle restyles both containers and both
        // texts.
        toggle(mCheck);
	}

    public void setOnCheckedChangeListener(CustomToggleOnCheckedChangeListener listener) {
    	mCheckedListener = listener;
    }
    
    public void setChecked(boolean isOn){
    	// Goes through onClick, so it has no effect while the view is disabled and notifies the
    	// listener only when the state changes.
    	if( isOn )
    		onClick(mBtnOnContainer);
    	else
    		onClick(mBtnOffContainer);
    }

    
    public void setOffText(String text){
        mBtnOff.setText(text);
    }
    
    public void setOnText(String text){
        mBtnOn.setText(text);
    }
    
    public boolean isChecked(){
    	// Matches mIsOn, because toggle marks the on text as selected exactly when the state is
    	// on.
    	return mBtnOn.isSelected();
    }

	@Override
	public void onClick(View v) {
		if(!mEnabled) return;
		// Any view other than the on container counts as the off side.
		if( v == mBtnOnContainer ){    //on pressed
			// Tapping the side that is already active returns early, so the listener never hears a
			// repeat.
			if( mIsOn) return;		
			toggle(true);
			if(null != mCheckedListener){
	        	mCheckedListener.onCheckedChanged(this, true);
	        }
		}
		else{							// off pressed
			if( !mIsOn) return;
			toggle(false);
			if(null != mCheckedListener){
	        	mCheckedListener.onCheckedChanged(this, false);
	        }
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// onClick checks mEnabled, so a disabled view also ignores setChecked.
		mEnabled = enabled;
	}

	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 so the cast rounds to the nearest pixel; at density 2.0, 40 dip gives 80.5 and
		// so 80 pixels.
		return (int) (dpValue * scale + 0.5f);
	}

	public interface CustomToggleOnCheckedChangeListener{
        void onCheckedChanged(View view, boolean isOn);
    }

    private void toggle(boolean isOn){
        mIsOn = isOn;
        LinearLayout container = isOn ? mBtnOnContainer : mBtnOffContainer;
        LinearLayout otherContainer = isOn ? mBtnOffContainer : mBtnOnContainer;
        TextView text = isOn ? mBtnOn : mBtnOff;
        TextView otherText = isOn ? mBtnOff : mBtnOn;

        container.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
        otherContainer.setBackgroundResource(android.R.color.transparent);

        text.setTextColor(getResources().getColor(R.color.white));
        otherText.setTextColor(getResources().getColor(R.color.font1_color));
        mBtnOn.setSelected(isOn);
        mBtnOff.setSelected(!isOn);
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each text may take at most half of the offered width, so the two fit side by side.
		int sizeWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec
				.getSize(widthMeasureSpec) / 2, MeasureSpec.AT_MOST);
		mBtnOn.measure(sizeWidthSpec, heightMeasureSpec);
		mBtnOff.measure(sizeWidthSpec, heightMeasureSpec);
		// The width is twice the wider text, but no less than the suggested minimum; texts
		// measuring 80 and 120 pixels give 240. The height is that of the taller text.
		setMeasuredDimension(Math.max(Math.max(mBtnOn.getMeasuredWidth(), mBtnOff.getMeasuredWidth())*2, getSuggestedMinimumWidth()),
                Math.max(mBtnOn.getMeasuredHeight(), mBtnOff.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = getMeasuredWidth();
		int height = b - t;
		int mid = width/2;
		// Centers the text within its half; a half of 120 and a text of 100 give an offset of 10,
		// and a text wider than its half gets 0.
		int offTextWidth = (mid - mBtnOff.getMeasuredWidth())/2;
		offTextWidth = offTextWidth < 0 ? 0 : offTextWidth;
		int onTextWidth = (mid - mBtnOn.getMeasuredWidth())/2;
		onTextWidth = onTextWidth < 0 ? 0 : onTextWidth;

		mMainContainer.layout(0,0,mid*2,height);
		// The off side is placed on the left and the on side on the right, even though the on
		// container was added first.
		mBtnOffContainer.layout(0,0,mid,height);
		mBtnOnContainer.layout(mid,0,mid*2,height);

		// These coordinates are relative to each container, so both texts are offset from their
		// own container's left edge.
		mBtnOff.layout(offTextWidth,0, offTextWidth+mBtnOff.getWidth(), height);
		mBtnOn.layout(onTextWidth, 0, onTextWidth + mBtnOn.getWidth(), height);
	}
}
