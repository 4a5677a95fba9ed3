/*
 * One intro slide: it inflates the layout whose id comes from its arguments and, when the parent
 * AppOnBoardingFragment reports that layout as already shown, makes the title and three text
 * containers visible at once. It also decodes the drawable named in its arguments into the
 * background image, and it recycles that bitmap in onDestroy. The parent reference is kept only in
 * a field, not in the arguments.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import java.util.Map;

public class AppIntroFragment extends Fragment {

    public static final String INTENT_EXTRA_LAYOUT = "com.selrovik.wd2go.extra.LAYOUT";
    public static final String INTENT_EXTRA_DRAWABLE = "com.selrovik.wd2go.extra.DRAWABLE";
    static final String TAG = Log.getTag(AppIntroFragment.class);

    private AppOnBoardingFragment mParent;
    View mRootView;

    public static AppIntroFragment newInstance(@LayoutRes int layoutResId, @DrawableRes int drawableResId, AppOnBoardingFragment parent) {
        AppIntroFragment sampleSlide = new AppIntroFragment();

        Bundle args = new Bundle();
        args.putInt(INTENT_EXTRA_LAYOUT, layoutResId);
        args.putInt(INTENT_EXTRA_DRAWABLE, drawableResId);

        sampleSlide.setArguments(args);
        // mParent is not in the Bundle, so a fragment rebuilt from its arguments alone has it
        // null; then pages is null and neither the text reveal nor the background image is
        // applied.
        sampleSlide.mParent = parent;

        return sampleSlide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both ids default to -1 when missing; inflating -1 fails, and the catch below returns
        // null.
        int layoutId = getArguments().getInt(INTENT_EXTRA_LAYOUT, -1);
        int drawableResId = getArguments().getInt(INTENT_EXTRA_DRAWABLE, -1);
        try {
            View titleView;
            View textContainer1, textContainer2, textContainer3;
            // With a null parent, the root's layout attributes from the XML are not applied.
            mRootView = inflater.inflate(layoutId, null);
            Map<Integer, Boolean> pages = mParent != null ? mParent.getPagesShown() : null;
            if (pages != null) {
                // The map is keyed by layout id: true reveals the views, while false or no entry
                // leaves them as the layout declares. All four views must be found, or none is
                // changed.
                Boolean shown = pages.get(layoutId);
                if (shown != null && shown) {
                    titleView = mRootView.findViewById(R.id.title);
                    textContainer1 = mRootView.findViewById(R.id.text_1_container);
                    textContainer2 = mRootView.findViewById(R.id.text_2_container);
                    textContainer3 = mRootView.findViewById(R.id.text_3_container);

                    if (titleView != null && textContainer1 != null && textContainer2 != null && textContainer3 != null) {
                        titleView.setVisibility(View.VISIBLE);
                        textContainer1.setVisibility(View.VISIBLE);
                        textContainer2.setVisibility(View.VISIBLE);
                        textContainer3.setVisibility(View.VISIBLE);
                    }
                }

                ImageView bgImage = (ImageView) mRootView.findViewById(R.id.background_image);
                if (bgImage != null) {
                    // Decodes a new bitmap each time the view is created; onDestroy recycles it.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
                    bgImage.setImageBitmap(bitmap);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
            return null;
        }

        return mRootView;
    }

    @Override
    public View getView() {
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRootView != null) {
            ImageView bgImage = (ImageView) mRootView.findViewById(R.id.background_image);
            if (bgImage != null) {
                Drawable bd = bgImage.getDrawable();
                // Only a BitmapDrawable is recycled; after this its bitmap must not be drawn
                // again.
                if (bd instanceof BitmapDrawable) {
                    Bitmap bp = ((BitmapDrawable) bd).getBitmap();
                    bp.recycle();
                }
            }
        }
    }

}
