package com.selrovik.ui.chips.recipientchip;

import com.selrovik.ui.chips.RecipientEntry;

/**
 * A recipient shown as a chip in a RecipientEditTextView.
 */
public interface BaseRecipientChip {

    void setSelected(boolean selected);

    boolean isSelected();

    /** The display name of the recipient. */
    CharSequence getDisplay();

    /** The address of the recipient. */
    CharSequence getValue();

    long getContactId();

    long getDataId();

    RecipientEntry getEntry();

    /** The text the chip stands on in the field. */
    void setOriginalText(String text);

    CharSequence getOriginalText();
}
