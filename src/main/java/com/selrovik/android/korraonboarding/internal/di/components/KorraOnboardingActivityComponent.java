/*
 * Declares the two injection entry points, one for the onboarding fragment and one for its
 * activity, both served from a single graph.
 */
package com.selrovik.android.korraonboarding.internal.di.components;

import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment;

public interface KorraOnboardingActivityComponent {
  void inject(KorraOnBoardingFragment korraOnBoardingFragment);

  void inject(KorraOnBoardingActivity korraOnBoardingActivity);
}
