/*
 * Single-time specification holding no data; isSatisfiedBy always returns false, so it matches no
 * device.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;

public class GetAppVersionCodeSpecification implements SingleTimeSpecification<Device> {
    @Override
    public boolean isSatisfiedBy(Device device) {
        return false;
    }
}
