/*
 * Checks how ScaleType is found from a MAC prefix, a BLE service UUID or a USB product name, what
 * ConnectionInfo.Builder fills in for BLE and USB, and how a USB device path becomes an
 * identifier.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * How a scale's type and connection details are worked out from what discovery or the caller
 * gives.
 */
public class ConnectionInfoTest {
    @Test
    public void scaleTypeIsFoundByMacServiceUuidAndProductName() {
        // The MAC prefix match ignores case: lower-case "00:12:f3" gives MGS.
        assertEquals(ScaleType.MGS, ScaleType.getScaleTypeFromMacAddress("00:12:f3:01:02:03"));
        assertEquals(ScaleType.MGTS, ScaleType.getScaleTypeFromMacAddress("62:00:A1:01:02:03"));
        assertEquals(ScaleType.INVALID, ScaleType.getScaleTypeFromMacAddress("AA:BB:CC:01:02:03"));

        assertEquals(ScaleType.MGS, ScaleType.getScaleTypeFromServiceUUID("2456e1b9-26e2-8f83-e744-f34f01e9d701"));
        assertEquals(ScaleType.MGTS, ScaleType.getScaleTypeFromServiceUUID("9045ff01-9b8b-5191-6142-22a4536ef123"));
        assertEquals(ScaleType.INVALID, ScaleType.getScaleTypeFromServiceUUID("0000180f-0000-1000-8000-00805f9b34fb"));

        assertEquals(ScaleType.MGS, ScaleType.getScaleTypeFromProductName("STAR, MG-S322"));
        assertEquals(ScaleType.MGTS, ScaleType.getScaleTypeFromProductName("STAR, MG-T series"));
        // Product names that match neither series, like "Keyboard", give INVALID rather than null.
        assertEquals(ScaleType.INVALID, ScaleType.getScaleTypeFromProductName("Keyboard"));
    }

    @Test
    public void builderMakesBleAndUsbInfo() {
        ConnectionInfo ble = new ConnectionInfo.Builder().setBleInfo("62:00:A1:01:02:03").build();
        assertEquals(ConnectionInfo.InterfaceType.BLE, ble.getInterfaceType());
        assertEquals("62:00:A1:01:02:03", ble.getIdentifier());
        assertEquals("62:00:A1:01:02:03", ble.getMacAddress());
        // With BLE info the scale type is worked out from the MAC prefix, as 62:00:A1 gives MGTS.
        assertEquals(ScaleType.MGTS, ble.getScaleType());

        ConnectionInfo usb = new ConnectionInfo.Builder().setUsbInfo("1-4").build();
        assertEquals(ConnectionInfo.InterfaceType.USB, usb.getInterfaceType());
        assertEquals("1-4", usb.getIdentifier());
        // USB info built from an identifier alone has no type to go by, so it is INVALID, and the
        // baud rate defaults to 1200 unless setBaudRate is called.
        assertEquals(ScaleType.INVALID, usb.getScaleType());
        assertEquals(1200, usb.getBaudRate());

        assertEquals(9600, new ConnectionInfo.Builder().setUsbInfo("1-4").setBaudRate(9600).build().getBaudRate());
    }

    @Test
    public void usbDevicePathBecomesIdentifier() {
        // Bus 001 and device 004 become "1-4" without leading zeros; a path outside /dev/bus/usb
        // gives null.
        assertEquals("1-4", UsbScaleConnection.toIdentifier("/dev/bus/usb/001/004"));
        assertNull(UsbScaleConnection.toIdentifier("/dev/ttyUSB0"));
    }

    @Test
    public void versionNameIsTheBuildsVersion() {
        assertEquals(BuildConfig.VERSION_NAME, StarDeviceManager.getVersionName());
    }
}
