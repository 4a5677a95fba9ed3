/*
 * Drives device onboarding: EULA acceptance, Wi-Fi and import configuration, network connection,
 * config saving, local login and user registration, backed by device and user repositories and an
 * environment service. Most operations do their repository work through ThreadPool.excuteShortTask
 * and then post one result to every listener through the inherited mHandler, so callbacks arrive
 * on the thread that built the use case. Exceptions from save are caught, logged and turned into a
 * false transactionSucceeded flag rather than rethrown. getWifiNetworks subscribes this object to
 * connectivity events, onDestroy undoes that, and onConnectivityChange relays each event to the
 * listeners.
 */
package com.selrovik.android.domain.interactor;

import android.text.TextUtils;

import com.selrovik.android.domain.exception.RepositoryException;
import com.selrovik.android.domain.exception.TimeoutRepositoryException;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.User;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.repository.DeviceRepository;
import com.selrovik.android.domain.repository.UserRepository;
import com.selrovik.android.domain.service.EnvironmentService;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class KorraOnboardingUseCase extends BaseUseCase implements EnvironmentService.Listener
{
    public static final String TAG = "KorraOnboardingUseCase";

    public interface Listener
    {
        void onAcceptEula(boolean transactionSucceeded);

        void onConnectivityChange();

        void onWifiConnectionChanged(boolean connected);

        void onGetWifiConfig(Device device);

        void onGetImportConfig(Device device);

        void onGetWifiNetworks(List<WiFiClientAccessPoint> wiFiClientAccessPoint);

        void onConnectNetwork(boolean transactionSucceeded, boolean connectedToWifiApSuccessfully, boolean haveInternetAccess);

        void onSaveKorraConfig(boolean transactionSucceeded, boolean ssidPasswordsOrHomeNetworkChanged);

        void onLocalLogin(boolean isSmartConnection);

        void onRegisterDevice(boolean transactionSucceeded);
    }

    private final DeviceRepository mDeviceRepository;
    private final UserRepository mUserRepository;
    private final EnvironmentService mEnvironmentService;
    /**
     * Created lazily by getListeners; it is an unsynchronized list that posted callbacks iterate
     * on the handler's thread.
     */
    private List<Listener> mListeners;

    /**
     * Holds the last device delivered by getWifiConfig or getImportConfig, assigned on the
     * handler's thread just before listeners are told.
     */
    private Device mDevice;

    public KorraOnboardingUseCase(final DeviceRepository deviceRepository,
                                  final UserRepository userRepository,
                                  final EnvironmentService environmentService)
    {
        mDeviceRepository = deviceRepository;
        mUserRepository = userRepository;
        mEnvironmentService = environmentService;
    }

    /**
     * A synchronous lookup on the caller's thread, unlike most other operations here.
     */
    public Device findDeviceById(final UUID id)
    {
        return mDeviceRepository.findById(id);
    }

    /**
     * Copies only the EULA flag from the argument onto the stored device and saves it when the
     * flag differs. If no stored device matches device.id, no callback is posted. If the flag
     * already matches, nothing is saved and listeners get true.
     */
    public void acceptEula(final Device device)
    {
        if (device == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                boolean transactionSucceeded = true;
                // The stored copy is what gets saved, so other fields set on the argument are
                // ignored.
                Device savedDevcie = mDeviceRepository.findById(new UUID(device.id));

                if (savedDevcie != null)
                {
                    if (savedDevcie.mEulaAccepted != device.mEulaAccepted)
                    {
                        savedDevcie.mEulaAccepted = device.mEulaAccepted;
                        try
                        {
                            mDeviceRepository.save(savedDevcie);
                        } catch (RepositoryException e)
                        {
                            Log.d(TAG, e.getMessage(), e);
                            transactionSucceeded = false;
                        }
                    }

                    final boolean finalTransactionSucceeded = transactionSucceeded;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (Listener listener : getListeners())
                            {
                                listener.onAcceptEula(finalTransactionSucceeded);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget: the repository call goes through ThreadPool and no listener hears its
     * outcome.
     */
    public void skipConnectToInternet(final UUID deviceId)
    {
        if (deviceId == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                mDeviceRepository.skipConnectToInternet(deviceId);
            }
        });
    }

    /**
     * Runs one device query for the specification and hands that single result to every listener.
     */
    public void getWifiConfig(final Specification specification)
    {
        if (specification == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {

            @Override
            public void run()
            {
                final Device device = mDeviceRepository.query(specification);

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // One query result serves all listeners and is cached in mDevice before
                        // they run.
                        mDevice = device;
                        for (Listener listener : getListeners())
                        {
                            // Each callback gets the device from its own query.
                            listener.onGetWifiConfig(device);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the access points the repository returns for the specification and passes that list to
     * every listener unchanged.
     */
    public void getWifiNetworks(final Specification<Device> specification)
    {
        if (specification == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {

            @Override
            public void run()
            {
                // Subscribing here means connectivity changes reach onConnectivityChange from the
                // first scan on; repeated calls subscribe again, and only onDestroy unsubscribes.
                mEnvironmentService.subscribe(KorraOnboardingUseCase.this);

                final List<WiFiClientAccessPoint> wiFiClientAccessPointList = mDeviceRepository.findAll(specification);

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Listener listener : getListeners())
                        {
                            listener.onGetWifiNetworks(wiFiClientAccessPointList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the device, then queries the repository with the specification for internet access,
     * and reports three flags to listeners.
     */
    public void connectNetwork(final Device device, final Specification<Device> specification)
    {
        if (device == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                // The result of save maps to (transactionSucceeded,
                // connectedToWifiApSuccessfully): success gives (true, true),
                // TimeoutRepositoryException gives (true, false), and any other
                // RepositoryException gives (false, true). The timeout catch must stay above the
                // general one, because Java rejects a subclass catch placed after its superclass.
                boolean transactionSucceeded = true;
                boolean connectedToWifiApSuccessfully = false;

                try
                {
                    mDeviceRepository.save(device);
                    connectedToWifiApSuccessfully = true;
                } catch (TimeoutRepositoryException e)
                {
                    // a timeout still counts as a successful transaction
                } catch (RepositoryException e)
                {
                    connectedToWifiApSuccessfully = true;
                    Log.d(TAG, e.getMessage(), e);
                    transactionSucceeded = false;
                }

                // This check runs after save has returned or thrown, so it reflects the state
                // following the attempted save.
                final boolean haveInternetAccess = mDeviceRepository.query(specification).haveInternetAccess;
                final boolean finalTransactionSucceeded = transactionSucceeded;
                final boolean finalConnectedToWifiApSuccessfully = connectedToWifiApSuccessfully;

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Listener listener : getListeners())
                        {
                            listener.onConnectNetwork(finalTransactionSucceeded, finalConnectedToWifiApSuccessfully, haveInternetAccess);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as getWifiConfig, but reported through onGetImportConfig. Both methods overwrite
     * mDevice, so whichever result is posted last wins.
     */
    public void getImportConfig(final Specification specification)
    {
        if (specification == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                final Device device = mDeviceRepository.query(specification);

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDevice = device;
                        for (Listener listener : getListeners())
                        {
                            listener.onGetImportConfig(device);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the whole device and tells listeners whether the save worked and whether the Wi-Fi
     * credentials or home network changed.
     */
    public void saveKorraConfig(final Device device)
    {
        if (device == null)
        {
            return;
        }

        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                boolean transactionSucceeded = true;
                // Read before save, so the comparison below is made against the values stored
                // before this save.
                Device savedDevice = mDeviceRepository.findById(new UUID(device.id));

                try
                {
                    mDeviceRepository.save(device);
                } catch (RepositoryException e)
                {
                    Log.d(TAG, e.getMessage(), e);
                    transactionSucceeded = false;
                }

                final boolean finalTransactionSucceeded = transactionSucceeded;
                // Each of the four SSID and password fields counts as changed only when the new
                // value is non-null and differs from the stored one; a missing stored device
                // compares as null. A non-empty mHomeSsid alone also yields true. For example, new
                // ssidFreq24 "A" against stored "B" gives !(false || false) = true, while a null
                // new ssidFreq24 gives false whatever is stored. The flag is computed even when
                // the save failed.
                final boolean ssidPasswordsOrHomeNetworkChanged =
                        !(TextUtils.equals(device.ssidFreq24, savedDevice == null ? null : savedDevice.ssidFreq24) || device.ssidFreq24 == null) ||
                        !(TextUtils.equals(device.passwordFreq24, savedDevice == null ? null : savedDevice.passwordFreq24) || device.passwordFreq24 == null) ||
                        !(TextUtils.equals(device.ssidFreq5, savedDevice == null ? null : savedDevice.ssidFreq5) || device.ssidFreq5 == null) ||
                        !(TextUtils.equals(device.passwordFreq5, savedDevice == null ? null : savedDevice.passwordFreq5) || device.passwordFreq5 == null) ||
                        !TextUtils.isEmpty(device.mHomeSsid);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Listener listener : getListeners())
                        {
                            listener.onSaveKorraConfig(finalTransactionSucceeded, ssidPasswordsOrHomeNetworkChanged);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the caller's thread and notifies listeners on that same thread, without going
     * through ThreadPool or mHandler.
     */
    public void localLogin(Specification specification)
    {
        boolean isSmartConnection = mDeviceRepository.localLogin(specification);

        for (Listener listener : getListeners())
        {
            listener.onLocalLogin(isSmartConnection);
        }
    }

    /**
     * Links the user to the device by setting the user's device UUID from device.id, then saves
     * the user and reports whether that worked.
     */
    public void registerDevice(final Device device, final User user)
    {
        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                boolean transactionSucceeded = true;
                user.setDeviceUuid(new UUID(device.id));
                try
                {
                    mUserRepository.save(user);
                } catch (RepositoryException e)
                {
                    Log.d(TAG, e.getMessage(), e);
                    transactionSucceeded = false;
                }

                final boolean finalTransactionSucceeded = transactionSucceeded;

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Listener listener : getListeners())
                        {
                            listener.onRegisterDevice(finalTransactionSucceeded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null is ignored and duplicates are kept, so a listener added twice is called twice.
     */
    public void addListener(Listener listener)
    {
        if (listener != null)
        {
            getListeners().add(listener);
        }
    }

    public List<Listener> getListeners()
    {
        if (mListeners == null)
        {
            mListeners = new ArrayList<>();
        }

        return mListeners;
    }

    /**
     * Undoes the subscribe call made in getWifiNetworks.
     */
    public void onDestroy()
    {
        if (mEnvironmentService != null)
        {
            mEnvironmentService.unsubscribe(this);
        }
    }

    /**
     * The environment service calls this on connectivity changes. It is forwarded directly to
     * every listener on whatever thread made the call, with no hop through mHandler.
     */
    @Override
    public void onConnectivityChange()
    {
        for (Listener listener : getListeners())
        {
            listener.onConnectivityChange();
        }
    }

}
