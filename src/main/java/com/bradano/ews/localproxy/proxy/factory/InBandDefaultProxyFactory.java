/*
 * Builds an in-band DeviceLocalProxy whose listener comes from DirectBytestreamListenerFactory. It
 * opens an XMPP connection through the factory held by XmppConnectionFactoryHolder, using the
 * monitor info's proxy info and key. It then takes the in-band bytestream manager for that
 * connection and derives the initiator JID from the same proxy info and key. The returned proxy is
 * not started, so the caller must call start before the listener receives anything. Any
 * RuntimeException or AppException is logged and rethrown as ProxyConfigException.
 */
package com.bradano.ews.localproxy.proxy.factory;

import com.bradano.ews.common.exception.AppException;
import com.bradano.ews.localproxy.bytestream.DirectBytestreamListenerFactory;
import com.bradano.ews.localproxy.connection.XmppConnectionFactory;
import com.bradano.ews.localproxy.connection.XmppConnectionFactoryHolder;
import com.bradano.ews.localproxy.proxy.DeviceLocalProxy;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import lombok.SneakyThrows;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamListener;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jxmpp.jid.EntityFullJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InBandDefaultProxyFactory creates Default InBand DeviceLocalProxy.
 */
public class InBandDefaultProxyFactory extends DeviceLocalProxyFactory {

   private static Logger logger = LoggerFactory.getLogger(InBandDefaultProxyFactory.class);

   @Override
   @SneakyThrows
   public final DeviceLocalProxy createDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo) {
      logger.info("getDeviceLocalProxy: Begin");

      try {
         XmppConnectionFactory connectionFactory = XmppConnectionFactoryHolder.getFactory();
         XMPPConnection xmppConnection = connectionFactory
               .openConnection(monitorDcaInfo.getProxyInfo(), monitorDcaInfo.getKey());

         // Logged at info level here, while the other factories log the connection at debug level.
         logger.info("xmppConnection: " + xmppConnection);

         InBandBytestreamManager byteStreamManager = InBandBytestreamManager
               .getByteStreamManager(xmppConnection);
         // Smack keeps one in-band manager per connection, so this default block size is shared by
         // everything else using in-band bytestreams on the same connection.
         byteStreamManager.setDefaultBlockSize(65535);

         InBandBytestreamListener byteStreamListener = DirectBytestreamListenerFactory
               .createListener();

         EntityFullJid clientUserJid = XmppConnectionFactory.buildClientUserJid(
               monitorDcaInfo.getProxyInfo(), monitorDcaInfo.getKey());

         // Passing this records the factory in the proxy, where it takes part in equals and
         // hashCode.
         return new DeviceLocalProxy(
               monitorDcaInfo,
               xmppConnection,
               byteStreamManager,
               byteStreamListener,
               clientUserJid,
               this);
      } catch (RuntimeException e) {
         logger.error(e.getMessage(),e);
         throw new ProxyConfigException(e);

      } catch (AppException e) {
         logger.error(e.getMessage(),e);
          throw new ProxyConfigException(e);

      }
   }
}
