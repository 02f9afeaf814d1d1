/*
 * Separates a scale's reply bytes into a recognised true or false result for the zero-point
 * adjustment setting and the bytes that matched nothing. parse walks the input, and at each offset
 * it calls parseSetting for settings that still lack a result. Matched bytes are consumed, and
 * every other byte is appended to unparsedBytes in order. Results and unparsed bytes build up
 * across parse calls on the same instance.
 */
package com.starmicronics.starmgsio;

import java.util.HashMap;
import java.util.Map;

class ScaleSettingsParser {

    /**
     * Holds the window of raw bytes from the latest parseSetting call, stored even when nothing
     * matched.
     */
    private Map<ScaleSetting, byte[]> settingBytes = new HashMap<>();
    private Map<ScaleSetting, Boolean> settingFlags = new HashMap<>();
    private byte[] unparsedBytes = new byte[0];

    private void storeBooleanSetting(ScaleSetting setting, Boolean value) {
        if (value == null) {
            return;
        }
        settingFlags.put(setting, value);
    }

    private void storeBytesSetting(ScaleSetting setting, byte[] value) {
        if (value == null) {
            return;
        }
        settingBytes.put(setting, value);
    }

    private int parseSetting(byte[] bytes, int offset) {
        if (bytes == null) {
            return 0;
        }
        if (offset < 0 || bytes.length < offset) {
            return 0;
        }
        if (bytes.length < 1) {
            return 0;
        }
        // Takes a 5-byte window when at least 5 bytes remain and otherwise a 1-byte window, so
        // near the end of the buffer only the single-byte codes can match; with 3 bytes left the
        // window is 1 byte.
        byte[] checkBytes = new byte[bytes.length - offset < 5 ? 1 : 5];
        System.arraycopy(bytes, offset, checkBytes, 0, checkBytes.length);
        Boolean value = null;
        int numMatchedBytes = 0;
        // The A00 and E01 replies ending in CRLF, and the single bytes 0x06 and 0x15, map to true
        // and false; for any other bytes numMatchedBytes stays 0.
        if (ByteUtils.matchesAt(checkBytes, 0, new byte[]{(byte)'A', (byte)'0', (byte)'0', (byte)'\r', (byte)'\n'})) {
            value = true;
            numMatchedBytes = 5;
        } else if (ByteUtils.matchesAt(checkBytes, 0, new byte[]{0x06})) {
            value = true;
            numMatchedBytes = 1;
        } else if (ByteUtils.matchesAt(checkBytes, 0, new byte[]{(byte)'E', (byte)'0', (byte)'1', (byte)'\r', (byte)'\n'})) {
            value = false;
            numMatchedBytes = 5;
        } else if (ByteUtils.matchesAt(checkBytes, 0, new byte[]{0x15})) {
            value = false;
            numMatchedBytes = 1;
        }
        // Every result is recorded under ZeroPointAdjustment, whatever setting the caller is
        // iterating; a null value leaves the flag unset.
        ScaleSetting setting = ScaleSetting.ZeroPointAdjustment;
        storeBooleanSetting(setting, value);
        storeBytesSetting(setting, checkBytes);
        return numMatchedBytes;
    }

    byte[] getSettingBytes(ScaleSetting setting) {
        if (!settingBytes.containsKey(setting)) {
            return null;
        }
        return settingBytes.get(setting);
    }

    byte[] getUnparsedBytes() {
        return unparsedBytes;
    }

    Boolean getBooleanSetting(ScaleSetting setting) {
        if (!settingFlags.containsKey(setting)) {
            return null;
        }
        return settingFlags.get(setting);
    }

    void parse(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            boolean matchedByte = false;
            for (ScaleSetting setting: ScaleSetting.values()) {
                // Skips settings that already have a result.
                if (getBooleanSetting(setting) != null) {
                    continue;
                }
                int numMatchedBytes = parseSetting(bytes, i);
                if (numMatchedBytes > 0) {
                    matchedByte = true;
                    // the loop's own increment moves past the last matched byte
                    i += numMatchedBytes - 1;
                    break;
                }
            }
            // With nothing parsed yet, input 0x31 0x06 puts 0x31 into unparsedBytes and then
            // matches 0x06, setting the flag to true.
            if (!matchedByte) {
                unparsedBytes = ByteUtils.appendByte(unparsedBytes, bytes[i]);
            }
        }
    }
}
