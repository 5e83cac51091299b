/*
 * Adapts java.util.Properties to PropertyStore. The store starts either empty or filled from a
 * stream that is read once at construction. Lookups and writes that throw runtime exceptions are
 * logged and swallowed rather than passed on.
 */
package com.bradano.ews.common.property;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamPropertyStore implements PropertyStore {
    private static Logger logger = LoggerFactory.getLogger(StreamPropertyStore.class);

    private Properties properties;

    public StreamPropertyStore() {
        logger.info("constructor:Begin");
        this.properties = new Properties();
    }

    /**
     * Reads the stream but does not close it, so the caller owns it. A null stream makes load
     * throw NullPointerException, which is not wrapped and escapes this constructor.
     */
    public StreamPropertyStore(InputStream inStream) throws PropertyException {
        logger.info("constructor:Begin");
        try {
            properties = new Properties();
            properties.load(inStream);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new PropertyException(e);
        }
    }

    @Override
    public final String getProperty(String key) {
        // Returns null for an absent key. A null key makes the lookup throw; that exception is
        // logged, and null is returned.
        String propertyValue = null;
        try {
            propertyValue = properties.getProperty(key);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        }
        return propertyValue;
    }

    @Override
    public final synchronized void setProperty(String key, String value) {
        try {
            // Properties rejects a null key or value with NullPointerException, so such a call is
            // only logged and stores nothing. A value for an existing key replaces the old one.
            properties.put(key, value);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
