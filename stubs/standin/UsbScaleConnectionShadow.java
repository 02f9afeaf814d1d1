/*
 * Stand-in for the scale's end of the USB cable: a shadow of UsbDeviceConnection, registered for
 * every run in robolectric.properties, that carries bulk transfers to and from the
 * UsbStandInScale at the connection's device path. Not part of the library.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbScaleConnectionShadow {
    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbStandInScale scale() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbStandInScale.at(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return scale() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return scale() != null ? length : -1;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbStandInScale scale = scale();
        if (scale == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return scale.fromPhone(buffer, length);
        }
        return scale.toPhone(buffer, length, timeout);
    }
}
