package com.alreno.uhfreaderlib.reader;

import java.util.HexFormat;

/**
 * Stand-in for the vendor's reader library: hex conversions.
 */
public class Tools {
    public static String Bytes2HexString(byte[] b, int size) {
        return HexFormat.of().withUpperCase().formatHex(b, 0, size);
    }

    public static byte[] HexString2Bytes(String src) {
        return HexFormat.of().parseHex(src);
    }
}
