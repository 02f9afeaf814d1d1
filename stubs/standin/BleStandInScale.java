/*
 * Stand-in for the scale on Bluetooth LE: a device that advertises its type's service under a MAC
 * address with its type's prefix, offers that GATT service (one write-and-notify characteristic
 * with its 2902 descriptor), and hands every GATT callback on to the library later, in order, on
 * its own thread, as a phone's Bluetooth stack does. Not part of the library.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.starmicronics.starmgsio.ScaleType;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleStandInScale extends StandInScale {
    private static final UUID MGS_SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    private static final UUID MGS_CHARACTERISTIC = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    private static final UUID MGT_SERVICE = UUID.fromString("9045ff01-9b8b-5191-6142-22a4536ef123");
    private static final UUID MGT_CHARACTERISTIC = UUID.fromString("9045ff02-9b8b-5191-6142-22a4536ef123");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final ScheduledExecutorService bluetoothThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in bluetooth");
        thread.setDaemon(true);
        return thread;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback library;
    private volatile BluetoothGattCharacteristic characteristic;
    private volatile boolean failNextConnection;
    private volatile int notificationSize = Integer.MAX_VALUE;

    private BleStandInScale(ScaleType type, String address) {
        super(type);
        this.address = address;
    }

    /**
     * Switches on a scale named name at the given suffix of its type's MAC prefix (such as
     * "01:02:03"): it advertises, so the next scan finds it, and accepts GATT connections.
     */
    public static BleStandInScale attach(String macSuffix, String name, ScaleType type) {
        String address = (type == ScaleType.MGTS ? "62:00:A1:" : "00:12:F3:") + macSuffix;
        BleStandInScale scale = new BleStandInScale(type, address);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(scale::onNewGatt);

        // One advertising structure: AD type 0x07, the 128-bit service UUID, least significant byte first.
        UUID service = scale.serviceUuid();
        byte[] advertisement = new byte[18];
        advertisement[0] = 17;
        advertisement[1] = 0x07;
        for (int i = 0; i < 8; i++) {
            advertisement[2 + i] = (byte) (service.getLeastSignificantBits() >>> (8 * i));
            advertisement[10 + i] = (byte) (service.getMostSignificantBits() >>> (8 * i));
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        return scale;
    }

    /** The next connection attempt fails (status 133), as when the scale is briefly out of range. */
    public void failNextConnection() {
        failNextConnection = true;
    }

    /** From now on, what the scale sends comes in notifications of at most size bytes. */
    public void splitNotifications(int size) {
        notificationSize = size;
    }

    public String getAddress() {
        return address;
    }

    private UUID serviceUuid() {
        return type == ScaleType.MGTS ? MGT_SERVICE : MGS_SERVICE;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattCharacteristic newCharacteristic = new BluetoothGattCharacteristic(
                type == ScaleType.MGTS ? MGT_CHARACTERISTIC : MGS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        newCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(newCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(newCharacteristic);

        library = shadowGatt.getGattCallback();
        gatt = newGatt;
        characteristic = newCharacteristic;
        shadowGatt.setGattCallback(relay);
        // The link comes up (or the attempt fails) a little after connectGatt returns, as on a phone.
        boolean fail = failNextConnection;
        failNextConnection = false;
        bluetoothThread.schedule(fail
                ? () -> library.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED)
                : () -> shadowGatt.notifyConnection(address), 50, TimeUnit.MILLISECONDS);
    }

    /** Drops the link without the phone asking: the library sees a disconnection. */
    public void loseLink() {
        BluetoothGatt current = gatt;
        bluetoothThread.execute(() -> ((ShadowBluetoothGatt) Shadow.extract(current)).notifyDisconnection(address));
    }

    @Override
    protected void send(byte[] bytes) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic target = characteristic;
        for (int start = 0; start < bytes.length; start += notificationSize) {
            byte[] part = Arrays.copyOfRange(bytes, start, (int) Math.min(bytes.length, (long) start + notificationSize));
            bluetoothThread.execute(() -> library.onCharacteristicChanged(current, target, part));
        }
    }

    /** Stands between the shadow, which calls back at once, and the library. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            bluetoothThread.execute(() -> library.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            bluetoothThread.execute(() -> library.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            bluetoothThread.execute(() -> library.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            // The command is read now: the library's next write overwrites the characteristic.
            byte[] command = written.getValue();
            bluetoothThread.execute(() -> library.onCharacteristicWrite(g, written, status));
            if (command != null && command.length > 0) {
                receive(command);
            }
        }
    };
}
