package com.selrovik.android.korraonboarding.mapper;

import com.selrovik.android.domain.model.User;
import com.selrovik.android.korraonboarding.model.DeviceModel;

/**
 * Converts the onboarding DeviceModel into the domain User that registers the device.
 */
public class DeviceModelToUserDataMapper {

    public User transform(DeviceModel deviceModel) {
        User user = new User();
        user.setDeviceUuid(deviceModel.getUuid());
        user.setFirstName(deviceModel.getFirstName());
        user.setLastName(deviceModel.getLastName());
        user.setEmail(deviceModel.getEmail());
        return user;
    }
}
