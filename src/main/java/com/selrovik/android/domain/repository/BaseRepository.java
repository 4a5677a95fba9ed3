/*
 * Generic repository contract for an entity type E queried by a specification type S: fetch by
 * UUID, fetch one or many by specification, and save or update with a boolean result.
 */
package com.selrovik.android.domain.repository;

import com.selrovik.android.domain.exception.RepositoryException;
import com.selrovik.android.domain.model.UUID;

import java.util.List;

public interface BaseRepository<E,S> {

    E findById(UUID id);

    List<E> findAll(S specification);

    E query(S specification);

    boolean save(E entity) throws RepositoryException ;

    boolean update(E entity);

}
