/*
 * Snapshot of a device's health: an overall initializing or ready state plus good or bad flags for
 * temperature, SMART, volume, free space and a reported status. Every field starts null until its
 * setter runs. equals and hashCode both cover all six fields, so two snapshots compare equal only
 * when each flag matches, with null matching null.
 */
package com.selrovik.wd2go.model;

public final class SystemState {

    private SystemStatus mStatus;
    private Status temparatureStatus;
    private Status smartStatus;
    private Status volumeStatus;
    private Status freespaceStatus;
    private Status reportedStatus;

    /**
     * GOOD and BAD are the only values; a flag left unset stays null rather than defaulting to
     * either.
     */
    public static enum Status {
        GOOD, BAD
    }

    public static enum SystemStatus {
        INITIALIZING, READY
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Enum constants are singletons, so != on each field below is a full comparison and
        // handles null on either side.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SystemState that = (SystemState) obj;
        if (freespaceStatus != that.freespaceStatus) {
            return false;
        }
        if (mStatus != that.mStatus) {
            return false;
        }
        if (reportedStatus != that.reportedStatus) {
            return false;
        }
        if (smartStatus != that.smartStatus) {
            return false;
        }
        if (temparatureStatus != that.temparatureStatus) {
            return false;
        }
        if (volumeStatus != that.volumeStatus) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses 0 for null fields and folds the six fields in a fixed order with 31, covering the
        // same fields equals compares, so equal snapshots hash alike.
        int result = mStatus != null ? mStatus.hashCode() : 0;
        result = 31 * result + (temparatureStatus != null ? temparatureStatus.hashCode() : 0);
        result = 31 * result + (smartStatus != null ? smartStatus.hashCode() : 0);
        result = 31 * result + (volumeStatus != null ? volumeStatus.hashCode() : 0);
        result = 31 * result + (freespaceStatus != null ? freespaceStatus.hashCode() : 0);
        result = 31 * result + (reportedStatus != null ? reportedStatus.hashCode() : 0);
        return result;
    }

    public SystemStatus getStatus() {
        return mStatus;
    }

    public void setStatus(SystemStatus status) {
        mStatus = status;
    }

    public Status getTemparatureStatus() {
        return temparatureStatus;
    }

    public void setTemparatureStatus(Status deviceTemparatureStatus) {
        this.temparatureStatus = deviceTemparatureStatus;
    }

    public Status getSmartStatus() {
        return smartStatus;
    }

    public void setSmartStatus(Status deviceSmartStatus) {
        this.smartStatus = deviceSmartStatus;
    }

    public Status getVolumeStatus() {
        return volumeStatus;
    }

    public void setVolumeStatus(Status deviceVolumeStatus) {
        this.volumeStatus = deviceVolumeStatus;
    }

    public Status getFreespaceStatus() {
        return freespaceStatus;
    }

    public void setFreespaceStatus(Status freespaceStatus) {
        this.freespaceStatus = freespaceStatus;
    }

    public Status getReportedStatus() {
        return reportedStatus;
    }

    public void setReportedStatus(Status healthStatus) {
        this.reportedStatus = healthStatus;
    }
}
