/*
 * Decodes setting replies: receive bytes, then query per-setting or named results.
 */
package com.starmicronics.starmgsio;

public interface ScaleResponseReader {
    byte[] getRawBytes();

    Boolean getSettingResult(ScaleSetting setting);

    Boolean getNamedResult(String name);

    void receive(byte[] data);
}
