/*
 * Final checked exception that wraps a cause, such as an IOException from loading properties.
 */
package com.bradano.ews.common.property;

public final class PropertyException extends Exception {

    public PropertyException() {
    }

    public PropertyException(final Throwable cause) {
        super(cause);
    }
}
