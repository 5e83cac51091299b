package com.bradano.ews.localproxy.config.error;

/**
 * {@code ProxyConfigException} is thrown when the Local Proxy service cannot be created.
 */
public final class ProxyConfigException extends Exception {

    public ProxyConfigException() {
        super();
    }

    public ProxyConfigException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, and the cause stays attached.
     */
    public ProxyConfigException(Throwable throwable) {
        super(throwable);
    }

}
