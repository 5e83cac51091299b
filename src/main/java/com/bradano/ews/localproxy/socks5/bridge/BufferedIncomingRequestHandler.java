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

/**
 * Copies device-to-XMPP traffic on the calling thread. XMPP-to-device traffic goes through a new
 * RequestPumpThread.
 */
final class BufferedIncomingRequestHandler extends Socks5BytestreamListener {

    public final void incomingBytestreamRequest(
            Socks5BytestreamRequest request) {
        TracingSocks5ProxyFactory.logger.info("incomingBytestreamRequest: Begin");

        Socket deviceWebServerSocket = null;
        Boolean initReceived = false;
        Socks5BytestreamSession xmppSession = null;

        XmppSessionManager sessionManager = SessionManagerHolder.getInstance();

        int bytesReadResponse;
        // Each direction needs its own buffer because both run at once. After start, requestBuffer
        // belongs to the pump thread. Each request allocates 2 × 65535 = 131070 bytes.
        byte[] requestBuffer = new byte[65535];
        byte[] responseBuffer = new byte[65535];

        try {
            xmppSession = request.accept();
            final InputStream xmppIn = xmppSession.getInputStream();
            final OutputStream xmppOut = xmppSession.getOutputStream();

            Pair<Socket, Boolean> pair = sessionManager.negotiate(xmppIn, xmppOut);
            deviceWebServerSocket = pair.getFirst();
            initReceived = pair.getSecond();

            if (deviceWebServerSocket != null && !initReceived) {
                // The matching onSessionClosed is called from the pump thread's finally, so it
                // runs however the request direction ends.
                sessionManager.onSessionOpened();
                final InputStream deviceWebServerIn = deviceWebServerSocket.getInputStream();
                final OutputStream deviceWebServerOut = deviceWebServerSocket.getOutputStream();
                // Advance Reading Data from XMPP into Local Web Server Socket
                Thread requestPumpThread = new RequestPumpThread(this, xmppIn, requestBuffer, deviceWebServerOut, sessionManager);
                // Started before the response loop so both directions flow at the same time.
                requestPumpThread.start();
                TracingSocks5ProxyFactory.logger.info("Response Process: Begin");

                TracingSocks5ProxyFactory.logger.debug("Reading initial device webserver response ...");
                // With a length above zero, read blocks and returns either -1 or 1 to 65535 bytes,
                // never 0.
                bytesReadResponse = deviceWebServerIn.read(responseBuffer, 0, 65535);
                TracingSocks5ProxyFactory.logger.info("bytesReadResponse: " + bytesReadResponse);
                int receivedResponseData = 0;
                // Ends only at end of stream from the device web server. An IOException leaves the
                // loop through the catch.
                while (bytesReadResponse != -1) {
                    receivedResponseData += bytesReadResponse;
                    String responseData = HexUtil.toHex(responseBuffer, bytesReadResponse);
                    TracingSocks5ProxyFactory.logger.debug("responseData: " + responseData);
                    TracingSocks5ProxyFactory.logger.debug("Writing device webserver response to xmpp session ...");
                    // Each chunk is flushed so the XMPP peer gets it right away instead of when a
                    // buffer fills.
                    xmppOut.write(responseBuffer, 0, bytesReadResponse);
                    xmppOut.flush();
                    TracingSocks5ProxyFactory.logger.debug("Reading device webserver response data ...");
                    bytesReadResponse = deviceWebServerIn.read(responseBuffer, 0, 65535);
                    TracingSocks5ProxyFactory.logger.info("bytesReadResponse: " + bytesReadResponse);
                }
                TracingSocks5ProxyFactory.logger.info("receivedResponseData: " + receivedResponseData);
                TracingSocks5ProxyFactory.logger.info("Response Process: End");
                TracingSocks5ProxyFactory.logger.debug("Closing xmpp session: {}", xmppSession);
                xmppOut.flush();
                // Closing the session ends xmppIn for the pump thread. It treats a read failure as
                // end of stream, which lets join return.
                xmppSession.close();
                TracingSocks5ProxyFactory.logger.debug("XMPP session closed.");
                TracingSocks5ProxyFactory.logger.info("Waiting for request process to finish ...");
                // Reached only on the normal path. After an exception the pump thread is left
                // running.
                requestPumpThread.join();
                TracingSocks5ProxyFactory.logger.info("Request process finished.");
            }
        }
        catch (RuntimeException e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (XMPPException.XMPPErrorException e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (SmackException.NotConnectedException e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.CouldNotConnectToAnyProvidedSocks5Host e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (IOException e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.NoSocks5StreamHostsProvided e ) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        }
        catch (InterruptedException e) {
            TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
        } finally {
            TracingSocks5ProxyFactory.logger.debug("Finally response");
            // The device socket is closed before the XMPP session.
            if (deviceWebServerSocket != null) {
                try {
                    TracingSocks5ProxyFactory.logger.debug("Closing socket: {}", deviceWebServerSocket);
                    deviceWebServerSocket.close();
                    TracingSocks5ProxyFactory.logger.debug("Socket closed.");
                }
                catch (IOException e) {
                    TracingSocks5ProxyFactory.logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }

            // Closes the session again on the normal path, and closes it for the first time after
            // errors or when nothing was bridged. Failures are only logged.
            if (xmppSession != null) {
                try {
                    TracingSocks5ProxyFactory.logger.info("Closing xmpp session: {}", xmppSession.toString());
                    xmppSession.close();
                    TracingSocks5ProxyFactory.logger.info("XMPP session closed.");
                }
                catch (RuntimeException e) {
                    TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
                }
                catch (IOException e) {
                    TracingSocks5ProxyFactory.logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
