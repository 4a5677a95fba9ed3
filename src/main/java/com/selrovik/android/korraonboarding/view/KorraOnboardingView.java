/*
 * Declares the callbacks the onboarding screen receives: finishing the flow, saving the device
 * config, connection results, Wi-Fi config, import-config and network list rendering,
 * registration, EULA confirmation and connectivity changes. It adds these to the loading and error
 * hooks of LoadDataView.
 */
package com.selrovik.android.korraonboarding.view;

import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.korraonboarding.model.DeviceModel;

import java.util.List;

public interface KorraOnboardingView extends LoadDataView {

    void onFinishOnboarding(boolean restartRootBeforeFinish);

    void onSaveKorraConfig(boolean enabledKorraAccessPoint, boolean devicePackaging);

    void renderConnected(boolean success, boolean hasInternetAccess, boolean isWifiConnected);

    void renderWifiConfig(DeviceModel deviceModel);

    void renderImportConfig(DeviceModel deviceModel);

    void renderWifiNetworks(List<WiFiClientAccessPoint> wiFiClientAccessPointList);

    void onDeviceRegistration(boolean success);

    void onWifiConnectionChanged(boolean success);

    void onAcceptEula(boolean isConfirmed);

    void onConnectivityChange();
}
