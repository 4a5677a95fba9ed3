package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * The platform NumberPicker with the range/current calls the screens use.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /** Shows values below 10 with a leading zero. */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The values start..end, shown as the given texts (one per value) when there are any.
     */
    public void setRange(int start, int end, String[] displayedValues) {
        setDisplayedValues(null);
        setMinValue(start);
        setMaxValue(end);
        setDisplayedValues(displayedValues);
    }

    /** The interval in ms between steps while a button is held. */
    public void setSpeed(long speed) {
        setOnLongPressUpdateInterval(speed);
    }

    public int getCurrent() {
        return getValue();
    }

    public void setCurrent(int current) {
        setValue(current);
    }
}
