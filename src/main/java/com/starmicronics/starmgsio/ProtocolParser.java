/*
 * Recognises fixed-layout scale response frames in raw incoming bytes and records what each one
 * reports in the inherited setting store. receive walks the array and asks parseFrame at each
 * offset whether a frame starts there. The byte at offset 4 selects a 7-byte (0x00) or 8-byte
 * (0x01) layout, and the header is then compared with known byte patterns. Most frames must also
 * carry a matching CRC, and an accepted frame stores a boolean plus its raw bytes under a key.
 * Bytes that start no accepted frame go one by one to appendByte. ProtocolFactory returns this
 * class as the MGTS response reader.
 */
package com.starmicronics.starmgsio;

public class ProtocolParser extends SettingStore {
    /**
     * Set by mode-0 frames only after their CRC matches. Header a8 fe 00 4d 00 stores true with
     * the raw frame, and header a8 fe c0 4d 00 stores false.
     */
    public static final String PROTOCOL_MODE_KEY = "SetProtocolMode";
    /**
     * Set false, with the raw frame, when the fully fixed 7-byte frame a8 fe 80 ff 00 2d fb
     * arrives. No CRC is checked for that frame.
     */
    public static final String PARSER_ERROR_KEY = "ParserError";

    ProtocolParser() {}

    /**
     * Returns how many bytes the frame at responseOffset occupies, 7 or 8, or 0 when no frame is
     * accepted there. Settings are written only on a non-zero return, and the caller's array is
     * only read.
     */
    private int parseFrame(byte[] responseData, int responseOffset) {
        // Invalid parameter
        if ((responseData == null) || (responseOffset < 0) || (responseData.length < responseOffset)) {
            // An offset equal to the array length passes this test, and the length check below
            // then rejects it with 0.
            return 0;
        }

        // Validate length
        int responseDataLength = responseData.length - responseOffset;
        // Seven bytes is the shorter layout. For example, a 10-byte array at offset 4 leaves 6
        // bytes and returns 0, so receive hands that byte on.
        if (responseDataLength < 7) {
            return 0;
        }

        // Validate protocol mode
        int protocolMode = responseData[responseOffset + 4];
        // The byte is sign-extended, so a value such as 0x80 becomes -128 and is rejected like
        // every other value besides 0 and 1.
        if ((protocolMode != 0x00 ) && (protocolMode != 0x01)) {
            return 0;
        }

        // Validate start byte
        if ((responseData[responseOffset] != (byte) 0xa8) && (responseData[responseOffset] != wrapByte((byte) 0xa8))) {
            return 0;
        }

        // Stays 0 unless a frame is accepted, so a header match with a wrong CRC still returns 0
        // and stores nothing.
        int parsed = 0;
        switch (protocolMode) {
            case 0x00: {
                    // The length check above guarantees seven bytes exist from the offset. All
                    // later patterns compare against this copy, not the caller's array.
                    final byte[] responseBuffer = new byte[7];

                    System.arraycopy(responseData, responseOffset, responseBuffer, 0, 7);

                    // Header a8 fe 00 03 00. A match skips every nested test and runs the CRC
                    // check at the end of this case, which sets ZeroPointAdjustment true.
                    byte pattern[] = new byte[] {
                            (byte) 0xa8,
                            (byte) 0xfe,
                            (byte) 0x00,
                            (byte) 0x03,
                            (byte) 0x00
                    };
                    // Each failed match opens one more nested level with the next candidate. A
                    // match skips the rest of that level and runs the CRC-and-store block just
                    // after its closing brace, so headers tested deeper map to blocks placed
                    // higher up.
                    if (!(
                            ByteUtils.matchesAt(responseBuffer, 0, pattern) ||
                                    ByteUtils.matchesAt(responseBuffer, 0, new byte[] {
                                            wrapByte((byte) 0xa8),
                                            wrapByte((byte) 0xfe),
                                            (byte) 0x00,
                                            (byte) 0x03,
                                            (byte) 0x00
                                    })
                    )) {
                        // Header a8 fe 00 4f 00, or the 7-byte form below; either one leads to the
                        // block that stores true under outputConditionKey.
                        pattern = new byte[] {
                                (byte) 0xa8,
                                (byte) 0xfe,
                                (byte) 0x00,
                                (byte) 0x4f,
                                (byte) 0x00
                        };
                        if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                            // This pattern is seven bytes long, so it fixes the two trailing bytes
                            // as well as the header.
                            pattern = new byte[] {
                                    wrapByte((byte) 0xa8),
                                    wrapByte((byte) 0xfe),
                                    (byte) 0x00,
                                    (byte) 0x4f,
                                    (byte) 0x00,
                                    (byte) 0x08,
                                    wrapByte((byte) 0xac),
                            };
                            if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                // Header a8 fe c0 4f 00 and the variant below lead to the block
                                // that stores false under outputConditionKey.
                                pattern = new byte[] {
                                        (byte) 0xa8,
                                        (byte) 0xfe,
                                        (byte) 0xc0,
                                        (byte) 0x4f,
                                        (byte) 0x00,
                                };

                                if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                    pattern = new byte[] {
                                            wrapByte((byte) 0xa8),
                                            wrapByte((byte) 0xfe),
                                            wrapByte((byte) 0xc0),
                                            (byte) 0x00,
                                            (byte) 0x4f,
                                            (byte) 0x00
                                    };
                                    if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                        // Header a8 fe 00 4d 00 and the variant below lead to the
                                        // block that stores true under PROTOCOL_MODE_KEY.
                                        pattern = new byte[] {
                                                (byte) 0xa8,
                                                (byte) 0xfe,
                                                (byte) 0x00,
                                                (byte) 0x4d,
                                                (byte) 0x00
                                        };
                                        if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                            pattern = new byte[] {
                                                    wrapByte((byte) 0xa8),
                                                    wrapByte((byte) 0xfe),
                                                    (byte) 0xfe,
                                                    (byte) 0x00,
                                                    (byte) 0x4d,
                                                    (byte) 0x00
                                            };
                                            if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                                // Header a8 fe c0 4d 00 and its variant lead to the
                                                // block that stores false under PROTOCOL_MODE_KEY.
                                                pattern = new byte[] {
                                                        (byte) 0xa8,
                                                        (byte) 0xfe,
                                                        (byte) 0xc0,
                                                        (byte) 0x4d,
                                                        (byte) 0x00
                                                };
                                                if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                                    pattern = new byte[] {
                                                            wrapByte((byte) 0xa8),
                                                            wrapByte((byte) 0xfe),
                                                            (byte) 0xc0,
                                                            (byte) 0x4d,
                                                            (byte) 0x00
                                                    };
                                                    if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                                        // All seven bytes are fixed here, and the block
                                                        // reached on a match stores its result without any
                                                        // CRC test.
                                                        pattern = new byte[] {
                                                                (byte) 0xa8,
                                                                (byte) 0xfe,
                                                                (byte) 0x80,
                                                                (byte) 0xff,
                                                                (byte) 0x00,
                                                                (byte) 0x2d,
                                                                (byte) 0xfb
                                                        };
                                                        if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                                            pattern = new byte[] {
                                                                    wrapByte((byte) 0xa8),
                                                                    wrapByte((byte) 0xfe),
                                                                    (byte) 0x80,
                                                                    (byte) 0xff,
                                                                    (byte) 0x00,
                                                                    (byte) 0x2d,
                                                                    (byte) 0xfb
                                                            };
                                                            if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                                                // No known mode-0 header matched, so nothing is
                                                                // stored and receive passes the first byte to
                                                                // appendByte.
                                                                return parsed;
                                                            }
                                                        }

                                                        setBooleanSetting(PARSER_ERROR_KEY, false);
                                                        setBytesSetting(PARSER_ERROR_KEY, responseBuffer);
                                                        parsed = responseBuffer.length;
                                                        return parsed;
                                                    }
                                                }

