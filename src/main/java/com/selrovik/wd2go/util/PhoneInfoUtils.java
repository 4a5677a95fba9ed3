package com.selrovik.wd2go.util;

import com.selrovik.wd2go.core.WdFileManager;

public class PhoneInfoUtils {

    private PhoneInfoUtils() {
    }

    /**
     * The name this phone registers under on the devices (the "name" of
     * WdFileManager.generateProperties), which also names its auto backup folder.
     */
    public static String getDeviceName(WdFileManager wdFileManager) {
        return wdFileManager.generateProperties(null).get("name");
    }
}
