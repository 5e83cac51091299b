/*
 * Drives XmppSessionManager.negotiate with scripted gateway messages and real local sockets. It
 * checks which message opens a device socket, what the manager writes back to the gateway, and how
 * the INIT timeouts decide isTimedOut. As these tests expect, negotiate returns a pair: the opened
 * socket or null, and a flag that is TRUE when STOP ended the exchange.
 */
package com.bradano.ews.localproxy.session;

import static com.bradano.ews.localproxy.TestServers.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.settings.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmppSessionManagerTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh manager and an
     * empty reply buffer.
     */
    private final XmppSessionManager manager = new XmppSessionManager();
    private final ByteArrayOutputStream toGateway = new ByteArrayOutputStream();

    @BeforeAll
    static void loadVersion() {
        VersionInfo.loadVersion();
    }

    /** The gateway's messages, one per read, as a bytestream delivers them. */
    private static InputStream gateway(String... messages) {
        // SequenceInputStream reads from only one underlying stream per read call, so a read never
        // spans two messages and returns one whole command, like separate bytestream packets.
        return new SequenceInputStream(Collections.enumeration(Arrays.stream(messages)
                .map(m -> (InputStream) new ByteArrayInputStream(m.getBytes())).toList()));
    }

    private Pair negotiate(String... messages) {
        return manager.negotiate(gateway(messages), toGateway);
    }

    @Test
    void deviceAddressOpensSocketAndRepliesOkWithVersion() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            Pair pair = negotiate("127.0.0.1:" + device.getLocalPort());
            try (Socket socket = (Socket) pair.getFirst()) {
                assertTrue(socket.isConnected());
                // The remote port matches the listener, so the connection went to the named
                // address; connect succeeds through the backlog even though the server never calls
                // accept.
                assertEquals(device.getLocalPort(), socket.getPort());
            }
            // FALSE because the exchange ended with a socket, not with STOP.
            assertEquals(Boolean.FALSE, pair.getSecond());
            assertEquals("OK;version=1.0.0", toGateway.toString());
        }
    }

    @Test
    void unreachableDeviceRepliesErrorAndWaitsForNextAddress() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            // The first address is a closed port, so the connection fails; the manager is expected
            // to reply with an error, keep reading, and succeed on the second address.
            Pair pair = negotiate("127.0.0.1:" + closedPort(), "127.0.0.1:" + device.getLocalPort());
            try (Socket socket = (Socket) pair.getFirst()) {
                assertEquals(device.getLocalPort(), socket.getPort());
            }
            String replies = toGateway.toString();
            // Both replies land in one buffer with no separator, so the error text comes first and
            // the OK reply last.
            assertTrue(replies.startsWith("EWS connection error: "), replies);
            assertTrue(replies.endsWith("OK;version=1.0.0"), replies);
        }
    }

    @Test
    void initThenStopSetsTimeoutsAndOpensNoSocket() {
        assertFalse(manager.isTimedOut());
        Pair pair = negotiate("INIT;xmppConnectionTimeout=0;xmppConnectionFixedTimeout=0", "STOP");
        assertNull(pair.getFirst());
        assertEquals(Boolean.TRUE, pair.getSecond());
        // The replies are concatenated as written: INIT OK, then STOP OK.
        assertEquals("INIT OKSTOP OK", toGateway.toString());
        assertTrue(manager.isTimedOut());
    }

    @Test
    void ipAddressPortCommandOpensSocket() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            Pair pair = negotiate("IP_ADDRESS_PORT 127.0.0.1:" + device.getLocalPort());
            try (Socket socket = (Socket) pair.getFirst()) {
                assertEquals(device.getLocalPort(), socket.getPort());
            }
            // The IP_ADDRESS_PORT form opens the socket without writing any reply, unlike the bare
            // address form.
            assertEquals("", toGateway.toString());
        }
    }

    @Test
    void malformedAddressOrClosedStreamEndsWithoutSocket() {
        // An address without a port, and a stream that ends at once, are both expected to give no
        // socket rather than an exception.
        assertNull(negotiate("IP_ADDRESS_PORT 127.0.0.1").getFirst());
        assertNull(negotiate().getFirst());
    }

    @Test
    void failedReplyToGatewayClosesDeviceSocket() throws Exception {
        OutputStream closedGateway = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("gateway gone");
            }
        };
        try (ServerSocket device = new ServerSocket(0)) {
            // The device connection is made before the reply fails, so the IOException must reach
            // the caller and the manager must not keep that socket.
            assertThrows(IOException.class,
                    () -> manager.negotiate(gateway("127.0.0.1:" + device.getLocalPort()), closedGateway));
            try (Socket accepted = device.accept()) {
                accepted.setSoTimeout(5000);
                // Reading -1 on the accepted end shows the manager closed its side; the 5-second
                // read timeout keeps a socket left open from hanging the test.
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    @Test
    void idleTimeoutWaitsForActiveSessionsButFixedTimeoutDoesNot() {
        // With an idle timeout of 0 and a fixed timeout of 60, an open session holds the timeout
        // off, and closing the session makes the manager time out at once.
        negotiate("INIT;xmppConnectionTimeout=0;xmppConnectionFixedTimeout=60", "STOP");
        manager.onSessionOpened();
        assertFalse(manager.isTimedOut());
        manager.onSessionClosed();
        assertTrue(manager.isTimedOut());

        // With a fixed timeout of 0, the manager counts as timed out even while a session is open;
        // this second INIT on the same manager is expected to replace the first one's values.
        negotiate("INIT;xmppConnectionTimeout=60;xmppConnectionFixedTimeout=0", "STOP");
        manager.onSessionOpened();
        assertTrue(manager.isTimedOut());
    }
}
