/*
 * Obtains Android USB permission for one device, blocking the calling thread while a request is
 * answered. ensurePermission returns at once if permission is already held. Otherwise it may send
 * one system request and then poll hasPermission every 100 ms until permission is granted, cancel
 * is called or the timeout passes. pendingReceivers and lastRequestTime are static, so throttling
 * is shared by all instances. A new request is sent at most once per 3 s across all devices, and
 * changes to that shared state are made under the pendingReceivers lock.
 */
package com.starmicronics.starmgsio;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

class UsbPermissionRequester {
    private static final String ACTION_USB_PERMISSION = "com.starmicronics.starmgsio.USB_PERMISSION";
    private static final int defaultTimeoutMs = 5000;    // default timeout: 5 sec.
    private static final int permissionRequestIntervalMs = 3000; // intervals between sequential permission requests
    private static final HashMap<String, BroadcastReceiver> pendingReceivers = new HashMap<>();
    /**
     * Zero means no recent request: the current time minus zero always exceeds the 3 s interval,
     * so the next call may request at once.
     */
    private static long lastRequestTime = 0;

    private Context context = null;
    private long timeoutMs = defaultTimeoutMs;
    private boolean cancelled = false;

    UsbPermissionRequester(Context context) {
        this(context, defaultTimeoutMs);
    }

    UsbPermissionRequester(Context context, int timeout) {
        this.context = context;
        this.timeoutMs = timeout;

        // A negative timeout is clamped to 0, so a call that sends a request still sleeps once for
        // 100 ms before giving up.
        if (timeoutMs < 0) {
            timeoutMs = 0;
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    boolean ensurePermission(UsbDevice usbDevice) {
        // Cleared on each call so an earlier cancel does not abort this wait.
        this.cancelled = false;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            return false;
        }

        // An already granted device returns at once without any request or wait; a null device
        // also takes this path.
        if (null == usbDevice || usbManager.hasPermission(usbDevice)) {
            return usbManager.hasPermission(usbDevice);
        }

        boolean alreadyRequested = false;

        synchronized (pendingReceivers) {
            // Android S and above use FLAG_IMMUTABLE
            PendingIntent permissionCheckIntent = (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) ?
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

            // Request permission only if no receiver is pending for this device
            // and the previous request is older than the interval.
            if (pendingReceivers.get(usbDevice.getDeviceName()) == null) {
                // Example: if the last request was at 10000 ms and it is now 12000 ms, the 2000 ms
                // gap is under 3000, so no request is sent and the call returns the current
                // permission without waiting.
                if (permissionRequestIntervalMs < System.currentTimeMillis() - lastRequestTime) {
                    lastRequestTime = System.currentTimeMillis();
                    alreadyRequested = false;
                    usbManager.requestPermission(usbDevice, permissionCheckIntent);
                } else {
                    alreadyRequested = true;
                }
            } else {
                // A device with a pending entry never triggers a new request; once the interval
                // has passed, all pending receivers are unregistered so a later call can try
                // again.
                if (permissionRequestIntervalMs < System.currentTimeMillis() - lastRequestTime) {
                    lastRequestTime = 0;  // reset the timestamp so the next call may request again
                    // Unregister pending BroadcastReceivers.
                    for (BroadcastReceiver receiver : pendingReceivers.values()) {
                        context.unregisterReceiver(receiver);
                    }
                    pendingReceivers.clear();
                }
                alreadyRequested = true;
            }
        }

        long timeStart = System.currentTimeMillis();

        // Only the call that actually sent the request waits; throttled or already-pending calls
        // skip straight to the final check.
        while (!usbManager.hasPermission(usbDevice) && !alreadyRequested) {
            // sleep 100 msec at minimum in any case
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            if (cancelled || usbManager.hasPermission(usbDevice) || timeoutMs < System.currentTimeMillis() - timeStart) {
                if (usbManager.hasPermission(usbDevice)) {
                    // After a grant, the next device may be asked for permission without waiting
                    // out the interval.
                    lastRequestTime = 0;  // reset the timestamp so the next call may request again
                }
                synchronized (pendingReceivers) {
                    // Removing the entry lets a later call for this device send a new request.
                    pendingReceivers.remove(usbDevice.getDeviceName());
                }
                break;
            }
        }

        return usbManager.hasPermission(usbDevice);
    }

    /**
     * Sets the flag that the polling loop in ensurePermission checks after each sleep.
     */
    void cancel() {
        cancelled = true;
    }
}
