/*
 * Predicate over objects of type T, used here to pick devices in repository queries.
 */
package com.selrovik.android.domain.interactor;

public interface Specification<T>
{
    boolean isSatisfiedBy(T object);
}
