package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * {@link StarDeviceManager} is an object for device discovery and creating {@link Scale}.
 * <p>
 * Set the type of interface to discover with the {@link InterfaceType} parameter on initializing
 * the object.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class StarDeviceManager {
    /**
     * Class version.
     *
     * @return Version name.
     */
    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Connection interface types.
     */
    public enum InterfaceType {
        /**
         * This is distinct from ConnectionInfo.InterfaceType: it selects which transports scan,
         * and All covers both.
         */
        BluetoothLowEnergy,
        USB,
        All
    }
    private Context context;
    private ArrayList<DeviceManagerListener> scanners;

    /**
     * Constructor of {@link StarDeviceManager} using Context.
     *
     * @param context
     *         Context.
     */
    public StarDeviceManager(Context context) {
        // Scans on every interface.
        this(context, InterfaceType.All);
    }

    /**
     * Constructor of {@link StarDeviceManager}
     *
     * @param context
     *         Context
     * @param interfaceType
     *         Interface type. Limit to a single interface to scan.
     */
    public StarDeviceManager(Context context, InterfaceType interfaceType) {
        this.context = context;
        // There is one listener per selected transport, and scanForScales and stopScan act on
        // all of them.
        scanners = TransportFactory.createTransports(this.context, interfaceType);
    }

    /**
     * Creates {@link Scale}.
     *
     * @param connectionInfo
     *         Connection information for the scale to be created, obtained from the device discovery
     *         callback.
     * @return {@link Scale} created with {@link ConnectionInfo}. Can be null if the connect
     *         information is invalid.
     */
    public Scale createScale(@NonNull ConnectionInfo connectionInfo)
    {
        // A ConnectionInfo whose interface type is INVALID yields null here.
        return ScaleFactory.create(context, connectionInfo);
    }

    /**
     * Scans for {@link Scale} with {@link StarDeviceManagerCallback}.
     *
     * @param callback
     *         A {@link StarDeviceManagerCallback} that will receive the discovered devices.
     */
    public void scanForScales(StarDeviceManagerCallback callback)
    {
        // The same callback is attached to every scanner, so BLE and USB discoveries arrive
        // through one callback.
        for(DeviceManagerListener scanner: scanners) {
            scanner.setCallback(callback);
        }

    }

    /**
     * Stops scanning for {@link Scale}.
     */
    public void stopScan()
    {
        // Stops every scanner built in the constructor, not just one interface.
        for(DeviceManagerListener scanner: scanners) {
            scanner.stop();
        }
    }
}
