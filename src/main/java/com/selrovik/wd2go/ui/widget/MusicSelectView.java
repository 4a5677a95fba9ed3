/*
 * ImageView that plays a looping twelve-frame audio-playing animation at 100 ms per frame, so one
 * cycle takes 1.2 seconds. The animation is attached only while the view is visible, and it runs
 * only while the view is also enabled. Overriding both setVisibility and setEnabled keeps the two
 * states in step whichever one changes first.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrovik.wd2go.R;

public class MusicSelectView extends ImageView {
  AnimationDrawable animDrawable;

  public MusicSelectView(Context context) {
    super(context);
    initAnim(context);
  }

  public MusicSelectView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MusicSelectView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAnim(context);
  }

  @Override
  public void setVisibility(int visibility) {
    // Becoming visible attaches the animation. It starts only when the view is enabled, so a
    // disabled view shows a still frame.
    if (visibility == VISIBLE) {
      setImageDrawable(animDrawable);

      if (isEnabled()) {
        animDrawable.start();
      } else {
        animDrawable.stop();
      }
    } else {
      // Hiding stops the animation and detaches the drawable, so a hidden view holds no running
      // animation.
      animDrawable.stop();
      setImageDrawable(null);
    }

    super.setVisibility(visibility);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The enabled state is applied only while the animation is attached and visible. Otherwise the
    // next call to setVisibility(VISIBLE) applies it.
    if (getVisibility() == VISIBLE && getDrawable() != null) {
      if (enabled) {
        animDrawable.start();
      } else {
        animDrawable.stop();
      }
    }
    super.setEnabled(enabled);
  }

  private void initAnim(Context context) {
    Resources r = context.getResources();
    int delay = 100;
    animDrawable = new AnimationDrawable();
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_01), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_02), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_03), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_04), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_05), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_06), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_07), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_08), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_09), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_10), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_11), delay);
    animDrawable.addFrame(r.getDrawable(R.drawable.ic_audio_playing_12), delay);
    // Not one-shot, so the frames repeat until stop is called.
    animDrawable.setOneShot(false);
  }
}
