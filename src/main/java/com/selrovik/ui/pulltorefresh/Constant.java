/*
 * Holds named constants in a nested interface: two hardware model name strings, several integer
 * SDK level values and two integer client type codes.
 */
package com.selrovik.ui.pulltorefresh;

public class Constant {
    /**
     * Interface fields are implicitly public static final, so each value is a shared constant
     * reached by name.
     */
    public interface DeviceModel {
        /** Hardware Model Name */
        String XOOM = "Xoom";
        String ASUS_TF101 = "Transformer TF101";

        int SDK_VERSION_09 = 9;

        int SDK_VERSION_11 = 11;

        int SDK_VERSION_12 = 12;

        int SDK_VERSION_13 = 13;

        int SDK_VERSION_14 = 14;

        int SDK_VERSION_15 = 15;

        int SDK_VERSION_16 = 16;

        int SDK_VERSION_17 = 17;

        int SDK_VERSION_19 = 19;

        int ORION_CLIENT_TYPE_ANDROID_PHONE = 4;

        int ORION_CLIENT_TYPE_ANDROID_TABLET = 5;
    }

}
