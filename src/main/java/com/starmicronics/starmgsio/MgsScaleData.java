/*
 * Parses fixed 26-byte text frames from the scale into MgsScaleData values.
 * MgsDataParser.parseFrame copies one frame at a given offset and checks the byte-2 space used for
 * synchronization. It then fills in the status, comparator, data type, weight and unit from fixed
 * column positions using the private parse helpers. Each helper returns INVALID, or an empty
 * reading, for input shorter than a frame. isValid rejects any frame in which a field came back
 * INVALID, so the caller gets null instead of a partly parsed value; only the ERROR frame skips
 * that check.
 */
package com.starmicronics.starmgsio;

import java.util.Arrays;

class MgsScaleData extends ScaleDataBase {
    /**
     * Every frame, the ERROR frame included, is exactly this many bytes, and all column offsets
     * below assume it.
     */
    private static final int frameLength = 26;

    /**
     * Accepts only a full-length frame whose enums were all recognized and whose weight reported a
     * non-negative decimal-place count; parseFrame discards a frame that fails any of these.
     */
    @Override
    protected boolean isValid() {
        return rawBytes != null
                && rawBytes.length == frameLength
                && unit != ScaleData.Unit.INVALID
                && comparatorResult != ScaleData.ComparatorResult.INVALID
                && dataType != ScaleData.DataType.INVALID
                && status != ScaleData.Status.INVALID
                && getNumberOfDecimalPlaces() >= 0;
    }


    /**
     * Frame parser plugged into ScaleDataBuffer: it supplies the frame length and turns one
     * 26-byte slice into a ScaleData.
     */
    static class MgsDataParser extends ScaleDataBuffer {

        private ScaleData.Status parseStatus(byte[] input) {
            if (input.length < frameLength) {
                return ScaleData.Status.INVALID;
            }

            ScaleData.Status status = ScaleData.Status.INVALID;

            // The ERROR frame also starts with '*', so it must be matched before the '*' test
            // below or it would read as UNSTABLE; Arrays.equals compares whole arrays, so this
            // only matches when the input is exactly one frame long.
            if (input[0] == ' ') {
                status = ScaleData.Status.STABLE;
            } else if (Arrays.equals(input, new byte[] {'*','*',' ','E','R','R','O','R',' ','*','*','*','*','*',
                    '*','*','*','*','*','*','*','*','*',' ',0x0d,0x0a})) {
                status = ScaleData.Status.ERROR;
            } else if (input[0] == '*') {
                status = ScaleData.Status.UNSTABLE;
            }

            return status;
        }

        /**
         * Byte 1 holds the comparator flag: space for OK, 'H' for over, 'L' for shortage; any
         * other byte leaves INVALID.
         */
        private ScaleData.ComparatorResult parseComparatorResult(byte[] input) {
            if (input.length < frameLength) {
                return ScaleData.ComparatorResult.INVALID;
            }

            ScaleData.ComparatorResult resultComparator = ScaleData.ComparatorResult.INVALID;

            switch (input[1]) {
                case ' ':
                    resultComparator = ScaleData.ComparatorResult.OK;
                    break;
                case 'H':
                    resultComparator = ScaleData.ComparatorResult.OVER;
                    break;
                case 'L':
                    resultComparator = ScaleData.ComparatorResult.SHORTAGE;
                    break;
                default:
            }

            return resultComparator;

        }

