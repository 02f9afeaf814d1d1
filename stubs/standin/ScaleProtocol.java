/*
 * Stand-in for the scale: the bytes a weighing scale sends and answers, MG-S (ASCII) and MG-T
 * (framed binary with a CRC), written for the tests and the example. Not part of the library.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ScaleProtocol {
    public static final byte[] MGS_ACCEPTED = ascii("A00\r\n");
    public static final byte[] MGS_REJECTED = ascii("E01\r\n");
    public static final byte[] MGS_ERROR_FRAME = ascii("** ERROR ************** \r\n");

    private ScaleProtocol() {}

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** CRC-16, polynomial 0x1021, start 0, high byte first. */
    public static byte[] crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[] {(byte) (crc >> 8), (byte) crc};
    }

    /** The given bytes followed by their CRC. */
    public static byte[] withCrc(int... bytes) {
        byte[] frame = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        byte[] crc = crc16(frame, bytes.length);
        frame[bytes.length] = crc[0];
        frame[bytes.length + 1] = crc[1];
        return frame;
    }

    /**
     * A 26-byte MG-S frame. weight is right-aligned in 12 characters, dataType is padded to 6
     * ("N", "G", "PT"...), unit is two characters (" g", "lb"...) placed at 21-22.
     */
    public static byte[] mgsFrame(String weight, String unit, boolean stable, char comparator, String dataType) {
        String text = (stable ? " " : "*") + comparator + " " + pad(dataType, 6, false)
                + pad(weight, 12, true) + unit + " \r\n";
        return ascii(text);
    }

    /** An MG-T weight frame: a8 fe 00 02 len, "ST," + dataType ("NT", "GS") + ":" + weight + unit, CRC. */
    public static byte[] mgtFrame(String weight, String unit, boolean stable, String dataType) {
        byte[] payload = ascii((stable ? "ST," : "US,") + dataType + ":" + weight + unit);
        int[] bytes = new int[5 + payload.length];
        bytes[0] = 0xa8;
        bytes[1] = 0xfe;
        bytes[2] = 0x00;
        bytes[3] = 0x02;
        bytes[4] = payload.length;
        for (int i = 0; i < payload.length; i++) {
            bytes[5 + i] = payload[i];
        }
        return withCrc(bytes);
    }

    /** The reply an MG-T scale gives to a command (with its CRC checked), or null for none. */
    static byte[] mgtReply(byte[] command, boolean refuse) {
        if (command.length != 8 || (command[0] & 0xff) != 0xa8 || (command[1] & 0xff) != 0xff
                || !Arrays.equals(crc16(command, 6), Arrays.copyOfRange(command, 6, 8))) {
            return null;
        }
        switch (command[3]) {
            case 0x4d:
                return withCrc(0xa8, 0xfe, refuse ? 0xc0 : 0x00, 0x4d, 0x00);
            case 0x03:
                return refuse ? withCrc(0xa8, 0xfe, 0xc0, 0x03, 0x01, 0x00) : withCrc(0xa8, 0xfe, 0x00, 0x03, 0x00);
            case 0x4f:
                return withCrc(0xa8, 0xfe, refuse ? 0xc0 : 0x00, 0x4f, 0x00);
            default:
                return null;
        }
    }

    /** The reply an MG-S scale gives to "Z \r\n" or "On\r\n", or null for none. */
    static byte[] mgsReply(byte[] command, boolean refuse) {
        String text = new String(command, StandardCharsets.US_ASCII);
        if (text.equals("Z \r\n") || text.matches("O[0-7]\r\n")) {
            return refuse ? MGS_REJECTED : MGS_ACCEPTED;
        }
        return null;
    }

    private static String pad(String text, int width, boolean right) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < width) {
            if (right) {
                builder.insert(0, ' ');
            } else {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
