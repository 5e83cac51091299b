/*
 * Builds an IbbRequestHandler as the in-band bytestream listener, logging any RuntimeException
 * from its construction and rethrowing it wrapped in ProxyConfigException.
 */
package com.bradano.ews.localproxy.bytestream;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import lombok.SneakyThrows;

import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectBytestreamListenerFactory {
    static Logger logger = LoggerFactory.getLogger(DirectBytestreamListenerFactory.class);

    @SneakyThrows
    public static InBandBytestreamListener createListener() {
        logger.info("getBytestreamListener: Begin");

        try {
            return new IbbRequestHandler();
        } catch (RuntimeException e) {
            // Only the message goes to the logger; the stack trace is printed to standard error.
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new ProxyConfigException(e);
        }
    }

}
