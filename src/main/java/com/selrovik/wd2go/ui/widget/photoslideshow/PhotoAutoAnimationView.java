/*
 * An ImageSwitcher whose two children are ImageViews that fill the parent and fit the photo in the
 * center. On construction it makes an AnimationProvider and sets plain fades as the first
 * transitions. The manager later sets other animations through the public animProvider.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.selrovik.wd2go.util.Log;

public class PhotoAutoAnimationView extends ImageSwitcher {

	private static final String tag = "PhotoAutoTestView";

	public AnimationProvider animProvider;

	public PhotoAutoAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			// An error during init is logged, and the view is still built.
			init();
		} catch (final Exception e) {
			Log.e(tag, "PhotoAutoAnimationView", e);
		}
	}

	public PhotoAutoAnimationView(Context context) {
		super(context);
		try {
			init();
		} catch (final Exception e) {
			Log.e(tag, "PhotoAutoAnimationView", e);
		}
	}

	public void init() {
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
		animProvider = new AnimationProvider();
		this.setOutAnimation(animProvider.fade_Out());
		this.setInAnimation(animProvider.fade_In());
		// viewFactory is a field initializer, so it is already set when the constructor body calls
		// init; setFactory then builds the switcher's two children.
		setFactory(viewFactory);
	}

	private ViewFactory viewFactory = new ViewFactory() {
		@Override
		public View makeView() {
			final ImageView imageView = new ImageView(getContext());
			try {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each child fills the switcher, so the photo is fitted to the whole area.
				imageView.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} catch (final Exception e) {
				Log.e(tag, "viewFactory->makeView", e);
			}
			return imageView;
		}
	};

}
