/*
 * Connects to a USB scale over bulk endpoints and reports connect and disconnect results to a
 * listener. addListener starts a background thread that finds the device by identifier, waits for
 * permission, picks the interface and endpoints, opens the device and sends two control transfers,
 * one carrying the baud rate. removeListener cancels any pending permission request and starts a
 * thread that closes the connection. read and write move data through the chosen endpoints. All of
 * these share the instance lock with both threads, so they wait while a connect or disconnect
 * runs, and they return -1 until a connect has opened the device.
 */
package com.starmicronics.starmgsio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Set;

class UsbScaleConnection implements ScaleConnection {

    private final static String USB_DEVICE_PATH_PREFIX = "/dev/bus/usb/";
    /**
     * write never passes more than this many bytes to one bulk transfer.
     */
    private final static int CHUNK_SIZE = 32768;

    /**
     * Turns a device path into a "bus-device" identifier with leading zeros removed, for example
     * "/dev/bus/usb/001/005" becomes "1-5". Paths outside the prefix give null, and at least two
     * segments must follow the prefix.
     */
    static String toIdentifier(String devicePath) {
        if (!devicePath.startsWith(USB_DEVICE_PATH_PREFIX)) return null;
        int pos = USB_DEVICE_PATH_PREFIX.length();

        String path = devicePath.substring(pos);
        String[] tokens = path.split("/");

        String busNo = tokens[0];
        String devNo = tokens[1];
        busNo = busNo.replaceFirst("^0+", "");
        devNo = devNo.replaceFirst("^0+", "");

        return busNo + "-" + devNo;
    }
    /**
     * How long, in milliseconds, the permission requester is given to get permission.
     */
    private final static int CONNECT_TIMEOUT_MS = 10 * 1000;

    private Context context;
    private ConnectionInfo connectionInfo;

    private UsbDeviceConnection connection;
    /**
     * Non-null from the moment a connect finds a device until disconnect. Every failing connect
     * path sets it back to null, so a later addListener can try again.
     */
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    private UsbPermissionRequester permissionRequester = null;

    /**
     * addListener and removeListener keep these handles so they don't start a second thread while
     * one of the same kind is still alive.
     */
    private Thread connectThread;
    private Thread disconnectThread;

    UsbScaleConnection(Context ctx, ConnectionInfo info) {
        context = ctx;
        connectionInfo = info;
    }

    class ConnectThread extends Thread {

        ConnectionListener callback;

        ConnectThread(ConnectionListener listener) {
            callback = listener;
        }

        @Override
        public void run(){
            // The lock is held for the whole attempt, including the permission wait of up to
            // CONNECT_TIMEOUT_MS, so read, write, isOpen and isConnected block until the attempt
            // finishes.
            synchronized (UsbScaleConnection.this) {
                // Check for multiple calls
                if (usbDevice != null) {
                    callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_ALREADY_OPENED);
                    return;
                }

                // An empty identifier makes findDevice return the first supported scale it meets.
                UsbDevice device = findDevice(connectionInfo.getIdentifier());
                usbDevice = device;

                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                if (usbDevice == null) {
                    callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_NOT_FIND_DEVICE);
                    return;
                }

                // The requester is kept in permissionRequester only while the request is pending,
                // so removeListener can cancel it; it is cleared on both outcomes.
                permissionRequester = new UsbPermissionRequester(context, CONNECT_TIMEOUT_MS);
                if (!permissionRequester.ensurePermission(usbDevice)) {
                    permissionRequester = null;
                    usbDevice = null;
                    callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_NOT_GRANTED_PERMISSION);
                    return;
                } else {
                    permissionRequester = null;
                }

                // Interface 0 is the fallback when the loop below finds no CDC data interface.
                // When several match, the last one wins because the loop does not break.
                usbInterface = usbDevice.getInterface(0);
                int i = 0;

