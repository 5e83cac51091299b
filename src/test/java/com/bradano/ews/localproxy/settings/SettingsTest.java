/*
 * Checks that Settings stores the default for a missing or unparsable key, so a later call with
 * another default still gets the first value, and that enums are parsed loosely.
 */
package com.bradano.ews.localproxy.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.ews.common.option.DefaultOption;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void missingKeyStoresItsDefault() {
        assertEquals(7L, Settings.getLong("test.missing", 7L));
        // The 9 is ignored because the first call stored 7 under this key.
        assertEquals(7L, Settings.getLong("test.missing", 9L));
    }

    @Test
    void badNumberGivesAndStoresTheDefault() {
        assertEquals(3, Settings.getInt("test.bad.number", 3));
        assertEquals(3, Settings.getInt("test.bad.number", 4));
    }

    @Test
    void enumIgnoresCaseAndSpaces() {
        assertEquals(DefaultOption.DEFAULT, Settings.getEnum("test.method", DefaultOption.DEFAULT2));
    }
}
