/*
 * Merge rule for mappers: a non-null old value is always kept, and a null one takes a non-null new
 * value only when isNullAllowed() is false.
 */
package com.selrovik.android.domain.util;

public abstract class BaseDataMapper{

    protected Object getNewValueToSet(Object oldValue, Object newValue) {
        if (oldValue == null && newValue != null) {
            if (isNullAllowed()) {
                return null;
            }

            return newValue;

        } else {
            return oldValue;
        }
    }

    protected abstract boolean isNullAllowed();
}
