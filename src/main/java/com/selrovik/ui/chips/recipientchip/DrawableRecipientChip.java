/*
 * Recipient chip that can draw itself onto a canvas and report its bounds.
 */
package com.selrovik.ui.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface DrawableRecipientChip extends BaseRecipientChip{
	public void draw(Canvas canvas);
	public Rect getBounds();
}
