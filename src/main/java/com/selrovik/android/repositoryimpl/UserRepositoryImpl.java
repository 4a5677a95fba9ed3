/*
 * Implements the user repository by registering a user with the device named by the user's device
 * UUID. save loads that device through the DAO passed in, builds a DeviceConfig that requires
 * login and carries the stored LAN URL and credentials, and calls KorraService.registerDevice. The
 * remaining lookups return null, and update returns true without doing anything.
 */
package com.selrovik.android.repositoryimpl;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.dao.dataobject.DeviceDO;
import com.selrovik.android.dao.mapper.DeviceDOMapper;
import com.selrovik.android.domain.exception.RepositoryException;
import com.selrovik.android.domain.interactor.Specification;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.User;
import com.selrovik.android.domain.repository.UserRepository;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.KorraService;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.ResponseException;

import java.net.URI;
import java.util.List;

/**
 * Repository implementation side for Users repository
 */
public class UserRepositoryImpl implements UserRepository {

    private String TAG = Log.getTag(UserRepositoryImpl.class);

    private Context mContext;
    private KorraService korraService = new KorraService();
    private DeviceDAO mDeviceDAO;
    private DeviceDOMapper mDeviceDoMapper = new DeviceDOMapper();

    /**
     * The DAO is supplied by the caller, so this repository reads the same store the caller gives
     * it instead of building its own.
     */
    public UserRepositoryImpl(Context context, DeviceDAO deviceDAO) {
        this.mDeviceDAO = deviceDAO;
        this.mContext = context;
    }

    @Override
    public boolean save(User user) throws RepositoryException {
        // Returns true only when registration succeeded. An empty id, a missing stored device or a
        // ResponseException all leave it false.
        boolean result = false;

        // The user must carry a device UUID, because a null one throws here before the emptiness
        // check.
        String id = user.getDeviceUuid().getId();
        if (!TextUtils.isEmpty(id)) {
            UUID uuid = new UUID(id);
            DeviceDO deviceFromDb = mDeviceDAO.getDevice(uuid);
            if (deviceFromDb != null) {
                Device device = mDeviceDoMapper.transform(deviceFromDb);
                DeviceConfig deviceConfig = new DeviceConfig();
                deviceConfig.mUri = URI.create(device.getLanUrl());
                // Set login to device
                deviceConfig.mNeedLogin = true;
                deviceConfig.mUserId = device.deviceUserId;
                deviceConfig.mUserAuth = device.deviceUserAuth;
                deviceConfig.createdDate = device.createdDate;

                try {
                    boolean isRegistered = korraService.registerDevice(deviceConfig, user);
                    if (isRegistered) {
                        result = true;
                    }
                } catch (ResponseException e) {
                    // A failed registration is only debug-logged and reported as false, not thrown
                    // as a RepositoryException.
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    @Override
    public List<User> findAll(Specification specification) {
        return null;
    }

    @Override
    public User query(Specification specification) {
        return null;
    }

    @Override
    public User findById(UUID uuid) {
        return null;
    }

    @Override
    public boolean update(User entity) {
        return true;
    }
}
