/*
 * Builds the shared fixed thread pool when the class loads and hands out IncomingRequestHandler
 * listeners that submit their copy tasks to it.
 */
package com.bradano.ews.localproxy.socks5.bridge;

import com.bradano.ews.localproxy.settings.Settings;
import com.bradano.ews.localproxy.thread.NamedThreadFactory;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Socks5ListenerFactory {
    static Logger logger = LoggerFactory.getLogger(Socks5ListenerFactory.class);
    /**
     * Each bridged request holds two pool threads until both of its tasks end. At the default size
     * of 20, that serves 10 requests at once, and further tasks wait in the pool's unbounded
     * queue. If setup fails, the error is only logged and this stays null.
     */
    static ExecutorService threadPool;

    static {
        try {
            int poolSize = Settings.getInt("local.proxy.thread.pool.size", 20);
            threadPool = Executors.newFixedThreadPool(poolSize, new NamedThreadFactory("SOCKS5 Process Executor - thread-"));
        }
        catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @SneakyThrows
    public static Socks5BytestreamListener createListener() {
        logger.info("getBytestreamListener: Begin");

        try {
            return new IncomingRequestHandler();
        }
        catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            throw new ProxyConfigException(e);
        }
    }
}
