/*
 * Feeds bytes built by ScaleProtocol straight into the decoder and reply reader that
 * ProtocolFactory returns for each scale type, with no connection. decode and read make a fresh
 * object per call, so nothing is left over between cases except where a test keeps its own parser.
 * MGS cases cover weight, decimals, unit, status, data type, comparator and raw string; MG-T cases
 * cover the same fields, CRC checking and a frame split over two feeds; reply cases show which
 * results each reader records and which bytes it leaves unconsumed.
 */
package com.starmicronics.starmgsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

import standin.ScaleProtocol;

/**
 * The decoders and reply readers that ProtocolFactory hands out for each scale type.
 */
public class ScaleProtocolParsingTest {
    private static ScaleData decode(ScaleType type, byte[] bytes) {
        ScaleResponseParser parser = new ProtocolFactory(type).createDecoder();
        parser.feedBytes(bytes);
        // getScaleData gives null when the bytes did not hold a complete frame that decodes.
        return parser.getScaleData();
    }

    private static ScaleResponseReader read(ScaleType type, byte[] bytes) {
        ScaleResponseReader reader = new ProtocolFactory(type).createResponseReader();
        reader.receive(bytes);
        return reader;
    }

    @Test
    public void mgsFramesDecodeIntoReadings() {
        byte[] frame = ScaleProtocol.mgsFrame("+12.345", " g", true, 'H', "N");
        // The arguments are weight, unit field, stable flag, comparator character and data type;
        // "+12.345" gives 12.345 with 3 decimals, 'H' gives OVER and "N" gives NET.
        ScaleData data = decode(ScaleType.MGS, frame);
        assertEquals(12.345, data.getWeight(), 1e-9);
        assertEquals(3, data.getNumberOfDecimalPlaces());
        assertEquals(ScaleData.Unit.G, data.getUnit());
        assertEquals(ScaleData.Status.STABLE, data.getStatus());
        assertEquals(ScaleData.DataType.NET, data.getDataType());
        assertEquals(ScaleData.ComparatorResult.OVER, data.getComparatorResult());
        // For MGS the raw string is the whole frame as text.
        assertEquals(new String(frame), data.getRawString());

        // 'L' gives SHORTAGE and "PT" gives PRESET_TARE; the false flag gives UNSTABLE.
        ScaleData unstable = decode(ScaleType.MGS, ScaleProtocol.mgsFrame("-0.50", "lb", false, 'L', "PT"));
        assertEquals(-0.5, unstable.getWeight(), 1e-9);
        assertEquals(ScaleData.Status.UNSTABLE, unstable.getStatus());
        assertEquals(ScaleData.DataType.PRESET_TARE, unstable.getDataType());
        assertEquals(ScaleData.ComparatorResult.SHORTAGE, unstable.getComparatorResult());

        assertEquals(ScaleData.Status.ERROR, decode(ScaleType.MGS, ScaleProtocol.MGS_ERROR_FRAME).getStatus());
    }

    @Test
    public void mgsFrameUnitIsReadAt21Or22() {
        // "lb " at 21-23 (byte 23 a space) and " lb" at 21-23 (unit at 22-23) give the same unit.
        byte[] at21 = ScaleProtocol.mgsFrame("1.0", "lb", true, ' ', "G");
        // The clone keeps every other byte, so the two frames differ only in where the unit sits.
        byte[] at22 = at21.clone();
        at22[21] = ' ';
        at22[22] = 'l';
        at22[23] = 'b';
        assertEquals(ScaleData.Unit.LB, decode(ScaleType.MGS, at21).getUnit());
        assertEquals(ScaleData.Unit.LB, decode(ScaleType.MGS, at22).getUnit());
    }

    @Test
    public void mgsFramesThatAreMalformedGiveNoReading() {
        byte[] wrongByte2 = ScaleProtocol.mgsFrame("1.0", " g", true, ' ', "N");
        wrongByte2[2] = 'X';
        // Changing byte 2 alone is enough for the MGS decoder to give no reading.
        assertNull(decode(ScaleType.MGS, wrongByte2));

        // An MGS frame with the unit "kg" also decodes to null.
        assertNull(decode(ScaleType.MGS, ScaleProtocol.mgsFrame("1.0", "kg", true, ' ', "N")));
    }

    @Test
    public void mgtFramesDecodeIntoReadings() {
        ScaleData data = decode(ScaleType.MGTS, ScaleProtocol.mgtFrame("+001.250", "kg", true, "NT"));
        assertEquals(1.25, data.getWeight(), 1e-9);
        assertEquals(3, data.getNumberOfDecimalPlaces());
        assertEquals(ScaleData.Unit.KG, data.getUnit());
        assertEquals(ScaleData.Status.STABLE, data.getStatus());
        assertEquals(ScaleData.DataType.NET, data.getDataType());
        // For MG-T the raw string is only the text "ST,NT:+001.250kg", not the frame's bytes,
        // which also hold the CRC.
        assertEquals("ST,NT:+001.250kg", data.getRawString());

        ScaleData gross = decode(ScaleType.MGTS, ScaleProtocol.mgtFrame("-12.5", "oz", false, "GS"));
        assertEquals(-12.5, gross.getWeight(), 1e-9);
        assertEquals(ScaleData.Status.UNSTABLE, gross.getStatus());
        assertEquals(ScaleData.DataType.GROSS, gross.getDataType());
        assertEquals(ScaleData.Unit.OZ, gross.getUnit());
    }

