/*
 * Writes WEBINF rows into the Derby test database and reads them back through DcaInfoCollector. It
 * checks how one set of rows becomes one MonitorDcaInfo per protocol, how the proxy type and
 * credentials are parsed, and that too few fields end in an exception. Each call to writeProxyRows
 * drops and recreates the table, so every case starts from only its own rows.
 */
package com.bradano.ews.localproxy.data.dca.db;

import static com.bradano.ews.localproxy.TestServers.writeProxyRows;
import static com.bradano.ews.localproxy.TestServers.writeRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.common.xmpp.ProxyType;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.connection.ProxyConnectionInfo;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.junit.jupiter.api.Test;

class DcaInfoCollectorTest {

    @SuppressWarnings("unchecked")
    private static List<MonitorDcaInfo> read() {
        // A first element of TRUE marks a successful read, and the second element holds the list
        // of parsed entries.
        Pair pair = new DcaInfoCollector().getDcaInfo();
        assertEquals(Boolean.TRUE, pair.getFirst());
        return (List<MonitorDcaInfo>) pair.getSecond();
    }

    @Test
    void rowsGiveOneProxyPerProtocol() throws Exception {
        writeProxyRows("y", "x!x_proxyType", "http", "x!xhost", "localhost", "x!xport", "8888",
                "x!xpuser", "bob", "x!xppass", "pw");
        List<MonitorDcaInfo> infos = read();

        // One set of rows yields two entries: the first keyed proxy/proxy-IBB, the second using
        // SOCKS5 with communication method DEFAULT2.
        assertEquals(2, infos.size());
        assertEquals("proxy/proxy-IBB", infos.get(0).getKey());
        assertEquals(ProxyType.SOCKS5, infos.get(1).getXmppProtocol());
        assertEquals(DefaultOption.DEFAULT2, infos.get(1).getCommunicationMethod());
        ProxyConnectionInfo info = infos.get(0).getProxyInfo();
        assertEquals(5222, info.getPort());
        assertEquals(Arrays.asList(5223), info.getAlternatePorts());
        assertEquals("127.0.0.1", info.getHost());
        assertEquals("localhost", info.getDomain());
        assertEquals("client@localhost", info.getClientUser());
        ProxyInfo proxy = info.getProxyInfo();
        assertEquals(ProxyInfo.ProxyType.HTTP, proxy.getProxyType());
        assertEquals("localhost", proxy.getProxyAddress());
        assertEquals(8888, proxy.getProxyPort());
        assertEquals("bob", proxy.getProxyUsername());
        assertEquals("pw", proxy.getProxyPassword());
    }

    @Test
    void proxyTypeIsChosenByFirstLetterAndBlankUserDropsPassword() throws Exception {
        // Each case pairs an x!x_proxyType value with the expected Smack proxy type, where null
        // means no proxy: "4" gives SOCKS4 and "5" gives SOCKS5, while "socks5" and a blank give
        // none.
        String[][] cases = {{"4", "SOCKS4"}, {"socks5", null}, {"5", "SOCKS5"}, {" ", null}};
        for (String[] c : cases) {
            writeProxyRows("Y", "x!x_proxyType", c[0], "x!xhost", "localhost", "x!xport", "1080",
                    "x!xpuser", " ", "x!xppass", "pw");
            ProxyInfo proxy = read().get(0).getProxyInfo().getProxyInfo();
            if (c[1] == null) {
                assertNull(proxy, c[0]);
            } else {
                assertEquals(c[1], proxy.getProxyType().name());
                // A blank x!xpuser is expected to drop the password as well, even though x!xppass
                // is set.
                assertNull(proxy.getProxyUsername());
                assertNull(proxy.getProxyPassword());
            }
        }
    }

    @Test
    void fewerThanSixFieldsFailAfterRetries() throws Exception {
        // Only three fields are present, so the collector is expected to end in
        // ProxyConfigException rather than return a failed pair.
        writeRows("x_im_port", "5222", "x_im_server", "localhost", "ewsproxy_run_enabled", "Y");
        assertThrows(ProxyConfigException.class, () -> new DcaInfoCollector().getDcaInfo());
    }
}
