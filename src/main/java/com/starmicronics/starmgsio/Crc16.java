/*
 * Computes a 16-bit CRC over the first length bytes, with polynomial 0x1021 and a start value of
 * 0, feeding each byte most significant bit first and then two zero bytes that push the last data
 * bits through the register. The result is returned as two bytes, high byte first.
 */
package com.starmicronics.starmgsio;

public class Crc16 {
    static byte[] crc16(byte[] data, int length) {
        short crc = 0;
        for (int i = 0; i < length; i++) {
            crc = updateCrc(crc, data[i]);
        }
        crc = updateCrc(crc, (byte)0x00);
        crc = updateCrc(crc, (byte)0x00);
        return toBytes(crc);
    }

    private static short updateCrc(short crc, byte data) {
        int i;
        int intCrc = crc & 0xFFFF;
        // The 0x100 marker above the data byte ends the loop: after exactly 8 shifts it reaches
        // 0x10000, and each earlier shift moves the next data bit into the 0x100 position.
        int intData = data & 0xFF | 0x100;
        do {
            intCrc <<= 1;
            intData <<= 1;
            if ((intData & 0x100) == 0x100) {
                intCrc++;
            }
            if ((intCrc & 0x10000) == 0x10000) {
                intCrc ^= 0x1021;
            }
            i = intData & 0x10000;
        }
        while(i != 0x10000);

        return (short)(intCrc & 0xFFFF);
    }

    private static byte[] toBytes(short crc) {
        byte[] bytes = new byte[2];
        int intCrc = crc & 0xFFFF;
        // High byte first; for example 0x1234 becomes {0x12, 0x34}.
        bytes[0] = (byte)((intCrc >> 8)& 0xFF);
        bytes[1] = (byte)(intCrc & 0xFF);
        return bytes;
    }
}
