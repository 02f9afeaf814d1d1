/*
 * Builds the list of device transports for the chosen interface type: USB gives one USB device
 * manager, Bluetooth Low Energy gives one BLE scale scanner, and All gives both, scanner first.
 * The list is never null.
 */
package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

class TransportFactory {
    private TransportFactory() {}

    @NonNull
    static ArrayList<DeviceManagerListener> createTransports(Context context, StarDeviceManager.InterfaceType interfaceType) {
        ArrayList<DeviceManagerListener> transports = new ArrayList<>();

        switch (interfaceType) {
            case USB:
                transports.add(new UsbDeviceManager(context));
                break;
            case BluetoothLowEnergy:
                transports.add(new BleScaleScanner(context));
                break;
            case All:
            // Any other interface type falls through to the All branch, so it also gets both
            // transports instead of an empty list.
            default:
                transports.add(new BleScaleScanner(context));
                transports.add(new UsbDeviceManager(context));
                break;
        }

        return transports;
    }
}
