/*
 * Contract for a scale link: listeners get a ConnectResult for connection attempts, isOpen and
 * isConnected report link state, and read and write move a byte range with a timeout, returning an
 * int.
 */
package com.starmicronics.starmgsio;

interface ScaleConnection {
    enum ConnectResult {
        RESULT_SUCCESS,
        RESULT_NOW_CONNECTING,
        RESULT_ALREADY_OPENED,
        RESULT_NOT_FIND_DEVICE,
        RESULT_FAILED,
        RESULT_NOT_GRANTED_PERMISSION,
        RESULT_UNKNOWN_ERROR,
    }

    interface ConnectionListener {
        void onResult(ScaleConnection connection, ConnectResult result);
    }

    void addListener(ScaleConnection.ConnectionListener listener);
    void removeListener(ScaleConnection.ConnectionListener listener);

    boolean isOpen();
    boolean isConnected();

    int read(byte[] buffer, int offset, int count, int timeout);
    int write(byte[] buffer, int offset, int count, int timeout);

    ScaleType getScaleType();
}
