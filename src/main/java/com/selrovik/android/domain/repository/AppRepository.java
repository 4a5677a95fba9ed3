/*
 * Declares a single lookup that returns every stored App as a list.
 */
package com.selrovik.android.domain.repository;

import com.selrovik.android.domain.model.App;

import java.util.List;

public interface AppRepository {

    List<App> findAll();

}
