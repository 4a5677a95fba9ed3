/*
 * Single-line button with two looks, GRAY and BLUE, configured from the elevated_flat attribute
 * set during construction. initAttribute reads the font, text size, marquee flag, state index and
 * an enabled flag; the height always comes from the dimension resource. setState applies a state's
 * text color list, background, alpha and enabled flag. The overridden setEnabled then swaps in
 * disabled or normal resources based on the current state. Each measure and layout pass rewrites
 * the fixed height and centred gravity.
 */
package com.selrovik.ui.elevatedflatbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

public class ElevatedFlatButton extends Button {
    private static final String TAG = ElevatedFlatButton.class.getSimpleName();

    private static final String DEFAULT_TEXT_FONT_RESOURCES = "fonts/Roboto-Regular.ttf";
    /**
     * Ordinals match the state attribute values: GRAY is 0, BLUE 1. The textColor ids point to
     * color state lists, not plain colors.
     */
    public static enum ButtonState {
        GRAY(R.drawable.text_gray_selector, R.drawable.button_gray_selector, 1.0f, true),
        BLUE(R.drawable.text_blue_selector, R.drawable.button_blue_selector, 1.0f, true);

        private int textColor;
        private int background;
        private float alpha;
        private boolean enable;
        
        private ButtonState(int textColor, int background, float alpha, boolean enable) {
            this.textColor = textColor;
            this.background = background;
            this.alpha = alpha;
            this.enable = enable;
        }
    }

    private int mHeight;
    private boolean mMarqueeStyle = false;
    /**
     * Null until setState runs; setEnabled checks it and only switches resources once a state is
     * set.
     */
    private ButtonState mState;
    
    public ElevatedFlatButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ElevatedFlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ElevatedFlatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setButtonHeight();
        this.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setButtonHeight();
        this.setGravity(Gravity.CENTER);
    }
    
    @Override
    public boolean isFocused() {
        if (mMarqueeStyle == true)
            return true;
        else
            return super.isFocused();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        initButton();        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.elevated_flat, defStyle, 0);
        initAttribute(typedArray);
    }
    
    private void initButton() {
        this.setSingleLine(); 
        this.setGravity(Gravity.CENTER);
    }

    private void initAttribute(TypedArray typedArray) {
        String font         = DEFAULT_TEXT_FONT_RESOURCES;
        // 0 is GRAY's ordinal, used when no attributes are available.
        int state = 0;  // default gray
        // No height attribute is read below, so mHeight always holds this dimension value.
        int height        = (int)getDimen(R.dimen.elevated_flat_button_height);
        float textSize    = getDimen(R.dimen.elevated_flat_button_text_size);
        boolean enabled = true;
        
        if(typedArray != null && typedArray.length() > 0) {
            font         = typedArray.getString(R.styleable.elevated_flat_button_font);
            font         = (font == null? DEFAULT_TEXT_FONT_RESOURCES : font);
            textSize     = typedArray.getDimensionPixelSize(R.styleable.elevated_flat_button_size, (int) getDimen(R.dimen.elevated_flat_button_text_size));
            mMarqueeStyle  = typedArray.getBoolean(R.styleable.elevated_flat_button_marquee, false);
            state        = typedArray.getInt(R.styleable.elevated_flat_button_state, 0);
            // Read separately from the state and applied last, so XML can disable a button of
            // either look.
            enabled      = typedArray.getBoolean(R.styleable.elevated_flat_button_enabled, true);
            typedArray.recycle();
        }
        
        this.mHeight = height;
        setTextFont(font);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize) ;

        setMaxLines(1);
        
        // Any state value other than 0 or 1 applies no state, leaving mState null and the base
        // Button appearance.
        if(state == ButtonState.BLUE.ordinal()) {
            setState(ButtonState.BLUE);
        } else if(state == ButtonState.GRAY.ordinal()) {
            setState(ButtonState.GRAY);
        }
        
        if(mMarqueeStyle == true) {
            setMarqueeRepeat();
        }
        // Must come after setState, whose own setEnabled(true) would otherwise decide. For
        // example, state 1 with enabled false ends with the blue disabled background.
        setEnabled(enabled);
    }
    
    private void setMarqueeRepeat() {
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setMarqueeRepeatLimit(Integer.MAX_VALUE);
        this.setFocusableInTouchMode(true);
        this.canScrollHorizontally(0);
    }
    
    
    private void setButtonHeight() {
        ViewGroup.LayoutParams vLayoutParams = getLayoutParams();
        if(vLayoutParams != null) {
            vLayoutParams.height =  (int) (mHeight == 0? getDimen(R.dimen.elevated_flat_button_height) : mHeight);
            setLayoutParams(vLayoutParams);
        }
    }

    
    public void setState(ButtonState state) {
        this.mState = state;
        setBackgroundDrawable(getResources().getDrawable(state.background));
        setTextColor(getResources().getColorStateList(state.textColor));
        setAlpha(state.alpha);
        setEnabled(state.enable);
    }
    
    /**
     * Disabled BLUE swaps only its background and keeps the selector text color. Disabled GRAY
     * swaps both background and a plain text color, which is why re-enabling GRAY restores both.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled && mState != null) {
            if(mState == ButtonState.BLUE) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue_disable));
            } else {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_disable));
                setTextColor(getResources().getColor(R.color.text_gray_disable));
            }
        } else if(mState != null) {
            if(mState == ButtonState.GRAY) {
                setBackgroundDrawable(getResources().getDrawable(mState.background));
                setTextColor(getResources().getColorStateList(mState.textColor));
            } else {
                // Any non-GRAY state here is BLUE; only its background changed on disable, so only
                // the background is restored.
                setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue_selector));
            }
        }        
    }
    
    private void setTextFont(String font) {
        // A missing or unreadable asset is only logged, and the current typeface stays in place.
        try {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), font);
            setTypeface(typeface);
        }catch(Exception e) {
            Log.e(TAG, "setTextFont", e);
        }
    }
    
    /**
     * Resource dimension rounded to whole pixels, then widened to float.
     */
    private float getDimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }
    
    @SuppressWarnings("unused")
    private ButtonState getState() {
        return mState;
    }
}
