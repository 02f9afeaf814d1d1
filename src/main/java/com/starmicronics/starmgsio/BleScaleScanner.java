/*
 * Discovers Bluetooth LE scales and reports each one once per scan to a StarDeviceManagerCallback.
 * setCallback starts an unfiltered low-latency scan when the adapter and permissions allow it.
 * Each result passes isValidScanResult and detectScaleType, is checked by MAC address against
 * foundScales, and is then posted to the main-thread handler. stop clears the callback and halts
 * the scan. scanner is non-null only between a successful setCallback and stop, so another
 * setCallback during a scan is ignored, and callback and scanner are only changed under the
 * instance lock.
 */
package com.starmicronics.starmgsio;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@SuppressLint({"MissingPermission", "deprecated"})
class BleScaleScanner implements DeviceManagerListener {

    // Null whenever no scan is active; setCallback sets it and stop clears it, so discoveries
    // posted after stop are dropped.
    private StarDeviceManagerCallback callback;
    // Scales already reported in the current scan; created on first use and emptied at each new
    // scan, so a scale found in an earlier scan is reported again.
    private ArrayList<ConnectionInfo> foundScales;
    private Context context;
    private BluetoothLeScanner scanner;
    private Handler handler;

    BleScaleScanner(Context context) {
        // Discovery callbacks run on the main looper rather than on the thread delivering scan
        // results.
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    // Rejects results lacking a device, address or advertised name, because the address and name
    // both go into the connection info.
    private boolean isValidScanResult(ScanResult result) {
        if (result == null) {
            return false;
        }
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return false;
        }
        if (device.getAddress() == null) {
            return false;
        }
        if (device.getName() == null) {
            return false;
        }
        return true;
    }

    private void notifyScaleDiscovered(final ConnectionInfo info) {
        // Reading callback under the lock keeps this in step with stop; a null callback means
        // scanning has stopped, so nothing is posted.
        synchronized (BleScaleScanner.this) {
            if (callback == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // stop() may have cleared the callback since the post.
                    if (callback != null) callback.onDiscoverScale(info);
                }
            });
        }
    }

    // Returns the first match in advertised UUID order, trying MGS before MGTS for each UUID; a
    // record with an unrelated UUID followed by an MGTS UUID yields MGTS. A missing record or UUID
    // list gives INVALID.
    private ScaleType detectScaleType(ScanResult scanResult) {
        if (scanResult == null) {
            return ScaleType.INVALID;
        }
        if (scanResult.getScanRecord() == null) {
            return ScaleType.INVALID;
        }
        if (scanResult.getScanRecord().getServiceUuids() == null) {
            return ScaleType.INVALID;
        }
        for (ParcelUuid uuid : scanResult.getScanRecord().getServiceUuids()) {
            if (ScaleType.MGS.isValidServiceUUID(uuid.getUuid().toString())) {
                return ScaleType.MGS;
            } else if (ScaleType.MGTS.isValidServiceUUID(uuid.getUuid().toString())) {
                return ScaleType.MGTS;
            }
        }
        return ScaleType.INVALID;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isValidScanResult(result)) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            String macAddress = device.getAddress();
            String deviceName = device.getName();
            ScaleType type = detectScaleType(result);
            if (type == ScaleType.INVALID) {
                return;
            }
            // Ignoring case means two address strings that differ only in letter case count as one
            // scale.
            for (ConnectionInfo info: foundScales) {
                if (macAddress.equalsIgnoreCase(info.getMacAddress())) {
                    return;
                }
            }
            final ScaleConnectionInfo info = new ScaleConnectionInfo.ScaleConnectionInfoBuilder().withBleInfo(macAddress, deviceName, type).build();
            foundScales.add(info);
            notifyScaleDiscovered(info);
        }
    };

    @Override
    public void setCallback(@NotNull StarDeviceManagerCallback callback) {
        synchronized (BleScaleScanner.this) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A scan is already running, so the new callback is not installed.
            if (scanner != null) {
                return;
            }
            // If Bluetooth is off or a permission is missing, nothing starts and scanner stays
            // null, so a later call can retry.
            if (!BluetoothPermissions.canScanBluetooth(context, bluetoothAdapter)) {
                return;
            }
            if (foundScales == null) {
                foundScales = new ArrayList<>();
            } else {
                foundScales.clear();
            }
            this.callback = callback;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            // The null filter list reports every advertiser; scale filtering happens in
            // detectScaleType.
            scanner.startScan(null, settings, scanCallback);
        }
    }

    @Override
    public void stop() {
        synchronized (BleScaleScanner.this) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.scanner == null) {
                return;
            }
            this.callback = null;
            // stopScan is called only while permissions still hold, but scanner is reset either
            // way so that setCallback can start a new scan.
            if (BluetoothPermissions.canScanBluetooth(context, bluetoothAdapter)) {
                scanner.stopScan(scanCallback);
            }
            this.scanner = null;
        }
    }
}
