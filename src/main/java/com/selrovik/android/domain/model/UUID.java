package com.selrovik.android.domain.model;

/**
 * The id of a stored entity, as the device table keeps it (a device id string).
 */
public class UUID {
    private final String mId;

    public UUID(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mId;
    }
}
