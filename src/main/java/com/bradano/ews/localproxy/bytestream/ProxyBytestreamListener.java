/*
 * Handles one incoming in-band bytestream request. It accepts the session and lets the shared
 * XmppSessionManager negotiate a device socket over the session's streams. When a socket exists
 * and no INIT was seen, it relays bytes both ways between session and socket on two pooled tasks.
 * The manager's active-session count is raised for the relaying span and lowered once, and its
 * idle timeouts need that count to be zero.
 */
package com.bradano.ews.localproxy.bytestream;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.session.SessionManagerHolder;
import com.bradano.ews.localproxy.session.XmppSessionManager;
import com.bradano.ews.localproxy.proxy2.ProxyTask;
import com.bradano.ews.localproxy.proxy2.RequestProxy;
import com.bradano.ews.localproxy.proxy2.ResponseProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamListener;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamRequest;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamSession;

final class ProxyBytestreamListener extends InBandBytestreamListener {

    @Override
    public final void incomingBytestreamRequest(final InBandBytestreamRequest inBandBytestreamRequest) {
        Socket ewsDeviceSocket = null;
        InputStream tcpStreamInput = null;
        OutputStream tcpStreamOutput = null;
        Boolean initReceived = Boolean.FALSE;
        InBandBytestreamSession inBandBytestreamSession = null;
        // Records whether this call still owes the manager an onSessionClosed, so finally can
        // balance the count if relaying throws.
        boolean sessionOpened = false;

        BytestreamListenerFactory.logger.info("incomingBytestreamRequest: Begin");

        XmppSessionManager sessionManager = SessionManagerHolder.getInstance();

        try {
            // Handle the incoming request
            inBandBytestreamSession = inBandBytestreamRequest.accept();

            BytestreamListenerFactory.logger.debug("Session: {}", inBandBytestreamSession);

            tcpStreamInput = inBandBytestreamSession.getInputStream();
            tcpStreamOutput = inBandBytestreamSession.getOutputStream();

            // Blocks on the session's streams until negotiation ends. The socket is null when the
            // stream ended, STOP came, or the IP_ADDRESS_PORT address could not be opened. The
            // flag is true once any INIT was seen.
            Pair<Socket, Boolean> pair = sessionManager.negotiate(tcpStreamInput, tcpStreamOutput);
            ewsDeviceSocket = pair.getFirst();
            initReceived = pair.getSecond();

            // proxy only when a device socket was opened and no INIT message was received
            if (ewsDeviceSocket != null && !initReceived) {
                sessionManager.onSessionOpened();
                sessionOpened = true;
                InputStream deviceInputStream = ewsDeviceSocket.getInputStream();
                OutputStream deviceOutputStream = ewsDeviceSocket.getOutputStream();
                // This is the means for creating proxy tasks
                BytestreamListenerFactory.logger.info("Request and response local proxy processes: Begin");
                // The request task gets the session input and the device output, and the response
                // task gets the device input and the session output, so together they cover both
                // directions.
                ProxyTask proxyRequestTask = new RequestProxy(tcpStreamInput, deviceOutputStream);
                ProxyTask proxyResponseTask = new ResponseProxy(deviceInputStream, tcpStreamOutput);
                CompletionService<String> cs = new ExecutorCompletionService<>(BytestreamListenerFactory.executor);
                List<ProxyTask> proxyTasks = Arrays.asList(proxyRequestTask, proxyResponseTask);
                for (ProxyTask proxyTask : proxyTasks) {
                    cs.submit(proxyTask);
                }
                // Blocks until either task completes. get rethrows that task's failure as
                // ExecutionException, which skips to the catches and leaves cleanup to finally.
                Future<String> firstFinishedThread = cs.take();
                String firstResult = firstFinishedThread.get();
                BytestreamListenerFactory.logger.info("firstResult: " + firstResult + ", thread: " + firstFinishedThread.toString());
                // Cleared before the decrement so finally does not lower the count a second time.
                sessionOpened = false;
                sessionManager.onSessionClosed();
                BytestreamListenerFactory.logger.debug("Closing xmpp session: {}", inBandBytestreamSession);
                tcpStreamOutput.flush();
                try {
                    inBandBytestreamSession.close();
                } catch (Exception e) {
                    BytestreamListenerFactory.logger.warn(e.getMessage());
                }
                BytestreamListenerFactory.logger.debug("XMPP session closed.");
                // Waits for the remaining task. The device socket it may use is closed only in
                // finally, after this returns.
                Future<String> secondFinishedThread = cs.take();
                String secondResult = secondFinishedThread.get();
                BytestreamListenerFactory.logger.info("secondResult: " + secondResult + ", thread: " + secondFinishedThread.toString());
                BytestreamListenerFactory.logger.info("Request and response local proxy processes: End");
            }

        } catch (RuntimeException e) {
            BytestreamListenerFactory.logger.error(e.getMessage(), e);
        } catch (NotConnectedException e1) {
            BytestreamListenerFactory.logger.error(e1.getMessage(), e1);
        } catch (UnknownHostException e) {
            BytestreamListenerFactory.logger.error(e.getMessage(), e);
        } catch (IOException e) {
            BytestreamListenerFactory.logger.error(e.getMessage(), e);
        } catch (ExecutionException e) {
            BytestreamListenerFactory.logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            BytestreamListenerFactory.logger.error(e.getMessage(), e);
        } finally {
            // No matter what please close this.
            if (ewsDeviceSocket != null) {
                try {
                    BytestreamListenerFactory.logger.debug("Closing socket: {}", ewsDeviceSocket);
                    ewsDeviceSocket.close();
                    BytestreamListenerFactory.logger.debug("Socket closed.");
                } catch (IOException e) {
                    BytestreamListenerFactory.logger.error(e.getMessage(), e);
                }
            }
            // The session is closed on every path; after the close above this does nothing more.
            if (inBandBytestreamSession != null) {
                try {
                    inBandBytestreamSession.close();
                } catch (Exception e) {
                    BytestreamListenerFactory.logger.warn(e.getMessage());
                }
            }
            // True only when relaying threw after onSessionOpened and before the normal decrement.
            if (sessionOpened) sessionManager.onSessionClosed();
        }
    }
}
