/*
 * Supplies LocalReceiver instances, creating a new one on every provideReceiver call.
 */
package com.selrovik.android.environment.internal.di.modules;

import com.selrovik.android.environment.receiver.LocalReceiver;

public class EnvironmentModule {
  LocalReceiver provideReceiver() {
    return new LocalReceiver();
  }
}
