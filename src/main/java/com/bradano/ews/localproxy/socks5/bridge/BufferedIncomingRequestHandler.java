/*
 * Bridges one accepted SOCKS5 bytestream to a device web server socket using a plain thread and
 * two fixed buffers. The session manager's negotiate runs first on the xmpp streams and returns a
 * socket and an init flag. Only a non-null socket with the flag false is bridged. In that case a
 * RequestPumpThread copies xmpp input to the socket while this method copies the socket's output
 * back to the xmpp session. onSessionOpened is called here, and the matching onSessionClosed comes
 * from the pump thread's finally. Caught exceptions are only logged, and finally closes the socket
 * and the session.
 */
package com.bradano.ews.localproxy.socks5.bridge;

import com.bradano.ews.common.codec.HexUtil;
import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.session.SessionManagerHolder;
import com.bradano.ews.localproxy.session.XmppSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamListener;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamRequest;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamSession;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Exception;

final class BufferedIncomingRequestHandler extends Socks5BytestreamListener {

    /**
     * Runs the response direction on the thread that called this method. It returns only after the
     * web server ends its output and the pump thread has been joined, or after a caught failure.
     */
    public final void incomingBytestreamRequest(
            Socks5BytestreamRequest request) {
        DirectSocks5ListenerFactory.logger.info("incomingBytestreamRequest: Begin");

        Socket deviceWebServerSocket = null;
        Boolean initReceived = false;
        Socks5BytestreamSession xmppSession = null;

        XmppSessionManager sessionManager = SessionManagerHolder.getInstance();

        int bytesReadResponse;
        // Two separate 65535-byte buffers: requestBuffer is handed to the pump thread and used
        // only there, and responseBuffer only by this thread, so the two directions never
        // overwrite each other's data.
        byte[] requestBuffer = new byte[65535];
        byte[] responseBuffer = new byte[65535];

        try {
            xmppSession = request.accept();
            final InputStream xmppIn = xmppSession.getInputStream();
            final OutputStream xmppOut = xmppSession.getOutputStream();

            // Both xmpp streams are given to negotiate before any copying starts, and its pair
            // alone decides whether this request is bridged.
            Pair<Socket, Boolean> pair = sessionManager.negotiate(xmppIn, xmppOut);
            deviceWebServerSocket = pair.getFirst();
            initReceived = pair.getSecond();

            // With a null socket or the init flag true, nothing is copied and finally just closes
            // whatever was opened.
            if (deviceWebServerSocket != null && !initReceived) {
                sessionManager.onSessionOpened();
                final InputStream deviceWebServerIn = deviceWebServerSocket.getInputStream();
                final OutputStream deviceWebServerOut = deviceWebServerSocket.getOutputStream();
                // Advance Reading Data from XMPP into Local Web Server Socket
                Thread requestPumpThread = new RequestPumpThread(xmppIn, requestBuffer, deviceWebServerOut, sessionManager);
                // The pump starts before the first response read, so request bytes can reach the
                // web server while this thread blocks waiting for its reply.
                requestPumpThread.start();
                DirectSocks5ListenerFactory.logger.info("Response Process: Begin");

                DirectSocks5ListenerFactory.logger.debug("Reading initial device webserver response ...");
                // A read with a positive length blocks until at least one byte arrives or returns
                // -1 at end of stream, so the loop never sees a zero-length chunk.
                bytesReadResponse = deviceWebServerIn.read(responseBuffer, 0, 65535);
                DirectSocks5ListenerFactory.logger.info("bytesReadResponse: " + bytesReadResponse);
                // Running total, used only for the log: chunks of 1000 and 500 bytes followed by
                // -1 leave 1500.
                int receivedResponseData = 0;
                while (bytesReadResponse != -1) {
                    receivedResponseData += bytesReadResponse;
                    String responseData = HexUtil.toHex(responseBuffer, bytesReadResponse);
                    DirectSocks5ListenerFactory.logger.debug("responseData: " + responseData);
                    DirectSocks5ListenerFactory.logger.debug("Writing device webserver response to xmpp session ...");
                    // Only the bytes just read are written; the rest of the buffer may still hold
                    // data from an earlier chunk.
                    xmppOut.write(responseBuffer, 0, bytesReadResponse);
                    xmppOut.flush();
                    DirectSocks5ListenerFactory.logger.debug("Reading device webserver response data ...");
                    bytesReadResponse = deviceWebServerIn.read(responseBuffer, 0, 65535);
                    DirectSocks5ListenerFactory.logger.info("bytesReadResponse: " + bytesReadResponse);
                }
                DirectSocks5ListenerFactory.logger.info("receivedResponseData: " + receivedResponseData);
                DirectSocks5ListenerFactory.logger.info("Response Process: End");
                DirectSocks5ListenerFactory.logger.debug("Closing xmpp session: {}", xmppSession);
                xmppOut.flush();
                // Closing the session before join makes the pump's blocked read on xmppIn fail.
                // The pump treats that as end of stream, so join returns instead of waiting for
                // the remote side to close its stream.
                xmppSession.close();
                DirectSocks5ListenerFactory.logger.debug("XMPP session closed.");
                DirectSocks5ListenerFactory.logger.info("Waiting for request process to finish ...");
                requestPumpThread.join();
                DirectSocks5ListenerFactory.logger.info("Request process finished.");
            }
        }
        catch (RuntimeException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (XMPPException.XMPPErrorException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (SmackException.NotConnectedException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.CouldNotConnectToAnyProvidedSocks5Host e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (IOException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.NoSocks5StreamHostsProvided e ) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (InterruptedException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        } finally {
            DirectSocks5ListenerFactory.logger.debug("Finally response");
            // Runs on every path, including the normal one, so the socket is closed even when
            // negotiate or a copy loop failed.
            if (deviceWebServerSocket != null) {
                try {
                    DirectSocks5ListenerFactory.logger.debug("Closing socket: {}", deviceWebServerSocket);
                    deviceWebServerSocket.close();
                    DirectSocks5ListenerFactory.logger.debug("Socket closed.");
                }
                catch (IOException e) {
                    DirectSocks5ListenerFactory.logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }

            // Covers the paths that threw before the session was closed in the try. On the normal
            // path this is a second close.
            if (xmppSession != null) {
                try {
                    DirectSocks5ListenerFactory.logger.info("Closing xmpp session: {}", xmppSession.toString());
                    xmppSession.close();
                    DirectSocks5ListenerFactory.logger.info("XMPP session closed.");
                }
                catch (RuntimeException e) {
                    DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
                }
                catch (IOException e) {
                    DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
