/*
 * Single-time specification that matches no device, since isSatisfiedBy always returns false; it
 * only carries a local device URL, null until setLocalDeviceUrl runs.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;

public class IsEulaAcceptedSpecification implements SingleTimeSpecification<Device> {

    private String mLocalDeviceUrl;

    public String getLocalDeviceUrl() {
        return mLocalDeviceUrl;
    }

    public void setLocalDeviceUrl(String localDeviceUrl) {
        this.mLocalDeviceUrl = localDeviceUrl;
    }

    @Override
    public boolean isSatisfiedBy(Device device) {
        return false;
    }
}
