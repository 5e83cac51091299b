package com.bradano.ews.localproxy.service;

/**
 * Interface for running local proxy service.
 */
public interface LocalProxyAction {

    /**
     * Runs the local proxy service.
     */
    void execute();
}
