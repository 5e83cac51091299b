/*
 * Holds one set of XMPP connection settings as a value object: ten fields set by the full
 * constructor, read through final getters, with no setters. The first nine fields match, in name,
 * type and order, the first nine parameters of XmppConnectionFactory.getXmppTcpConnection;
 * clientUser has no counterpart there. equals, hashCode and toString all cover the same ten
 * fields.
 */
package com.bradano.ews.common.xmpp;

import java.util.Objects;

import org.jivesoftware.smack.ConnectionConfiguration;

public class XmppProxyInfo {

    private String user;

    private String password;

    private String host;

    private String domain;

    private int port;

    private long replyTimeout;

    private int maxAsyncOperations;

    private boolean compressionEnabled;

    private ConnectionConfiguration.SecurityMode securityMode;

    private String clientUser;

    public final String getUser() {
        return user;
    }

    public final String getPassword() {
        return password;
    }

    public final String getHost() {
        return host;
    }

    public final String getDomain() {
        return domain;
    }

    public final int getPort() {
        return port;
    }

    public final long getReplyTimeout() {
        return replyTimeout;
    }

    public final int getMaxAsyncOperations() {
        return maxAsyncOperations;
    }

    public final boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public final ConnectionConfiguration.SecurityMode getSecurityMode() {
        return securityMode;
    }

    public final String getClientUser() {
        return clientUser;
    }

    /**
     * Leaves every field at its Java default: null references, port 0, replyTimeout 0,
     * maxAsyncOperations 0 and compressionEnabled false.
     */
    public XmppProxyInfo() {
    }

    /**
     * Stores each argument as given, with no validation, so null strings and a null securityMode
     * are accepted.
     */
    public XmppProxyInfo(String user, String password, String host, String domain, int port, long replyTimeout,
                         int maxAsyncOperations, boolean compressionEnabled, ConnectionConfiguration.SecurityMode securityMode,
                         String clientUser) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.domain = domain;
        this.port = port;
        this.replyTimeout = replyTimeout;
        this.maxAsyncOperations = maxAsyncOperations;
        this.compressionEnabled = compressionEnabled;
        this.securityMode = securityMode;
        this.clientUser = clientUser;
    }

    /**
     * Two instances are equal only when all ten fields match. securityMode is an enum, so == is
     * enough for it, and Objects.equals lets a null string match a null string.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XmppProxyInfo)) {
            return false;
        }
        XmppProxyInfo that = (XmppProxyInfo) o;
        return port == that.port &&
                replyTimeout == that.replyTimeout &&
                maxAsyncOperations == that.maxAsyncOperations &&
                compressionEnabled == that.compressionEnabled &&
                Objects.equals(user, that.user) &&
                Objects.equals(password, that.password) &&
                Objects.equals(host, that.host) &&
                Objects.equals(domain, that.domain) &&
                securityMode == that.securityMode &&
                Objects.equals(clientUser, that.clientUser);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(user, password, host, domain, port, replyTimeout, maxAsyncOperations, compressionEnabled,
                securityMode, clientUser);
    }

    /**
     * Prints all ten fields in declaration order, with string fields in single quotes.
     */
    @Override
    public String toString() {
        return "XMPPProxyInfo{" +
                "user='" + user + '\'' +
                ", password='" + password + '\'' +
                ", host='" + host + '\'' +
                ", domain='" + domain + '\'' +
                ", port=" + port +
                ", replyTimeout=" + replyTimeout +
                ", maxAsyncOperations=" + maxAsyncOperations +
                ", compressionEnabled=" + compressionEnabled +
                ", securityMode=" + securityMode +
                ", clientUser='" + clientUser + '\'' +
                '}';
    }
}
