/*
 * Decides whether a BLE scan may start by checking, in order, the adapter state, BLE hardware
 * support, the system location mode and the runtime permissions, and returns false at the first
 * unmet condition. BleScaleScanner calls it before starting a scan and before stopping one.
 */
package com.starmicronics.starmgsio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

@SuppressLint("deprecated")
class BluetoothPermissions {

    /**
     * Check if scanning Bluetooth is enabled
     *
     * @return whether the Bluetooth can be scanned
     */
    static boolean canScanBluetooth(Context context, BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        if (context == null) {
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // If the location setting cannot be read, the status stays 0, which equals
        // LOCATION_MODE_OFF, so an unreadable setting counts as location off.
        int locationStatus=0;
        try {
            locationStatus = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (locationStatus == Settings.Secure.LOCATION_MODE_OFF) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        // Runtime permissions exist only from API 23 (M); before that they are granted at install,
        // so this check is skipped. Only an explicit denial fails here.
        if (sdk >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        // From API 31 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must also be granted.
        if (Build.VERSION_CODES.S <= sdk &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }
}
