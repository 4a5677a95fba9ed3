/*
 * Sits between the onboarding view and KorraOnboardingUseCase. Request methods check their input,
 * may show a loading indicator, then hand the use case either a Device converted from a
 * DeviceModel or a specification carrying the UUID and local device URL. Results come back through
 * the Listener callbacks, which the constructor registers for. Each callback converts any Device
 * back to a DeviceModel and forwards it to the view. setView must be called before the first
 * request: the request methods tolerate a missing view, but the callbacks use mView without a null
 * check.
 */
package com.selrovik.android.korraonboarding.presenter;

import android.content.Context;

import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.User;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.util.ThreadPool;
import com.selrovik.android.korraonboarding.mapper.DeviceModelToDeviceDataMapper;
import com.selrovik.android.korraonboarding.mapper.DeviceModelToUserDataMapper;
import com.selrovik.android.korraonboarding.model.DeviceModel;
import com.selrovik.android.korraonboarding.view.KorraOnboardingView;
import com.selrovik.android.repositoryimpl.DeviceRepositoryImpl;
import com.selrovik.android.repositoryimpl.specification.ImportConfigDeviceSpecificationByUuid;
import com.selrovik.android.repositoryimpl.specification.InternetAccessSpecificationByUuid;
import com.selrovik.android.repositoryimpl.specification.WifiConfigDeviceSpecificationByUuid;
import com.selrovik.android.service.core.ResponseException;

import java.util.List;

import javax.inject.Inject;

public class KorraOnboardingPresenter implements KorraOnboardingUseCase.Listener, Presenter {
    public static final String TAG = KorraOnboardingPresenter.class.getSimpleName();

    /**
     * Filled by field injection after the constructor returns, so it is still null while the
     * constructor runs.
     */
    @Inject
    protected DeviceRepositoryImpl mDeviceRepositoryImpl;

    private Context mContext;
    private KorraOnboardingView mView;
    private KorraOnboardingUseCase mUseCase;
    private DeviceModelToDeviceDataMapper mDeviceMapper;
    private DeviceModelToUserDataMapper mUserMapper;

    /**
     * Registers this presenter as the use case's listener before any request can trigger a
     * callback; the two mappers are created here rather than injected.
     */
    @Inject
    public KorraOnboardingPresenter(Context context, KorraOnboardingUseCase useCase) {
        mContext = context;
        mUseCase = useCase;
        mUseCase.addListener(this);

        mDeviceMapper = new DeviceModelToDeviceDataMapper();
        mUserMapper = new DeviceModelToUserDataMapper();
    }

    public void resume() {

    }

    public void pause() {

    }

    /**
     * Only the use case is told to tear down; resume and pause do nothing in this presenter.
     */
    public void destroy() {
        if (mUseCase != null) {
            mUseCase.onDestroy();
        }
    }

    /**
     * Sets the EULA flag to true on the caller's own model before conversion, so the caller sees
     * the change too. A null model is ignored, and the result arrives in onAcceptEula.
     */
    public void setEulaAccepted(DeviceModel deviceModel) throws ResponseException {
        if (deviceModel == null) {
            return;
        }
        deviceModel.setEulaAccepted(true);
        Device device = mDeviceMapper.transform(deviceModel);
        mUseCase.acceptEula(device);
    }

    /**
     * A null model is not filtered here. The user's locale comes from the context's current
     * configuration, and the outcome arrives in onRegisterDevice.
     */
    public void registerDevice(DeviceModel deviceModel) throws ResponseException {
        Device device = mDeviceMapper.transform(deviceModel);
        User user = mUserMapper.transform(deviceModel);
        user.setLocale(mContext.getResources().getConfiguration().locale);
        mUseCase.registerDevice(device, user);
    }

    public void getWifiConfig(UUID uuid) {
        WifiConfigDeviceSpecificationByUuid specification = new WifiConfigDeviceSpecificationByUuid(uuid);
        mUseCase.getWifiConfig(specification);
    }

    public void getWifiNetworks(DeviceModel deviceModel) {
        if (deviceModel == null) {
            return;
        }
        // Built with the no-argument constructor and filled by setters, so the local device URL
        // travels with the UUID.
        WifiConfigDeviceSpecificationByUuid specification = new WifiConfigDeviceSpecificationByUuid();
        specification.setLocalDeviceUrl(deviceModel.getLocalDeviceUrl());
        specification.setUuid(deviceModel.getUuid());
        mUseCase.getWifiNetworks(specification);
    }

