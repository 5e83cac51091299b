/*
 * Couples one XMPP connection with a bytestream manager, a listener and the JID whose incoming
 * bytestream requests that listener should receive, as assembled by a proxy factory. The
 * constructor only stores these; start registers the listener with the manager for that one
 * initiator, and stop disconnects the connection if it is still connected. Both methods log any
 * RuntimeException and rethrow it wrapped in ProxyConfigException. Equality and hashing cover all
 * six fields, so two proxies match only when they share the same connection, manager, listener,
 * JID, monitor info and factory.
 */
package com.bradano.ews.localproxy.proxy;

import com.bradano.ews.localproxy.proxy.factory.DeviceLocalProxyFactory;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import java.util.Objects;

import lombok.SneakyThrows;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bytestreams.BytestreamListener;
import org.jivesoftware.smackx.bytestreams.BytestreamManager;
import org.jxmpp.jid.EntityFullJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device Local Proxy.
 */
public class DeviceLocalProxy {

   private static Logger logger = LoggerFactory.getLogger(DeviceLocalProxy.class);

   private XMPPConnection xmppConnection;
   private BytestreamManager bytestreamManager;
   private BytestreamListener bytestreamListener;
   /**
    * Only bytestream requests from this JID are handed to the listener once start has run.
    */
   private EntityFullJid initiatorJid;
   private MonitorDcaInfo monitorDcaInfo;
   /**
    * The factory that built this proxy; each factory passes itself here.
    */
   private DeviceLocalProxyFactory deviceLocalProxyFactory;

   public DeviceLocalProxy(MonitorDcaInfo monitorDcaInfo, XMPPConnection xmppConnection,
         BytestreamManager bytestreamManager,
         BytestreamListener bytestreamListener, EntityFullJid initiatorJid,
         DeviceLocalProxyFactory deviceLocalProxyFactory) {
      this.monitorDcaInfo = monitorDcaInfo;
      this.xmppConnection = xmppConnection;
      this.bytestreamManager = bytestreamManager;
      this.bytestreamListener = bytestreamListener;
      this.initiatorJid = initiatorJid;
      this.deviceLocalProxyFactory = deviceLocalProxyFactory;
   }

   @SneakyThrows
   public final void start() {
      logger.info("start: Begin");
      try {
         bytestreamManager.addIncomingBytestreamListener(bytestreamListener, initiatorJid);
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }

   @SneakyThrows
   public final void stop() throws ProxyConfigException {
      logger.info("stop: Begin");
      try {
         XMPPTCPConnection connection = (XMPPTCPConnection) xmppConnection;
         if (connection.isConnected()) {
            logger.info("Disconnecting XMPP connection: {} ...", connection);
            connection.disconnect();
            // Logging the state after disconnect shows in the log whether the close took effect.
            logger.info("connection.isConnected: {}", connection.isConnected());
         }
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }

   public final XMPPConnection getXmppConnection() {
      return xmppConnection;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof DeviceLocalProxy)) {
         return false;
      }
      DeviceLocalProxy proxy = (DeviceLocalProxy) o;
      // Calls equals on each of this proxy's fields, so all of them must be non-null here, whereas
      // hashCode below accepts nulls through Objects.hash.
      return xmppConnection.equals(proxy.xmppConnection) && bytestreamManager.equals(
            proxy.bytestreamManager) && bytestreamListener.equals(proxy.bytestreamListener)
            && initiatorJid.equals(proxy.initiatorJid)
            && monitorDcaInfo.equals(proxy.monitorDcaInfo)
            && deviceLocalProxyFactory.equals(proxy.deviceLocalProxyFactory);
   }

   @Override
   public int hashCode() {
      return Objects.hash(xmppConnection, bytestreamManager, bytestreamListener, initiatorJid,
            monitorDcaInfo, deviceLocalProxyFactory);
   }

   @Override
   public String toString() {
      return "DeviceLocalProxy{" +
            "xmppConnection=" + xmppConnection +
            ", bytestreamManager=" + bytestreamManager +
            ", bytestreamListener=" + bytestreamListener +
            ", initiatorJID=" + initiatorJid +
            ", monitorDcaInfo=" + monitorDcaInfo +
            ", deviceLocalProxyFactory=" + deviceLocalProxyFactory +
            '}';
   }
}
