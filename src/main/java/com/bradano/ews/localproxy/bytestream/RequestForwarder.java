/*
 * Copies bytes from the XMPP session input stream to the local socket output on its own thread
 * until end of stream or a read failure. It reports the session's end to the manager for every
 * outcome, including exceptions.
 */
package com.bradano.ews.localproxy.bytestream;

import com.bradano.ews.common.codec.HexUtil;
import com.bradano.ews.localproxy.session.XmppSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class RequestForwarder extends Thread {

    /**
     * All four references are supplied by the handler. The buffer is used only by this thread once
     * it is handed over.
     */
    private InputStream sessionInputStream;
    private byte[] bufferRequest;
    private OutputStream socketOutputStream;
    private XmppSessionManager sessionManager;

    RequestForwarder(
            final InputStream sessionInputStream,
            final byte[] bufferRequest, 
            final OutputStream socketOutputStream, 
            final XmppSessionManager xmppSessionManager) {
        super();
        this.sessionInputStream = sessionInputStream;
        this.bufferRequest = bufferRequest;
        this.socketOutputStream = socketOutputStream;
        this.sessionManager = xmppSessionManager;
    }

    /**
     * The loop reads up to the buffer length, writes exactly the bytes read, and flushes.
     */
    @Override
    public final void run() {

        try {

            DirectBytestreamListenerFactory.logger.info("Request Process: Begin");

            int bytesReadRequest = -1;

            DirectBytestreamListenerFactory.logger.info("Reading initial xmpp session request data ...");

            // This first read is not guarded locally, so an IOException here goes to the outer
            // catch, skips the loop, and still reaches the finally block.
            bytesReadRequest = sessionInputStream.read(bufferRequest);
            DirectBytestreamListenerFactory.logger.info("bytesReadRequest: " + bytesReadRequest);

            int dataRead = 0;

            while (bytesReadRequest != -1) {

                final String dataReq = HexUtil.toHex(bufferRequest, bytesReadRequest);
                DirectBytestreamListenerFactory.logger.debug("requestData: {}", dataReq);

                // Counts bytes forwarded to the socket; for example, chunks of 512 and 88 bytes
                // give 600.
                dataRead += bytesReadRequest;

                DirectBytestreamListenerFactory.logger.debug("Writing xmpp session request data to device web server ...");
                // A write failure is not caught in the loop. It ends the thread through the outer
                // IOException handler.
                socketOutputStream.write(bufferRequest, 0, bytesReadRequest);
                socketOutputStream.flush();
                
                

                DirectBytestreamListenerFactory.logger.debug("Reading xmpp session request data ...");
                // A read failure inside the loop is logged and treated as end of stream, so the
                // loop exits normally and the byte total is still logged.
                try {
                    bytesReadRequest = sessionInputStream.read(bufferRequest, 0, bufferRequest.length);
                } catch (IOException e) {
                    DirectBytestreamListenerFactory.logger.error(e.getMessage(), e);
                    bytesReadRequest = -1;
                }
                DirectBytestreamListenerFactory.logger.info("bytesReadRequest: " + bytesReadRequest);

            }

            DirectBytestreamListenerFactory.logger.debug("receivedRequestData: " + dataRead);
            DirectBytestreamListenerFactory.logger.info("Request Process: End");

        } catch (final RuntimeException e1) {

            DirectBytestreamListenerFactory.logger.error(e1.getMessage(), e1);
        }
        catch (final IOException e2) {

            DirectBytestreamListenerFactory.logger.error(e2.getMessage(), e2);
        } 
        catch (final Exception e) {

            DirectBytestreamListenerFactory.logger.error(e.getMessage(), e);
        } 
        finally {

            DirectBytestreamListenerFactory.logger.debug("Finally request");
            // This runs on every path, balancing the onSessionOpened call the handler makes before
            // starting this thread.
            sessionManager.onSessionClosed();
            
        }
    }
}
