/*
 * Builds a TextView styled as a red rounded pill with white centred text. When constructed with a
 * target that sits in a ViewGroup, it swaps the target out for a FrameLayout holding the target
 * and the badge. The frame takes the target's index and layout params, so the surrounding layout
 * is unchanged. The badge is placed in a corner of that frame through FrameLayout gravity.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small round count shown over a corner of a target view. The target is moved into a frame
 * that also holds the badge; the badge starts hidden.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // 4dp of side padding converted to pixels; at density 2 this is 8px, and the corner radius
        // is twice that, 16px.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding * 2);
        background.setColor(Color.RED);
        setBackgroundDrawable(background);
        setVisibility(View.GONE);
        // With no target, or a target not in a ViewGroup, the badge stays unattached to any
        // parent.
        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            // The params are read before removeView so the frame can take the target's place with
            // the same size and weights in the parent.
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(target);
            frame.addView(this);
            parent.addView(frame, index, params);
        }
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    /**
     * Any value other than the five constants falls to top-right. The new FrameLayout params
     * replace the badge's own, and their gravity only takes effect while the badge sits in a
     * FrameLayout, such as the one built in the constructor.
     */
    public void setBadgePosition(int position) {
        int gravity;
        switch (position) {
            case POSITION_TOP_LEFT:
                gravity = Gravity.START | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                gravity = Gravity.CENTER;
                break;
            case POSITION_TOP_RIGHT:
            default:
                gravity = Gravity.END | Gravity.TOP;
                break;
        }
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }
}
