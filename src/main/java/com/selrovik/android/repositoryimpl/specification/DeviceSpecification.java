/*
 * Marker interface that adds no members to Specification and marks device-scoped specifications.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.interactor.Specification;

public interface DeviceSpecification<T> extends Specification<T> {
}
