package com.selrovik.ui.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds the rows of the recipient suggestion list: the display name, the address and a photo.
 * Subclasses choose the row layout and the photos.
 */
public class DropdownChipLayouter {
    private final LayoutInflater mInflater;
    private final Context mContext;

    public DropdownChipLayouter(LayoutInflater inflater, Context context) {
        mInflater = inflater;
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The row layout holds android:id/title, android:id/text1 and android:id/icon.
     */
    protected int getItemLayoutResId() {
        return R.layout.chips_recipient_dropdown_item;
    }

    protected int getDefaultPhotoResId() {
        return R.drawable.ic_contact_picture;
    }

    /** The photo of an entry that cannot be chosen (an address that is not valid). */
    protected int getDisablePhotoResId() {
        return R.drawable.ic_contact_picture;
    }

    public View bindView(View convertView, ViewGroup parent, RecipientEntry entry, int position, int layoutResId) {
        View view = convertView != null ? convertView
                : mInflater.inflate(layoutResId != 0 ? layoutResId : getItemLayoutResId(), parent, false);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView address = (TextView) view.findViewById(android.R.id.text1);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        String displayName = entry.getDisplayName();
        String destination = entry.getDestination();
        boolean sameText = displayName == null || displayName.equals(destination);
        if (title != null) {
            title.setText(sameText ? destination : displayName);
        }
        if (address != null) {
            address.setText(destination);
            address.setVisibility(sameText ? View.GONE : View.VISIBLE);
        }
        if (icon != null) {
            if (entry.getPhotoThumbnailUri() != null) {
                icon.setImageURI(entry.getPhotoThumbnailUri());
            } else {
                icon.setImageResource(entry.isValid() ? getDefaultPhotoResId() : getDisablePhotoResId());
            }
        }
        return view;
    }
}
