package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.ui.loader.CheckCloudDevicesLoader;

import java.util.Locale;

public class AndroidTester extends BaseTester {

    /**
     * @return True if the Android device can access a website such as http://www.google.com
     *         or a fallback site.
     */
    public boolean hasInternet() {
        // check for internet.
        String url;
        Locale locale = Locale.getDefault();
        boolean isChineseLocale = false;
        if (locale != null) {
            // Locale.equals needs an exact language and country match, so only zh_CN and zh_TW
            // count here. Plain zh, zh_HK and other variants probe the default site.
            if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE)) {
                // CN
                isChineseLocale = true;
            }
        }

        url = isChineseLocale ? "http://www.baidu.com" : "http://www.google.com";
        // A failed first probe is not final: the vendor site is tried next, and only two failures
        // give false.
        if (!CheckCloudDevicesLoader.checkStatusCodeIsSuccess(url, mNoAuthHttpClient)) {
            url = "http://www.vendor.example/en/";
            if (!CheckCloudDevicesLoader.checkStatusCodeIsSuccess(url, mNoAuthHttpClient)) {
                return false;
            }
        }

        return true;
    }
}
