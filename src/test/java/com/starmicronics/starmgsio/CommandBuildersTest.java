/*
 * Checks the bytes produced by the ScaleCommandBuilder that ProtocolFactory returns: plain ASCII
 * lines for MGS, and for MGTS frames compared with ScaleProtocol.withCrc.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.ScaleProtocol;

/**
 * The command encoders that ProtocolFactory hands out for each scale type.
 */
public class CommandBuildersTest {
    /**
     * A new factory and encoder for every call, so no command built earlier carries over.
     */
    private static ScaleCommandBuilder encoder(ScaleType type) {
        return new ProtocolFactory(type).createCommandEncoder();
    }

    @Test
    public void mgsCommandsAreAscii() {
        assertArrayEquals("Z \r\n".getBytes(), encoder(ScaleType.MGS).addSetting(ScaleSetting.ZeroPointAdjustment).toBytes());
        ScaleOutputConditionSetting[] conditions = ScaleOutputConditionSetting.values();
        for (int i = 0; i < conditions.length; i++) {
            // The MGS output-condition command is "O", the enum ordinal and CRLF, so
            // ContinuousOutputAtAllTimes, ordinal 1, is "O1\r\n", and reordering
            // ScaleOutputConditionSetting changes what is sent.
            assertArrayEquals(conditions[i].name(), ("O" + i + "\r\n").getBytes(),
                    encoder(ScaleType.MGS).addOutputConditionSetting(conditions[i]).toBytes());
        }
        // An MGS reset builds no command, so the builder is not ready.
        assertFalse(encoder(ScaleType.MGS).reset().isReady());
    }

    @Test
    public void mgtCommandsCarryTheirCrc() {
        assertArrayEquals(ScaleProtocol.withCrc(0xa8, 0xff, 0x80, 0x4d, 0x01, 0x02), encoder(ScaleType.MGTS).reset().toBytes());
        assertArrayEquals(ScaleProtocol.withCrc(0xa8, 0xff, 0x80, 0x03, 0x01, 0x00),
                encoder(ScaleType.MGTS).addSetting(ScaleSetting.ZeroPointAdjustment).toBytes());
        assertArrayEquals(ScaleProtocol.withCrc(0xa8, 0xff, 0x80, 0x4f, 0x01, 0x00),
                encoder(ScaleType.MGTS).addOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtAllTimes).toBytes());
        assertArrayEquals(ScaleProtocol.withCrc(0xa8, 0xff, 0x80, 0x4f, 0x01, 0x01),
                encoder(ScaleType.MGTS).addOutputConditionSetting(ScaleOutputConditionSetting.ContinuousOutputAtStableTimes).toBytes());
        // AutoOutput has no MG-T form, leaving the builder not ready; BleScaleTest sees this as
        // result 106.
        assertFalse(encoder(ScaleType.MGTS).addOutputConditionSetting(ScaleOutputConditionSetting.AutoOutput).isReady());
    }
}
