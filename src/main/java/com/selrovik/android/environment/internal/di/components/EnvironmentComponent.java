/*
 * Declares the single injection entry point that fills an EnvironmentServiceImpl's dependencies.
 */
package com.selrovik.android.environment.internal.di.components;

import com.selrovik.android.environment.EnvironmentServiceImpl;

public interface EnvironmentComponent {
  void inject(EnvironmentServiceImpl environmentService);
}
