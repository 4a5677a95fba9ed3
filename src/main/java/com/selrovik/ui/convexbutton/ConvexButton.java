/*
 * Single-line button that styles itself from the convex attribute set. Each constructor runs init,
 * which reads the font asset, text size, height, marquee flag and state index, then applies them.
 * The chosen ButtonState bundles text color, background selector, alpha and enabled flag, and
 * setState applies them together. The height read at start is kept in mHeight and written into the
 * layout params on every measure and layout pass, and the gravity is reset to centre each time.
 */
package com.selrovik.ui.convexbutton;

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

public class ConvexButton extends Button {
    private static final String TAG = ConvexButton.class.getSimpleName();

    private static final String DEFAULT_TEXT_FONT_RESOURCES = "fonts/Roboto-Regular.ttf";
    /**
     * Each constant's ordinal doubles as the integer value of the state attribute: DISABLE is 0,
     * GRAY 1, BLUE 2. DISABLE reuses the gray look at half alpha and turns the button off.
     */
    public static enum ButtonState {
        DISABLE(R.color.gray_button_text_color,R.drawable.gray_button_selector, 0.5f,false),
        GRAY   (R.color.gray_button_text_color,R.drawable.gray_button_selector, 1.0f,true),
        BLUE   (R.color.blue_button_text_color,R.drawable.blue_button_selector, 1.0f,true);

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

    /**
     * Button height in pixels, fixed at init; 0 makes setButtonHeight fall back to the
     * button_height dimension.
     */
    private int mHeight;
    private boolean mMarqueeStyle = false;
    private ButtonState mState;
    

    public ConvexButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ConvexButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ConvexButton(Context context, AttributeSet attrs, int defStyle) {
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
    
    /**
     * Reporting focus while in marquee mode lets TextView run the marquee scroll without the view
     * really holding focus.
     */
    @Override
    public boolean isFocused() {
        if (mMarqueeStyle == true)
            return true;
        else
            return super.isFocused();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        initButton();        
        // defStyle is passed as the default style attribute, so a theme style can supply values
        // the XML leaves out.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.convex, defStyle, 0);
        initAttribute(typedArray);
    }
    
    private void initButton() {
        this.setSingleLine(); 
        this.setGravity(Gravity.CENTER);
    }

    private void initAttribute(TypedArray typedArray) {
        String font         = DEFAULT_TEXT_FONT_RESOURCES;
        int height        = (int)getDimen(R.dimen.button_height); 
        float textSize    = getDimen(R.dimen.button_text_size); 
        // 2 is BLUE's ordinal, used when no attributes are available.
        int state = 2;  // default blue
        
        if(typedArray != null && typedArray.length() > 0) {
            font         = typedArray.getString(R.styleable.convex_font_type);
            font         = (font == null? DEFAULT_TEXT_FONT_RESOURCES : font);
            height       = typedArray.getDimensionPixelSize(R.styleable.convex_button_height, (int)getDimen(R.dimen.button_height));
            // Read as whole pixels and later applied with COMPLEX_UNIT_PX, so the size is not
            // scaled a second time.
            textSize     = typedArray.getDimensionPixelSize(R.styleable.convex_textSize, (int) getDimen(R.dimen.button_text_size));
            mMarqueeStyle  = typedArray.getBoolean(R.styleable.convex_marquee, false);
            state        = typedArray.getInt(R.styleable.convex_state, 2);
            // The array is recycled only on this path, after every value has been read from it.
            typedArray.recycle();
        }
        
        this.mHeight = height;
        setTextFont(font);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize) ;
        
        // The attribute int is matched against ordinals; a value outside 0 to 2, such as 3,
        // matches none, so no state is applied and mState stays null.
        if(state == ButtonState.BLUE.ordinal()) {
            setState(ButtonState.BLUE);
        } else if(state == ButtonState.DISABLE.ordinal()) {
            setState(ButtonState.DISABLE);
        } else if(state == ButtonState.GRAY.ordinal()) {
            setState(ButtonState.GRAY);
        }
        
        if(mMarqueeStyle  == true) {
            setMarqueeRepeat();
        }
        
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
            // Overrides any layout_height from XML on every pass; for example, with mHeight 0 the
            // button_height dimension is used instead.
            vLayoutParams.height =  (int) (mHeight == 0? getDimen(R.dimen.button_height) : mHeight);
            setLayoutParams(vLayoutParams);
        }
    }

    
    /**
     * Applies all four properties of the state; setEnabled runs last, so DISABLE ends disabled at
     * alpha 0.5 while GRAY and BLUE end enabled.
     */
    public void setState(ButtonState state) {
        this.mState = state;
        setBackgroundDrawable(getResources().getDrawable(state.background));
        setTextColor(getResources().getColor(state.textColor));
        setAlpha(state.alpha);
        setEnabled(state.enable);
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
