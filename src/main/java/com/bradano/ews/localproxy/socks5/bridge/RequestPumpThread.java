/*
 * Copies bytes from an input stream to an output stream on its own thread until end of stream,
 * flushing after each chunk. When it stops it reports the end to the session manager. The buffer
 * comes from the creator and is overwritten on every read. In this package the buffered handler
 * feeds it the xmpp input and the device web server output, and joins it after closing the xmpp
 * session.
 */
package com.bradano.ews.localproxy.socks5.bridge;

import com.bradano.ews.common.codec.HexUtil;
import com.bradano.ews.localproxy.session.XmppSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class RequestPumpThread extends Thread {

    private InputStream inputStream;
    private byte[] buffer;
    private OutputStream outputStream;
    private XmppSessionManager sessionManager;

    RequestPumpThread(InputStream inputStream, byte[] buffer, OutputStream outputStream, XmppSessionManager sessionManager) {
        this.inputStream = inputStream;
        this.buffer = buffer;
        this.outputStream = outputStream;
        this.sessionManager = sessionManager;
    }

    @Override
    public final void run() {
        try {
            DirectSocks5ListenerFactory.logger.info("Request Process: Begin");
            DirectSocks5ListenerFactory.logger.debug("Reading initial xmpp session request data ...");
            // The first read is not guarded like the later ones, so a failure here goes to the
            // outer catch and is logged as an error.
            int bytesReadRequest = this.inputStream.read(this.buffer);
            DirectSocks5ListenerFactory.logger.debug("bytesReadRequest: " + bytesReadRequest);
            int receivedRequestData = 0;
            while (bytesReadRequest != -1) {
                String requestData = HexUtil.toHex(buffer, bytesReadRequest);
                DirectSocks5ListenerFactory.logger.debug("requestData: " + requestData);
                receivedRequestData += bytesReadRequest;
                DirectSocks5ListenerFactory.logger.debug("Writing xmpp session request data to device web server ...");
                this.outputStream.write(buffer, 0, bytesReadRequest);
                this.outputStream.flush();
                DirectSocks5ListenerFactory.logger.debug("Reading xmpp session request data ...");

                try {
                    // A failed later read, such as when the handler closes the xmpp session, is
                    // treated as end of stream and logged as a warning instead of an error.
                    bytesReadRequest = this.inputStream.read(this.buffer, 0, this.buffer.length);
                }
                catch (IOException e) {
                    DirectSocks5ListenerFactory.logger.warn("Session closed: " + e.getMessage());
                    bytesReadRequest = -1;
                }

                DirectSocks5ListenerFactory.logger.info("bytesReadRequest: " + bytesReadRequest);
            }
            DirectSocks5ListenerFactory.logger.info("receivedRequestData: " + receivedRequestData);
            DirectSocks5ListenerFactory.logger.info("Request Process: End");
        }
        catch (RuntimeException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (IOException e) {
            DirectSocks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        finally {
            DirectSocks5ListenerFactory.logger.debug("Finally request");
            // Runs on every exit, normal or failed, balancing the onSessionOpened that the handler
            // called before starting this thread.
            this.sessionManager.onSessionClosed();
        }
    }
}
