/*
 * Stores scale setting results under name strings. One map holds Boolean results, another holds
 * byte results, and a third store gathers raw bytes one at a time. The ScaleSetting overloads key
 * by name(), so a ScaleSetting and a string equal to its name share one entry, and
 * outputConditionKey names the entry for output conditions. Getters return null for a missing key.
 */
package com.starmicronics.starmgsio;

import java.util.HashMap;
import java.util.Map;

abstract class SettingStore
        implements ScaleResponseReader {
    public final static String outputConditionKey = "OutputConditionSetting";

    private Map<String, byte[]> bytesSettings = new HashMap<>();

    byte[] getBytesSetting(ScaleSetting scaleSetting)
    {
        if (!bytesSettings.containsKey(scaleSetting.name())) {
            return null;
        }

        return bytesSettings.get(scaleSetting.name());
    }

    private Map<String, Boolean> booleanSettings = new HashMap<>();

    private byte[] rawBytes = new byte[0];

    @Override
    public byte[] getRawBytes() {
        return rawBytes;
    }

    @Override
    public Boolean getSettingResult(ScaleSetting key)
    {
        if (!booleanSettings.containsKey(key.name())) {
            return null;
        }

        return booleanSettings.get(key.name());
    }

    @Override
    public Boolean getNamedResult(String key)
    {
        if (!booleanSettings.containsKey(key)) {
            return null;
        }

        return booleanSettings.get(key);
    }

    /**
     * A null value is ignored, so an earlier result for the key stays in place instead of being
     * cleared. The same holds for every setter below.
     */
    protected void setBooleanSetting(ScaleSetting key, Boolean value) {
        if (value != null) {
            booleanSettings.put(key.name(), value);
        }
    }

    protected void setBooleanSetting(String key, Boolean value)
    {
        if (value != null) {
            booleanSettings.put(key, value);
        }
    }

    protected void setBytesSetting(ScaleSetting key, byte[] value) {
        if (value != null) {
            bytesSettings.put(key.name(), value);
        }
    }

    protected void setBytesSetting(String key, byte[] value) {
        if (value != null) {
            bytesSettings.put(key, value);
        }
    }

    protected void appendByte(byte data)
    {
        // Copies the whole array each time to add one byte, and keeps every byte since
        // construction.
        rawBytes = ByteUtils.appendByte(rawBytes, data);
    }
}
