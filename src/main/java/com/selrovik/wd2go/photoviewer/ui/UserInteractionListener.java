package com.selrovik.wd2go.photoviewer.ui;

/**
 * Told when the user touches the photo and lets go, and when the screen should show its bars.
 */
public interface UserInteractionListener {
    public void onUserInteraction();

    public void onUserInteractionBegin();

    public void onUserInteractionEnd();
}
