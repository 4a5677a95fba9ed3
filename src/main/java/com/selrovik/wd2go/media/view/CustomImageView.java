/*
 * Pairs a Fresco SimpleDraweeView with an integer key and the owning fragment, and passes image,
 * visibility and layout calls through to that view. The fragment is used only by setPadding, to
 * read dimension resources for list mode.
 */
package com.selrovik.wd2go.media.view;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;

public class CustomImageView {
    private int mKey;
    private SimpleDraweeView mImageView;
    private AbstractFragment mFragment;

    public CustomImageView(int key, SimpleDraweeView imageView, AbstractFragment fragment) {
        super();
        this.mKey = key;
        this.mImageView = imageView;
        this.mFragment = fragment;
    }

    public int getKey() {
        return mKey;
    }

    public void setKey(int key) {
        this.mKey = key;
    }

    public void clearBitmap() {
        // Both calls are needed, so that neither a bitmap nor a drawable stays on the reused view.
        mImageView.setImageBitmap(null);
        mImageView.setImageDrawable(null);
    }

    public SimpleDraweeView getImageView() {
        return mImageView;
    }

    public void setImageResource(int resId) {
        getImageView().setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm, boolean fade) {
        getImageView().setImageBitmap(bm);
        // The image is set first; the fade then raises opacity from 50% to full over 300 ms.
        if (fade) {
            AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
            animation.setDuration(300);
            getImageView().startAnimation(animation);
        }
    }

    public void setVisibility(int visibility) {
        getImageView().setVisibility(visibility);
    }

    /**
     * List mode reads two dimension resources, with the top margin separate from the other three;
     * grid mode sets all four margins to 0. Only FrameLayout params are changed; other layout
     * types are left as they are.
     */
    public void setPadding(boolean isListMode) {
        int padding = 0;
        int topMargin = 0;
        if (isListMode) {
            padding = mFragment.getResources().getDimensionPixelOffset(R.dimen.list_item_icon_padding);
            topMargin = mFragment.getResources().getDimensionPixelOffset(R.dimen.list_item_icon_margin_top);
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            // The params are changed in place without setLayoutParams, so the new margins appear
            // on the view's next layout pass.
            params.topMargin = topMargin;
            params.bottomMargin = padding;
            params.leftMargin = padding;
            params.rightMargin = padding;
        }
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return getImageView().getLayoutParams();
    }
}
