/*
 * Opens an XMPP TCP connection through the inherited getXmppTcpConnection and builds the client's
 * full JID from the configured client user. openConnection tries the configured port first, then
 * each alternate port in list order, and returns the first connection that reports connected. Both
 * methods read defaults from Settings and turn failures into AppException after logging them.
 */
package com.bradano.ews.localproxy.connection;

import com.bradano.ews.common.exception.AppException;
import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.settings.Settings;

import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppConnectionFactory extends com.bradano.ews.common.xmpp.XmppConnectionFactory {
    private static Logger log = LoggerFactory.getLogger(XmppConnectionFactory.class);

    /**
     * Returns a connected connection or throws AppException; it never returns an unconnected one.
     */
    public final XMPPConnection openConnection(ProxyConnectionInfo xmppProxyInfo, String userEntityResource)
            throws AppException {
        log.info("getXMPPTCPConnection(LocalProxyXMPPProxyInfo, resource): Begin");
        XMPPConnection xmppTcpConnection = null;
        boolean isConnected;

        try {
            // Read once per call so the main attempt and every alternate attempt use the same
            // stream-management flag.
            boolean defaultStreamManagement = Settings.getBoolean("xmpp.use.stream.management.default",
                    ProxyDefaults.useStreamManagement.booleanValue());
            try {
                xmppTcpConnection = getXmppTcpConnection(xmppProxyInfo.getUser(),
                        xmppProxyInfo.getPassword(), xmppProxyInfo.getHost(), xmppProxyInfo.getDomain(),
                        xmppProxyInfo.getPort(), xmppProxyInfo.getReplyTimeout(), xmppProxyInfo.getMaxAsyncOperations(),
                        xmppProxyInfo.isCompressionEnabled(), xmppProxyInfo.getSecurityMode(), defaultStreamManagement,
                        xmppProxyInfo.getProxyInfo(), userEntityResource);
                // A connection that comes back unconnected counts as a failure, the same as an
                // exception.
                isConnected = xmppTcpConnection.isConnected();
            } catch (RuntimeException e) {
                log.warn(e.getMessage(), e);
                isConnected = false;
            } catch (AppException ex) {
                log.warn(ex.getMessage(), ex);
                isConnected = false;
            }
            if (!isConnected) {
                log.info("XMPP Connection failed");
                log.info("Trying to connect with alternative ports ...");
                List<Integer> alternativePorts;
                Iterator<Integer> portsIterator;

                // Only reached when the main port failed. A null list throws here, and the outer
                // catch rethrows that as AppException.
                alternativePorts = xmppProxyInfo.getAlternatePorts();
                portsIterator = alternativePorts.iterator();

                while (portsIterator.hasNext()) {
                    Integer port = portsIterator.next();

                    try {
                        xmppTcpConnection = getXmppTcpConnection(xmppProxyInfo.getUser(),
                                xmppProxyInfo.getPassword(), xmppProxyInfo.getHost(), xmppProxyInfo.getDomain(),
                                port.intValue(), xmppProxyInfo.getReplyTimeout(), xmppProxyInfo.getMaxAsyncOperations(),
                                xmppProxyInfo.isCompressionEnabled(), xmppProxyInfo.getSecurityMode(),
                                defaultStreamManagement, xmppProxyInfo.getProxyInfo(), userEntityResource);
                        // Stops at the first port that connects. For example, with alternates
                        // [5223, 443] and 5223 connecting, 443 is never tried. Failed attempts are
                        // logged and the loop moves on to the next port.
                        isConnected = xmppTcpConnection.isConnected();
                        if (isConnected) break;
                    } catch (RuntimeException e) {
                        log.warn(e.getMessage(), e);
                    } catch (AppException ex) {
                        log.warn(ex.getMessage(), ex);
                    }
                }
            }
            // Still false when the main port and every alternate failed, or when the alternate
            // list is empty.
            if (!isConnected) {
                log.error("XMPP Connection Error");
                throw new AppException("XMPP Connection Error");
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw new AppException(e);
        }
        return xmppTcpConnection;
    }

    public static EntityFullJid buildClientUserJid(ProxyConnectionInfo xmppProxyInfo, String userEntityResource)
            throws AppException {
        log.info("getClientUserEntityFullJid: Begin");
        EntityFullJid clientUserEntityFullJid;
        try {
            String clientUser = xmppProxyInfo.getClientUser();
            String clientUserSuffix = Settings.getString("xmpp.client.user.suffix", "-ewsgateway");
            String localpart = XmppStringUtils.parseLocalpart(clientUser) + clientUserSuffix;
            String domainpart = XmppStringUtils.parseDomain(clientUser);
            String tempClientUser = XmppStringUtils.completeJidFrom(localpart, domainpart, userEntityResource);
            // Text that fails XMPP stringprep raises XmppStringprepException, which is rethrown
            // below as AppException.
            clientUserEntityFullJid = JidCreate.entityFullFrom(tempClientUser);
            log.info("clientUserEntityFullJid: {}", clientUserEntityFullJid);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw new AppException(e);
        } catch (XmppStringprepException ex) {
            log.error(ex.getMessage(), ex);
            throw new AppException(ex);
        }
        return clientUserEntityFullJid;
    }
}
