/*
 * Returns one logged-in XMPP TCP connection per (user, resource) pair. An existing connection is
 * reused from a static cache while it stays connected; otherwise a new one is built, connected,
 * logged in and stored under that key. The method is synchronized, so one caller at a time touches
 * the cache map and the process-wide Smack stream-management defaults. Only user and resource form
 * the key, so a later call with another host, port or password still gets the cached connection.
 * Library failures are logged and rethrown as AppException.
 */
package com.bradano.ews.common.xmpp;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.ews.common.exception.AppException;

public class XmppConnectionFactory {

    private static Logger logger = LoggerFactory.getLogger(XmppConnectionFactory.class);

    // Connections cached by (user, resource).
    private static Map<List<String>, XMPPConnection> connectionCache = new HashMap<>();

    /**
     * @return cached connection for the user and resource, or a newly connected and logged in one.
     */
    public static synchronized XMPPConnection getXmppTcpConnection(String user, String password, String host,
                                                                   String domain, int port, long replyTimeout,
                                                                   int maxAsyncOperations, boolean compressionEnabled,
                                                                   ConnectionConfiguration.SecurityMode securityMode,
                                                                   boolean useStreamManagement,
                                                                   ProxyInfo proxyInfo, String resource)
            throws AppException {
        logger.info("getXMPPTCPConnection(proxyInfo, resource): Begin");
        XMPPConnection xmppConnection;
        try {
            // These AppExceptions are checked, not runtime, so they leave through the throws
            // clause and the catches below do not log or rewrap them.
            if (user == null || user.equals("")) {
                throw new AppException("User should be neither null nor blank");
            }

            if (resource == null || resource.equals("")) {
                throw new AppException("Resource should be neither null nor blank");
            }

            // List equality compares element by element, so two calls with ("u1", "r1") find the
            // same entry.
            List<String> clientKey = Arrays.asList(user, resource);
            // These process-wide Smack defaults are set on every call, even when a cached
            // connection is returned.
            XMPPTCPConnection.setUseStreamManagementDefault(useStreamManagement);
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(useStreamManagement);

            xmppConnection = connectionCache.get(clientKey);

            if (xmppConnection != null) {
                logger.info("xmppConnection.isConnected: {}", xmppConnection.isConnected());
                logger.info("xmppConnection.streamId: {}", xmppConnection.getStreamId());
            }

            // A cached connection that has disconnected is not reconnected. A new one is built,
            // and its entry overwrites the old one.
            if (xmppConnection == null || !xmppConnection.isConnected()) {
                XMPPTCPConnectionConfiguration.Builder connectionBuilder = XMPPTCPConnectionConfiguration.builder();

                connectionBuilder.setHost(host)
                        .setXmppDomain(domain).setPort(port).setSecurityMode(securityMode)
                        .setCompressionEnabled(compressionEnabled).setConnectTimeout(0);

                // Without proxyInfo, the builder keeps its own proxy default.
                if (proxyInfo != null) {
                    connectionBuilder.setProxyInfo(proxyInfo);
                }

                XMPPTCPConnectionConfiguration connectionConfiguration = connectionBuilder.build();

                XMPPTCPConnection xmppTCPConnection = new XMPPTCPConnection(connectionConfiguration);

                // If connect throws, control leaves before anything is cached.
                xmppTCPConnection.connect();

                logger.info("xmppTCPConnection: {}", xmppTCPConnection);

                // Set a custom reply timeout when waiting for a reply.
                xmppTCPConnection.setReplyTimeout(replyTimeout);

                // The reply timeout is set before this line so login waits use it.
                // Resourcepart.from rejects an invalid resource with XmppStringprepException.
                // A connection that cannot log in is disconnected, not left open.
                try {
                    xmppTCPConnection.login(user, password, Resourcepart.from(resource));
                } catch (Exception e) {
                    xmppTCPConnection.disconnect();
                    throw e;
                }

                xmppTCPConnection.setMaxAsyncOperations(maxAsyncOperations);

                xmppConnection = xmppTCPConnection;

                // Caching happens only after connect and login succeed, so a failed attempt never
                // leaves an entry.
                connectionCache.put(clientKey, xmppConnection);

                logger.info("xmppConnection.streamId: {}", xmppConnection.getStreamId());
            }

        } catch (RuntimeException e) {
            // Runtime failures are wrapped the same way as the checked ones below, each logged
            // first with its stack trace.
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (XmppStringprepException e) {
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (SmackException e) {
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (XMPPException e) {
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            throw new AppException(e);
        }

        // Returns either the live cached connection or the one just logged in.
        return xmppConnection;
    }
}
