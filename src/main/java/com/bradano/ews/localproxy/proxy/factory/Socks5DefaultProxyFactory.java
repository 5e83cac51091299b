/*
 * Builds a SOCKS5 DeviceLocalProxy whose listener comes from DirectSocks5ListenerFactory. It opens
 * an XMPP connection through the factory held by XmppConnectionFactoryHolder, using the monitor
 * info's proxy info and key. It then takes the SOCKS5 bytestream manager Smack keeps for that
 * connection and derives the initiator JID from the same proxy info and key. Unlike the in-band
 * factories, it sets no block size. The returned proxy is not started. Any RuntimeException or
 * AppException is logged and rethrown as ProxyConfigException.
 */
package com.bradano.ews.localproxy.proxy.factory;

import com.bradano.ews.common.exception.AppException;
import com.bradano.ews.localproxy.connection.XmppConnectionFactory;
import com.bradano.ews.localproxy.connection.XmppConnectionFactoryHolder;
import com.bradano.ews.localproxy.proxy.DeviceLocalProxy;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.socks5.bridge.DirectSocks5ListenerFactory;

import lombok.SneakyThrows;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamListener;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamManager;
import org.jxmpp.jid.EntityFullJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Socks5DefaultProxyFactory extends DeviceLocalProxyFactory {

   private static final Logger logger = LoggerFactory
         .getLogger(Socks5DefaultProxyFactory.class);

   @Override
   @SneakyThrows
   public final DeviceLocalProxy createDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo) {
      logger.info("getDeviceLocalProxy: Begin");

      try {
         XmppConnectionFactory connectionFactory = XmppConnectionFactoryHolder.getFactory();
         XMPPConnection xmppConnection = connectionFactory.openConnection(
               monitorDcaInfo.getProxyInfo(), monitorDcaInfo.getKey());

         logger.debug("xmppConnection: " + xmppConnection);

         Socks5BytestreamManager byteStreamManager =
               Socks5BytestreamManager.getBytestreamManager(xmppConnection);

         Socks5BytestreamListener byteStreamListener =
               DirectSocks5ListenerFactory.createListener();

         EntityFullJid clientUserJid = XmppConnectionFactory.buildClientUserJid(
               monitorDcaInfo.getProxyInfo(), monitorDcaInfo.getKey());

         // The factory passes itself so the proxy can be compared and hashed together with the
         // factory that made it.
         return new DeviceLocalProxy(
               monitorDcaInfo, xmppConnection, byteStreamManager, byteStreamListener, clientUserJid,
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
