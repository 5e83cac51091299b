/*
 * Builds a DeviceLocalProxyProvider and fills its factory map with four entries, one for each
 * pairing of ProxyType IBB or SOCKS5 with DefaultOption DEFAULT or DEFAULT2. The provider looks up
 * a list built from the monitor info's XMPP protocol and communication method. The mapped factory
 * is used only when those two values equal a registered pair; any other pair falls to the
 * provider's default factory. A failure is logged through the provider's logger in the inner block
 * and through this class's logger in the outer one.
 */
package com.bradano.ews.localproxy.proxy;

import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.xmpp.ProxyType;
import com.bradano.ews.localproxy.proxy.factory.InBandDefaultProxyFactory;
import com.bradano.ews.localproxy.proxy.factory.InBandProxyFactory;
import com.bradano.ews.localproxy.proxy.factory.Socks5DefaultProxyFactory;
import com.bradano.ews.localproxy.proxy.factory.Socks5ProxyFactory;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import java.util.Arrays;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates DeviceLocalProxyProvider instances with the factory map loaded.
 */
public class DeviceLocalProxyFactories {

   private static Logger logger = LoggerFactory.getLogger(DeviceLocalProxyFactories.class);

   /**
    * Creates Device Local Proxy Provider.
    *
    * @return DeviceLocalProxyProvider
    */
   @SneakyThrows
   public static DeviceLocalProxyProvider createDeviceLocalProxyProvider() {
      try {
         DeviceLocalProxyProvider deviceLocalProxyProvider = new DeviceLocalProxyProvider();
         DeviceLocalProxyProvider.logger.info("loadDeviceLocalProxyFactoryMap: Begin");
         try {
            if (deviceLocalProxyProvider.factoryMap == null) {
               deviceLocalProxyProvider.factoryMap = new HashMap<>();
            }
            // DEFAULT keys map to the factories whose listeners come from the Direct listener
            // factories, and DEFAULT2 keys to the others; for example, [SOCKS5, DEFAULT2] resolves
            // to Socks5ProxyFactory.
            deviceLocalProxyProvider.factoryMap.put(Arrays.asList(ProxyType.IBB, DefaultOption.DEFAULT),
                  new InBandDefaultProxyFactory());
            deviceLocalProxyProvider.factoryMap.put(Arrays.asList(ProxyType.IBB, DefaultOption.DEFAULT2),
                  new InBandProxyFactory());
            deviceLocalProxyProvider.factoryMap.put(Arrays.asList(ProxyType.SOCKS5, DefaultOption.DEFAULT),
                  new Socks5DefaultProxyFactory());
            deviceLocalProxyProvider.factoryMap.put(Arrays.asList(ProxyType.SOCKS5, DefaultOption.DEFAULT2),
                  new Socks5ProxyFactory());
            return deviceLocalProxyProvider;
         } catch (RuntimeException e) {
            DeviceLocalProxyProvider.logger.error(e.getMessage(), e);
            throw new ProxyConfigException(e);
         }
      } catch (RuntimeException e) {
         logger.error(e.getMessage(), e);
         throw new ProxyConfigException(e);
      }
   }
}
