/*
 * Picks and runs the factory that builds a DeviceLocalProxy for a given MonitorDcaInfo.
 * getDeviceLocalProxy delegates to findDeviceLocalProxy, which builds a two-element key from the
 * info's XMPP protocol and communication method and looks it up in factoryMap. When the lookup
 * misses, it falls back to the in-band default factory. The map is empty after construction and is
 * filled by DeviceLocalProxyFactories, so a provider created directly sends every request to the
 * default. Each layer logs a RuntimeException and rethrows it wrapped in ProxyConfigException.
 */
package com.bradano.ews.localproxy.proxy;

import com.bradano.ews.localproxy.proxy.factory.DeviceLocalProxyFactory;
import com.bradano.ews.localproxy.proxy.factory.InBandProxyFactory;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeviceLocalProxy Provider returns DeviceLocalProxy for MonitorDcaInfo.
 */
public class DeviceLocalProxyProvider {

   /**
    * Package-private so that DeviceLocalProxyFactories can log through it while loading the map.
    */
   static Logger logger = LoggerFactory.getLogger(DeviceLocalProxyProvider.class);

   /**
    * Keyed by a two-element List of [xmppProtocol, communicationMethod]. List equality lets a
    * freshly built key find an entry.
    */
   Map<List<?>, DeviceLocalProxyFactory> factoryMap;
   /**
    * Serves any protocol and method pair with no map entry. It has the same class as the [IBB,
    * DEFAULT2] entry but is a separate instance.
    */
   private DeviceLocalProxyFactory defaultFactory;

   public DeviceLocalProxyProvider() {
      factoryMap = new HashMap<>();
      defaultFactory = new InBandProxyFactory();
   }

   @SneakyThrows
   public final DeviceLocalProxy getDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo) throws ProxyConfigException {
      try {
         return findDeviceLocalProxy(monitorDcaInfo);
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }

   @SneakyThrows
   private DeviceLocalProxy findDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo) {
      try {
         DeviceLocalProxy deviceLocalProxy;
         // Arrays.asList keeps order, so the key must read [protocol, method]; for example,
         // protocol SOCKS5 with method DEFAULT finds Socks5DefaultProxyFactory. A null from either
         // getter just yields a key that matches no entry.
         DeviceLocalProxyFactory factory = factoryMap.get(
               Arrays.asList(monitorDcaInfo.getXmppProtocol(),
                     monitorDcaInfo.getCommunicationMethod()));
         if (factory != null) {
            deviceLocalProxy = factory.createDeviceLocalProxy(monitorDcaInfo);
         } else {
            deviceLocalProxy = createDefaultDeviceLocalProxy(monitorDcaInfo);
         }

         return deviceLocalProxy;
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }

   @SneakyThrows
   private DeviceLocalProxy createDefaultDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo) {
      logger.info("defaultDeviceLocalProxy: Begin");
      try {
         return defaultFactory.createDeviceLocalProxy(monitorDcaInfo);
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }
}
