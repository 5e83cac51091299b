/*
 * Turns up to limit bytes of an array into lowercase hex text. A null or empty array, or any
 * runtime exception while encoding, gives an empty string instead of an error.
 */
package com.bradano.ews.common.codec;

import org.apache.commons.codec.binary.Hex;

public class HexUtil {

    public static String toHex(byte[] byteArray, int limit) {
        String data = "";
        try {
            if (byteArray != null && byteArray.length > 0) {
                // Each byte becomes two hex characters, so bytes {0x0A, 0xFF} with limit 2 give
                // "0aff".
                char[] chars = Hex.encodeHex(byteArray, 0, limit, true);
                data = new String(chars);
            }
        } catch (RuntimeException e) {
        }
        return data;
    }
}
