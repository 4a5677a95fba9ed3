/*
 * Plain mutable holder with no checks: each setter stores its argument as given, null included,
 * and each getter returns the stored reference. All fields start null until set.
 */
package com.selrovik.android.domain.model;

import java.util.Locale;

/**
 * The person who registers a device: name, email and locale, and the UUID of that device.
 */
public class User {
    private UUID mDeviceUuid;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private Locale mLocale;

    public UUID getDeviceUuid() {
        return mDeviceUuid;
    }

    public void setDeviceUuid(UUID deviceUuid) {
        this.mDeviceUuid = deviceUuid;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public Locale getLocale() {
        return mLocale;
    }

    /**
     * DeviceModelToUserDataMapper sets every field except this one, so a mapped user keeps a null
     * locale until this is called.
     */
    public void setLocale(Locale locale) {
        this.mLocale = locale;
    }
}
