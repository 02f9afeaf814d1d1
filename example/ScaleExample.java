/*
 * Walks the library the way an app would: Phone.ready prepares the device, one USB scale of type
 * MGS and one BLE scale of type MGTS are attached, and a StarDeviceManager with InterfaceType.All
 * scans until both are reported. Each found ConnectionInfo is turned into a Scale and passed to
 * use, which connects, has the attached scale send two readings, changes a setting and an output
 * condition, and disconnects. Every step waits for its callback through waitFor, which reads and
 * then empties the events list that record fills.
 */
import android.app.Application;

import com.starmicronics.starmgsio.ConnectionInfo;
import com.starmicronics.starmgsio.Scale;
import com.starmicronics.starmgsio.ScaleCallback;
import com.starmicronics.starmgsio.ScaleData;
import com.starmicronics.starmgsio.ScaleOutputConditionSetting;
import com.starmicronics.starmgsio.ScaleSetting;
import com.starmicronics.starmgsio.ScaleType;
import com.starmicronics.starmgsio.StarDeviceManager;
import com.starmicronics.starmgsio.StarDeviceManagerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleStandInScale;
import standin.Phone;
import standin.StandInScale;
import standin.UsbStandInScale;

/**
 * The library used as an app uses it, against two stand-in scales: an MG-S on USB and an MG-T on
 * Bluetooth LE. Run it with: mvn -B -q test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {
    /**
     * Filled by record from the callbacks and emptied by waitFor; a CopyOnWriteArrayList lets
     * waitFor stream over it while a callback adds to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() {
        // The phone's part, done once: Bluetooth on, permissions granted, the scales attached.
        Application application = Phone.ready();
        StandInScale usbScale = UsbStandInScale.attach("/dev/bus/usb/001/004", ScaleType.MGS, true);
        StandInScale bleScale = BleStandInScale.attach("01:02:03", "MG-T scale", ScaleType.MGTS);

        System.out.println("library version " + StarDeviceManager.getVersionName());
        StarDeviceManager manager = new StarDeviceManager(application, StarDeviceManager.InterfaceType.All);
        List<ConnectionInfo> found = new CopyOnWriteArrayList<>();
        manager.scanForScales(new StarDeviceManagerCallback() {
            @Override
            public void onDiscoverScale(ConnectionInfo info) {
                System.out.println("found " + info.getInterfaceType() + " scale: identifier " + info.getIdentifier()
                        + ", MAC address '" + info.getMacAddress() + "', name '" + info.getDeviceName()
                        + "', type " + info.getScaleType());
                found.add(info);
            }
        });
        // The boolean from await is not checked, so after 5 s the loop goes on with however many
        // scales were found.
        Phone.await(() -> found.size() == 2, 5000);
        manager.stopScan();

        for (ConnectionInfo info : found) {
            boolean usb = info.getInterfaceType() == ConnectionInfo.InterfaceType.USB;
            // Each ConnectionInfo is paired with the attached scale of the same interface: USB
            // gets the MGS unit field " g" and data type "N", BLE gets "kg" and "NT", the forms
            // each protocol's decoder takes.
            use(manager.createScale(info), usb ? usbScale : bleScale, usb ? " g" : "kg", usb ? "N" : "NT");
        }
    }

    private void use(Scale scale, StandInScale standIn, String unit, String dataType) {
        System.out.println("-- " + scale.getClass().getSimpleName());
        scale.connect(new ScaleCallback() {
            @Override
            public void onConnect(Scale scale, int result) {
                record("onConnect " + result);
            }

            @Override
            public void onDisconnect(Scale scale, int result) {
                record("onDisconnect " + result);
            }

            @Override
            public void onReadScaleData(Scale scale, ScaleData data) {
                record("onReadScaleData weight " + data.getWeight() + " (" + data.getNumberOfDecimalPlaces()
                        + " decimals) " + data.getUnit() + ", " + data.getStatus() + ", " + data.getDataType()
                        + ", raw '" + data.getRawString().trim() + "'");
            }

            @Override
            public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {
                record("onUpdateSetting " + setting + " " + result);
            }

            @Override
            public void onUpdateOutputConditionSetting(Scale scale, ScaleOutputConditionSetting setting, int result) {
                record("onUpdateOutputConditionSetting " + setting + " " + result);
            }
        });
        // Nothing is sent before onConnect, and each later step waits for its own callback, so
        // only one command is outstanding at a time; UsbScaleTest shows that a second command
        // while one runs gets 110.
        waitFor("onConnect");
        standIn.sendReading("+12.345", unit, true, dataType);
        waitFor("onReadScaleData");
        // A second reading, negative and not stable, goes through the same decode path with a
        // different status.
        standIn.sendReading("-0.50", unit, false, dataType);
        waitFor("onReadScaleData");
        scale.updateSetting(ScaleSetting.ZeroPointAdjustment);
        waitFor("onUpdateSetting");
        scale.updateOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtAllTimes);
        waitFor("onUpdateOutputConditionSetting");
        scale.disconnect();
        waitFor("onDisconnect");
    }

    private void record(String event) {
        System.out.println(event);
        events.add(event);
    }

    /** Waits up to 15 s for the next event of that kind, then forgets the events so far. */
    private void waitFor(String kind) {
        // The boolean from await is ignored, so after 15 s the list is cleared and the run
        // continues; clearing also drops any extra events, such as a reading that came alongside
        // the awaited one.
        Phone.await(() -> events.stream().anyMatch(event -> event.startsWith(kind)), 15000);
        events.clear();
    }
}
