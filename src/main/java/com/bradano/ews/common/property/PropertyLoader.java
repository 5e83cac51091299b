/*
 * Loads a classpath resource into a StreamPropertyStore, or falls back to an empty store when
 * reading it throws a runtime exception. A PropertyException from the store's constructor is not
 * caught here and reaches the caller unchanged. The IOException branch only sees failures raised
 * while closing the stream; it logs them and rethrows them wrapped.
 */
package com.bradano.ews.common.property;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyLoader {
    private static Logger logger = LoggerFactory.getLogger(PropertyLoader.class);

    /**
     * @param resourceName in classpath.
     * @return properties object holding passed in resource.
     */
    public static PropertyStore loadStore(String resourceName) throws PropertyException {
        logger.info("PropertyService(String): Begin");
        StreamPropertyStore propertyStore;

        try {
            // getResourceAsStream returns null for a missing resource. Properties.load then throws
            // NullPointerException, and the RuntimeException branch below catches it.
            try (InputStream inStream = PropertyLoader.class.getClassLoader().getResourceAsStream(resourceName)) {
                propertyStore = new StreamPropertyStore(inStream);
            }
        }

        // Can't find resource. Use properties with default values.
        catch (RuntimeException e) {
            logger.info("Using default property values.");
            // An empty store returns null for every key until setProperty fills it.
            propertyStore = new StreamPropertyStore();
        }
        catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new PropertyException(e);
        }

        return propertyStore;
    }
}
