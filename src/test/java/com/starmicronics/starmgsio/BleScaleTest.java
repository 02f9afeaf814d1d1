/*
 * Exercises BLE discovery, connection, readings, commands and disconnection through
 * StarDeviceManager with InterfaceType.BluetoothLowEnergy under Robolectric. setUp readies the
 * phone and a fresh manager for each test; tests attach a BleStandInScale, build a ConnectionInfo
 * from its address, create a Scale, connect it with a Recorder, then compare the Recorder's event
 * strings such as "connect 0" or "disconnect 104". The scale field holds the Scale that the test
 * made so tearDown can stop the scan and disconnect it before the next test.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleStandInScale;
import standin.Phone;

/**
 * The library over Bluetooth LE, through StarDeviceManager and the Scale it creates, against
 * stand-in scales.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {
    private Application application;
    private StarDeviceManager manager;
    private final Recorder recorder = new Recorder();
    /**
     * Set only by connected and connectRetriesAfterAFailedAttempt; Scales held in locals, such as
     * refused and silent in errorPaths, are not disconnected by tearDown.
     */
    private Scale scale;

    @Before
    public void setUp() {
        application = Phone.ready();
        manager = new StarDeviceManager(application, StarDeviceManager.InterfaceType.BluetoothLowEnergy);
    }

    @After
    public void tearDown() {
        manager.stopScan();
        if (scale != null) {
            scale.disconnect();
            // A condition that is never true makes await a plain 100 ms wait, giving the
            // disconnect time to finish before the next test.
            Phone.await(() -> false, 100);
        }
    }

    /**
     * Returns as soon as one scale is found or ms have passed; the scan keeps running until
     * stopScan, so the returned list can still grow.
     */
    private List<ConnectionInfo> scan(long ms) {
        List<ConnectionInfo> found = new CopyOnWriteArrayList<>();
        manager.scanForScales(new StarDeviceManagerCallback() {
            @Override
            public void onDiscoverScale(ConnectionInfo info) {
                found.add(info);
            }
        });
        Phone.await(() -> !found.isEmpty(), ms);
        return found;
    }

    private BleStandInScale connected(ScaleType type) {
        BleStandInScale standIn = BleStandInScale.attach("01:02:03", "Scale", type);
        // The address comes from getAddress, not from the string given to attach: findsBleScales
        // shows "0A:0B:0C" reported as "00:12:F3:0A:0B:0C".
        scale = manager.createScale(new ConnectionInfo.Builder().setBleInfo(standIn.getAddress()).build());
        scale.connect(recorder);
        // Every test built on connected fails here unless the connect result is 0.
        assertEquals("connect 0", recorder.next("connect"));
        return standIn;
    }

    @Test
    public void findsBleScales() {
        BleStandInScale.attach("0A:0B:0C", "MG-S scale", ScaleType.MGS);
        List<ConnectionInfo> found = scan(5000);
        assertEquals(1, found.size());
        ConnectionInfo info = found.get(0);
        assertEquals(ConnectionInfo.InterfaceType.BLE, info.getInterfaceType());
        assertEquals("00:12:F3:0A:0B:0C", info.getMacAddress());
        assertEquals("00:12:F3:0A:0B:0C", info.getIdentifier());
        assertEquals("MG-S scale", info.getDeviceName());
        assertEquals(ScaleType.MGS, info.getScaleType());

        // A scan stopped before its discovery reaches the main thread reports nothing.
        manager.stopScan();
        List<ConnectionInfo> late = new CopyOnWriteArrayList<>();
        manager.scanForScales(new StarDeviceManagerCallback() {
            @Override
            public void onDiscoverScale(ConnectionInfo info) {
                late.add(info);
            }
        });
        manager.stopScan();
        // A never-true condition turns await into a 300 ms wait, long enough for a queued
        // discovery to reach the callback if stopScan had let it through.
        Phone.await(() -> false, 300);
        assertTrue(late.isEmpty());
    }

    @Test
    public void findsNothingWithoutBluetoothOrPermission() {
        BleStandInScale.attach("0A:0B:0C", "MG-S scale", ScaleType.MGS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // With the adapter off a 300 ms scan finds nothing; the adapter is turned back on before
        // the permission case so that only BLUETOOTH_SCAN is missing.
        assertTrue(scan(300).isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(scan(300).isEmpty());
    }

    @Test
    public void connectsToMgtScaleAfterItsProtocolModeIsSet() {
        // The only check is the "connect 0" inside connected.
        connected(ScaleType.MGTS);
    }

    @Test
    public void connectRetriesAfterAFailedAttempt() {
        BleStandInScale standIn = BleStandInScale.attach("01:02:03", "Scale", ScaleType.MGS);
        // One failed link attempt still ends in "connect 0", so connect tries again rather than
        // reporting the first failure.
        standIn.failNextConnection();
        scale = manager.createScale(new ConnectionInfo.Builder().setBleInfo(standIn.getAddress()).build());
        scale.connect(recorder);
        assertEquals("connect 0", recorder.next("connect"));
    }

    @Test
    public void readsMgtWeightFrames() {
        BleStandInScale standIn = connected(ScaleType.MGTS);
        standIn.sendReading("+001.250", "kg", false, "GS");
        // A "+001.250" weight gives 1.25 with 3 decimal places, and the "GS" data type with stable
        // false maps to GROSS and UNSTABLE.
        recorder.nextReadingIs(1.25, 3, ScaleData.Unit.KG, ScaleData.Status.UNSTABLE, ScaleData.DataType.GROSS);

        // A frame that comes in three notifications, as over a link with a small MTU.
        standIn.splitNotifications(8);
        standIn.sendReading("+002.500", "kg", true, "NT");
        // Exactly one reading arrives, so the notifications are joined before the frame is
        // decoded.
        recorder.nextReadingIs(2.5, 3, ScaleData.Unit.KG, ScaleData.Status.STABLE, ScaleData.DataType.NET);
    }

    @Test
    public void mgtZeroPointIsAcceptedOrRejected() {
        BleStandInScale standIn = connected(ScaleType.MGTS);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 0", recorder.next("setting"));
        standIn.refuseCommands(true);
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        // Once refuseCommands(true) is set, the same command is answered with 103.
        assertEquals("setting ZeroPointAdjustment 103", recorder.next("setting"));
    }

    @Test
    public void mgsOutputConditionReplyIsReportedAsOutputCondition() {
        BleStandInScale standIn = connected(ScaleType.MGS);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtAllTimes);
        assertEquals("output ContinuousOutputAtAllTimes 0", recorder.next("output"));
        standIn.refuseCommands(true);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.StopOutput);
        assertEquals("output StopOutput 103", recorder.next("output"));

        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        // The refusal stays in force, so the zero-point command that follows on this MGS scale
        // also gets 103.
        assertEquals("setting ZeroPointAdjustment 103", recorder.next("setting"));
    }

    @Test
    public void disconnectsWhenAskedOrWhenTheLinkIsLost() {
        BleStandInScale standIn = connected(ScaleType.MGS);
        scale.disconnect();
        assertEquals("disconnect 0", recorder.next("disconnect"));

        scale.connect(recorder);
        assertEquals("connect 0", recorder.next("connect"));
        standIn.loseLink();
        // A lost link, unlike an asked-for disconnect, is reported as 104.
        assertEquals("disconnect 104", recorder.next("disconnect"));
    }

    @Test
    public void errorPaths() {
        // No Bluetooth permission: 100, and a setting on the scale that never connected: 102.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BleStandInScale standIn = BleStandInScale.attach("01:02:03", "Scale", ScaleType.MGTS);
        Scale refused = manager.createScale(new ConnectionInfo.Builder().setBleInfo(standIn.getAddress()).build());
        refused.connect(recorder);
        assertEquals("connect 100", recorder.next("connect"));
        refused.updateSetting(ScaleSetting.ZeroPointAdjustment);
        assertEquals("setting ZeroPointAdjustment 102", recorder.next("setting"));

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // No scale answers at the address: 105, once the code's 10 s are used.
        Scale silent = manager.createScale(new ConnectionInfo.Builder().setBleInfo("00:12:F3:99:99:99").build());
        silent.connect(recorder);
        // Recorder.next waits up to 15 s, which covers the 10 s before 105 is reported.
        assertEquals("connect 105", recorder.next("connect"));

        // A condition that the MG-T command set has no form for: 106.
        connected(ScaleType.MGTS);
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.AutoOutput);
        // CommandBuildersTest shows the MG-T encoder is not ready for AutoOutput; here that
        // surfaces as 106.
        assertEquals("output AutoOutput 106", recorder.next("output"));
    }
}
