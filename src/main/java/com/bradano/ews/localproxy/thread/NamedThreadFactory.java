/*
 * Names each thread with the prefix plus a counter that starts at 1; for example, "worker-" yields
 * "worker-1" and then "worker-2".
 */
package com.bradano.ews.localproxy.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory
implements ThreadFactory {
    private AtomicInteger counter = new AtomicInteger(1);
    private String prefix = "";

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so threads created concurrently still get distinct numbers.
        return new Thread(runnable, this.prefix + this.counter.getAndIncrement());
    }
}
