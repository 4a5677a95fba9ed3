package com.selrovik.wd2go.model;

/**
 * This model is to hold the status of the Firmware update process.
 */
public final class FirmwareUpdate {

    /**
     * A byte holds 0 to 100 without overflow. The setter stores any byte it is given, including
     * negative values.
     */
    private byte mCompletionPercent;
    private int mErrorCode;
    private String mErrorDescription;
    private Status mStatus;

    /**
     * Compares all four fields. Status is compared with ==, which is correct for enum constants. A
     * null description equals only another null description.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) 
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        FirmwareUpdate rhs = (FirmwareUpdate) o;
        return mCompletionPercent == rhs.mCompletionPercent
                && mErrorCode == rhs.mErrorCode
                && (mErrorDescription != null ? mErrorDescription.equals(rhs.mErrorDescription) : rhs.mErrorDescription == null)
                && mStatus == rhs.mStatus;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals, so equal objects hash equally; a null description
        // or status adds 0. For example, percent 50 with the other fields 0 or null gives
        // ((50*31)*31)*31 = 1489550.
        int result = mCompletionPercent;
        result = 31 * result + mErrorCode;
        result = 31 * result
                + (mErrorDescription != null ? mErrorDescription.hashCode() : 0);
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        return result;
    }

    /**
     * The firmware download/upgrade completion percent.
     */
    public byte getCompletionPercent() {
        return mCompletionPercent;
    }

    /**
     * Sets the firmware download/upgrade completion percent.
     * 
     * @param completionPercent
     */
    public void setCompletionPercent(byte completionPercent) {
        this.mCompletionPercent = completionPercent;
    }

    /**
     * The error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Sets the error code.
     * 
     * @param code
     */
    public void setErrorCode(int code) {
        this.mErrorCode = code;
    }

    /**
     * The error description.
     */
    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Sets the error description.
     * 
     * @param errorDescription
     */
    public void setErrorDescription(String errorDescription) {
        this.mErrorDescription = errorDescription;
    }

    /**
     * The status of the process.
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Sets the status of the process.
     * 
     * @param status
     */
    public void setStatus(Status status) {
        this.mStatus = status;
    }

    /**
     * The firmware update status.
     */
    public enum Status {
        IDLE, DOWNLOADING, UPGRADING, FAILED
    }
}
