package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.interactor.Specification;

/**
 * Marker type for specifications run once; it adds nothing to Specification.
 */
public interface SingleTimeSpecification<T> extends Specification<T> {
}
