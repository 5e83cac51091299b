package com.bradano.ews.localproxy.socks5.bridge;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import lombok.SneakyThrows;

import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same contract as Socks5ListenerFactory. The handler it returns uses its own thread instead of the
 * shared pool.
 */
public class DirectSocks5ListenerFactory {
    static Logger logger = LoggerFactory.getLogger(DirectSocks5ListenerFactory.class);

    @SneakyThrows
    public static Socks5BytestreamListener createListener() {
        logger.info("getBytestreamListener: Begin");

        try {
            return new BufferedIncomingRequestHandler();
        }
        catch (RuntimeException e) {
            // Logged and printed, then rethrown wrapped in ProxyConfigException.
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new ProxyConfigException(e);
        }
    }
}
