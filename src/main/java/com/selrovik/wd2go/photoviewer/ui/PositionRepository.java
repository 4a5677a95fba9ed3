package com.selrovik.wd2go.photoviewer.ui;

import com.selrovik.wd2go.photoviewer.app.BaseGalleryInterface;

/**
 * The screen offset of the photo host's content, one repository a host.
 */
public class PositionRepository {
    private int mOffsetX;
    private int mOffsetY;

    public static PositionRepository getInstance(BaseGalleryInterface activity) {
        return activity.getPositionRepository();
    }

    public void setOffset(int offsetX, int offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }
}
