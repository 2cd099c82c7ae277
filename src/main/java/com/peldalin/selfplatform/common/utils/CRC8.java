/*
 * Computes an 8-bit CRC over a byte range using a 256-entry table built once when the class loads.
 */
package com.peldalin.selfplatform.common.utils;

public class CRC8 {

    private static byte[] dscrc_table = new byte[256];

    static {
        // Each entry is the CRC of one byte value, found by shifting its eight bits through the
        // register one at a time.
        for (int i = 0; i < 256; i++) {
            int acc = i;
            int crc = 0;
            for (int j = 0; j < 8; j++) {
                if (((acc ^ crc) & 0x01) == 1){
                    crc = ((crc ^ 0x18) >> 1) | 0x80;
                } else {
                    crc = crc >> 1;
                }
                acc = acc >> 1;
            }
            dscrc_table[i] = (byte) crc;
        }
    }


    public static int compute(byte[] data_to_crc, int offset_ofbuf, int nbuffer_len) {
    	return compute(data_to_crc, offset_ofbuf, nbuffer_len, 0x00);
    }

    /**
     * Passing an earlier result as currentCrc continues it, so two chained chunks give the same 0
     * to 255 result as one call over both.
     */
    public static int compute(byte[] data_to_crc, int offset_ofbuf,
                int nbuffer_len, int currentCrc) {
        int crc = currentCrc;
        for (int i = 0; i < nbuffer_len; i++) {
            // dscrc_table 是 byte类型,取 & 0xFF 作为下标
            crc = dscrc_table[((crc ^ data_to_crc[i + offset_ofbuf]) & 0xFF)];
        }

        return crc & 0x00ff;
    }
}
