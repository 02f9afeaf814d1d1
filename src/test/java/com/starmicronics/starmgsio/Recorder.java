package com.starmicronics.starmgsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Phone;

/**
 * Records what a Scale reports, as "connect 0", "disconnect 104", "setting ZeroPointAdjustment 0",
 * "output AutoOutput 106", and the readings, and waits for them with a deadline.
 */
class Recorder extends ScaleCallback {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ScaleData> readings = new CopyOnWriteArrayList<>();

    @Override
    public void onConnect(Scale scale, int result) {
        events.add("connect " + result);
    }

    @Override
    public void onDisconnect(Scale scale, int result) {
        events.add("disconnect " + result);
    }

    @Override
    public void onReadScaleData(Scale scale, ScaleData data) {
        readings.add(data);
    }

    @Override
    public void onUpdateSetting(Scale scale, ScaleSetting setting, int result) {
        events.add("setting " + setting + " " + result);
    }

    @Override
    public void onUpdateOutputConditionSetting(Scale scale, ScaleOutputConditionSetting setting, int result) {
        events.add("output " + setting + " " + result);
    }

    /** True when an event starting with prefix has come and is not yet taken. */
    boolean has(String prefix) {
        return events.stream().anyMatch(event -> event.startsWith(prefix));
    }

    /** The first event starting with prefix, taken from the record, once it has come. */
    String next(String prefix) {
        Phone.await(() -> has(prefix), 15000);
        for (String event : events) {
            if (event.startsWith(prefix)) {
                events.remove(event);
                return event;
            }
        }
        fail("no '" + prefix + "' among " + events);
        return null;
    }

    /** Waits for the next reading and checks it. */
    void nextReadingIs(double weight, int decimals, ScaleData.Unit unit, ScaleData.Status status, ScaleData.DataType type) {
        if (!Phone.await(() -> !readings.isEmpty(), 15000)) {
            fail("no reading");
        }
        ScaleData data = readings.remove(0);
        assertEquals(weight, data.getWeight(), 1e-9);
        assertEquals(decimals, data.getNumberOfDecimalPlaces());
        assertEquals(unit, data.getUnit());
        assertEquals(status, data.getStatus());
        assertEquals(type, data.getDataType());
    }
}
