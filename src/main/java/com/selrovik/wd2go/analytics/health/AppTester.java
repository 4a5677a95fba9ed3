package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.model.Device;

/**
 * Reads fields directly from the cached Device on each call. No network access happens here.
 */
public class AppTester {

    private Device device;

    public AppTester(Device device) {
        // A null device is allowed. Every getter then returns null, or -1 for ints.
        this.device = device;
    }

    /**
     * Get device domain address from local cache.
     *
     * @return Device domain address.
     */
    public String getDeviceDomainAddress() {
        if (!isReady()) {
            return null;
        }

        return device.domainAddress;
    }

    /**
     * Get deviceUserId from local cache.
     *
     * @return deviceUserId from local cache.
     */
    public String getDeviceUserId() {
        if (!isReady()) {
            return null;
        }

        return device.deviceUserId;
    }

    /**
     * Get device local address
     *
     * @return Device local address.
     */
    public String getDeviceLocalAddress() {
        if (!isReady()) {
            return null;
        }

        return device.localAddress;
    }

    /**
     * Get device user name.
     *
     * @return Device user name.
     */
    public String getDeviceUserName() {
        if (!isReady()) {
            return null;
        }

        return device.deviceUserName;
    }

    /**
     * Get device user authentication string.
     *
     * @return Device user authentication string.
     */
    public String getDeviceUserAuth() {
        if (!isReady()) {
            return null;
        }

        return device.deviceUserAuth;
    }

    /**
     * Get device's Orion device type id.
     *
     * @return Orion device Type of device.
     */
    public int getDeviceOrionDeviceTypeId() {
        // -1 means "no device". AppCloudSyncValidator also treats it as an invalid port.
        if (!isReady()) {
            return -1;
        }

        return device.orionDeviceTypeId;
    }

    /**
     * Get device's http port.
     *
     * @return http port of device.
     */
    public int getDeviceHttpPort() {
        if (!isReady()) {
            return -1;
        }

        return device.httpPort;
    }

    /**
     * Get device's https port.
     *
     * @return https port of device.
     */
    public int getDeviceHttpsPort() {
        if (!isReady()) {
            return -1;
        }

        return device.httpsPort;
    }

    private boolean isReady() {
        return device != null;
    }
}
