package com.selrovik.ui.chips;

import android.net.Uri;

/**
 * One recipient: a contact's email address with its display name, or an address typed in.
 */
public class RecipientEntry {
    /** The contact id of an entry typed in rather than taken from the contacts. */
    public static final long INVALID_CONTACT = -1;

    private final String mDisplayName;
    private final String mDestination;
    private final String mContactUsername;
    private final long mContactId;
    private final long mDataId;
    private final Uri mPhotoThumbnailUri;
    private final boolean mIsValid;

    private RecipientEntry(String displayName, String destination, String contactUsername, long contactId,
                           long dataId, Uri photoThumbnailUri, boolean isValid) {
        mDisplayName = displayName;
        mDestination = destination;
        mContactUsername = contactUsername;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsValid = isValid;
    }

    /**
     * An entry for an address typed in; its display name is the address.
     */
    public static RecipientEntry constructFakeEntry(String address, boolean isValid) {
        return new RecipientEntry(address, address, null, INVALID_CONTACT, INVALID_CONTACT, null, isValid);
    }

    public static RecipientEntry constructTopLevelEntry(String displayName, String destination, String contactUsername,
                                                        long contactId, long dataId, Uri photoThumbnailUri) {
        return new RecipientEntry(displayName == null || displayName.length() == 0 ? destination : displayName,
                destination, contactUsername, contactId, dataId, photoThumbnailUri, true);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    /**
     * The user name on the device when the entry stands for one of its users, else null.
     */
    public String getContactUsername() {
        return mContactUsername;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public String toString() {
        return mDisplayName + " <" + mDestination + ">";
    }
}
