package com.bradano.ews.localproxy.service;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;

/**
 * Interface for running local proxy service.
 */
public interface LocalProxyAction {

    /**
     * Runs the local proxy service.
     */
    void execute() throws ProxyConfigException;
}
