package com.bradano.ews.localproxy.service;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.settings.DeviceProxyManager;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to return an instance of an object that executes the Local Proxy service.
 *
 */
public class LocalProxyServiceFactory {

    private static Logger logger = LoggerFactory.getLogger(LocalProxyServiceFactory.class);

    /**
     * getLocalProxyService returns an instance of the Local Proxy service
     *
     * @return LocalProxyAction implementation that starts the Local Proxy
     * @throws ProxyConfigException if the Local Proxy service cannot be created
     */
    @SneakyThrows
    public static LocalProxyAction getLocalProxyService() throws ProxyConfigException {
        logger.info("getLocalProxyService: Begin");

        LocalProxyAction localProxyAction;

        // Only RuntimeException from the constructor is logged and wrapped. A new manager is built
        // on every call.
        try {
            localProxyAction = new DeviceProxyManager();
        } catch (RuntimeException pce) {
            logger.error(pce.getMessage(), pce);
            // Declared in the throws clause, so LocalProxyApp.main catches it.
            throw new ProxyConfigException(pce);
        }

        return localProxyAction;
    }
}
