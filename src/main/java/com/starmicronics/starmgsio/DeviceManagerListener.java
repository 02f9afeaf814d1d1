/*
 * Interface for a component that takes a StarDeviceManagerCallback and can be stopped.
 */
package com.starmicronics.starmgsio;

interface DeviceManagerListener {
    void setCallback(StarDeviceManagerCallback callback);

    void stop();
}
