/*
 * Drives one Bluetooth Low Energy scale, found by its address, through connection setup, optional
 * initialization and setting commands. Setup is a state machine in connectionState: GATT callbacks
 * move it from discovering services to enabling notifications on the write characteristic to
 * READY, and each step, whether it succeeds or fails, releases the shared responseSignal
 * semaphore. connect, updateSetting and updateOutputConditionSetting each start a worker thread
 * that sends its request under the object lock, waits on a fresh semaphore within a 10 second
 * budget, and then judges the outcome from connectionState and writeState. Notifications are
 * gathered in receiveBuffer and parsed into weight readings and command replies. Every result
 * reaches the user's ScaleCallback through a Handler on the main looper.
 */
package com.starmicronics.starmgsio;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint({"MissingPermission", "deprecated"})
class BleScale extends Scale {
    private Context context;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    // Assigned on the main looper by connectGatt and cleared by closeGatt; disconnect() treats
    // null as not connected.
    private BluetoothGatt gatt;
    // One characteristic serves both ways: commands are written to it and replies arrive as
    // notifications on it, which is why handleCharacteristic filters on the write UUID.
    private BluetoothGattCharacteristic writeCharacteristic;
    // Moves IDLE, DISCOVERING, ENABLING_NOTIFY, READY during setup, with DISCONNECTING set by
    // disconnect(); each GATT callback ignores events that do not match the state it expects.
    private int connectionState;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DISCONNECTING = 1;
    private static final int STATE_DISCOVERING = 2;
    private static final int STATE_ENABLING_NOTIFY = 3;
    private static final int STATE_MTU_REQUEST = 4;
    private static final int STATE_READY = 5;
    // Replaced by a new Semaphore(0) before each wait; callbacks release one permit on success and
    // on failure alike, so the woken thread must check the state fields to learn which it was.
    private Semaphore responseSignal;
    private ScaleCallback callback;
    // While false, incoming bytes skip the weight decoder and go only to the response reader.
    private boolean initialized;
    // PENDING while a command waits for its reply, OK once handleCharacteristic matches a reply,
    // FAILED after a write error, a timeout or closeGatt.
    private int writeState;
    private static final int WRITE_OK = 0;
    private static final int WRITE_PENDING = 1;
    private static final int WRITE_FAILED = 2;
    private static final int BUFFER_SIZE = 512;
    // Bytes from earlier notifications that no parser has consumed yet; emptied at the start of
    // each connect.
    private byte[] receiveBuffer;
    // Copy of the leftover after the previous notification, compared with the next leftover to
    // spot bytes that are never consumed.
    private byte[] lastResponse;
    private String deviceAddress;
    // Starts as the type given to the constructor and is replaced by the type detected from a
    // discovered service UUID.
    private ScaleType scaleType;
    // Created during service discovery; worker threads build commands from it, so it must be set
    // before any command is sent.
    private ProtocolFactory protocol;
    // Set when an output-condition command is accepted for writing and cleared once a reply or a
    // timeout settles it; it is the setting named in the resulting report.
    private ScaleOutputConditionSetting pendingOutputCondition;

