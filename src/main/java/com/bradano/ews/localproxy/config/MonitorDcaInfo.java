/*
 * Value object tying a monitor and DCA name to an XMPP protocol type, proxy connection info and
 * communication method. Equality and hashing use all five fields, while getKey uses only the
 * monitor, DCA and protocol, so instances that differ only in proxy info or method share a key.
 */
package com.bradano.ews.localproxy.config;

import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.xmpp.ProxyType;
import com.bradano.ews.localproxy.connection.ProxyConnectionInfo;

import java.util.Objects;

/**
 * This class holds a monitor and DCA name, the XMPP protocol, the proxy info and the
 * communication method used for them.
 */
public final class MonitorDcaInfo {

    private String monitor;
    private String dca;
    private ProxyType xmppProtocol;
    private ProxyConnectionInfo proxyInfo;
    private DefaultOption communicationMethod;

    public final ProxyType getXmppProtocol() {
        return xmppProtocol;
    }

    public final ProxyConnectionInfo getProxyInfo() {
        return proxyInfo;
    }

    public final DefaultOption getCommunicationMethod() {
        return communicationMethod;
    }

    /**
     * Builds "monitor/dca-protocol", e.g. monitor m1, dca d2 and a protocol printing as P give
     * "m1/d2-P"; xmppProtocol must be non-null or toString throws.
     */
    public final String getKey() {
        return monitor + "/" + dca + "-" + xmppProtocol.toString();
    }

    /**
     * Leaves every field null, so equals and getKey need the fields set before use.
     */
    public MonitorDcaInfo() {
    }

    public MonitorDcaInfo(final String monitor,
                          final String dca,
                          final ProxyType xmppProtocol,
                          final ProxyConnectionInfo proxyInfo,
                          final DefaultOption communicationMethod) {

        this.monitor = monitor;
        this.dca = dca;
        this.xmppProtocol = xmppProtocol;
        this.proxyInfo = proxyInfo;
        this.communicationMethod = communicationMethod;
    }

    @Override
    public final boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof MonitorDcaInfo)) {
            return false;
        }

        MonitorDcaInfo that = (MonitorDcaInfo) o;

        // Protocol and communication method are compared by reference; monitor, dca and proxyInfo
        // on this side must be non-null.
        return this.monitor.equals(that.monitor) && this.dca.equals(that.dca) &&
               this.xmppProtocol == that.xmppProtocol && this.proxyInfo.equals(that.proxyInfo) &&
               this.communicationMethod == that.communicationMethod;
    }

    @Override
    public final int hashCode() {
        // Hashes the same five fields equals compares, keeping the two consistent.
        return Objects.hash(monitor, dca, xmppProtocol, proxyInfo, communicationMethod);
    }

    @Override
    public final String toString() {
        return "MonitorDcaInfo{" + "monitor='" + monitor + '\'' + ", dca='" + dca + '\'' +
               ", xmppProtocol=" + xmppProtocol + ", proxyInfo=" + proxyInfo + ", communicationMethod=" +
               communicationMethod + '}';
    }
}