        /**
         * Bytes 3 to 8 hold a six-character label padded with spaces, e.g. "PT    " gives
         * PRESET_TARE and an all-space field gives NET_NOT_TARED; an unmatched label stays
         * INVALID.
         */
        private ScaleData.DataType parseDataType(byte[] input) {
            if (input.length < frameLength) {
                return ScaleData.DataType.INVALID;
            }

            ScaleData.DataType dataType = ScaleData.DataType.INVALID;

            if (ByteUtils.matchesAt(input,3, new byte[] {' ',' ',' ',' ',' ',' '})) {
                dataType = ScaleData.DataType.NET_NOT_TARED;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'N', ' ', ' ', ' ', ' ', ' '})) {
                dataType = ScaleData.DataType.NET;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'P', 'T', ' ', ' ', ' ', ' '})) {
                dataType = ScaleData.DataType.PRESET_TARE;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'T', ' ', ' ', ' ', ' ', ' '})) {
                dataType = ScaleData.DataType.TARE;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'T','O','T','A','L',' '})) {
                dataType = ScaleData.DataType.TOTAL;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'G', ' ', ' ', ' ', ' ', ' '})) {
                dataType = ScaleData.DataType.GROSS;
            } else if (ByteUtils.matchesAt(input, 3, new byte[] {'U','N','I','T',' ',' '})) {
                dataType = ScaleData.DataType.UNIT;
            }

            return dataType;
        }

        /**
         * The weight text occupies the 12 bytes at offsets 9 to 20; they are decoded with the
         * platform default charset and handed to the inherited parseValue.
         */
        private WeightReading parseWeight(byte[] input) {
            WeightReading.WeightReadingBuilder builder = new WeightReading.WeightReadingBuilder();

            if (input.length < frameLength) {
                return builder.build();
            }

            return parseValue(new String(Arrays.copyOfRange(input, 9, 9 + 12)));
        }

        private ScaleData.Unit parseUnit(byte[] input) {
            if (input.length < frameLength) {
                return ScaleData.Unit.INVALID;
            }

            ScaleData.Unit unit = ScaleData.Unit.INVALID;

            // The two-byte unit slot shifts with byte 23: if it is a space the unit is read from
            // offset 21, otherwise from 22. For example " g " in bytes 21 to 23 is read as " g"
            // and gives G, while "mg" in bytes 22 and 23 is read from 22 and gives MG; for CT and
            // GN two spellings are accepted.
            int offset = input[23] == ' ' ? 21 : 22;

            if (ByteUtils.matchesAt(input, offset, new byte[] {'m', 'g'})) {
                unit = ScaleData.Unit.MG;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {' ', 'g'})) {
                unit = ScaleData.Unit.G;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'c', 't'}) ||
                    ByteUtils.matchesAt(input, offset, new byte[] {' ', 'c'})) {
                unit = ScaleData.Unit.CT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'m', 'o'})) {
                unit = ScaleData.Unit.MOM;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'o', 'z'})) {
                unit = ScaleData.Unit.OZ;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'l', 'b'})) {
                unit = ScaleData.Unit.LB;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'O', 'T'})) {
                unit = ScaleData.Unit.OZT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'d', 'w'})) {
                unit = ScaleData.Unit.DWT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'G', 'R'}) ||
                    ByteUtils.matchesAt(input, offset, new byte[] {'g', 'r'})) {
                unit = ScaleData.Unit.GN;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'t', 'l'})) {
                unit = ScaleData.Unit.TLH;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'t', 'l'})) {
                unit = ScaleData.Unit.TLS;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'t', 'l'})) {
                unit = ScaleData.Unit.TLT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'t', 'o'})) {
                unit = ScaleData.Unit.TO;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'M', 'S'})) {
                unit = ScaleData.Unit.MSG;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'B', 'A'})) {
                unit = ScaleData.Unit.BAT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {'P', 'C'})) {
                unit = ScaleData.Unit.PCS;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {' ', '%'})) {
                unit = ScaleData.Unit.PERCENT;
            } else if (ByteUtils.matchesAt(input, offset, new byte[] {' ', '#'})) {
                unit = ScaleData.Unit.COEFFICIENT;
            }

            return unit;
        }

        /**
         * Both this and getFrameLength report the same fixed 26-byte frame size.
         */
        @Override
        int getMinLength() {
            return frameLength;
        }

        @Override
        protected int getFrameLength() {
            return frameLength;
        }

        @Override
        protected ScaleData parseFrame(byte[] input, int offset) {
            // Rejects null input or an offset past the end of the array before anything is copied.
            if (input == null || offset < 0 || input.length < offset) {
                return null;
            }
            // A whole frame must remain after offset; e.g. 30 bytes with offset 5 leave 25, so
            // null is returned.
            if (input.length - offset < frameLength) {
                return null;
            }

            // The copy is exactly frameLength bytes, which the full-array ERROR comparison in
            // parseStatus relies on.
            byte[] output = new byte[frameLength];
            System.arraycopy(input, offset, output, 0, frameLength);

            // For synchronization
            if (output[2] != 0x20) {
                // A non-space at byte 2 means this offset is not the start of a frame, so no
                // ScaleData is built.
                return null;
            }

            MgsScaleData scaleData = new MgsScaleData();

            scaleData.setRawBytes(output);
            scaleData.setStatus(parseStatus(output));

            // If ERROR event is detected, return immediately.
            if (scaleData.getStatus() == ScaleData.Status.ERROR) {
                // The ERROR frame carries no readings; its byte 1 is '*', so isValid would reject
                // it, and it is therefore returned before field parsing and validation.
                return scaleData;
            }

            scaleData.setComparatorResult(parseComparatorResult(output));
            scaleData.setDataType(parseDataType(output));
            scaleData.setWeightValue(parseWeight(output));
            scaleData.setUnit(parseUnit(output));

            if (!scaleData.isValid()) {
                return null;
            }

            return scaleData;
        }
    }
}
