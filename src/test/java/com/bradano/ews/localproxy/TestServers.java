package com.bradano.ews.localproxy;

import com.bradano.ews.localproxy.connection.ProxyConnectionInfo;
import com.bradano.ews.localproxy.settings.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.derby.drda.NetworkServerControl;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The real servers the tests use: a Derby network server started here, the prosody that .ci/run
 * starts on 127.0.0.1:5222 with the accounts proxy and client-ewsgateway (password "secret"), and
 * a device web server played by a local ServerSocket.
 */
public final class TestServers {

    public static final String DOMAIN = "localhost";
    public static final String PASSWORD = "secret";

    private static NetworkServerControl derby;

    /**
     * The proxy's own XMPP account, as the DCA rows name it. The host is a name, as Smack needs it
     * through an HTTP or SOCKS proxy.
     */
    public static ProxyConnectionInfo proxyInfo(int port, List<Integer> backupPorts, ProxyInfo proxy) {
        return new ProxyConnectionInfo("proxy", PASSWORD, DOMAIN, DOMAIN, port, 20000, 100, false,
                SecurityMode.ifpossible, "client@" + DOMAIN, backupPorts, proxy);
    }

    public static XMPPTCPConnection login(String user, String resource) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5222).setXmppDomain(DOMAIN)
                .setSecurityMode(SecurityMode.disabled).build());
        connection.connect().login(user, PASSWORD, Resourcepart.from(resource));
        return connection;
    }

    /** The gateway, whose resource must be the key of the proxy it talks to. */
    public static XMPPTCPConnection gateway(String key) throws Exception {
        return login("client-ewsgateway", key);
    }

    public static boolean online(XMPPConnection from, String fullJid) throws Exception {
        try {
            ServiceDiscoveryManager.getInstanceFor(from).discoverInfo(JidCreate.from(fullJid));
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            return false;
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static boolean await(Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** Answers one request with the reply and closes; the task gives the request it read. */
    public static FutureTask<String> device(ServerSocket server, String reply) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (Socket socket = server.accept()) {
                byte[] request = new byte[100];
                int read = socket.getInputStream().read(request);
                socket.getOutputStream().write(reply.getBytes());
                return new String(request, 0, read);
            }
        });
        new Thread(task).start();
        return task;
    }

    /** A port that nothing listens on. */
    public static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts Derby on the port the test settings name, once per JVM. */
    public static synchronized void startDerby() throws Exception {
        if (derby == null) {
            System.setProperty("derby.system.home", System.getProperty("java.io.tmpdir"));
            derby = new NetworkServerControl(InetAddress.getByName("localhost"),
                    Settings.getInt("database.port.number", 0));
            derby.start(null);
            for (int i = 0; i < 50; i++) {
                try {
                    derby.ping();
                    return;
                } catch (Exception e) {
                    Thread.sleep(200);
                }
            }
        }
    }

    /** Creates WEBINF afresh from the shipped schema, as user EMBEDDED, and inserts name/value rows. */
    public static void writeRows(String... namesAndValues) throws Exception {
        startDerby();
        String url = "jdbc:derby://localhost:" + Settings.getInt("database.port.number", 0) + "/"
                + System.getProperty("java.io.tmpdir") + "/" + Settings.getString("database.name", "db")
                + ";create=true";
        try (Connection connection = DriverManager.getConnection(url, "EMBEDDED", "EMBEDDED");
             Statement statement = connection.createStatement()) {
            try {
                statement.execute("DROP TABLE WEBINF");
            } catch (SQLException e) {
                // first run: no table yet
            }
            String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/webinf.sql")));
            statement.execute(schema.replaceAll("--.*", "").trim().replaceAll(";$", ""));
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO WEBINF VALUES (?, ?)")) {
                for (int i = 0; i < namesAndValues.length; i += 2) {
                    insert.setString(1, namesAndValues[i]);
                    insert.setString(2, namesAndValues[i + 1]);
                    insert.executeUpdate();
                }
            }
        }
    }

    /** The rows a working proxy needs, with the run flag given. */
    public static void writeProxyRows(String runEnabled, String... more) throws Exception {
        String[] base = {"x_im_port", "5222,5223", "x_im_server", DOMAIN, "x_alt_im_server", "127.0.0.1",
                "x_contract_number", "proxy", "x_im_password", PASSWORD, "x_im_datadest", "client",
                "ewsproxy_run_enabled", runEnabled};
        String[] rows = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, rows, base.length, more.length);
        writeRows(rows);
    }

    private TestServers() {
    }
}
