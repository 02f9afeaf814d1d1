/*
 * Static byte-array helpers: test whether a pattern occurs at an offset, or build a new array by
 * joining two arrays or appending one byte.
 */
package com.starmicronics.starmgsio;

class ByteUtils {
    // byte配列の一部分とbyte配列を比較し、完全一致するパターンがあったらtrueを返す
    // index と pattern の合計で配列を超える場合は、エラーとなるので
    static boolean matchesAt(byte[] data, int index, byte[] pattern) {
        if ((data == null) || (pattern == null) || (index < 0)) {
            return false;
        }
        // Too few bytes remain after index; for example, length 4, index 2 and a 3-byte pattern
        // give 2 < 3, so false.
        if ((data.length - index) < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[index + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    static byte[] concatBytes(byte[] bytes, byte[] data) {
        byte[] b = new byte[bytes.length + data.length];
        System.arraycopy(bytes, 0, b, 0, bytes.length);
        System.arraycopy(data, 0, b, bytes.length, data.length);
        return b;
    }

    static byte[] appendByte(byte[] bytes, byte b) {
        return concatBytes(bytes, new byte[]{b});
    }
}
