package com.torrelin.baselib.utils;

/**
 * Byte helpers for the device packets.
 */
public class ParseUtil {

    /**
     * Upper-case hex, one byte per pair, separated by spaces, e.g. "FF D8 00".
     */
    public static String byteToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * Two bytes at offset as a little-endian short, e.g. 0x80 0x02 gives 640.
     */
    public static short getShortFromByteArr(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }
}
