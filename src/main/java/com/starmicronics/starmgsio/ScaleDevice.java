/*
 * Drives one scale over a ScaleConnection: connect registers a ConnectResultHandler, whose result
 * builds the ProtocolFactory, starts the reader and, for MGTS, sends a reset. The reader
 * repeatedly takes the connection lock, gathers up to 128 bytes, decodes them into ScaleData and
 * posts each reading to the callback. Setting updates build command bytes for the scale type and
 * run on a writer thread that sends them and waits, under the same lock, for an accept or reject
 * reply. Thread results pass through ResponseHandler subclasses that map internal ResultCodes to
 * public codes, and every callback is posted to the main looper.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;

class ScaleDevice extends Scale {
    /**
     * Each worker thread here synchronizes on this object, so the reader and the writers never use
     * the link at the same moment.
     */
    private final ScaleConnection connection;
    /**
     * Copied from the connection on every connect call; it picks the command builder in the update
     * methods and the ProtocolFactory in ConnectResultHandler.
     */
    ScaleType scaleType = ScaleType.INVALID;
    /**
     * Replaced in ConnectResultHandler.onResult before any reader starts; both the reader and
     * ResponseWaitThread create their decoders from it.
     */
    ProtocolFactory protocol;
    /**
     * True from a connect call until a failing connect result or disconnect clears it; while true,
     * another connect is answered with CONNECT_NOW_CONNECTING.
     */
    boolean connecting = false;

    /**
     * May be null; every posted runnable checks it when it runs on the main thread, not when it is
     * posted.
     */
    ScaleCallback callback = null;
    private StoppableThread readThread = null;
    /**
     * While the writer kept here is alive, both update methods refuse new work with
     * UPDATE_SETTING_ALREADY_EXECUTING.
     */
    private StoppableThread writeThread = null;

    ScaleDevice(final ScaleConnection connection) {
        this.connection = connection;
    }

    /**
     * Set to DISCONNECT_UNEXPECTED_DISCONNECTION when a thread finds the link gone;
     * DisconnectResultRunnable then reports that code instead of its mapped one, and a successful
     * connect resets it to 0.
     */
    int lastErrorCode = 0;

    @Override
    public void connect(final ScaleCallback callback) {
        // Failures found here go through the same handler as connection results, so the app sees
        // one callback path for both.
        ScaleConnection.ConnectionListener listener = new ConnectResultHandler(this);
        this.callback = callback;
        this.scaleType = connection.getScaleType();

        // RESULT_NOT_FIND_DEVICE has no case in ConnectResultHandler's switch, so it falls to the
        // default and the app gets CONNECT_TIMEOUT, after which the handler calls disconnect.
        if (scaleType == null || scaleType == ScaleType.INVALID) {
            connecting = false;
            listener.onResult(this.connection, ScaleConnection.ConnectResult.RESULT_NOT_FIND_DEVICE);
        } else {
            // The handler keeps connecting true for RESULT_NOW_CONNECTING and skips disconnect, so
            // the attempt already under way goes on.
            if (connecting) {
                listener.onResult(this.connection, ScaleConnection.ConnectResult.RESULT_NOW_CONNECTING);
            } else {
                connecting = true;

                // Nothing else happens here; the protocol, reader and onConnect callback are all
                // set up in ConnectResultHandler.onResult once it receives a result.
                connection.addListener(listener);
            }
        }
    }

    private void waitForWriteThread() {
        while (writeThread != null && writeThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * MGTS scales get a reset command; other types send a zero-length array. A failure reaches
     * onConnect as a mapped code, and the link is then closed.
     */
    final void sendInitCommand() {
        ResponseHandler handler = new ConnectResponseHandler(this);

        byte[] send = new byte[0];
        if (scaleType == ScaleType.MGTS) {
            send = (new OutputConditionCommands()).reset().toBytes();
        }

        // Kept in writeThread, so an update requested while this write runs is answered with
        // UPDATE_SETTING_ALREADY_EXECUTING.
        writeThread = new WriteThread(10000, send, handler);
        writeThread.start();
    }

    final void startReadThread() {
        // The old reader is asked to stop but not waited for; the connection lock keeps its read
        // loop and the new one from running at the same time.
        if (readThread != null) {
            readThread.requestStop();
            readThread = null;
        }
        readThread = new ReadThread();
        readThread.start();
    }

    /**
     * Each cycle holds the connection lock, polls every 25 ms, decodes the whole buffer after
     * every read that returned bytes, and posts at most one reading; the 100 ms pause between
     * cycles is taken outside the lock so a writer can get in.
     */
    class ReadThread extends StoppableThread {
        @Override
        public void run() {
            while (!stopRequested) {
                synchronized (connection) {
                    // A new buffer each cycle, so bytes from a cycle that ended without a reading
                    // are dropped. If 128 bytes arrive and still decode to nothing, the inner loop
                    // ends and those bytes are lost too.
                    byte[] packet = new byte[128];
                    int received = 0;

                    long lastTime = System.currentTimeMillis();

                    while (!stopRequested && received < packet.length) {
                        try {
                            Thread.sleep(25);

                            // Read the next bytes from the scale
                            int readBytes = connection.read(packet, received, packet.length, 50);

                            if (readBytes > 0) {
                                received += readBytes;
                                lastTime = System.currentTimeMillis();

                            } else if (500 < System.currentTimeMillis() - lastTime) {
                                // More than 500 ms since the last byte ends this cycle; only a
                                // link that is no longer connected is recorded as an unexpected
                                // drop and torn down.
                                if (!connection.isConnected()) {
                                    lastErrorCode = DISCONNECT_UNEXPECTED_DISCONNECTION;
                                    disconnect();
                                }
                                break;
                            } else {
                                // Silent for 500 ms or less: keep polling without decoding, since
                                // no new bytes came.
                                continue;
                            }
                            {
                                byte[] data = new byte[received];
                                System.arraycopy(packet, 0, data, 0, received);
                                // A fresh decoder each time, so no decoder state carries from one
                                // attempt to the next.
                                ScaleResponseParser parser = protocol.createDecoder();
                                parser.feedBytes(data);
                                final ScaleData scaleData = parser.getScaleData();

                                // No reading yet. The next read appends after "received", and the
                                // retry decodes the buffer again from offset 0.
                                if (scaleData == null) {
                                    continue;
                                }
                                // Handed to the main thread so the app's callback never runs on
                                // this worker.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onReadScaleData(ScaleDevice.this, scaleData);
                                    }
                                });
                            }
                            // One reading per cycle: the lock is released and the pause follows
                            // before any more bytes are read.
                            break;

                        } catch (InterruptedException ignore) {
                            // An interrupt ends only this cycle; the outer loop keeps going until
                            // a stop is requested.
                            break;
                        }
                    }
                }
                // Sleeping here, outside the synchronized block, gives writer threads a window to
                // take the connection.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {

                }
            }
        }
    }

    @Override
    public void disconnect() {
        if (readThread != null) {
            // Both references are cleared without waiting for the threads, so an update can start
            // right after disconnect.
            readThread.requestStop();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.requestStop();
            writeThread = null;
        }
        // A new DisconnectResultHandler is passed to removeListener; its onResult is where
        // onDisconnect is posted.
        ScaleConnection.ConnectionListener listener = new DisconnectResultHandler(this);
        // Clearing the flag lets the next connect start a fresh attempt instead of getting
        // CONNECT_NOW_CONNECTING.
        connecting = false;
        connection.removeListener(listener);
    }

    @Override
    public void updateSetting(final ScaleSetting setting) {
        // Busy writer: the refusal is posted to the main thread and nothing is written.
        if (writeThread != null && writeThread.isAlive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpdateSetting(ScaleDevice.this, setting, UPDATE_SETTING_ALREADY_EXECUTING);
                    }
                }
            });
            return;
        }

        ResponseHandler handler = new UpdateSettingResponseHandler(this, setting);
        byte[] send = null;
        // The same setting is encoded by ScaleSettingCommands for MGS and by
        // OutputConditionCommands for MGTS.
        switch (scaleType) {
            case MGS:
                send = (new ScaleSettingCommands()).addSetting(setting).toBytes();
                break;
            case MGTS:
                send = (new OutputConditionCommands()).addSetting(setting).toBytes();
                break;
        }

        // 10000 ms serves as both the write timeout and the longest silence allowed while waiting
        // for the reply.
        writeThread = new ResponseWaitThread(10000, send, handler);
        writeThread.start();
    }

    @Override
    public void updateOutputConditionSetting(final ScaleOutputConditionSetting setting) {
        if (writeThread != null && writeThread.isAlive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpdateOutputConditionSetting(ScaleDevice.this, setting, UPDATE_SETTING_ALREADY_EXECUTING);
                    }
                }
            });
            return;
        }

        // Same busy rule, scale-type choice and 10000 ms limit as updateSetting, reported through
        // onUpdateOutputConditionSetting.
        ResponseHandler handler = new UpdateOutputConditionResponseHandler(this, setting);
        byte[] send = null;
        switch (scaleType) {
            case MGS:
                send = (new ScaleSettingCommands()).addOutputConditionSetting(setting).toBytes();
                break;
            case MGTS:
                send = (new OutputConditionCommands()).addOutputConditionSetting(setting).toBytes();
                break;
        }

        writeThread = new ResponseWaitThread(10000, send, handler);
        writeThread.start();
    }

    /**
     * Sends one command and reads its reply while holding the connection lock, so the reader
     * cannot consume the answer. It reports at most one ResultCode; a stop request, an interrupt
     * or 128 bytes with no answer end it without any report.
     */
    class ResponseWaitThread extends StoppableThread {
        private ResponseHandler handler;
        private int timeoutMs;
        private byte[] data;

        ResponseWaitThread(int timeoutMs, byte[] data, ResponseHandler handler) {
            this.timeoutMs = timeoutMs;
            this.data = data;
            this.handler = handler;
        }

        @Override
        public void run() {
            synchronized (connection) {
                // A closed link reports ERROR_NOT_CONNECTED before anything is written.
                if (!connection.isOpen()) {
                    handler.onResult(ResultCode.ERROR_NOT_CONNECTED);
                    return;
                }
                if (connection.write(data, 0, data.length, timeoutMs) < 0) {
                    handler.onResult(ResultCode.ERROR_WRITE);
                    return;
                }

                byte[] packet = new byte[128];
                int received = 0;

                long lastTime = System.currentTimeMillis();

                // Same polling as the reader, but silence is measured against timeoutMs, so with
                // the callers' 10000 ms a reply may come up to ten seconds after the write or the
                // last byte.
                while (!stopRequested && received < packet.length) {
                    try {
                        Thread.sleep(25);

                        // Read the next bytes from the scale
                        int readBytes = connection.read(packet, received, packet.length, 50);

                        if (readBytes > 0) {
                            received += readBytes;
                            lastTime = System.currentTimeMillis();

                        } else if (timeoutMs < System.currentTimeMillis() - lastTime) {
                            // The timeout is reported before the link check, so a dropped link
                            // gives ERROR_TIMEOUT and then a disconnect.
                            handler.onResult(ResultCode.ERROR_TIMEOUT);
                            if (!connection.isConnected()) {
                                lastErrorCode = DISCONNECT_UNEXPECTED_DISCONNECTION;
                                disconnect();
                            }
                            break;
                        } else {
                            continue;
                        }
                        {
                            byte[] data = new byte[received];
                            System.arraycopy(packet, 0, data, 0, received);
                            ScaleResponseReader parser = protocol.createResponseReader();
                            parser.receive(data);

                            // The zero-point adjustment answer is checked first, whatever was
                            // sent: true gives SUCCESS, false gives ERROR_REQUEST_REJECTED, and
                            // null moves on to the output-condition answer.
                            Boolean result = parser.getSettingResult(ScaleSetting.ZeroPointAdjustment);
                            if (result != null) {
                                if (result) {
                                    handler.onResult(ResultCode.SUCCESS);
                                } else {
                                    handler.onResult(ResultCode.ERROR_REQUEST_REJECTED);
                                }
                            } else {
                                result = parser.getNamedResult(SettingStore.outputConditionKey);
                                if (result == null) {
                                    // Neither answer is in the bytes yet; keep reading, appending
                                    // to the same buffer, and decode again.
                                    continue;
                                }
                                if (result) {
                                    handler.onResult(ResultCode.SUCCESS);
                                } else {
                                    handler.onResult(ResultCode.ERROR_REQUEST_REJECTED);
                                }
                            }

                            try {
                                this.interrupt();
                            } catch (Exception ignore) {
                            }
                        }
                        break;

                    } catch (InterruptedException ignore) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes once under the connection lock and reads nothing back; only a closed link or a failed
     * write reaches the handler, so a good write reports nothing.
     */
    class WriteThread extends StoppableThread {
        private ResponseHandler handler;
        private int timeoutMs;
        private byte[] data;

        WriteThread(int timeoutMs, byte[] data, ResponseHandler handler) {
            this.timeoutMs = timeoutMs;
            this.data = data;
            this.handler = handler;
        }

        @Override
        public void run() {
            synchronized (connection) {
                if (!connection.isOpen()) {
                    handler.onResult(ResultCode.ERROR_NOT_CONNECTED);
                    return;
                }
                if (connection.write(data, 0, data.length, timeoutMs) < 0) {
                    handler.onResult(ResultCode.ERROR_WRITE);
                    return;
                }
            }
        }
    }

    /**
     * Each subclass turns a ResultCode into the public code for one operation and posts the
     * matching callback to the main looper.
     */
    abstract class ResponseHandler {
        final ScaleDevice owner = ScaleDevice.this;

        abstract void onResult(@NonNull ResultCode resultCode);
    }

    /**
     * RawConnectResponseHandler passes ordinals straight to onConnect (SUCCESS=0,
     * ERROR_NOT_CONNECTED=4, ERROR_WRITE=5).
     */
    enum ResultCode {
        SUCCESS,
        ERROR_ALREADY_CONNECTED,
        ERROR_NOT_AVAILABLE,
        ERROR_NOT_SUPPORTED,
        ERROR_NOT_CONNECTED,
        ERROR_WRITE,
        ERROR_ILLEGAL_PARAMETER,
        ERROR_UNEXPECTED,
        ERROR_REQUEST_REJECTED,
        ERROR_TIMEOUT
    }

    class RawConnectResponseHandler extends ResponseHandler {
        final ScaleDevice device;

        RawConnectResponseHandler(ScaleDevice scale) {
            super();
            this.device = scale;
        }

        @Override
        void onResult(@NonNull ResultCode resultCode) {
            new Handler(Looper.getMainLooper()).post(new RawConnectResultRunnable(this, resultCode));
        }

        class RawConnectResultRunnable implements Runnable {
            final RawConnectResponseHandler handler;
            final ResultCode resultCode;

            RawConnectResultRunnable(RawConnectResponseHandler handler, ResultCode code) {
                this.handler = handler;
                this.resultCode = code;
            }

            @Override
            public void run() {
                if (handler.device.callback != null) {
                    handler.device.callback.onConnect(handler.device, resultCode.ordinal());
                }
            }
        }
    }

    class ConnectResponseHandler extends ResponseHandler {
        final ScaleDevice device;

        ConnectResponseHandler(ScaleDevice scale) {
            super();
            device = scale;
        }

        @Override
        void onResult(@NonNull ResultCode resultCode) {
            final int code;

            // Codes without an entry fall back to CONNECT_UNEXPECTED_ERROR; for example,
            // ERROR_NOT_CONNECTED from a closed link becomes CONNECT_UNEXPECTED_ERROR.
            Integer ret = new ConnectResultCodeMap(this).get(resultCode);
            code = (ret != null) ? ret : CONNECT_UNEXPECTED_ERROR;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (device.callback != null) {
                        device.callback.onConnect(device, code);
                    }
                }
            });

            // The error callback is already posted when a failure calls disconnect to close the
            // link.
            if (resultCode == ResultCode.SUCCESS) {
                device.startReadThread();
            } else {
                device.disconnect();
            }
        }

        /**
         * Has entries for four ResultCodes only and is built anew on each call.
         */
        class ConnectResultCodeMap extends HashMap<ResultCode, Integer> {
            final ConnectResponseHandler handler;

            ConnectResultCodeMap(ConnectResponseHandler handler) {
                super();
                this.handler = handler;

                put(ResultCode.SUCCESS,          CONNECT_SUCCESS);
                put(ResultCode.ERROR_WRITE,      CONNECT_READ_WRITE_ERROR);
                put(ResultCode.ERROR_TIMEOUT,    CONNECT_TIMEOUT);
                put(ResultCode.ERROR_UNEXPECTED, CONNECT_UNEXPECTED_ERROR);
            }
        }
    }

    class UpdateSettingResponseHandler extends ResponseHandler {
        final ScaleDevice device;
        final ScaleSetting setting;

        UpdateSettingResponseHandler(ScaleDevice scale , ScaleSetting setting) {
            super();
            device = scale;
            this.setting = setting;
        }

        @Override
        void onResult(@NonNull ResultCode resultCode) {
            final int code;

            // ResultCodes without an entry, such as ERROR_WRITE, are reported as
            // UPDATE_SETTING_UNEXPECTED_ERROR; unlike a connect failure, none of them closes the
            // link.
            Integer ret = new UpdateSettingResultCodeMap(this).get(resultCode);
            code = (ret != null) ? ret : UPDATE_SETTING_UNEXPECTED_ERROR;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (device.callback != null) {
                        device.callback.onUpdateSetting(device, setting, code);
                    }
                }
            });
        }

        /**
         * Five entries; ERROR_WRITE, ERROR_NOT_SUPPORTED and the rest miss here and fall back in
         * onResult.
         */
        class UpdateSettingResultCodeMap extends HashMap<ResultCode, Integer> {
            final UpdateSettingResponseHandler handler;

            UpdateSettingResultCodeMap(UpdateSettingResponseHandler handler) {
                super();
                this.handler = handler;

                put(ResultCode.SUCCESS,                UPDATE_SETTING_SUCCESS);
                put(ResultCode.ERROR_NOT_CONNECTED,    UPDATE_SETTING_NOT_CONNECTED);
                put(ResultCode.ERROR_TIMEOUT,          UPDATE_SETTING_TIMEOUT);
                put(ResultCode.ERROR_REQUEST_REJECTED, UPDATE_SETTING_REQUEST_REJECTED);
                put(ResultCode.ERROR_UNEXPECTED,       UPDATE_SETTING_UNEXPECTED_ERROR);
            }
        }
    }

    class UpdateOutputConditionResponseHandler extends ResponseHandler {
        final ScaleDevice device;
        final ScaleOutputConditionSetting setting;

        UpdateOutputConditionResponseHandler(ScaleDevice scale , ScaleOutputConditionSetting setting) {
            super();
            device = scale;
            this.setting = setting;
        }

        @Override
        void onResult(@NonNull ResultCode resultCode) {
            final int code;

            // Same mapping and fallback as UpdateSettingResponseHandler; the link stays open
            // whatever the result.
            Integer ret = new UpdateOutputConditionResultCodeMap(this).get(resultCode);
            code = (ret != null) ? ret : UPDATE_SETTING_UNEXPECTED_ERROR;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (device.callback != null) {
                        device.callback.onUpdateOutputConditionSetting(device, setting, code);
                    }
                }
            });
        }

        class UpdateOutputConditionResultCodeMap extends HashMap<ResultCode, Integer> {
            final UpdateOutputConditionResponseHandler handler;

            UpdateOutputConditionResultCodeMap(UpdateOutputConditionResponseHandler handler) {
                super();
                this.handler = handler;

                put(ResultCode.SUCCESS,                UPDATE_SETTING_SUCCESS);
                put(ResultCode.ERROR_NOT_CONNECTED,    UPDATE_SETTING_NOT_CONNECTED);
                put(ResultCode.ERROR_TIMEOUT,          UPDATE_SETTING_TIMEOUT);
                put(ResultCode.ERROR_REQUEST_REJECTED, UPDATE_SETTING_REQUEST_REJECTED);
                put(ResultCode.ERROR_UNEXPECTED,       UPDATE_SETTING_UNEXPECTED_ERROR);
            }
        }
    }

    /**
     * Turns a connection result into an onConnect code and, on success, starts the reader; any
     * result other than success or now-connecting ends in disconnect.
     */
    class ConnectResultHandler implements ScaleConnection.ConnectionListener {
        final ScaleDevice owner;

        ConnectResultHandler(ScaleDevice scale) {
            owner = scale;
        }

        class ConnectResultRunnable implements Runnable {
            final ConnectResultHandler handler;
            final int code;

            ConnectResultRunnable(ConnectResultHandler handler, int code) {
                super();
                this.handler = handler;
                this.code = code;
            }

            @Override
            public void run() {
                if (handler.owner.callback != null) {
                    handler.owner.callback.onConnect(handler.owner, code);
                }
            }
        }

        @Override
        public void onResult(final ScaleConnection connection, final ScaleConnection.ConnectResult result) {
            final int code;
            // Every result without a case, RESULT_NOT_FIND_DEVICE included, is reported as
            // CONNECT_TIMEOUT.
            switch (result) {
                case RESULT_SUCCESS:
                    code = CONNECT_SUCCESS;
                    break;
                case RESULT_ALREADY_OPENED:
                    code = CONNECT_ALREADY_CONNECTED;
                    break;

                case RESULT_NOT_GRANTED_PERMISSION:
                    code = CONNECT_NOT_GRANTED_PERMISSION;
                    break;

                case RESULT_NOW_CONNECTING:
                    code = CONNECT_NOW_CONNECTING;
                    break;

                default:
                    code = CONNECT_TIMEOUT;
                    break;
            }

            // Only failures clear the flag here; for RESULT_ALREADY_OPENED it stays set until the
            // disconnect at the end clears it.
            if ((result != ScaleConnection.ConnectResult.RESULT_SUCCESS)
                    && (result != ScaleConnection.ConnectResult.RESULT_ALREADY_OPENED)
                    && (result != ScaleConnection.ConnectResult.RESULT_NOW_CONNECTING)
            ) {
                owner.connecting = false;
            }

            // A new ProtocolFactory is built for every result, so the decoder matches the scale
            // type read in this connect.
            owner.protocol = new ProtocolFactory(owner.scaleType);

            if (result == ScaleConnection.ConnectResult.RESULT_SUCCESS) {
                owner.startReadThread();
            }

            // Runs after the reader starts, so the init write and the reader take turns on the
            // connection lock. A failed connect has no link to send it on.
            if (result == ScaleConnection.ConnectResult.RESULT_SUCCESS && owner.scaleType == ScaleType.MGTS) {
                owner.sendInitCommand();
            }

            // The onConnect post comes after the reader and the init write have been started.
            new Handler(Looper.getMainLooper()).post(new ConnectResultRunnable(this, code));

            if (result == ScaleConnection.ConnectResult.RESULT_SUCCESS) {
                // A new connection clears any earlier unexpected drop, and startReadThread then
                // replaces the reader started above with a fresh one.
                owner.lastErrorCode = 0;
                owner.startReadThread();

            } else if (result != ScaleConnection.ConnectResult.RESULT_NOW_CONNECTING) {
                // A second connect call leaves the attempt in progress, and its link, alone.
                disconnect();
            }
        }
    }

    /**
     * Posts onDisconnect for the result of removing the listener: RESULT_SUCCESS gives
     * DISCONNECT_SUCCESS and anything else gives DISCONNECT_UNEXPECTED_ERROR.
     */
    class DisconnectResultHandler implements ScaleConnection.ConnectionListener {
        final ScaleDevice owner;

        DisconnectResultHandler(ScaleDevice scale) {
            owner = scale;
        }

        class DisconnectResultRunnable implements Runnable {
            final DisconnectResultHandler handler;
            final int code;

            DisconnectResultRunnable(DisconnectResultHandler handler, int code) {
                super();
                this.handler = handler;
                this.code = code;
            }

            @Override
            public void run() {
                if (handler.owner.callback != null) {
                    // lastErrorCode is read when this runs, so a drop found by a worker thread
                    // overrides the mapped code; a link lost during reading yields
                    // DISCONNECT_UNEXPECTED_DISCONNECTION even when removal succeeded.
                    if (owner.lastErrorCode != DISCONNECT_UNEXPECTED_DISCONNECTION) {
                        handler.owner.callback.onDisconnect(handler.owner, code);
                    } else {
                        handler.owner.callback.onDisconnect(handler.owner, DISCONNECT_UNEXPECTED_DISCONNECTION);
                    }
                }
            }
        }

        @Override
        public void onResult(final ScaleConnection connection, final ScaleConnection.ConnectResult result) {
            final int code;
            switch (result) {
                case RESULT_SUCCESS:
                    code = DISCONNECT_SUCCESS;
                    break;

                default:
                    code = DISCONNECT_UNEXPECTED_ERROR;
                    break;
            }

            new Handler(Looper.getMainLooper()).post(new DisconnectResultRunnable(this, code));
        }
    }
}
