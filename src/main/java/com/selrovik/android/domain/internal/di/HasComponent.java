package com.selrovik.android.domain.internal.di;

/**
 * Interface for a class that exposes a component.
 */
public interface HasComponent<C> {
    /**
     * Returns the component this class exposes; its type C is set by the implementer.
     */
    C getComponent();
}
