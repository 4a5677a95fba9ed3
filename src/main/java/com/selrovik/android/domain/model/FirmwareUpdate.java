/*
 * Mutable value object for the progress of a firmware update: completion percent, error code,
 * error description and a Status. equals and hashCode both cover all four fields, so changing any
 * of them after storing an instance in a hash-based collection leaves it under the wrong hash.
 */
package com.selrovik.android.domain.model;

public final class FirmwareUpdate {

    /**
     * A byte, so it holds at most 127; 0 to 100 fits.
     */
    private byte mCompletionPercent;
    private int mErrorCode;
    private String mErrorDescription;
    private Status mStatus;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FirmwareUpdate that = (FirmwareUpdate) o;

        if (mCompletionPercent != that.mCompletionPercent) {
            return false;
        }
        if (mErrorCode != that.mErrorCode) {
            return false;
        }
        if (mErrorDescription != null ? !mErrorDescription.equals(that.mErrorDescription) :
                that.mErrorDescription != null) {
            return false;
        }
        // Enum constants are singletons, so == is enough here, and two null statuses count as
        // equal.
        return mStatus == that.mStatus;
    }

    @Override
    public int hashCode() {
        // The byte widens to an int with its sign kept.
        int result = mCompletionPercent;
        result = 31 * result + mErrorCode;
        result = 31 * result + (mErrorDescription != null ? mErrorDescription.hashCode() : 0);
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        return result;
    }

    public byte getCompletionPercent() {
        return mCompletionPercent;
    }

    public void setCompletionPercent(byte completionPercent) {
        mCompletionPercent = completionPercent;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public enum Status {
        IDLE,

        DOWNLOADING,
        
        UPGRADING,

        FAILED
    }
}
