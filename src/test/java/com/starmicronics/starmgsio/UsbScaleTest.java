/*
 * Exercises USB discovery, connection, readings, commands, errors and unplugging through
 * StarDeviceManager with InterfaceType.USB under Robolectric, plus one UsbScaleConnection used on
 * its own. Tests attach a UsbStandInScale at PATH, which the library identifies as "1-4", connect
 * a Scale made from that identifier with a Recorder, and compare the Recorder's event strings. The
 * scale field holds the last Scale made for tearDown to disconnect, and tearDown waits 100 ms so
 * the disconnect finishes before the next test.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Phone;
import standin.UsbStandInScale;

/**
 * The library over USB, through StarDeviceManager and the Scale it creates, against stand-in scales.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbScaleTest {
    /**
     * UsbScaleConnection.toIdentifier turns this path into "1-4", the identifier every test builds
     * its ConnectionInfo from.
     */
    private static final String PATH = "/dev/bus/usb/001/004";

    private Application application;
    private StarDeviceManager manager;
    private final Recorder recorder = new Recorder();
    private Scale scale;

    @Before
    public void setUp() {
        application = Phone.ready();
        manager = new StarDeviceManager(application, StarDeviceManager.InterfaceType.USB);
    }

    @After
    public void tearDown() {
        manager.stopScan();
        if (scale != null) {
            scale.disconnect();
            Phone.await(() -> false, 100);
        }
    }

    private UsbStandInScale connected(ScaleType type) {
        // connectIsRefusedWithoutUsbPermission passes false as the last argument and gets 107.
        UsbStandInScale standIn = UsbStandInScale.attach(PATH, type, true);
        scale = manager.createScale(new ConnectionInfo.Builder().setUsbInfo("1-4").build());
        scale.connect(recorder);
        assertEquals("connect 0", recorder.next("connect"));
        return standIn;
    }

    @Test
    public void findsUsbScalesAndCreatesTheirScales() {
        UsbStandInScale.attach(PATH, ScaleType.MGS, true);
        List<ConnectionInfo> found = new CopyOnWriteArrayList<>();
        manager.scanForScales(new StarDeviceManagerCallback() {
            @Override
            public void onDiscoverScale(ConnectionInfo info) {
                found.add(info);
            }
        });
        Phone.await(() -> !found.isEmpty(), 5000);
        assertEquals(1, found.size());
        ConnectionInfo info = found.get(0);
        assertEquals(ConnectionInfo.InterfaceType.USB, info.getInterfaceType());
        assertEquals("1-4", info.getIdentifier());
        // The device name is the USB product name, which ScaleType maps to MGS.
        assertEquals("STAR, MG-S322", info.getDeviceName());
        assertEquals(ScaleType.MGS, info.getScaleType());

        assertTrue(manager.createScale(info) instanceof ScaleDevice);
        assertTrue(manager.createScale(new ConnectionInfo.Builder().setBleInfo("62:00:A1:01:02:03").build()) instanceof BleScale);
        // createScale picks the Scale class by interface: ScaleDevice for USB, BleScale for BLE,
        // and null for a ConnectionInfo with neither.
        assertNull(manager.createScale(new ConnectionInfo.Builder().build()));
    }

    @Test
    public void connectsToMgsScaleAndReadsItsFrames() {
        connected(ScaleType.MGS).sendReading("-0.50", "lb", true, "T");
        // "-0.50" gives 2 decimal places; the "T" data type gives TARE.
        recorder.nextReadingIs(-0.5, 2, ScaleData.Unit.LB, ScaleData.Status.STABLE, ScaleData.DataType.TARE);
    }

    @Test
    public void settingsAreAcceptedOrRejected() {
        UsbStandInScale standIn = connected(ScaleType.MGS);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.OneTimeOutputAtStableTimes);
        assertEquals("output OneTimeOutputAtStableTimes 0", recorder.next("output"));
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 0", recorder.next("setting"));
        standIn.refuseCommands(true);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 103", recorder.next("setting"));
    }

    @Test
    public void disconnectsWhenAskedOrUnplugged() {
        connected(ScaleType.MGS);
        scale.disconnect();
        assertEquals("disconnect 0", recorder.next("disconnect"));
        // After a disconnect a setting finds no connection: 102.
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 102", recorder.next("setting"));

        // Unplugging one scale is seen while another stays attached.
        UsbStandInScale.attach("/dev/bus/usb/003/011", ScaleType.MGS, true);
        connected(ScaleType.MGTS).unplug();
        assertEquals("disconnect 104", recorder.next("disconnect"));
    }

    @Test
    public void errorPaths() {
        // No scale at that identifier: 105.
        Scale missing = manager.createScale(new ConnectionInfo.Builder().setUsbInfo("9-9").build());
        missing.connect(recorder);
        assertEquals("connect 105", recorder.next("connect"));

        // A second command while one runs: 110.
        connected(ScaleType.MGS);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.StopOutput);
        // The second command is turned away at once with 110 while the first runs on and is still
        // answered 0; next matches by prefix, so the order of these two asserts does not prove
        // arrival order.
        assertEquals("output StopOutput 110", recorder.next("output"));
        assertEquals("setting ZeroPointAdjustment 0", recorder.next("setting"));
        scale.disconnect();
        // Waiting for the disconnect lets the next Scale start from a closed connection.
        recorder.next("disconnect");

        // Connect called again while connecting: 108.
        scale = manager.createScale(new ConnectionInfo.Builder().setUsbInfo("1-4").build());
        scale.connect(recorder);
        scale.connect(recorder);
        // next is given "connect 108" so it cannot take the first connect's result by mistake.
        assertEquals("connect 108", recorder.next("connect 108"));
        // The 108 leaves the first connect alone: it connects and takes commands.
        assertEquals("connect 0", recorder.next("connect"));
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 0", recorder.next("setting"));
    }

    @Test
    public void connectionSendsWhatItIsGivenAndIsConnectedOnlyWhenOpen() {
        UsbStandInScale.attach(PATH, ScaleType.MGS, true);
        // Used without a Scale: no connect call is made, yet a result reaches the listener, so
        // opening starts from construction alone.
        UsbScaleConnection connection = new UsbScaleConnection(application, new ConnectionInfo.Builder().setUsbInfo("1-4").build());
        assertFalse(connection.isConnected());
        List<ScaleConnection.ConnectResult> results = new CopyOnWriteArrayList<>();
        connection.addListener((opened, result) -> results.add(result));
        Phone.await(() -> !results.isEmpty(), 5000);
        assertEquals(ScaleConnection.ConnectResult.RESULT_SUCCESS, results.get(0));

        // Only the count asked for is sent: the "Z \r\n" of "Z \r\nO1\r\n".
        byte[] zeroThenMore = "Z \r\nO1\r\n".getBytes(StandardCharsets.US_ASCII);
        // write returns the count it sent, 4 here, and the scale answers the single zero-point
        // command.
        assertEquals(4, connection.write(zeroThenMore, 0, 4, 1000));
        assertEquals("A00\r\n", reply(connection));
        // Past one 32768-byte chunk all is sent: the zero-point command at the end arrives.
        byte[] large = new byte[32768 + 4];
        System.arraycopy(zeroThenMore, 0, large, 32768, 4);
        // The first 32768 bytes are zeros and the zero-point command sits at offset 32768, so the
        // reply shows the write went past the first chunk.
        assertEquals(large.length, connection.write(large, 0, large.length, 1000));
        assertEquals("A00\r\n", reply(connection));
    }

    private static String reply(UsbScaleConnection connection) {
        byte[] reply = new byte[128];
        int count = connection.read(reply, 0, reply.length, 1000);
        // A negative count from read becomes an empty string instead of an exception from the
        // String constructor.
        return new String(reply, 0, Math.max(0, count), StandardCharsets.US_ASCII);
    }

    @Test
    public void connectIsRefusedWithoutUsbPermission() {
        UsbStandInScale.attach(PATH, ScaleType.MGTS, false);
        scale = manager.createScale(new ConnectionInfo.Builder().setUsbInfo("1-4").build());
        scale.connect(recorder);
        // With false as attach's last argument, connect reports 107.
        assertEquals("connect 107", recorder.next("connect"));
        // A refused MG-T scale is sent no init command, which would report a second connect.
        Phone.await(() -> false, 300);
        // has, unlike next, does not wait, so this checks that no second connect event came during
        // the 300 ms.
        assertFalse(recorder.has("connect"));
    }
}
