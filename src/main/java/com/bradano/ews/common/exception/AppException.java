/*
 * Final checked exception for application failures, built from a message or a cause.
 */
package com.bradano.ews.common.exception;

public final class AppException extends Exception {

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
