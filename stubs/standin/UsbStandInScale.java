/*
 * Stand-in for the scale on USB: the device that UsbManager lists (vendor 0x0519, one CDC data
 * interface with a bulk IN and a bulk OUT endpoint), and the bytes that UsbScaleConnectionShadow
 * carries to and from it. Not part of the library.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.starmicronics.starmgsio.ScaleType;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbStandInScale extends StandInScale {
    private static final int VENDOR_ID = 0x0519;
    private static final Map<String, UsbStandInScale> ATTACHED = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final ByteArrayOutputStream toPhone = new ByteArrayOutputStream();
    private volatile boolean plugged = true;

    private UsbStandInScale(ScaleType type, UsbDevice device) {
        super(type);
        this.device = device;
    }

    /**
     * Plugs a scale in at devicePath (such as "/dev/bus/usb/001/004"), with or without the app's
     * permission to use it.
     */
    public static UsbStandInScale attach(String devicePath, ScaleType type, boolean permitted) {
        boolean mgt = type == ScaleType.MGTS;
        UsbEndpoint in = new UsbEndpoint(0x81, 0x02, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 0x02, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", 0x0A, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        UsbDevice device = new UsbDevice.Builder(devicePath, VENDOR_ID, mgt ? 0x1028 : 0x1004, 0, 0, 0, "STAR",
                mgt ? "STAR, MG-T scale" : "STAR, MG-S322", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbStandInScale scale = new UsbStandInScale(type, device);
        ATTACHED.put(devicePath, scale);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return scale;
    }

    static UsbStandInScale at(String devicePath) {
        return ATTACHED.get(devicePath);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Pulls the cable: the device leaves UsbManager's list and its transfers fail. */
    public void unplug() {
        plugged = false;
        shadowOf(usbManager()).removeUsbDevice(device);
        ATTACHED.remove(device.getDeviceName());
    }

    @Override
    protected synchronized void send(byte[] bytes) {
        toPhone.write(bytes, 0, bytes.length);
        notifyAll();
    }

    /** A bulk OUT transfer: a command from the phone. */
    int fromPhone(byte[] buffer, int length) {
        if (!plugged) {
            return -1;
        }
        byte[] command = new byte[length];
        System.arraycopy(buffer, 0, command, 0, length);
        receive(command);
        return length;
    }

    /** A bulk IN transfer: what the scale has sent, waiting at most timeoutMs; -1 when nothing came. */
    synchronized int toPhone(byte[] buffer, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (plugged && toPhone.size() == 0 && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!plugged || toPhone.size() == 0) {
            return -1;
        }
        byte[] pending = toPhone.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, count);
        toPhone.reset();
        toPhone.write(pending, count, pending.length - count);
        return count;
    }
}
