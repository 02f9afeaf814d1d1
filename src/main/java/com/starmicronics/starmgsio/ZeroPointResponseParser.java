/*
 * Scans incoming bytes for a reply to a zero-point adjustment. At each position receive tries
 * parseZeroPoint for every setting that still has no result. A recognised reply is skipped by the
 * number of bytes it used, and any byte not consumed is passed to appendByte. parseZeroPoint
 * stores a Boolean result and the bytes it examined under ZeroPointAdjustment.
 */
package com.starmicronics.starmgsio;

class ZeroPointResponseParser extends SettingStore {
    /**
     * Returns the number of reply bytes consumed, with 0 meaning nothing matched.
     */
    private int parseZeroPoint(byte[] bytes, int index) {
        if (bytes == null || index < 0) {
            return 0;
        }

        if (bytes.length < index) {
            return 0;
        }

        int length = 1;

        if (bytes.length < length) {
            return 0;
        }

        // The window is five bytes when at least five remain and one byte otherwise, so a
        // five-byte reply matches only when it has fully arrived. A one-byte pattern still matches
        // at offset 0 of a five-byte window. For example, [0x06, a, b, c, d] consumes only the
        // first byte.
        if (bytes.length - index >= 5) {
            length = 5;
        }

        byte[] data = new byte[length];
        System.arraycopy(bytes, index, data, 0, length);

        // stays null when the response is not recognised
        Boolean result = null;
        int dataBytes = 0;

        // A00<cr><lf>
        byte[] ok = new byte[] {0x41, 0x30, 0x30, 0x0d, 0x0a};
        // Two patterns set result to true and two set it to false. Each is compared at window
        // offset 0.
        if (ByteUtils.matchesAt(data, 0, ok)) {
            result = true;
            dataBytes = 5;
        } else {
            // 06
            byte[] ack = new byte[] {0x06};
            if (ByteUtils.matchesAt(data, 0, ack)) {
                result = true;
                dataBytes = 1;
            } else {
                // E01<cr><lf>
                byte[] error = new byte[] {0x45, 0x30, 0x31, 0x0d, 0x0a};
                if (ByteUtils.matchesAt(data, 0, error)) {
                    result = false;
                    dataBytes = 5;
                } else {
                    // 15
                    byte[] nak = new byte[] {0x15};
                    if (ByteUtils.matchesAt(data, 0, nak)) {
                        result = false;
                        dataBytes = 1;
                    }
                }
            }
        }

        // Both values are stored even when no pattern matched. In that case the result passed is
        // null and the stored bytes are the unmatched window.
        setBooleanSetting(ScaleSetting.ZeroPointAdjustment, result);
        setBytesSetting(ScaleSetting.ZeroPointAdjustment, data);

        return dataBytes;
    }

    @Override
    public void receive(byte[] data) {
        // The index advances either by the length of a recognised reply or by one byte that goes
        // to appendByte, so every byte is either consumed or passed on.
        for (int i = 0; i < data.length;) {
            boolean successful = false;

            for (ScaleSetting setting : ScaleSetting.values()) {
                // Once every setting has a non-null result, no parsing is attempted and all
                // remaining bytes go to appendByte.
                Boolean result = getSettingResult(setting);
                if (result != null) {
                    continue;
                }

                int dataBytes;

                if ((dataBytes = parseZeroPoint(data, i)) > 0) {
                    successful = true;
                    i += dataBytes;
                    break;
                }
            }

            if (!successful) {
                appendByte(data[i++]);
            }
        }
    }
}
