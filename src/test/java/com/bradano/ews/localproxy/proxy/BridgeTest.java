/*
 * Starts a real proxy for each protocol and communication method, then has the gateway account
 * open a bytestream to it. It checks the two phases of a session: first a device address answered
 * with OK and the version, then raw bytes relayed to a local ServerSocket acting as the device web
 * server, and back again. A second session that sends STOP checks that the proxy answers and then
 * ends that stream.
 */
package com.bradano.ews.localproxy.proxy;

import static com.bradano.ews.localproxy.TestServers.device;
import static com.bradano.ews.localproxy.TestServers.gateway;
import static com.bradano.ews.localproxy.TestServers.proxyInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.xmpp.ProxyType;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.settings.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bytestreams.BytestreamManager;
import org.jivesoftware.smackx.bytestreams.BytestreamSession;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamManager;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The gateway opens a bytestream to a proxy made by the provider, names the device, and the bytes
 * flow both ways until the device closes.
 */
class BridgeTest {

    @ParameterizedTest
    @CsvSource({"IBB, DEFAULT2", "IBB, DEFAULT", "SOCKS5, DEFAULT2", "SOCKS5, DEFAULT"})
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void gatewayReachesDeviceWebServer(ProxyType protocol, DefaultOption method) throws Exception {
        VersionInfo.loadVersion();
        MonitorDcaInfo info = new MonitorDcaInfo("bridge", method.name(), protocol,
                proxyInfo(5222, Collections.emptyList(), null), method);
        DeviceLocalProxy proxy = DeviceLocalProxyFactories.createDeviceLocalProxyProvider().getDeviceLocalProxy(info);
        proxy.start();
        XMPPTCPConnection gateway = gateway(info.getKey());
        try (ServerSocket server = new ServerSocket(0)) {
            FutureTask<String> device = device(server, "HTTP/1.0 200 OK\r\n\r\nhello");
            BytestreamManager manager = protocol == ProxyType.IBB
                    ? InBandBytestreamManager.getByteStreamManager(gateway)
                    : Socks5BytestreamManager.getBytestreamManager(gateway);
            // The proxy's full JID is the proxy account with the MonitorDcaInfo key as its
            // resource.
            Jid proxyJid = JidCreate.from("proxy@localhost/" + info.getKey());
            BytestreamSession session = manager.establishSession(proxyJid);
            InputStream in = session.getInputStream();
            OutputStream out = session.getOutputStream();

            // The first message is the device's host:port; its reply is read before any HTTP bytes
            // are sent, so the relay phase starts only after the device socket exists.
            out.write(("127.0.0.1:" + server.getLocalPort()).getBytes());
            out.flush();
            byte[] reply = new byte[100];
            assertEquals("OK;version=1.0.0", new String(reply, 0, in.read(reply)));

            out.write("GET / HTTP/1.0\r\n\r\n".getBytes());
            out.flush();
            // The device task returns the bytes it read, which shows the request crossed the
            // bridge unchanged; the 30-second wait bounds a stalled relay.
            assertEquals("GET / HTTP/1.0\r\n\r\n", device.get(30, TimeUnit.SECONDS));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // transferTo returns only at end of stream, so this also checks that the device
            // closing its socket ends the bytestream.
            in.transferTo(response);
            assertEquals("HTTP/1.0 200 OK\r\n\r\nhello", response.toString());

            // STOP is answered, and then the proxy ends the stream.
            BytestreamSession stopped = manager.establishSession(proxyJid);
            stopped.getOutputStream().write("STOP".getBytes());
            stopped.getOutputStream().flush();
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            // transferTo collects everything up to end of stream, so the exact match also shows
            // that nothing follows STOP OK.
            stopped.getInputStream().transferTo(replies);
            assertEquals("STOP OK", replies.toString());
        } finally {
            gateway.disconnect();
            // Both calls run in finally, so a failed assertion still leaves no proxy or gateway
            // logged in for later tests.
            proxy.stop();
        }
    }
}
