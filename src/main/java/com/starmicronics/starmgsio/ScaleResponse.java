/*
 * Holds one acknowledgement result read from the scale: whether it was positive, and an optional
 * three-byte code. ResponseParser scans a byte array for four patterns, a verbose and a
 * single-byte ack and a verbose and a single-byte nak. It keeps every response found, in order,
 * and stores the bytes after the latest match in remainder. getLastResponse gives callers the
 * newest result.
 */
package com.starmicronics.starmgsio;

import java.util.ArrayList;
import java.util.List;

class ScaleResponse {
    /**
     * These stay false and null unless parseResponse sets them. Single-byte ack and nak responses
     * leave code null.
     */
    private Boolean ok = false;
    private String code = null;

    Boolean isOk() {
        return ok;
    }

    String getCode() {
        return code;
    }

    static class ResponseParser
    {


        private List<ScaleResponse> responses = new ArrayList<>();

        byte[] remainder = new byte[0];

        /**
         * Each call clears the earlier results and the remainder. After a match, the scan resumes
         * where parseResponse left remainder, and bytes that match nothing are skipped one at a
         * time.
         */
        void parse(final byte[] bytes)
        {
            responses.clear();
            remainder = new byte[0];

            int index = 0;

            while(index < bytes.length) {
                ScaleResponse response;

                if ((response = parseResponse(bytes, index)) != null) {
                    responses.add(response);

                    // For example, with 8 bytes and a 5-byte match at index 1, remainder holds 2
                    // bytes, so the scan resumes at index 6.
                    index = bytes.length - remainder.length;
                }
                else {
                    index++;
                }
            }
        }

        ScaleResponse getLastResponse()
        {
            if (responses.size() <= 0) {
                return null;
            }

            return responses.get(responses.size() - 1);
        }

        /**
         * The patterns are tried in a fixed order: verbose ack, single ack, verbose nak, single
         * nak. A non-null result also overwrites remainder with every byte after the match.
         */
        ScaleResponse parseResponse(final byte[] fullResponse, int index) {
            if ((index < 0) || (fullResponse.length < index)) {
                return null;
            }

            if (fullResponse.length < 1) {
                return null;
            }

            ScaleResponse response = new ScaleResponse();

            boolean found = true;
            int skipBytes = 0;

            byte[] verboseAck = new byte[5];
            verboseAck[0] = 0x41;
            verboseAck[1] = 0x30;
            verboseAck[2] = 0x30;
            verboseAck[3] = 0x0D;
            verboseAck[4] = 0x0A;

            byte[] verboseNak = new byte[5];
            verboseNak[0] = 0x45;
            verboseNak[1] = 0x30;
            verboseNak[2] = 0x31;
            verboseNak[3] = 0x0D;
            verboseNak[4] = 0x0A;

            if (ByteUtils.matchesAt(fullResponse, index, verboseAck)) {
                response.ok = true;

                // code holds the first three bytes of the matched five, taken as characters of the
                // whole array turned into a String.
                response.code = new String(fullResponse).substring(index, index + 3);

                skipBytes = 5;
            }
            else {
                byte[] ackResponse = new byte[1];
                ackResponse[0] = 0x06;

                if (ByteUtils.matchesAt(fullResponse, index, ackResponse)) {
                    response.ok = true;
                    skipBytes = 1;
                }
                else if (ByteUtils.matchesAt(fullResponse, index, verboseNak)) {
                    response.ok = false;
                    response.code = new String(fullResponse).substring(index, index + 3);

                    skipBytes = 5;
                }
                else {
                    byte[] nakResponse = new byte[1];
                    nakResponse[0] = 0x15;

                    if (ByteUtils.matchesAt(fullResponse, index, nakResponse)) {
                        response.ok = false;
                        skipBytes = 1;
                    }
                    else {
                        found = false;
                    }
                }
            }

            if (!found) {
                return null;
            }

            // For example, with a length of 10, index 2 and skipBytes 5, 3 bytes starting at
            // offset 7 are copied.
            remainder = new byte[fullResponse.length - index - skipBytes];
            System.arraycopy(fullResponse, index + skipBytes, remainder, 0, remainder.length);

            return response;
        }
    }

}
