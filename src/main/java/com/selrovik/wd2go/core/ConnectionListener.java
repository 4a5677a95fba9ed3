/*
 * Callback that receives a boxed WAN connection flag and a device serial.
 */
package com.selrovik.wd2go.core;

public interface ConnectionListener {

    abstract void onConnectionChanged(Boolean wanConnection, String serial);

}
