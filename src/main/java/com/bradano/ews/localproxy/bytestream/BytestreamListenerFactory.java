/*
 * Creates ProxyBytestreamListener instances for in-band bytestream requests and owns the fixed
 * thread pool and logger that those listeners use for their two relay tasks. A failure while
 * building a listener is logged and rethrown wrapped in ProxyConfigException.
 */
package com.bradano.ews.localproxy.bytestream;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.settings.Settings;
import com.bradano.ews.localproxy.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import lombok.SneakyThrows;

import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytestreamListenerFactory {
    static Logger logger = LoggerFactory.getLogger(BytestreamListenerFactory.class);
    static ExecutorService executor;

    static {
        try {
            ThreadFactory threadFactory = new NamedThreadFactory("IBB Process Executor - thread-");
            int threadPoolSize = Settings.getInt("local.proxy.thread.pool.size", 20);
            // Each relayed session holds two pool threads, so a 20-thread pool relays at most 10
            // sessions at once; further tasks wait in the pool's queue.
            executor = Executors.newFixedThreadPool(threadPoolSize, threadFactory);
        } catch (RuntimeException e) {
            // A RuntimeException while building the pool is logged here instead of failing class
            // loading.
            logger.error(e.getMessage(), e);
        }
    }

    @SneakyThrows
    public static InBandBytestreamListener createListener() {
        logger.info("getBytestreamListener: Begin");

        try {
            return new ProxyBytestreamListener();
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            throw new ProxyConfigException(e);
        }
    }
}
