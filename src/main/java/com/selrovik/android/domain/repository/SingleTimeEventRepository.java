/*
 * Declares a single lookup that returns every SingleTimeEvent as a list.
 */
package com.selrovik.android.domain.repository;

import com.selrovik.android.domain.model.SingleTimeEvent;

import java.util.List;

public interface SingleTimeEventRepository {

    List<SingleTimeEvent> findAll();
}
