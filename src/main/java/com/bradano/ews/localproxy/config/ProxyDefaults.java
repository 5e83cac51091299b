package com.bradano.ews.localproxy.config;

import com.bradano.ews.common.option.DefaultOption;

import java.time.ZoneId;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;

/**
 * The {@code ProxyDefaults} interface contains defaults for proxy communication options.
 */
public interface ProxyDefaults {

    /**
     * The communication methods of the IBB and SOCKS5 proxies: both DEFAULT2, the pooled relay.
     */
    DefaultOption ibbMethod = DefaultOption.DEFAULT2;

    DefaultOption socks5Method = DefaultOption.DEFAULT2;

    Long serverWaitTimeSeconds = 300L;

    Boolean useStreamManagement = false;

    Long replyTimeoutMillis = 100_000L;

    Integer maxAsyncOperations = 1_000;

    Boolean compressionEnabled = true;

    SecurityMode securityMode = SecurityMode.ifpossible;

    Integer databasePort = 1527;

    Long retryDelaySeconds = 30L;

    Long fixedConnectionTimeoutMinutes = 20L;

    Long connectionTimeoutMinutes = 10L;

    /**
     * Default time zone
     */
    ZoneId defaultZone = ZoneId.of("UTC");
}
