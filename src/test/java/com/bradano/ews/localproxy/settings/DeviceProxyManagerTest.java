/*
 * Runs the whole service against Derby rows and the prosody server. With the run flag off, no
 * proxy comes online. With it on, both the IBB and SOCKS5 proxies log in, come back after their
 * login is taken over, and the service returns after an INIT with a zero idle timeout followed by
 * STOP. Whether a proxy is present is judged by service discovery on its full JID.
 */
package com.bradano.ews.localproxy.settings;

import static com.bradano.ews.localproxy.TestServers.await;
import static com.bradano.ews.localproxy.TestServers.gateway;
import static com.bradano.ews.localproxy.TestServers.login;
import static com.bradano.ews.localproxy.TestServers.online;
import static com.bradano.ews.localproxy.TestServers.writeProxyRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.ews.localproxy.service.LocalProxyAction;
import com.bradano.ews.localproxy.service.LocalProxyServiceFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bytestreams.BytestreamSession;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The service as LocalProxyApp runs it: the DCA rows in Derby, the proxies logged in to prosody.
 */
class DeviceProxyManagerTest {

    private static final String IBB_PROXY = "proxy@localhost/proxy/proxy-IBB";
    private static final String SOCKS5_PROXY = "proxy@localhost/proxy/proxy-SOCKS5";

    @Test
    @Timeout(60)
    void runFlagOffStartsNoProxy() throws Exception {
        // With flag N, execute runs on the test thread and is expected to return with no proxy
        // logged in; the probe gateway uses a resource that no proxy has.
        writeProxyRows("N");
        LocalProxyServiceFactory.getLocalProxyService().execute();
        assertFalse(online(gateway("probe"), IBB_PROXY));
    }

    @Test
    @Timeout(120)
    void proxiesRunReconnectAndStopOnTimeout() throws Exception {
        writeProxyRows("Y");
        LocalProxyAction service = LocalProxyServiceFactory.getLocalProxyService();
        // The service runs in its own thread, and the test waits for the task to finish instead of
        // calling execute directly.
        FutureTask<Void> run = new FutureTask<>(() -> {
            service.execute();
            return null;
        });
        new Thread(run).start();
        XMPPTCPConnection gateway = gateway("proxy/proxy-IBB");
        // await polls every 200 ms for up to 100 tries, which gives both proxies about 20 seconds
        // to come online.
        assertTrue(await(() -> online(gateway, IBB_PROXY) && online(gateway, SOCKS5_PROXY)));

        // Another login under the SOCKS5 proxy's resource drops its connection; the manager then
        // starts the proxies again, and that login in turn is dropped.
        XMPPTCPConnection intruder = login("proxy", "proxy/proxy-SOCKS5");
        assertTrue(await(() -> !intruder.isConnected()));
        assertTrue(await(() -> online(gateway, SOCKS5_PROXY)));

        BytestreamSession session = InBandBytestreamManager.getByteStreamManager(gateway)
                .establishSession(JidCreate.from(IBB_PROXY));
        // An idle timeout of 0 with no other open session lets the service time out, so execute is
        // expected to return after STOP.
        assertEquals("INIT OK", exchange(session, "INIT;xmppConnectionTimeout=0;xmppConnectionFixedTimeout=60"));
        assertEquals("STOP OK", exchange(session, "STOP"));

        assertTrue(await(run::isDone));
        // get rethrows any exception that execute raised, so a failing service also fails the
        // test.
        run.get();
        assertFalse(online(gateway, IBB_PROXY));
        assertFalse(online(gateway, SOCKS5_PROXY));
    }

    private static String exchange(BytestreamSession session, String message) throws Exception {
        OutputStream out = session.getOutputStream();
        out.write(message.getBytes());
        out.flush();
        InputStream in = session.getInputStream();
        byte[] reply = new byte[100];
        // A single read is taken as the whole reply, which assumes each answer arrives as one
        // chunk.
        return new String(reply, 0, in.read(reply));
    }
}
