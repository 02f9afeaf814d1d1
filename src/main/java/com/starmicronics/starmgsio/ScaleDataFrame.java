/*
 * Recognises and decodes binary weighing frames. FrameParser.parseFrame reads a length byte at
 * offset 4 and derives the frame size as length + 7. It checks the two header bytes, checks that
 * byte 2 is zero and that byte 3 is 0x02 or 0x04, and requires the last two bytes to equal the CRC
 * of everything before them. parseWeighing then splits the length-byte payload into a status, a
 * data type, weight text and a unit. A frame with an error status is returned without further
 * checks; any other frame must pass isValid. The frameLength field keeps the size of the last
 * accepted frame, and getFrameLength reports that size.
 */
package com.starmicronics.starmgsio;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ScaleDataFrame extends ScaleDataBase {
    /**
     * Used both as the minimum payload size in isValid and as the minimum number of bytes
     * parseFrame needs from index before it reads the length byte.
     */
    private static final int MIN_LENGTH = 7;

    @Override
    boolean isValid() {
        // A frame is valid only when every parsed field was recognised; any field left at INVALID
        // rejects it.
        return rawBytes != null
            && rawBytes.length >= MIN_LENGTH
            && unit != ScaleData.Unit.INVALID
            && dataType != ScaleData.DataType.INVALID
            && status != ScaleData.Status.INVALID
            && getNumberOfDecimalPlaces() >= 0;
    }

    static class FrameParser extends ScaleDataBuffer {
        /**
         * Starts at 7 and is overwritten only after a frame passes the length checks in
         * parseFrame, so getFrameLength reflects the most recently parsed frame.
         */
        private int frameLength = 7;

        private ScaleDataFrame parseWeighing(byte[] bytes, int dataBytes) {
            if (bytes.length < frameLength) {
                return null;
            }

            // The payload starts after the five header bytes. Payload layout: status at 0-1, ','
            // at 2, data type at 3-4, ':' at 5, weight text from 6, and the unit in the last two
            // bytes.
            byte[] data = new byte[dataBytes];
            System.arraycopy(bytes, 5, data, 0, dataBytes);

            if (data[2] != ',') {
                return null;
            }

            if (data[5] != ':') {
                return null;
            }

            ScaleDataFrame scaleData = new ScaleDataFrame();
            scaleData.setRawBytes(data);
            ScaleData.Status status = parseStatus(data, dataBytes);
            scaleData.setStatus(status);

            // An error frame keeps only its status, and parseFrame returns it without calling
            // isValid.
            if (scaleData.getStatus() == ScaleData.Status.ERROR) {
                return scaleData;
            }

            ScaleData.DataType dataType = parseDataType(data, dataBytes);
            scaleData.setDataType(dataType);

            ScaleData.Unit unit = parseUnit(data, dataBytes);

            // Returns the frame with unit and weight unset. parseFrame then runs isValid on it.
            if (unit == ScaleData.Unit.INVALID) {
                return scaleData;
            }

            scaleData.setUnit(unit);

            WeightReading weightReading = parseText(data, dataBytes);
            scaleData.setWeightValue(weightReading);

            return scaleData;
        }

        private ScaleData.Status parseStatus(@NotNull byte[] data, int dataBytes) {
            ScaleData.Status status = ScaleData.Status.INVALID;

            if (data.length < dataBytes) {
                return status;
            }

            // The underload and overload patterns are eight bytes long and start at payload offset
            // 6, in the weight-text area. They are checked before the two-byte stability markers
            // at offset 0, so a match wins over those markers.
            byte[] ul = new byte[] {0x2d, 0x20, 0x2d, 0x2d, 0x55, 0x4c, 0x2d, 0x2d};
            boolean isUnderload = ByteUtils.matchesAt(data, 6, ul);

            byte[] ol = new byte[] {0x20, 0x20, 0x2d, 0x2d, 0x4f, 0x4c, 0x2d, 0x2d};
            boolean isOverload = ByteUtils.matchesAt(data, 6, ol);

            if (isUnderload || isOverload) {
                return ScaleData.Status.ERROR;
            }

            byte[] st = new byte[] {0x53, 0x54};
            byte[] us = new byte[] {0x55, 0x53};

            boolean isStable = ByteUtils.matchesAt(data, 0, st);
            boolean isUnstable = ByteUtils.matchesAt(data, 0, us);

            // If neither marker matches, the status stays INVALID and isValid rejects the frame.
            if (isStable) {
                status = ScaleData.Status.STABLE;
            } else if (isUnstable) {
                status = ScaleData.Status.UNSTABLE;
            }

            return status;
        }

        private ScaleData.DataType parseDataType(@NotNull byte[] data, int dataBytes) {
            ScaleData.DataType dataType = ScaleData.DataType.INVALID;

            if (data.length < dataBytes) {
                return dataType;
            }

            byte[] nt = new byte[] {0x4e, 0x54};
            // The data-type marker is the two bytes between ',' and ':'.
            boolean isNet = ByteUtils.matchesAt(data, 3, nt);

            byte[] gs = new byte[] {0x47, 0x53};
            boolean isGross = ByteUtils.matchesAt(data, 3, gs);

            if (isNet) {
                dataType = ScaleData.DataType.NET;
            } else if (isGross) {
                dataType = ScaleData.DataType.GROSS;
            }

            return dataType;
        }

        private WeightReading parseText(@NotNull byte[] data, int dataBytes) {
            if (data.length < dataBytes) {
                return new WeightReading.WeightReadingBuilder().build();
            }

            // Takes the bytes between ':' and the two unit bytes and decodes them with the
            // platform default charset. For example, a 12-byte payload yields text from bytes 6 to
            // 9.
            String text = new String(Arrays.copyOfRange(data, 6, data.length - 2));
            return parseValue(text);
        }

        private ScaleData.Unit parseUnit(@NotNull byte[] data, int dataBytes) {
            ScaleData.Unit unit = ScaleData.Unit.INVALID;

            if (data.length < dataBytes) {
                return unit;
            }

            byte[] kg = new byte[] {0x6b, 0x67};
            byte[] lb = new byte[] {0x6c, 0x62};
            byte[] oz = new byte[] {0x6f, 0x7a};

            // The unit is always the last two payload bytes, whatever the payload length.
            boolean isKg = ByteUtils.matchesAt(data, data.length - 2, kg);
            boolean isLb = ByteUtils.matchesAt(data, data.length - 2, lb);
            boolean isOz = ByteUtils.matchesAt(data, data.length - 2, oz);

            if (isKg) {
                unit = ScaleData.Unit.KG;
            } else if (isLb) {
                unit = ScaleData.Unit.LB;
            } else if (isOz) {
                unit = ScaleData.Unit.OZ;
            }

            return unit;
        }

        @Override
        int getMinLength() {
            return ScaleDataFrame.MIN_LENGTH;
        }

        @Override
        int getFrameLength() {
            return frameLength;
        }

        @Override
        protected ScaleData parseFrame(byte[] bytes, int index) {
            if (bytes == null || index < 0) {
                return null;
            }

            // A null return means no frame is recognised at this index.
            if (bytes.length < index) {
                return null;
            }

            if (bytes.length - index < ScaleDataFrame.MIN_LENGTH) {
                return null;
            }

            // payload length at offset 4; header, length byte and CRC add 7 bytes
            byte length = bytes[index + 4];

            // Nine is the smallest payload that fits the fixed fields: six bytes up to ':', at
            // least one text byte and two unit bytes. Because length is a signed byte, raw values
            // of 0x80 and above read as negative and also fail this check.
            if (length < 9) {
                return null;
            }

            // For example, a length byte of 12 gives 19 bytes: header 0-4, payload 5-16, CRC
            // 17-18.
            int frameLength = length + 7;

            if (bytes.length - index < frameLength) {
                return null;
            }

            this.frameLength = frameLength;

            byte[] data = new byte[frameLength];
            System.arraycopy(bytes, index, data, 0, frameLength);

            byte[] header = new byte[] {(byte) 0xa8, (byte) 0xfe};
            boolean hasHeader = ByteUtils.matchesAt(data, 0, header);

            if (!hasHeader) {
                return null;
            }

            if (data[2] != 0x00) {
                return null;
            }

            if (data[3] != 0x02 && data[3] != 0x04) {
                return null;
            }

            // Everything except the trailing two bytes is covered by the CRC. In the example above
            // that is 17 bytes.
            byte[] metrics = new byte[frameLength - 2];
            System.arraycopy(bytes, index, metrics, 0, frameLength - 2);

            byte[] crc = Crc16.crc16(metrics, metrics.length);
            boolean hasValidCrc = ByteUtils.matchesAt(data, frameLength - 2, crc);

            if (!hasValidCrc) {
                return null;
            }

            ScaleDataFrame scaleData = parseWeighing(data, length);

            if (scaleData == null) {
                return null;
            }

            if (scaleData.getStatus() == ScaleData.Status.ERROR) {
                return scaleData;
            }

            if (!scaleData.isValid()) {
                return null;
            }

            return scaleData;
        }
    }
}
