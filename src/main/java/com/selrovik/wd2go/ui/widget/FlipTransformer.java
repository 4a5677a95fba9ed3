package com.selrovik.wd2go.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns pages over like a card around their vertical axis instead of sliding them.
 */
public class FlipTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // The page stays where it is while it turns; its back half is hidden.
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(page.getWidth() * 20f);
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            page.setRotationY(180f * position);
            page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
        }
    }
}
