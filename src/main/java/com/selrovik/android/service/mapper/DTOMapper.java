package com.selrovik.android.service.mapper;

/**
 * Base DTOMapper interface
 *
 * @param <T> the object transform type
 */
public interface DTOMapper<T> {

    /**
     * Builds a new T from the given DTO.
     */
    T transform(Object object);

    /**
     * Variant that takes an existing T to fill from dto.
     */
    T transform(T obj, Object dto);

}
