/*
 * Holds two public SSID strings, in mSsidFreq24 and mSsidFreq5, with no logic.
 */
package com.selrovik.android.service.dto;

public class WiFiApDTO {

    public String mSsidFreq24;
    public String mSsidFreq5;

}