    // Calls BluetoothGatt's non-public refresh method through reflection and returns the Boolean
    // it yields; any exception, including the method not being found, gives false.
    private boolean refreshGatt(BluetoothGatt gatt) {
        boolean isRefreshed = false;
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod == null) {
                return isRefreshed;
            }
            localMethod.invoke(gatt);
            isRefreshed = (Boolean) localMethod.invoke(gatt);
            return isRefreshed;
        } catch (Exception e) {
            return isRefreshed;
        }
    }

    private void handleDisconnect() {
        synchronized (this) {
            // Copied because closeGatt resets the field to IDLE, and the report needs the earlier
            // value to tell a requested disconnect (SUCCESS) from a dropped link
            // (UNEXPECTED_DISCONNECTION).
            int connectionState = this.connectionState;
            this.closeGatt();
            if (connectionState == STATE_DISCONNECTING) {
                this.notifyDisconnect(DISCONNECT_SUCCESS);
            } else {
                this.notifyDisconnect(DISCONNECT_UNEXPECTED_DISCONNECTION);
            }
        }
    }

    // Needs gatt to be non-null. Setting writeState to FAILED makes any thread woken afterwards
    // read the command as failed.
    private void closeGatt() {
        this.gatt.close();
        this.gatt = null;
        this.writeCharacteristic = null;
        connectionState = STATE_IDLE;
        writeState = WRITE_FAILED;
    }

    // Runs InitThread with a 10 second budget to exchange the scale's reset command after the link
    // is ready.
    private void startInitialization() {
        ResultCallback initSequenceCallback = new ResultCallback() {
            @Override
            void onResult(int result) {
                // InitThread invokes this only on failure, so each call reports the error code to
                // the user and then takes the link down.
                BleScale.this.notifyConnect(result);
                if (result != CONNECT_SUCCESS) {
                    BleScale.this.disconnect();
                }
            }
        };
        new BleScale.InitThread(10000, initSequenceCallback).start();
    }

    // notifyConnect and the four notify methods below share one shape: nothing happens without a
    // registered callback, otherwise the call is posted to the main-looper handler, so user
    // callbacks never run on a GATT or worker thread.
    private void notifyConnect(final int result) {
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            // The lock covers only the post; the Runnable reads callback later, on the main
            // thread, without it.
            this.handler.post(new Runnable() {
                public void run() {
                    BleScale.this.callback.onConnect(BleScale.this, result);
                }
            });
        }
    }

    private void notifyDisconnect(final int result) {
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                public void run() {
                    BleScale.this.callback.onDisconnect(BleScale.this, result);
                }
            });
        }
    }

    private void notifyScaleData(final ScaleData scaleData) {
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                public void run() {
                    BleScale.this.callback.onReadScaleData(BleScale.this, scaleData);
                }
            });
        }
    }

    private void notifySettingUpdate(final ScaleSetting setting, final int result) {
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                public void run() {
                    BleScale.this.callback.onUpdateSetting(BleScale.this, setting, result);
                }
            });
        }
    }

    private void notifyOutputConditionUpdate(final ScaleOutputConditionSetting setting, final int result) {
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                public void run() {
                    BleScale.this.callback.onUpdateOutputConditionSetting(BleScale.this, setting, result);
                }
            });
        }
    }

    // Callbacks arrive on a Bluetooth binder thread. The connect-phase ones take no lock, so they
    // can advance connectionState while ConnectThread holds the object lock across its wait.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_DISCOVERING;
                // The outcome arrives in onServicesDiscovered, which acts only while the state is
                // DISCOVERING.
                BleScale.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Wakes ConnectThread first; it then sees a non-READY state, closes the attempt
                // itself and retries until its time runs out. Only a link that was up, or that
                // disconnect() takes down, is closed and reported here.
                responseSignal.release();
                if (connectionState == STATE_READY || connectionState == STATE_DISCONNECTING) {
                    BleScale.this.handleDisconnect();
                }
            } else if (newState != BluetoothProfile.STATE_CONNECTING && newState != BluetoothProfile.STATE_DISCONNECTING) {
                responseSignal.release();
            }
        }

        // Walks the services for one whose UUID maps to a known scale type and whose write
        // characteristic supports both write and notify, turns notifications on locally, then
        // writes the descriptor named by the scale type so the scale starts sending. Any failed
        // check moves on to the next service; if none qualifies, the semaphore is released with
        // the state still DISCOVERING, and ConnectThread treats the attempt as failed.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Drops late results from an attempt ConnectThread has already reset to IDLE.
            if (connectionState != STATE_DISCOVERING) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                responseSignal.release();
                return;
            }

            for (BluetoothGattService service : gatt.getServices()) {
                if (service == null || service.getUuid() == null) {
                    continue;
                }
                ScaleType detected = ScaleType.getScaleTypeFromServiceUUID(service.getUuid().toString());
                if (detected == ScaleType.INVALID || detected == null) {
                    continue;
                }
                scaleType = detected;
                protocol = new ProtocolFactory(scaleType);
                UUID writeUUID = UUID.fromString(scaleType.getWriteUUID());
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeUUID);
                if (characteristic == null) {
                    continue;
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    continue;
                }
                writeCharacteristic = characteristic;
                boolean success;
                int writeResult;
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                // This only enables delivery on the phone; the descriptor write below asks the
                // scale itself to notify.
                if (!BleScale.this.gatt.setCharacteristicNotification(writeCharacteristic, true)) {
                    continue;
                }
                UUID characteristicUUID = UUID.fromString(scaleType.getCharacteristicUUID());
                BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptor(characteristicUUID);
                if (descriptor != null) {
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // On API 33 and later the value is sent in one call that returns a status
                    // code; earlier levels store the value on the descriptor object here and send
                    // it with the separate writeDescriptor call below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        success = BleScale.this.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
                    } else {
                        success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    if (!success) {
                        continue;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        writeResult = BleScale.this.gatt.writeDescriptor(descriptor, new byte[0]);
                        // ERROR_GATT_WRITE_REQUEST_BUSY is accepted here as well as SUCCESS.
                        success = (writeResult == BluetoothStatusCodes.SUCCESS
                                || writeResult == BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                    } else {
                        success = BleScale.this.gatt.writeDescriptor(descriptor);
                    }
                    if (!success) {
                        continue;
                    }
                    // Set only once the descriptor write was queued; onDescriptorWrite waits for
                    // exactly this state.
                    connectionState = STATE_ENABLING_NOTIFY;
                    return;
                }
            }

            // not found
            responseSignal.release();
        }

        // Finishes setup: a successful write of the notification descriptor leaves the state at
        // READY and wakes ConnectThread, while a failed one wakes it with the state still
        // ENABLING_NOTIFY, so the attempt counts as failed.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!scaleType.getCharacteristicUUID().equalsIgnoreCase(descriptor.getUuid().toString())) {
                return;
            }

            if (connectionState != STATE_ENABLING_NOTIFY) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                responseSignal.release();
                return;
            }

            connectionState = STATE_MTU_REQUEST;

            connectionState = STATE_READY;
            responseSignal.release();
        }

        // Acts only while the state is MTU_REQUEST, then marks the link READY and wakes the
        // waiter.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (connectionState != STATE_MTU_REQUEST) {
                return;
            }
            connectionState = STATE_READY;
            responseSignal.release();
        }

        // A successful write is not treated as a reply: writeState stays PENDING until
        // handleCharacteristic matches the scale's answer. Only a failed write ends the wait
        // early, with WRITE_FAILED.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BleScale.this) {
                if (!BleScale.this.scaleType.getWriteUUID().equalsIgnoreCase(characteristic.getUuid().toString())) {
                    return;
                }

                if (connectionState != STATE_READY) {
                    return;
                }

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeState = WRITE_FAILED;
                    responseSignal.release();
                }
            }
        }

        // Joins the new chunk to the leftover bytes, then, once initialized, lets the decoder take
        // a weight reading out and keep what it did not use. The response reader then looks in
        // what remains for replies to the init command, a setting command or an output-condition
        // command, and whatever it leaves becomes the next leftover. Any reply found marks the
        // pending write OK and wakes the worker thread.
        private void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!scaleType.getWriteUUID().equalsIgnoreCase(characteristic.getUuid().toString())) {
                return;
            }
            // Example: 3 leftover bytes and a 5-byte chunk give an 8-byte array with the leftover
            // first, so a reply split over two notifications is rebuilt in order.
            byte[] accumulatedData = new byte[receiveBuffer.length + value.length];
            System.arraycopy(receiveBuffer, 0, accumulatedData, 0, receiveBuffer.length);
            System.arraycopy(value, 0, accumulatedData, receiveBuffer.length, value.length);

            if (initialized) {
                ScaleResponseParser scaleParser = protocol.createDecoder();
                scaleParser.feedBytes(accumulatedData);

                ScaleData scaleData = scaleParser.getScaleData();
                if (scaleData != null) {
                    notifyScaleData(scaleData);
                }
                // Only the bytes the decoder did not consume go on to the response reader, so a
                // reading and a reply in the same chunk are both handled.
                accumulatedData = scaleParser.getBytes();
            }

            ScaleResponseReader responseReader = protocol.createResponseReader();
            responseReader.receive(accumulatedData);

            boolean found = false;

            Boolean initFound;
            // MG-TS only: the protocol-mode reply to the init command decides the connect result,
            // and a positive one is also what sets initialized.
            if (!initialized && scaleType == ScaleType.MGTS && (initFound = responseReader.getNamedResult(ProtocolParser.PROTOCOL_MODE_KEY)) != null) {
                found = true;
                if (initFound) {
                    initialized = true;
                    notifyConnect(CONNECT_SUCCESS);
                } else {
                    notifyConnect(CONNECT_UNEXPECTED_ERROR);
                }
            }
            // At most one setting result is reported per notification; the loop stops at the first
            // setting the parser matched. An MG-S reply names no setting, so while an output
            // condition is pending the reply answers that request.
            boolean answersOutputCondition = scaleType == ScaleType.MGS && pendingOutputCondition != null;
            for (ScaleSetting setting : ScaleSetting.values()) {
                Boolean result = responseReader.getSettingResult(setting);
                if (result != null) {
                    found = true;
                    if (answersOutputCondition) {
                        notifyOutputConditionUpdate(pendingOutputCondition, result ? UPDATE_SETTING_SUCCESS : UPDATE_SETTING_REQUEST_REJECTED);
                        pendingOutputCondition = null;
                    } else if (result) {
                        notifySettingUpdate(setting, UPDATE_SETTING_SUCCESS);
                    } else {
                        notifySettingUpdate(setting, UPDATE_SETTING_REQUEST_REJECTED);
                    }
                    break;
                }
            }
            // Checked even after a setting matched above, and may settle the pending output
            // condition by its own named key.
            Boolean outputResult = responseReader.getNamedResult(SettingStore.outputConditionKey);
            if (outputResult != null) {
                found = true;
                if (outputResult) {
                    notifyOutputConditionUpdate(pendingOutputCondition, UPDATE_SETTING_SUCCESS);
                } else {
                    notifyOutputConditionUpdate(pendingOutputCondition, UPDATE_SETTING_REQUEST_REJECTED);
                }
                pendingOutputCondition = null;
            }

            // The reader's unconsumed bytes are kept for the next notification.
            receiveBuffer = responseReader.getRawBytes();
            // If the new leftover is the previous leftover unchanged, nothing of it was used, and it
            // is dropped. A leftover that grew may be a response still arriving, and is kept.
            // Example: last [A B], now [A B] leaves nothing; last [A B], now [A B C] keeps [A B C].
            if (receiveBuffer.length > 0 && lastResponse.length == receiveBuffer.length) {
                if (ByteUtils.matchesAt(receiveBuffer, 0, lastResponse)) {
                    byte[] newBuffer = new byte[receiveBuffer.length - lastResponse.length];
                    if (newBuffer.length > 0) {
                        System.arraycopy(receiveBuffer, lastResponse.length, newBuffer, 0, newBuffer.length);
                    }
                    receiveBuffer = new byte[newBuffer.length];
                    System.arraycopy(newBuffer, 0, receiveBuffer, 0, newBuffer.length);
                }
            }
            // Saved as a copy for the comparison on the next notification.
            lastResponse = new byte[receiveBuffer.length];
            System.arraycopy(receiveBuffer, 0, lastResponse, 0, receiveBuffer.length);

            // Wakes InitThread, SettingThread or OutputConditionThread, which then reads WRITE_OK.
            // A release with no thread waiting does not carry over to later commands, since each
            // command creates a new semaphore.
            if (found) {
                writeState = WRITE_OK;
                responseSignal.release();
            }
        }

        // API 33 and later deliver the value as an argument, earlier levels call the two-argument
        // overload below with the value on the characteristic; the SDK checks let exactly one
        // overload process a notification at any platform level.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                synchronized (BleScale.this) {
                    // Notifications that arrive before the link is READY are dropped.
                    if (connectionState != STATE_READY) {
                        return;
                    }

                    if (value == null || value.length == 0) {
                        return;
                    }

                    handleCharacteristic(gatt, characteristic, value);
                }
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                synchronized (BleScale.this) {
                    if (connectionState != STATE_READY) {
                        return;
                    }

                    byte[] value = characteristic.getValue();
                    if (value != null && value.length != 0) {
                        handleCharacteristic(gatt, characteristic, value);
                    }
                }
            }
        }
    };

    // Retries connectGatt until the setup callbacks reach READY or the time budget runs out,
    // waiting on a new semaphore for each attempt. It holds the object lock throughout, so other
    // worker threads and the locked callbacks wait until it finishes.
    private class ConnectThread extends Thread {
        private int timeoutMs;
        private ResultCallback callback;

        ConnectThread(int timeoutMs, ResultCallback callback) {
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        public void run() {
            long startTime = System.currentTimeMillis();

            synchronized (BleScale.this) {
                if (!BluetoothPermissions.canScanBluetooth(BleScale.this.context, BleScale.this.bluetoothAdapter)) {
                    callback.onResult(CONNECT_NOT_AVAILABLE);
                    return;
                }

                // Only READY counts as connected; any other state starts a new connection.
                if (BleScale.this.connectionState == STATE_READY) {
                    callback.onResult(CONNECT_ALREADY_CONNECTED);
                    return;
                }

                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

                // Clears leftovers from an earlier session so they are not joined to the first
                // notification of this one.
                BleScale.this.receiveBuffer = new byte[0];
                BleScale.this.lastResponse = new byte[0];

                do {
                    BleScale.this.connectionState = STATE_IDLE;

                    // A new semaphore per attempt, so a permit left over from an earlier attempt
                    // cannot end this wait early.
                    BleScale.this.responseSignal = new Semaphore(0);
                    // connectGatt runs on the main looper and gatt is assigned there, so gatt can
                    // still be null right after this post.
                    BleScale.this.handler.post(new Runnable() {
                                public void run() {
                                    BleScale.this.gatt = device.connectGatt(context, false, BleScale.this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                                }
                    });

                    try {
                        Semaphore semaphore = BleScale.this.responseSignal;
                        // Waits only for what remains of the shared budget. Example: a 10000 ms
                        // budget started 7200 ms ago allows 2800 ms; a negative remainder makes
                        // tryAcquire return at once.
                        long timeout = this.timeoutMs - (System.currentTimeMillis() - startTime);
                        // Whether a permit was acquired is ignored; connectionState alone decides
                        // the outcome.
                        semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        BleScale.this.closeGatt();
                        BleScale.this.connectionState = STATE_IDLE;
                        this.callback.onResult(CONNECT_TIMEOUT);
                        return;
                    }

                    if (BleScale.this.connectionState == STATE_READY) {
                        this.callback.onResult(CONNECT_SUCCESS);
                        return;
                    }

                    // Closes a failed attempt before retrying, so attempts never overlap. The close
                    // is posted to the main looper after its connectGatt, which may not have run yet
                    // when the wait returned at once.
                    BleScale.this.handler.post(new Runnable() {
                                public void run() {
                                    BleScale.this.closeGatt();
                                }
                    });
                    BleScale.this.connectionState = STATE_IDLE;

                } while ((System.currentTimeMillis() - startTime) <= this.timeoutMs);

                this.callback.onResult(CONNECT_TIMEOUT);
            }
        }
    }

    // Sends the protocol's reset command after the link is ready and waits for the scale's reply.
    // On success it calls back nothing; the connect success is reported where handleCharacteristic
    // reads the MG-TS protocol-mode reply.
    private class InitThread extends Thread {
        private int timeoutMs;
        private ResultCallback callback;

        InitThread(int timeoutMs, ResultCallback callback) {
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }
        
        public void run() {
            boolean waitResponse;

            long startTime = System.currentTimeMillis();

            synchronized (BleScale.this) {
                // A command can only be written once the link is READY and the write
                // characteristic is known.
                if (BleScale.this.connectionState != STATE_READY) {
                    this.callback.onResult(CONNECT_UNEXPECTED_ERROR);
                    return;
                }

                // When the builder is not ready, no command is written.
                ScaleCommandBuilder builder = BleScale.this.protocol.createCommandEncoder().reset();
                if (!builder.isReady()) {
                    BleScale.this.initialized = true;
                    this.callback.onResult(CONNECT_UNEXPECTED_ERROR);
                    return;
                }
                
                final byte[] data = builder.toBytes();
                // Set before the write; only handleCharacteristic, on a matched reply, turns it
                // OK, and onCharacteristicWrite turns it FAILED on a write error.
                BleScale.this.writeState = BleScale.WRITE_PENDING;

                // Created before the write, so the callbacks that write triggers release the
                // semaphore this thread waits on.
                BleScale.this.responseSignal = new Semaphore(0);
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 33 and later the data is sent in one call that returns a status code;
                // earlier levels store it on the characteristic with setValue, and the
                // writeCharacteristic call below sends it.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    waitResponse = BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
                } else {
                    waitResponse = BleScale.this.writeCharacteristic.setValue(data);
                }

                if(!waitResponse) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(CONNECT_UNEXPECTED_ERROR);
                    return;
                }

                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, new byte[0], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic);
                }
            }
            
            // The wait happens outside the lock because the callbacks that release the semaphore
            // (onCharacteristicWrite, onCharacteristicChanged) synchronize on this object and
            // would otherwise be blocked until the timeout.
            try {
                Semaphore semaphore = BleScale.this.responseSignal;
                long timeout = this.timeoutMs - (System.currentTimeMillis() - startTime);
                semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            
            synchronized (BleScale.this) {
                // Success needs the link still READY and a matched reply; an early wake from a
                // failed write or from closeGatt, which sets FAILED, is also reported as
                // CONNECT_TIMEOUT.
                waitResponse = BleScale.this.connectionState == STATE_READY && BleScale.this.writeState == BleScale.WRITE_OK;
                if(!waitResponse) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(CONNECT_TIMEOUT);
                }
            }
        }
    }

    // Sends one ScaleSetting command and waits for the reply in the same way as InitThread. A
    // success is reported by handleCharacteristic when the reply arrives; this thread's callback
    // reports only not-connected, write-error and timeout results.
    private class SettingThread extends Thread {
        private ScaleSetting setting;
        private int timeoutMs;
        private ResultCallback callback;

        SettingThread(ScaleSetting setting, int timeoutMs, ResultCallback callback) {
            this.setting = setting;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }
        
        public void run() {
            boolean waitResponse;

            long startTime = System.currentTimeMillis();

            synchronized (BleScale.this) {
                if (BleScale.this.connectionState != STATE_READY) {
                    this.callback.onResult(UPDATE_SETTING_NOT_CONNECTED);
                    return;
                }

                ScaleCommandBuilder builder = BleScale.this.protocol.createCommandEncoder().addSetting(this.setting);
                final byte[] data = builder.toBytes();
                BleScale.this.writeState = BleScale.WRITE_PENDING;
                
                BleScale.this.responseSignal = new Semaphore(0);
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    waitResponse = BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
                } else {
                    waitResponse = BleScale.this.writeCharacteristic.setValue(data);
                }

                if (!waitResponse) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(UPDATE_SETTING_UNEXPECTED_ERROR);
                    return;
                }

                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, new byte[0], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic);
                }
            }

            try {
                Semaphore semaphore = BleScale.this.responseSignal;
                long timeout = this.timeoutMs - (System.currentTimeMillis() - startTime);
                semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException  e) {
            }

            synchronized (BleScale.this) {
                // Any outcome other than a matched reply on a live link, including a write failure
                // or a disconnect during the wait, is reported as UPDATE_SETTING_TIMEOUT.
                waitResponse = (BleScale.this.connectionState == STATE_READY) && (BleScale.this.writeState == BleScale.WRITE_OK);
                if(!waitResponse) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(UPDATE_SETTING_TIMEOUT);
                }
            }
        }
    }

    // Sends an output-condition command in the same way as SettingThread, recording the request in
    // pendingOutputCondition so handleCharacteristic can name it in the report it makes when the
    // reply arrives.
    private class OutputConditionThread extends Thread {
        private ScaleOutputConditionSetting setting;
        private int timeoutMs;
        private ResultCallback callback;

        OutputConditionThread(ScaleOutputConditionSetting setting, int timeoutMs, ResultCallback callback) {
            this.setting = setting;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }
        
        public void run() {
            boolean waitResponse;

            long startTime = System.currentTimeMillis();

            synchronized (BleScale.this) {
                if (BleScale.this.connectionState != STATE_READY) {
                    this.callback.onResult(UPDATE_SETTING_NOT_CONNECTED);
                    return;
                }

                ScaleCommandBuilder builder = BleScale.this.protocol.createCommandEncoder().addOutputConditionSetting(this.setting);
                
                // A builder that is not ready sends nothing and reports the request as not
                // supported.
                if (!builder.isReady()) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(UPDATE_SETTING_NOT_SUPPORTED);
                    return;
                }
                
                final byte[] data = builder.toBytes();
                BleScale.this.writeState = BleScale.WRITE_PENDING;
                
                BleScale.this.responseSignal = new Semaphore(0);
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    waitResponse = BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
                } else {
                    waitResponse = BleScale.this.writeCharacteristic.setValue(data);
                }

                if(!waitResponse) {
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(UPDATE_SETTING_UNEXPECTED_ERROR);
                    return;
                }
                
                // Set only after the data was accepted and still under the lock, which
                // handleCharacteristic also takes, so the reply cannot be processed before the
                // request is recorded.
                BleScale.this.pendingOutputCondition = this.setting;

                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic, new byte[0], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    BleScale.this.gatt.writeCharacteristic(BleScale.this.writeCharacteristic);
                }
            }
            
            try {
                Semaphore semaphore = BleScale.this.responseSignal;
                long timeout = this.timeoutMs - (System.currentTimeMillis() - startTime);
                semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            
            synchronized (BleScale.this) {
                waitResponse = (BleScale.this.connectionState == STATE_READY) && (BleScale.this.writeState == BleScale.WRITE_OK);
                if(!waitResponse) {
                    // Cleared so a later MG-S setting reply is reported as a setting update rather
                    // than as this request.
                    BleScale.this.pendingOutputCondition = null;
                    BleScale.this.writeState = BleScale.WRITE_FAILED;
                    this.callback.onResult(UPDATE_SETTING_TIMEOUT);
                }
            }
        }
    }

    // Only records its inputs and picks the adapter (through BluetoothManager on Android S and
    // later, the default adapter before); no Bluetooth activity starts until connect().
    BleScale(String address, Context context, ScaleType scaleType) {
        this.deviceAddress = address;
        this.context = context;
        this.scaleType = scaleType;
        this.handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        this.callback = null;
        this.connectionState = STATE_IDLE;
        this.writeState = BleScale.WRITE_FAILED;
        this.initialized = false;
        this.pendingOutputCondition = null;
    }

    // Replaces any earlier callback and starts ConnectThread with a 10 second budget; a later
    // connect call also replaces the callback used for every report.
    @Override
    public void connect(ScaleCallback callback) {
        this.callback = callback;
        ResultCallback connectCallback = new ResultCallback() {
            @Override
            void onResult(int result) {
                if (result == CONNECT_SUCCESS) {
                    // Scale types that need initialization report their connect result only after
                    // the init exchange; others are marked initialized at once, so their
                    // notifications are decoded as weight data from the start.
                    if (scaleType.isNeedInitialization()) {
                        BleScale.this.startInitialization();
                    } else {
                        BleScale.this.initialized = true;
                        BleScale.this.notifyConnect(result);
                    }
                } else {
                    BleScale.this.notifyConnect(result);
                }
            }
        };
        new BleScale.ConnectThread(10000, connectCallback).start();
    }

    // With no gatt it reports DISCONNECT_NOT_CONNECTED. Otherwise setting DISCONNECTING first is
    // what makes the resulting disconnect callback report DISCONNECT_SUCCESS rather than an
    // unexpected disconnection.
    @Override
    public void disconnect() {
        if (this.gatt == null) {
            this.notifyDisconnect(DISCONNECT_NOT_CONNECTED);
            return;
        }
        this.connectionState = STATE_DISCONNECTING;
        this.gatt.disconnect();
    }

    // Starts SettingThread with a 10 second budget; its callback carries failures, and success is
    // reported from the reply handling.
    @Override
    public void updateSetting(ScaleSetting setting) {
        ResultCallback settingCallback = new ResultCallback() {
            @Override
            void onResult(int result) {
                BleScale.this.notifySettingUpdate(setting, result);
            }
        };
        new BleScale.SettingThread(setting, 10000, settingCallback).start();
    }

    // Starts OutputConditionThread with a 10 second budget; as with updateSetting, success comes
    // from the reply handling.
    @Override
    public void updateOutputConditionSetting(ScaleOutputConditionSetting setting) {
        ResultCallback conditionCallback = new ResultCallback() {
            @Override
            void onResult(int result) {
                BleScale.this.notifyOutputConditionUpdate(setting, result);
            }
        };
        new BleScale.OutputConditionThread(setting, 10000, conditionCallback).start();
    }
}