                                                // Reached for the a8 fe c0 4d 00 headers. The
                                                // Crc16.crc16 result for the buffer with count 5
                                                // must be found at offset 5; otherwise 0 is returned
                                                // and nothing is stored.
                                                byte[] crc16Value = Crc16.crc16(responseBuffer, 5);
                                                if (!(ByteUtils.matchesAt(responseBuffer, 5, crc16Value))) {
                                                    return parsed;
                                                }

                                                setBooleanSetting(PROTOCOL_MODE_KEY, false);
                                                setBytesSetting(PROTOCOL_MODE_KEY, responseBuffer);
                                                parsed = responseBuffer.length;
                                                return parsed;
                                            }
                                        }

                                        // The same CRC rule applies here, for the a8 fe 00 4d 00
                                        // headers.
                                        byte[] crc16Value = Crc16.crc16(responseBuffer, 5);
                                        if (!(ByteUtils.matchesAt(responseBuffer, 5, crc16Value))) {
                                            return parsed;
                                        }

                                        setBooleanSetting(PROTOCOL_MODE_KEY, true);
                                        setBytesSetting(PROTOCOL_MODE_KEY, responseBuffer);
                                        parsed = responseBuffer.length;
                                        return parsed;
                                    }
                                }

                                // Reached for the a8 fe c0 4f 00 headers, with the same CRC rule
                                // as the other mode-0 frames.
                                byte[] crc16Value = Crc16.crc16(responseBuffer, 5);
                                if (!(ByteUtils.matchesAt(responseBuffer, 5, crc16Value))) {
                                    return parsed;
                                }

                                setBooleanSetting(outputConditionKey, false);
                                setBytesSetting(outputConditionKey, responseBuffer);
                                parsed = responseBuffer.length;
                                return parsed;
                            }
                        }

                        // Reached for the a8 fe 00 4f 00 headers.
                        byte[] crc16Value = Crc16.crc16(responseBuffer, 5);
                        if (!(ByteUtils.matchesAt(responseBuffer, 5, crc16Value))) {
                            return parsed;
                        }

                        setBooleanSetting(outputConditionKey, true);
                        setBytesSetting(outputConditionKey, responseBuffer);
                        parsed = responseBuffer.length;
                        return parsed;
                    }

                    // Reached only for the a8 fe 00 03 00 header. A CRC mismatch leaves parsed at
                    // 0, and the break then returns that 0.
                    byte[] crc16Value = Crc16.crc16(responseBuffer, 5);
                    if (ByteUtils.matchesAt(responseBuffer, 5, crc16Value)) {
                        setBooleanSetting(ScaleSetting.ZeroPointAdjustment, true);
                        setBytesSetting(ScaleSetting.ZeroPointAdjustment, responseBuffer);
                        parsed = responseBuffer.length;
                    }
                }
                break;
            case 0x01: {
                    // This frame is one byte longer than the minimum checked above
                    if (responseDataLength < 8) {
                        // For example, seven bytes from the offset with byte 4 equal to 1 pass the
                        // earlier 7-byte check but still return 0 here.
                        return parsed;
                    }

                    byte responseBuffer[] = new byte[8];

                    System.arraycopy(responseData, responseOffset, responseBuffer, 0, 8);
                    // Accepted headers are a8 fe c0 03 01 followed by 00 or 01. That last header
                    // byte is kept only inside the stored raw frame.
                    byte pattern[] = new byte[] {
                            (byte) 0xa8,
                            (byte) 0xfe,
                            (byte) 0xc0,
                            (byte) 0x03,
                            (byte) 0x01,
                            (byte) 0x00
                    };

                    if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                        pattern = new byte[] {
                                wrapByte((byte) 0xa8),
                                wrapByte((byte) 0xfe),
                                (byte) 0xc0,
                                (byte) 0x03,
                                (byte) 0x01,
                                (byte) 0x00
                        };
                        if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                            pattern = new byte[] {
                                    (byte) 0xa8,
                                    (byte) 0xfe,
                                    (byte) 0xc0,
                                    (byte) 0x03,
                                    (byte) 0x01,
                                    (byte) 0x01
                            };
                            if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                pattern = new byte[] {
                                        wrapByte((byte) 0xa8),
                                        wrapByte((byte) 0xfe),
                                        (byte) 0xc0,
                                        (byte) 0x03,
                                        (byte) 0x01,
                                        (byte) 0x01
                                };
                                if (!(ByteUtils.matchesAt(responseBuffer, 0, pattern))) {
                                    return parsed;
                                }
                            }
                        }
                    }

                    // The Crc16.crc16 result for count 6 is looked for at offset 6, which is the
                    // last two bytes of the 8-byte buffer.
                    byte[] crc16Value = Crc16.crc16(responseBuffer, 6);
                    if (ByteUtils.matchesAt(responseBuffer, 6, crc16Value)) {
                        // Mode-1 frames store false under ZeroPointAdjustment, while the mode-0 a8
                        // fe 00 03 00 frame stores true.
                        setBooleanSetting(ScaleSetting.ZeroPointAdjustment, false);
                        setBytesSetting(ScaleSetting.ZeroPointAdjustment, responseBuffer);
                        parsed = responseBuffer.length;
                    }
                }
                break;
            default:
                // Unreachable statement
                break;
        }
        return parsed;
    }

    /**
     * Subtracting 256 keeps the low eight bits, so the cast returns the input. For example, 0xa8
     * is -88, -88 - 256 is -344, and (byte) -344 is -88 again.
     */
    private byte wrapByte(byte b) {
        return (byte) (b - 256);
    }

    /**
     * Frame matching sees only this array. A frame split across two calls therefore does not
     * match, and its bytes go to appendByte one at a time.
     */
    @Override
    public void receive(byte[] responseData) {
        int responseOffset = 0;
        // Each pass advances by at least one byte, so the loop ends. For example, nine bytes
        // holding two stray bytes before a valid 7-byte frame give two appendByte calls, then one
        // jump from offset 2 to 9.
        while (responseOffset < responseData.length) {
            int parsed = parseFrame(responseData, responseOffset);
            if (parsed > 0) {
                responseOffset += parsed;
            } else {
                // Only the byte at the current offset is handed over, and the next offset is then
                // tried as a frame start.
                appendByte(responseData[responseOffset++]);
            }
        }
    }
}
