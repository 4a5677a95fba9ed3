/*
 * An image span that shows one recipient over the text it stands on. Name, address and ids are
 * read through from the entry it was built with, while the selected flag and original text are
 * held in the span itself. draw and getBounds work directly on the span's drawable.
 */
package com.selrovik.ui.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.selrovik.ui.chips.RecipientEntry;

/**
 * A chip drawn as an image over the text it stands on.
 */
public class VisibleRecipientChip extends ImageSpan implements DrawableRecipientChip {
    /**
     * Fixed at construction; getDisplay, getValue, getContactId and getDataId all read through to
     * this entry.
     */
    private final RecipientEntry mEntry;
    private boolean mSelected;
    private CharSequence mOriginalText;

    public VisibleRecipientChip(Drawable drawable, RecipientEntry entry, int verticalAlignment) {
        super(drawable, verticalAlignment);
        mEntry = entry;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public CharSequence getDisplay() {
        return mEntry.getDisplayName();
    }

    @Override
    public CharSequence getValue() {
        return mEntry.getDestination();
    }

    @Override
    public long getContactId() {
        return mEntry.getContactId();
    }

    @Override
    public long getDataId() {
        return mEntry.getDataId();
    }

    @Override
    public RecipientEntry getEntry() {
        return mEntry;
    }

    @Override
    public void setOriginalText(String text) {
        // Stored as given; until a caller sets it, getOriginalText returns null.
        mOriginalText = text;
    }

    @Override
    public CharSequence getOriginalText() {
        return mOriginalText;
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the drawable where its own bounds place it, with no position taken from the text
        // line.
        getDrawable().draw(canvas);
    }

    @Override
    public Rect getBounds() {
        // Returns the drawable's bounds as they were last set on it.
        return getDrawable().getBounds();
    }

    @Override
    public String toString() {
        return mEntry.toString();
    }
}
