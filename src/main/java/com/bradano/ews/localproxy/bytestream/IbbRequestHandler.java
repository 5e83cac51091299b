/*
 * Bridges an accepted in-band XMPP bytestream to a local socket that the session manager returns,
 * copying bytes both ways on two threads. This listener thread copies socket-to-session data,
 * while a RequestForwarder thread copies session-to-socket data using its own buffer. Once the
 * socket reaches end of stream, the handler flushes and closes the session and joins the
 * forwarder. The finally block then closes the socket and the session. Every caught exception is
 * logged and not rethrown.
 */
package com.bradano.ews.localproxy.bytestream;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.common.codec.HexUtil;
import com.bradano.ews.localproxy.session.SessionManagerHolder;
import com.bradano.ews.localproxy.session.XmppSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamListener;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamRequest;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamSession;

/**
 * Accepts every incoming in-band bytestream, lets the session manager open a local socket, and
 * relays traffic both ways until the socket reaches end of stream.
 */
final class IbbRequestHandler extends InBandBytestreamListener {

    /**
     * Instantiates a new incoming IBB bytestream request listener.
     */
    IbbRequestHandler() {
    }

    /**
     * Runs once per incoming request, on the thread that delivers it. It returns only after both
     * copy directions have finished or an exception has been logged.
     */
    @Override
    public final void incomingBytestreamRequest(final InBandBytestreamRequest ibbBytestreamReq) {

        // Both start as null so the finally block closes only what was actually opened, even if
        // accept or negotiate throws.
        InBandBytestreamSession inBandSession = null;
        Socket socket = null;

        final XmppSessionManager sessionManager = SessionManagerHolder.getInstance();

        DirectBytestreamListenerFactory.logger.info("incomingBytestreamRequest: Begin");

        // There are two separate 65535-byte buffers because the forwarder thread fills
        // bufferRequest while this thread fills bufferResponse at the same time. The handler does
        // not touch bufferRequest after handing it over.
        final byte[] bufferRequest = new byte[65535];
        final byte[] bufferResponse = new byte[65535];

        // This is taken from bufferRequest but also bounds reads into bufferResponse, which works
        // only because both arrays have the same length of 65535.
        final int bufferSize = bufferRequest.length;

        try {

            inBandSession = ibbBytestreamReq.accept(); // Throws InterruptedException, SmackException.NotConnectedException

            final InputStream sessionInputStream = inBandSession.getInputStream();
            final OutputStream sessionOutputStream = inBandSession.getOutputStream();

            // The session's own streams are handed to the session manager. Its pair supplies the
            // socket to relay through and a flag used in the check below.
            final Pair<Socket, Boolean> pair = sessionManager.negotiate(sessionInputStream, sessionOutputStream);

            socket = pair.getFirst();

            // If this Boolean is null and the socket is not, unboxing in the check below throws
            // NullPointerException, which the RuntimeException handler logs.
            final Boolean initReceived = pair.getSecond();

            DirectBytestreamListenerFactory.logger.debug("sessionInputStream: {}", sessionInputStream);
            DirectBytestreamListenerFactory.logger.debug("sessionOutputStream: {}", sessionOutputStream);

            // A null socket or a received INIT skips relaying, but a non-null socket is still
            // closed in finally. onSessionOpened is reached only here, and the forwarder's finally
            // pairs it with onSessionClosed.
            if (!(null == socket || initReceived)) {

                sessionManager.onSessionOpened();

                final InputStream socketInputStream = socket.getInputStream();
                final OutputStream socketOutputStream = socket.getOutputStream();

                // start request process in a new thread
                final Thread forwarder =
                        new RequestForwarder(sessionInputStream, bufferRequest, socketOutputStream, sessionManager);
                // From here the forwarder handles the session-to-socket direction on its own
                // thread, while the loop below handles socket-to-session.
                forwarder.start();

                DirectBytestreamListenerFactory.logger.info("Response Process: Begin");

                int bytesReadResponse = -1;

                DirectBytestreamListenerFactory.logger.info("Reading initial device webserver response ...");
                // This blocks until the socket delivers data, reaches end of stream (-1), or
                // fails. With a length of 65535, a read never returns 0.
                bytesReadResponse = socketInputStream.read(bufferResponse, 0, bufferSize);
                DirectBytestreamListenerFactory.logger.info("bytesReadResponse: " + bytesReadResponse);

                int bytesSend = 0;

                // The loop ends only on -1. An IOException from a read or write jumps to the catch
                // below instead, skipping the close and join, but the finally block still closes
                // both ends.
                while ((bytesReadResponse != -1)) {

                    // Running total of bytes sent to the session; for example, reads of 1200 and
                    // 300 bytes give 1500.
                    bytesSend += bytesReadResponse;

                    // Only the first bytesReadResponse bytes are formatted, because the rest of
                    // the buffer may hold data from earlier reads.
                    final String dataResp = HexUtil.toHex(bufferResponse, bytesReadResponse);
                    DirectBytestreamListenerFactory.logger.debug("responseData: {}", dataResp);


                    DirectBytestreamListenerFactory.logger.info("Writing device webserver response to xmpp session ...");
                    sessionOutputStream.write(bufferResponse, 0, bytesReadResponse);
                    // Flushing after every chunk pushes each piece to the session as soon as it is
                    // read from the socket.
                    sessionOutputStream.flush();

                    DirectBytestreamListenerFactory.logger.info("Reading device webserver response data ...");
                    bytesReadResponse = socketInputStream.read(bufferResponse, 0, bufferSize);
                    DirectBytestreamListenerFactory.logger.info("bytesReadResponse: " + bytesReadResponse);
                }

                DirectBytestreamListenerFactory.logger.debug("receivedResponseData: " + bytesSend);
                DirectBytestreamListenerFactory.logger.info("Response Process: End");

                DirectBytestreamListenerFactory.logger.info("Closing xmpp session: {}", inBandSession.toString());
                sessionOutputStream.flush();
                // The session is closed before waiting on the forwarder. The finally block calls
                // close on it again and logs any failure from that second call.
                inBandSession.close();
                DirectBytestreamListenerFactory.logger.info("XMPP session closed.");

                DirectBytestreamListenerFactory.logger.info("Waiting for request process to finish ...");
                // This waits until the forwarder has finished its loop and called onSessionClosed.
                // An interrupt here is caught by the InterruptedException handler.
                forwarder.join();
                DirectBytestreamListenerFactory.logger.info("Response process finished.");

            }

        } catch (final RuntimeException e1) {

            DirectBytestreamListenerFactory.logger.error(e1.getMessage(), e1);

        }
        catch (final SmackException.NotConnectedException e2) {

            DirectBytestreamListenerFactory.logger.error(e2.getMessage(), e2);
        }

        catch (final UnsupportedEncodingException e3) {

            DirectBytestreamListenerFactory.logger.error(e3.getMessage(), e3);
        }
        catch (final IOException e4) {

            DirectBytestreamListenerFactory.logger.error(e4.getMessage(), e4);
        }
        catch (final InterruptedException e5) {

            DirectBytestreamListenerFactory.logger.error(e5.getMessage(), e5);
        }
        finally {

            DirectBytestreamListenerFactory.logger.debug("Finally response");

            // This runs whenever negotiate returned a socket, including when the INIT flag skipped
            // relaying.
            if (socket != null) {

                try {

                    DirectBytestreamListenerFactory.logger.info("Closing socket: {}", socket);
                    socket.close();
                    DirectBytestreamListenerFactory.logger.debug("Socket closed.");
                }
                catch (final IOException e) {

                    DirectBytestreamListenerFactory.logger.error(e.getMessage(), e);
                }

            }

            if (inBandSession != null) {

                try {

                    DirectBytestreamListenerFactory.logger.info("Closing xmpp session: {}", inBandSession.toString());
                    inBandSession.close();
                    DirectBytestreamListenerFactory.logger.info("XMPP session closed.");
                }
                catch (final RuntimeException e) {

                    DirectBytestreamListenerFactory.logger.error(e.getMessage(), e);
                }
                catch (final IOException e) {

                    DirectBytestreamListenerFactory.logger.error(e.getMessage(), e);
                }

            }

        }

    }

}
