/*
 * Mutable holder of a device's firmware and connection mode strings, read and written only through
 * getters and setters; both start null.
 */
package com.selrovik.wd2go.model;

public class DeviceMetrics {
    private String firmware;
    private String connectionMode;

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }
}
