/*
 * Contract for a string key-value store that can be read and written.
 */
package com.bradano.ews.common.property;

public interface PropertyStore {
    String getProperty(String key);

    void setProperty(String key, String value);
}
