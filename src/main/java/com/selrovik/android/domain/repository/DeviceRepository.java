/*
 * Repository contract for Device entities: lookup by UUID or by specification, boolean save and
 * update, a specification-driven local login, and a per-device call to skip connecting to the
 * internet. Unlike the other lookups, findAll returns Wi-Fi client access points rather than
 * devices.
 */
package com.selrovik.android.domain.repository;

import com.selrovik.android.domain.exception.RepositoryException;
import com.selrovik.android.domain.interactor.Specification;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;

import java.util.List;

public interface DeviceRepository {

    Device findById(UUID id);

    List<WiFiClientAccessPoint> findAll(Specification specification);

    boolean localLogin(Specification specification);

    Device query(Specification specification);

    boolean save(Device entity) throws RepositoryException ;

    boolean update(Device entity);

    void skipConnectToInternet(UUID deviceId);
}
