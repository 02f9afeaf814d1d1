package com.starmicronics.starmgsio;

import androidx.annotation.NonNull;

/**
 * A class for a StarDeviceManager to scan connectable scales.
 */
public abstract class StarDeviceManagerCallback {
    /**
     * Constructor.
     */
    public StarDeviceManagerCallback() {}

    /**
     * Scan connectable scales and get connection information.
     * @param info Connection information.
     */
    public void onDiscoverScale(@NonNull ConnectionInfo info) {}
}