    public void connectNetwork(final DeviceModel deviceModel) {

        if (deviceModel == null) {
            return;
        }

        // The lookup and merge run on ThreadPool, off the calling thread. The stored device is
        // fetched first. Then only the UUID, home SSID and password, and EULA flag from the
        // caller's model are copied into a fresh DeviceModel and merged onto it, so other edits in
        // the caller's model are not applied.
        ThreadPool.excuteShortTask(new Runnable() {
            @Override
            public void run() {
                Device device = mUseCase.findDeviceById(deviceModel.getUuid());
                DeviceModel model = new DeviceModel();
                model.setUuid(deviceModel.getUuid());
                model.setHomeNetworkSsid(deviceModel.getHomeNetworkSsid());
                model.setHomeNetworkPassword(deviceModel.getHomeNetworkPassword());
                model.setEulaAccepted(deviceModel.isEulaAccepted());
                // In the fresh model, unset strings are null and flags false; getNewValueToSet
                // decides what is kept for those fields, with the stored device's values offered
                // as fallback.
                Device newDevice = mDeviceMapper.transform(model, device);
                InternetAccessSpecificationByUuid specification = new InternetAccessSpecificationByUuid(deviceModel.getUuid(), deviceModel.getLocalDeviceUrl());
                mUseCase.connectNetwork(newDevice, specification);
            }
        });
    }


    public void skipConnectToInternet(UUID uuid) {
        if (uuid == null) {
            return;
        }
        mUseCase.skipConnectToInternet(uuid);
    }

    public void getImportConfig(DeviceModel deviceModel) {
        if (deviceModel == null) {
            return;
        }

        // Loading is shown only when a view is attached; onGetImportConfig hides it again.
        if (mView != null) {
            mView.showLoading();
        }
        ImportConfigDeviceSpecificationByUuid specification = new ImportConfigDeviceSpecificationByUuid(deviceModel.getUuid(), deviceModel.getLocalDeviceUrl());
        mUseCase.getImportConfig(specification);
    }

    public void saveKorraConfig(DeviceModel deviceModel) {
        if (deviceModel == null) {
            return;
        }

        // Paired with the hideLoading call in onSaveKorraConfig.
        if (mView != null) {
            mView.showLoading();
        }
        Device device = mDeviceMapper.transform(deviceModel);
        mUseCase.saveKorraConfig(device);
    }

    public void localLogin(UUID uuid) {
        if (uuid == null) {
            return;
        }

        if (mView != null) {
            mView.showLoading();
        }
        WifiConfigDeviceSpecificationByUuid specification = new WifiConfigDeviceSpecificationByUuid(uuid);
        mUseCase.localLogin(specification);
    }

    /**
     * This callback and those below use mView directly, so a view must already be attached when
     * the use case reports back.
     */
    @Override
    public void onAcceptEula(boolean success) {
        mView.onAcceptEula(success);
    }

    @Override
    public void onGetWifiConfig(Device device) {
        if (device != null) {
            // The full conversion, so the view receives network credentials, URL, UUID and flags.
            DeviceModel model = mDeviceMapper.transform(device);
            mView.renderWifiConfig(model);
        }
    }

    @Override
    public void onGetWifiNetworks(List<WiFiClientAccessPoint> accessPoints) {
        mView.renderWifiNetworks(accessPoints);
    }

    @Override
    public void onConnectNetwork(boolean wiFiConnection, boolean networkConnection, boolean isAllowConfig) {
        mView.renderConnected(wiFiConnection, networkConnection, isAllowConfig);
    }

    @Override
    public void onGetImportConfig(Device device) {
        mView.hideLoading();
        if (device != null) {
            // Uses the narrower conversion, so the model handed to the view carries only the SD
            // card, USB and auto-update flags.
            DeviceModel model = mDeviceMapper.transformSettingConfig(device);
            mView.renderImportConfig(model);
        }
    }

    @Override
    public void onSaveKorraConfig(boolean success, boolean needToUpdateWifi) {
        mView.hideLoading();
        mView.onSaveKorraConfig(success, needToUpdateWifi);
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        mView.hideLoading();
        mView.onWifiConnectionChanged(connected);
    }

    @Override
    public void onLocalLogin(boolean success) {
        // The local login result is reported to the view as the end of onboarding.
        mView.onFinishOnboarding(success);
    }

    @Override
    public void onConnectivityChange() {
        mView.onConnectivityChange();
    }

    @Override
    public void onRegisterDevice(boolean success) {
        mView.onDeviceRegistration(success);
    }

    public void setView(KorraOnboardingView view) {
        mView = view;
    }

    public KorraOnboardingUseCase getUseCase() {
        return mUseCase;
    }

    /**
     * Unlike the constructor, this does not register the presenter as the new use case's listener.
     */
    public void setUseCase(KorraOnboardingUseCase useCase) {
        mUseCase = useCase;
    }
}
