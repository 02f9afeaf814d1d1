/*
 * Builds scale commands that each carry a CRC and queues them through addBytes. Every command is a
 * six-byte body followed by the bytes Crc16.crc16 computes over that body. All bodies share the
 * same first three bytes and the same fifth byte, and differ in the fourth and sixth. reset queues
 * an initialisation command, and the two add methods queue commands for the settings they support.
 * Each method returns this, so calls can be chained.
 */
package com.starmicronics.starmgsio;

public class OutputConditionCommands extends ByteAccumulator {
    /**
     * Builds the initialisation command. Its fourth byte differs from the fourth byte of the
     * zero-point and output-condition commands below.
     */
    private void sendInitCommand() {
        byte[] data = new byte[] {(byte) 0xa8, (byte) 0xff, (byte) 0x80, 0x4d, 0x01, 0x02};

        // The CRC is computed over all six body bytes and then appended after them, so any change
        // to the body changes the trailing bytes as well.
        byte[] crc = Crc16.crc16(data, data.length);
        byte[] command = new byte[data.length + crc.length];
        System.arraycopy(data, 0, command, 0, data.length);
        System.arraycopy(crc, 0, command, data.length, crc.length);
        addBytes(command);
    }

    @Override
    public ByteAccumulator addSetting(ScaleSetting setting) {
        // Only ZeroPointAdjustment produces a command here. Any other setting falls to default,
        // which appends nothing but still returns this.
        switch (setting) {
            case ZeroPointAdjustment: {
                byte[] data = new byte[] {(byte) 0xa8, (byte) 0xff, (byte) 0x80, 0x03, 0x01, 0x00};

                byte[] crc = Crc16.crc16(data, data.length);
                byte[] command = new byte[data.length + crc.length];
                System.arraycopy(data, 0, command, 0, data.length);
                System.arraycopy(crc, 0, command, data.length, crc.length);
                addBytes(command);
                break;
            }
            default:
                break;
        }

        return this;
    }

    @Override
    public ByteAccumulator addOutputConditionSetting(ScaleOutputConditionSetting setting) {
        // Only two output conditions are supported here, and their bodies differ only in the last
        // byte (0x00 versus 0x01). StopOutput and the remaining conditions append nothing, unlike
        // in ScaleSettingCommands.
        switch (setting) {
            case ContinuousOutputAtAllTimes: {
                byte[] data = new byte[] {(byte) 0xa8, (byte) 0xff, (byte) 0x80, 0x4f, 0x01, 0x00};

                byte[] crc = Crc16.crc16(data, data.length);
                byte[] command = new byte[data.length + crc.length];
                System.arraycopy(data, 0, command, 0, data.length);
                System.arraycopy(crc, 0, command, data.length, crc.length);
                addBytes(command);
                break;
            }
            case ContinuousOutputAtStableTimes: {
                byte[] data = new byte[] {(byte) 0xa8, (byte) 0xff, (byte) 0x80, 0x4f, 0x01, 0x01};

                byte[] crc = Crc16.crc16(data, data.length);
                byte[] command = new byte[data.length + crc.length];
                System.arraycopy(data, 0, command, 0, data.length);
                System.arraycopy(crc, 0, command, data.length, crc.length);
                addBytes(command);
                break;
            }
            default:
                break;
        }

        return this;
    }

    @Override
    public ByteAccumulator reset() {
        // This override does not clear anything. It appends the init command, so calling reset
        // twice queues that command twice.
        sendInitCommand();
        return this;
    }
}
