/*
 * Builds a Scale from ConnectionInfo by interface type. BLE makes a BleScale from the identifier
 * and scale type, and USB wraps a UsbScaleConnection in a ScaleDevice. INVALID returns null.
 */
package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

class ScaleFactory {
    private ScaleFactory()
    {}

    static Scale create(Context context, @NonNull ConnectionInfo connectionInfo)
    {
        Scale scale = null;

        switch(connectionInfo.getInterfaceType()) {
            case BLE:
                scale = new BleScale(connectionInfo.getIdentifier(), context, connectionInfo.getScaleType());

                break;
            case USB:
                scale = new ScaleDevice(new UsbScaleConnection(context, connectionInfo));

                break;
        }

        return scale;
    }
}
