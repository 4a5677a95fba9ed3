/*
 * Binds BaseRepository to User entities queried by a Specification of User.
 */
package com.selrovik.android.domain.repository;

import com.selrovik.android.domain.interactor.Specification;
import com.selrovik.android.domain.model.User;

public interface UserRepository extends BaseRepository<User, Specification<User>> {
}