    @Test
    public void mgtFrameWithWrongCrcGivesNoReading() {
        byte[] frame = ScaleProtocol.mgtFrame("+001.250", "kg", true, "NT");
        // Flipping the lowest bit of the last byte spoils the CRC, and the frame is dropped rather
        // than decoded.
        frame[frame.length - 1] ^= 0x01;
        assertNull(decode(ScaleType.MGTS, frame));
    }

    @Test
    public void mgtFrameSplitOverTwoFeedsIsKeptAsRemainder() {
        byte[] frame = ScaleProtocol.mgtFrame("+001.250", "lb", true, "NT");
        byte[] first = Arrays.copyOfRange(frame, 0, 10);
        byte[] second = Arrays.copyOfRange(frame, 10, frame.length);

        ScaleResponseParser parser = new ProtocolFactory(ScaleType.MGTS).createDecoder();
        parser.feedBytes(first);
        assertNull(parser.getScaleData());
        // With part of a frame the decoder hands the bytes back through getBytes instead of
        // keeping them.
        assertArrayEquals(first, parser.getBytes());

        // The caller prepends that remainder to the next chunk; once the frame decodes, the
        // remainder is empty.
        parser.feedBytes(ByteUtils.concatBytes(parser.getBytes(), second));
        assertEquals(ScaleData.Unit.LB, parser.getScaleData().getUnit());
        assertEquals(0, parser.getBytes().length);
    }

    @Test
    public void mgtRepliesAreRecordedUnderTheirKeys() {
        // In each pair the reply with 0x00 in its third byte reads as true and the one with 0xc0
        // as false, each under the key that its fourth byte selects.
        assertEquals(true, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0x00, 0x03, 0x00))
                .getSettingResult(ScaleSetting.ZeroPointAdjustment));
        assertEquals(false, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0xc0, 0x03, 0x01, 0x00))
                .getSettingResult(ScaleSetting.ZeroPointAdjustment));
        assertEquals(true, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0x00, 0x4f, 0x00))
                .getNamedResult("OutputConditionSetting"));
        assertEquals(false, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0xc0, 0x4f, 0x00))
                .getNamedResult("OutputConditionSetting"));
        assertEquals(true, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0x00, 0x4d, 0x00))
                .getNamedResult(ProtocolParser.PROTOCOL_MODE_KEY));
        assertEquals(false, read(ScaleType.MGTS, ScaleProtocol.withCrc(0xa8, 0xfe, 0xc0, 0x4d, 0x00))
                .getNamedResult(ProtocolParser.PROTOCOL_MODE_KEY));
        // A seven-byte reply written out by hand is recorded under PARSER_ERROR_KEY as false.
        assertEquals(false, read(ScaleType.MGTS, new byte[] {(byte) 0xa8, (byte) 0xfe, (byte) 0x80, (byte) 0xff, 0x00, 0x2d, (byte) 0xfb})
                .getNamedResult(ProtocolParser.PARSER_ERROR_KEY));

        byte[] reply = ScaleProtocol.withCrc(0xa8, 0xfe, 0x00, 0x03, 0x00);
        byte[] trailing = {0x11, 0x22};
        // Bytes after a complete reply stay in getRawBytes for the next read.
        assertArrayEquals(trailing, read(ScaleType.MGTS, ByteUtils.concatBytes(reply, trailing)).getRawBytes());
    }

    @Test
    public void mgtReplyWithWrongCrcIsNotConsumed() {
        byte[] reply = ScaleProtocol.withCrc(0xa8, 0xfe, 0x00, 0x03, 0x00);
        reply[6] ^= 0x01;
        ScaleResponseReader reader = read(ScaleType.MGTS, reply);
        // With the CRC spoiled nothing is recorded and every byte stays in getRawBytes.
        assertNull(reader.getSettingResult(ScaleSetting.ZeroPointAdjustment));
        assertArrayEquals(reply, reader.getRawBytes());
    }

    @Test
    public void mgsRepliesAcceptOrReject() {
        assertEquals(true, read(ScaleType.MGS, ScaleProtocol.MGS_ACCEPTED).getSettingResult(ScaleSetting.ZeroPointAdjustment));
        // A lone 0x06 byte counts as acceptance and a lone 0x15 as rejection, as the full
        // MGS_ACCEPTED and MGS_REJECTED replies do.
        assertEquals(true, read(ScaleType.MGS, new byte[] {0x06}).getSettingResult(ScaleSetting.ZeroPointAdjustment));
        assertEquals(false, read(ScaleType.MGS, ScaleProtocol.MGS_REJECTED).getSettingResult(ScaleSetting.ZeroPointAdjustment));
        assertEquals(false, read(ScaleType.MGS, new byte[] {0x15}).getSettingResult(ScaleSetting.ZeroPointAdjustment));

        ScaleResponseReader stray = read(ScaleType.MGS, new byte[] {'x', 'y'});
        assertNull(stray.getSettingResult(ScaleSetting.ZeroPointAdjustment));
        // Bytes that are neither give no result and are kept unconsumed.
        assertArrayEquals(new byte[] {'x', 'y'}, stray.getRawBytes());
    }
}
