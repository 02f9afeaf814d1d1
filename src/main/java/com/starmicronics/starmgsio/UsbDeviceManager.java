/*
 * Discovers attached USB scales in the background and reports each one once to a callback.
 * setCallback starts a DiscoveryThread that calls scanDevices every 500 ms. scanDevices filters
 * UsbManager's device list by the MgsDeviceIds vendor and product IDs and, on Android Q and later,
 * waits for USB permission. It then skips identifiers already in discoveredScales and posts
 * onDiscoverScale to the main looper. stop ends the thread and cancels any permission wait still
 * in progress.
 */
package com.starmicronics.starmgsio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

class UsbDeviceManager implements DeviceManagerListener {
    private Context context;

    private StoppableThread discoveryThread = null;

    private UsbPermissionRequester permissionRequester = null;

    private ArrayList<ConnectionInfo> discoveredScales = new ArrayList<>();

    UsbDeviceManager(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(StarDeviceManagerCallback callback) {
        // A new thread starts only when none is running; a second call during a scan is ignored,
        // and the old callback stays in use.
        if (discoveryThread == null || !discoveryThread.isAlive()) {
            // Clearing the list means a restarted scan reports already-seen scales again to the
            // new callback.
            discoveredScales.clear();

            discoveryThread = new DiscoveryThread(callback, new Handler(Looper.getMainLooper()));
            discoveryThread.start();
        }
    }

    @Override
    public void stop() {
        if (null != discoveryThread) {
            discoveryThread.requestStop();
            // Dropping the reference lets the next setCallback start a fresh thread even before
            // the old one has finished.
            discoveryThread = null;

            if (null != permissionRequester) {
                // Cancelling sets the flag that ensurePermission checks after each 100 ms sleep,
                // so a scan blocked on a permission prompt returns sooner.
                permissionRequester.cancel();
            }
        }
    }

    private class DiscoveryThread extends StoppableThread {
        private StarDeviceManagerCallback callback;
        private Handler handler;

        DiscoveryThread(StarDeviceManagerCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
            this.stopRequested = false;
        }

        private void scanDevices(StarDeviceManagerCallback callback) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (null == manager) {
                return;
            }

            Map<String, UsbDevice> deviceMap = manager.getDeviceList();
            final Collection<UsbDevice> devices = deviceMap.values();

            for (UsbDevice device : devices) {
                if (device.getInterfaceCount() == 0) {
                    continue;
                }
                if (device.getVendorId() != MgsDeviceIds.vendorId) {
                    continue;
                }

                boolean detected = false;
                for (int id : MgsDeviceIds.productIdsPrimary) {
                    if (id == device.getProductId()) {
                        detected = true;
                        break;
                    }
                }
                for (int id : MgsDeviceIds.productIdsSecondary) {
                    if (id == device.getProductId()) {
                        detected = true;
                        break;
                    }
                }
                if (!detected) {
                    continue;
                }

                // A new requester is made for each matching device and kept in the field so stop()
                // can cancel the one currently waiting.
                permissionRequester = new UsbPermissionRequester(context);

                // On Android Q and later a device without granted permission is skipped for this
                // pass; it is retried on the next 500 ms pass.
                if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    if (!permissionRequester.ensurePermission(device)) {
                        continue;
                    }
                }

                String identifier = UsbScaleConnection.toIdentifier(device.getDeviceName());
                String usbDeviceName = device.getProductName();

                // Devices whose identifier or product name is null are not reported.
                if (identifier != null && usbDeviceName != null) {
                    detected = false;

                    // The list is only cleared by setCallback, so a scale is reported once per
                    // scan thread even if it is unplugged and replugged with the same identifier.
                    for(ConnectionInfo scale : discoveredScales) {
                        if (identifier.compareTo(scale.getIdentifier()) == 0) {
                            detected = true;
                            break;
                        }
                    }

                    if (!detected) {
                        ScaleConnectionInfo scale = new ScaleConnectionInfo.ScaleConnectionInfoBuilder()
                                .withUsbInfo(identifier, usbDeviceName)
                                .build();

                        discoveredScales.add(scale);

                        // Posting to the main-looper handler makes onDiscoverScale run on the main
                        // thread rather than on the discovery thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDiscoverScale(scale);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void run() {
            while (!stopRequested) {
                scanDevices(callback);
                try {
                    // An interrupt from requestStop ends the sleep and leaves the loop at once.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
