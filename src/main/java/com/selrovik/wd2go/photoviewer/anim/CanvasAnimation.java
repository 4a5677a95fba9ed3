/*
 * Abstract animation applied to a GLCanvas; subclasses declare its save flags and drawing.
 */
package com.selrovik.wd2go.photoviewer.anim;

import com.selrovik.wd2go.photoviewer.ui.GLCanvas;

public abstract class CanvasAnimation extends Animation {
    public abstract int getCanvasSaveFlags();
    public abstract void apply(GLCanvas canvas, boolean more);
}
