/*
 * Checks hex encoding up to a byte limit, and property loading from a resource that does not
 * exist.
 */
package com.bradano.ews.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradano.ews.common.codec.HexUtil;
import com.bradano.ews.common.property.PropertyLoader;

import org.junit.jupiter.api.Test;

class CommonRulesTest {

    @Test
    void hexStopsAtLimitAndGivesEmptyPastTheEnd() {
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertEquals("0aff", HexUtil.toHex(bytes, 2));
        assertEquals("0a", HexUtil.toHex(bytes, 1));
        // A limit of 3 on a two-byte array is expected to give an empty string, not the two bytes
        // that limit 2 gives.
        assertEquals("", HexUtil.toHex(bytes, 3));
    }

    @Test
    void missingResourceGivesEmptyStore() throws Exception {
        assertNull(PropertyLoader.loadStore("no-such.properties").getProperty("version"));
    }
}
