package com.bradano.ews.localproxy.config;

import com.bradano.ews.common.option.DefaultOption;

import java.time.ZoneId;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;

/**
 * The {@code ProxyDefaults} interface contains defaults for proxy communication options.
 */
public interface ProxyDefaults {

    /**
     * The default and the fallback security level are both DEFAULT2, so falling back leaves the
     * level unchanged.
     */
    DefaultOption  DEFAULT_SECURITY_LEVEL = DefaultOption.DEFAULT2;

    DefaultOption FALLBACK_SECURITY_LEVEL = DefaultOption.DEFAULT2;

    Long KEEP_ALIVE_SECONDS = 300L;

    Boolean VERBOSE_LOGGING = false;

    Long MAX_BUFFER_BYTES = 100_000L;

    Integer MAX_CONNECTIONS = 1_000;

    Boolean AUTO_RECONNECT = true;

    /**
     * valueOf needs an exact, case-sensitive constant name; any other string throws
     * IllegalArgumentException when this interface is first initialized.
     */
    SecurityMode SECURITY_MODE =  SecurityMode.valueOf("ifpossible");

    Integer DEFAULT_PORT = 1527;

    Long RETRY_DELAY_SECONDS = 30L;

    Long PING_INTERVAL_SECONDS = 20L;

    Long RETRY_COUNT = 10L;

    /**
     * Default time zone
     */
    ZoneId DEFAULT_ZONE = ZoneId.of("UTC");
}
