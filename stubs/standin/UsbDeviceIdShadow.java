/*
 * Part of the stand-in for the scale on USB: a shadow of UsbDevice, registered for every run in
 * robolectric.properties, that gives each device path its own id, as a phone does (bus * 1000 +
 * device number), where Robolectric's native gives 0 for all. Not part of the library.
 */
package standin;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class UsbDeviceIdShadow {
    /** "/dev/bus/usb/002/007" gives 2007. */
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        int bus = Integer.parseInt(parts[parts.length - 2]);
        int device = Integer.parseInt(parts[parts.length - 1]);
        return bus * 1000 + device;
    }
}
