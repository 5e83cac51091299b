package com.bradano.ews.localproxy.connection;

import static com.bradano.ews.localproxy.TestServers.closedPort;
import static com.bradano.ews.localproxy.TestServers.proxyInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.ews.common.exception.AppException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.junit.jupiter.api.Test;

class XmppConnectionFactoryTest {

    private final XmppConnectionFactory factory = XmppConnectionFactoryHolder.getFactory();

    @Test
    void closedMainPortFallsBackToBackupPort() throws Exception {
        // The main port and the first backup are both closed, so success here means the factory
        // went on to 5222, the second backup; the full JID carries the resource passed to
        // openConnection.
        XMPPConnection connection = factory.openConnection(
                proxyInfo(closedPort(), Arrays.asList(closedPort(), 5222), null), "backup");
        assertTrue(connection.isConnected());
        assertEquals("proxy@localhost/backup", connection.getUser().toString());
    }

    @Test
    void noAnsweringPortThrows() throws Exception {
        ProxyConnectionInfo info = proxyInfo(closedPort(), Arrays.asList(closedPort()), null);
        // With every listed port closed, the factory is expected to throw AppException rather than
        // hand back a connection.
        assertThrows(AppException.class, () -> factory.openConnection(info, "none"));
    }

    @Test
    void wrongPasswordThrowsAndLeavesNoConnectionOpen() throws Exception {
        List<XMPPConnection> created = new CopyOnWriteArrayList<>();
        // The registry calls this listener for each connection Smack creates during the call, so
        // the failed login's connection can be inspected afterwards.
        ConnectionCreationListener listener = created::add;
        XMPPConnectionRegistry.addConnectionCreationListener(listener);
        try {
            ProxyConnectionInfo info = new ProxyConnectionInfo("proxy", "wrong", "localhost", "localhost", 5222,
                    20000, 100, false, SecurityMode.ifpossible, "client@localhost", Collections.emptyList(), null);
            assertThrows(AppException.class, () -> factory.openConnection(info, "wrong-password"));
        } finally {
            XMPPConnectionRegistry.removeConnectionCreationListener(listener);
        }
        // Exactly one connection should have been made for the attempt, and the wrong password
        // must leave it disconnected.
        assertEquals(1, created.size());
        assertFalse(created.get(0).isConnected());
    }

    /** Through tinyproxy, which .ci/run starts on 127.0.0.1:8888; with no proxy there, no connection. */
    @Test
    void connectsThroughConfiguredHttpProxy() throws Exception {
        // A closed port as the HTTP proxy must fail even though prosody itself is up, which shows
        // the connection really goes through the proxy and not straight to the server.
        assertThrows(AppException.class, () -> factory.openConnection(throughProxy(closedPort()), "no-proxy"));
        assertTrue(factory.openConnection(throughProxy(8888), "http-proxy").isConnected());
    }

    private static ProxyConnectionInfo throughProxy(int proxyPort) {
        return proxyInfo(5222, Collections.emptyList(),
                new ProxyInfo(ProxyInfo.ProxyType.HTTP, "127.0.0.1", proxyPort, null, null));
    }

    @Test
    void gatewayJidIsBuiltFromClientUser() throws Exception {
        // From the client user client@localhost and the resource proxy/proxy-IBB, the expected JID
        // is client-ewsgateway@localhost/proxy/proxy-IBB, the account that gateway() in
        // TestServers logs in as.
        assertEquals("client-ewsgateway@localhost/proxy/proxy-IBB",
                XmppConnectionFactory.buildClientUserJid(proxyInfo(5222, null, null), "proxy/proxy-IBB").toString());
    }
}