                if (usbInterface == null) {
                    usbDevice = null;
                    callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_UNKNOWN_ERROR);
                    return;
                }

                if (manager != null) {
                    //  Prefer the interface with the CDC data class (0x0A)
                    for (i = 0; i < usbDevice.getInterfaceCount(); i++) {
                        UsbInterface candidate = usbDevice.getInterface(i);
                        if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            usbInterface = candidate;
                        }
                    }

                    int endpointCount = usbInterface.getEndpointCount();

                    // The last endpoint of each direction is kept. Any other direction value is
                    // ignored.
                    for (i = 0; i < endpointCount; i++) {
                        UsbEndpoint candidateEndpoint = usbInterface.getEndpoint(i);

                        switch (candidateEndpoint.getDirection()) {
                            case UsbConstants.USB_DIR_OUT:
                                outEndpoint = candidateEndpoint;
                                break;
                            case UsbConstants.USB_DIR_IN:
                                inEndpoint = candidateEndpoint;
                                break;
                        }
                    }

                    connection = manager.openDevice(usbDevice);
                    // Null when the device is busy or was detached after the permission was given.
                    if (connection == null) {
                        usbDevice = null;
                        callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_UNKNOWN_ERROR);
                        return;
                    }
                    // Passing true lets Android detach a kernel driver bound to the interface
                    // before claiming it.
                    connection.claimInterface(usbInterface, true);
                    // Disconnect sends the same request with value 0 instead of 1.
                    connection.controlTransfer(0x41, 0, 1, 0, null, 0, 1000);

                    int baudRate = connectionInfo.getBaudRate();

                    // The baud rate is packed low byte first, for example 9600 (0x2580) becomes
                    // 0x80, 0x25, 0x00, 0x00.
                    byte[] b = new byte[4];
                    b[0] = (byte)(baudRate >> 0);
                    b[1] = (byte)(baudRate >> 8);
                    b[2] = (byte)(baudRate >> 16);
                    b[3] = (byte)(baudRate >> 24);

                    connection.controlTransfer(0x41, 0x1E, 0, 0, b, 4, 1000);
                    callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_SUCCESS);
                    return;
                }
                // Reached only when no UsbManager was available.
                usbDevice = null;
                callback.onResult(UsbScaleConnection.this, ConnectResult.RESULT_UNKNOWN_ERROR);
            }
        }
    }


    /**
     * Runs whether or not a connection was opened, and always reports success with a null
     * connection.
     */
    class DisconnectThread extends Thread {

        ConnectionListener callback;

        DisconnectThread(ConnectionListener listener) {
            callback = listener;
        }

        @Override
        public void run() {
            synchronized (UsbScaleConnection.this) {
                if (connection != null) {
                    // Uses a shorter 100 ms timeout than the connect requests.
                    connection.controlTransfer(0x41, 0, 0, 0, null, 0, 100);
                    connection.releaseInterface(usbInterface);
                    connection.close();
                }

                usbDevice = null;
                usbInterface = null;
                connection = null;

                callback.onResult(null, ConnectResult.RESULT_SUCCESS);
            }
        }
    }


    /*
        ScaleConnection interfaces
     */

    @Override
    public ScaleType getScaleType() {
        // Looks the scale up among the attached devices by identifier and does not need an open
        // connection. When it finds the scale, it stores the type from the product name in
        // connectionInfo. When nothing matches, it returns INVALID.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Set<String> keys = deviceList.keySet();

        for (String key : keys) {
            UsbDevice device = deviceList.get(key);
            String deviceName = device.getDeviceName();

            String targetIdentifier = toIdentifier(deviceName);

            if (connectionInfo.getIdentifier().equals(targetIdentifier)) {
                ScaleType type = ScaleType.getScaleTypeFromProductName(device.getProductName());
                connectionInfo.setScaleType(type);
                return type;
            }
        }
        return ScaleType.INVALID;
    }


    @Override
    public void addListener(ConnectionListener listener){
        // A call made while a connect thread is still running is dropped, and its listener is
        // never called.
        if (connectThread == null || !connectThread.isAlive()) {
            connectThread = new ConnectThread(listener);
            connectThread.start();
        }
    }


    @Override
    public boolean isOpen(){
        synchronized (UsbScaleConnection.this) {
            return connection != null;
        }
    }


    @Override
    public void removeListener(ConnectionListener listener){
        // Cancels a permission request still pending in the connect thread. That thread holds the
        // instance lock while it waits, and the disconnect thread below needs the same lock.
        if (permissionRequester != null) {
            permissionRequester.cancel();
            permissionRequester = null;
        }

        if (disconnectThread == null || !disconnectThread.isAlive()) {
            disconnectThread = new DisconnectThread(listener);
            disconnectThread.start();
        }
    }


    @Override
    public int write(byte[] srcBuffer, int srcOffset, int size, int timeout) {

        synchronized (UsbScaleConnection.this) {
            if (connection == null) {
                return -1;
            }

            int totalBytesWritten = 0;
            // bulkTransfer always sends from index 0 of writeBuffer, so each remaining part is
            // first copied to the front.
            byte[] writeBuffer = new byte[srcBuffer.length];
            System.arraycopy(srcBuffer, srcOffset, writeBuffer, 0, size);

            int remainBytes = size;


            // For size 70000, the transfers carry 32768, 32768 and then 4464 bytes, assuming each
            // one sends everything it is given.
            while (totalBytesWritten < size) {
                int writeLength = CHUNK_SIZE < remainBytes ? CHUNK_SIZE : remainBytes;
                int numBytes = connection.bulkTransfer(outEndpoint, writeBuffer, writeLength, timeout);
                // A zero-byte transfer ends the loop and returns the count sent so far. A negative
                // result is returned as is, and the bytes already sent are not reported.
                if (numBytes == 0) {
                    break;
                } else if (numBytes < 0) {
                    return numBytes;
                }

                totalBytesWritten += numBytes;
                remainBytes = remainBytes - numBytes;
                // Moves the unsent bytes to the front of writeBuffer for the next transfer.
                System.arraycopy(srcBuffer, srcOffset + totalBytesWritten, writeBuffer, 0, remainBytes);
            }
            return totalBytesWritten;
        }
    }


    @Override
    public int read(byte[] destBuffer, int destOffset, int size, int timeout) {
        int result;

        synchronized (UsbScaleConnection.this) {
            if (connection == null) {
                return -1;
            }


            // The size argument is not used. The transfer length is the space from destOffset to
            // the end of destBuffer.
            if (destOffset == 0) {
                result = connection.bulkTransfer(inEndpoint, destBuffer, destBuffer.length, timeout);
            } else {

                // For example, a 64-byte buffer with offset 10 reads up to 54 bytes into a
                // temporary array, which are then copied to destBuffer starting at index 10.
                byte[] buf = new byte[(destBuffer.length - destOffset)];
                result = connection.bulkTransfer(inEndpoint, buf, buf.length, timeout);
                if (result > 0) {
                    System.arraycopy(buf, 0, destBuffer, destOffset, result);
                }
            }
        }
        return result;
    }

    /**
     * True only when a connect has set usbDevice and a device with the same device ID is still in
     * the attached list, so it turns false after the scale is unplugged.
     */
    @Override
    public boolean isConnected() {

        synchronized (UsbScaleConnection.this) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null || usbDevice == null) {
                return false;
            }

            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Set<String> keys = deviceList.keySet();

            for (String key : keys) {
                UsbDevice device = deviceList.get(key);
                if (device.getDeviceId() == usbDevice.getDeviceId()) {
                    return true;
                }
            }

            return false;
        }
    }

    // Utilities
    private UsbDevice findDevice(String identifier) {

        // Returns a device from the scale vendor whose product ID is in either list and whose
        // identifier matches. With an empty identifier, the first such device in the map's
        // iteration order is returned. Returns null when there is no UsbManager or no device
        // matches.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (manager == null) {
            return null;
        }

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Set<String> keys = deviceList.keySet();

        for (String key : keys) {

            UsbDevice device = deviceList.get(key);

            if (device.getVendorId() != MgsDeviceIds.vendorId) {
                continue;
            }

            boolean productIdMatched = false;

            for (int productId: MgsDeviceIds.productIdsPrimary) {
                if (productId == device.getProductId()) {
                    productIdMatched = true;
                    break;
                }
            }

            for (int productId: MgsDeviceIds.productIdsSecondary) {
                if (productId == device.getProductId()) {
                    productIdMatched = true;
                    break;
                }
            }

            if (!productIdMatched) {
                continue;
            }

            if (identifier.compareTo("") == 0) {
                return device;
            } else {
                String deviceName = device.getDeviceName();

                String targetIdentifier = toIdentifier(deviceName);
                // Devices whose names lie outside /dev/bus/usb/ cannot match a non-empty
                // identifier.
                if (targetIdentifier == null) {
                    continue;
                }

                if (identifier.compareTo(targetIdentifier) == 0) {
                    return device;
                }
            }
        }
        return null;
    }

}
