/*
 * Checked exception that carries a Device in its public activedDevice field, which the constructor
 * sets.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.model.Device;

public class ReActiveDeviceException extends Exception
{

    public ReActiveDeviceException( Device device )
    {
        this.activedDevice = device;
    }

    public Device activedDevice;

    private static final long serialVersionUID = 1L;

}
