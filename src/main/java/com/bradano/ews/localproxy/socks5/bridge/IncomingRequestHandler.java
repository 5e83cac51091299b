/*
 * Bridges one accepted SOCKS5 bytestream to a device web server socket by running two tasks on the
 * shared fixed pool from Socks5ListenerFactory. After negotiate picks the socket, RequestProxy is
 * given the xmpp input and the socket output, and ResponseProxy the socket input and the xmpp
 * output. An ExecutorCompletionService yields the tasks in the order they finish. The first
 * completion closes the session in the manager and closes the xmpp session, and only then is the
 * second task awaited. Caught exceptions are only logged, and finally closes the socket and the
 * session.
 */
package com.bradano.ews.localproxy.socks5.bridge;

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

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamListener;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamRequest;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamSession;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Exception;

final class IncomingRequestHandler extends Socks5BytestreamListener {

    /**
     * Blocks the calling thread only while it waits on the two pooled tasks; the copying itself
     * happens on pool threads.
     */
    public final void incomingBytestreamRequest(
            Socks5BytestreamRequest request) {
        Socks5ListenerFactory.logger.info("incomingBytestreamRequest: Begin");

        Socket deviceWebServerSocket = null;
        Boolean initReceived = false;
        Socks5BytestreamSession xmppSession = null;
        // True only while onSessionOpened has been called without its matching onSessionClosed.
        // finally reads it so the manager is told exactly once, even on failure paths.
        boolean sessionOpened = false;

        XmppSessionManager sessionManager = SessionManagerHolder.getInstance();

        try {
            xmppSession = request.accept();
            Socks5ListenerFactory.logger.debug("Session: {}", xmppSession);
            Socks5ListenerFactory.logger.info("session.isMediated: " + xmppSession.isMediated());
            final InputStream xmppIn = xmppSession.getInputStream();
            final OutputStream xmppOut = xmppSession.getOutputStream();

            Pair<Socket, Boolean> pair = sessionManager.negotiate(xmppIn, xmppOut);
            deviceWebServerSocket = pair.getFirst();
            initReceived = pair.getSecond();

            // Only a non-null socket with initReceived false is bridged. In every other case
            // the socket and the session are just closed in finally.
            if (deviceWebServerSocket != null && !initReceived) {
                // The matching onSessionClosed runs below once the first task completes, or in
                // finally when the wait for it fails.
                sessionManager.onSessionOpened();
                sessionOpened = true;
                final InputStream deviceWebServerIn = deviceWebServerSocket.getInputStream();
                final OutputStream deviceWebServerOut = deviceWebServerSocket.getOutputStream();
                Socks5ListenerFactory.logger.info("Invoking request and response local proxy processes ...");
                ProxyTask requestProxy = new RequestProxy(xmppIn, deviceWebServerOut);
                ProxyTask responseProxy = new ResponseProxy(deviceWebServerIn, xmppOut);
                // Each request gets a new completion service over the shared pool, so take returns
                // only this request's two tasks. If the pool was never built, the field is null
                // and this constructor throws NullPointerException, which lands in the
                // RuntimeException catch.
                CompletionService<String> completionService = new ExecutorCompletionService<String>(Socks5ListenerFactory.threadPool);
                List<ProxyTask> proxyTaskList = Arrays.asList(requestProxy, responseProxy);
                for (ProxyTask task: proxyTaskList) {
                    completionService.submit(task);
                }
                // take blocks until either task finishes. get then rethrows that task's failure as
                // ExecutionException, which jumps to the catch. finally then closes the socket and
                // the session while the other task may still be using them.
                Future<String> firstFuture = completionService.take();
                String firstResult = firstFuture.get();
                Socks5ListenerFactory.logger.info("firstResult: " + firstResult + ", thread: " + firstFuture.toString());
                // Cleared before the call so that a later failure cannot make finally call
                // onSessionClosed a second time for this request.
                sessionOpened = false;
                sessionManager.onSessionClosed();
                Socks5ListenerFactory.logger.debug("Closing xmpp session: {}", xmppSession);
                xmppOut.flush();

                // Wrapped on its own so that a failed close is only logged and the wait for the
                // second task still happens. If the task still running is the one reading xmppIn,
                // this close makes that read fail so the task can end.
                try {
                    xmppSession.close();
                }
                catch (Exception e) {
                    Socks5ListenerFactory.logger.error(e.getMessage(), e);
                }
                Socks5ListenerFactory.logger.debug("XMPP session closed.");
                // Returns whichever of the two tasks did not finish first, blocking until it does.
                Future<String> secondFuture = completionService.take();
                String secondResult = secondFuture.get();
                Socks5ListenerFactory.logger.info("secondResult: " + secondResult + ", thread: " + secondFuture.toString());
                Socks5ListenerFactory.logger.info("Request and response local proxy processes: End");
            }
        }
        catch (RuntimeException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (XMPPException.XMPPErrorException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (SmackException.NotConnectedException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (UnknownHostException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.CouldNotConnectToAnyProvidedSocks5Host e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (IOException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (Socks5Exception.NoSocks5StreamHostsProvided e ) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        }
        catch (ExecutionException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            Socks5ListenerFactory.logger.error(e.getMessage(), e);
        } finally {
            // On the normal path this runs after both tasks are done. It is the only place in this
            // method where the socket is closed.
            if (deviceWebServerSocket != null) {
                try {
                    Socks5ListenerFactory.logger.debug("Closing socket: {}", deviceWebServerSocket);
                    deviceWebServerSocket.close();
                    Socks5ListenerFactory.logger.debug("Socket closed.");
                }
                catch (IOException e) {
                    Socks5ListenerFactory.logger.error(e.getMessage(), e);
                }
            }
            // Closing the session again after the close above does nothing more.
            if (xmppSession != null) {
                try {
                    xmppSession.close();
                }
                catch (IOException e) {
                    Socks5ListenerFactory.logger.error(e.getMessage(), e);
                }
            }
            // sessionOpened is still true here only when a failure came after onSessionOpened and
            // before the first task completed.
            if (sessionOpened) sessionManager.onSessionClosed();
        }
    }
}
