/*
 * Base type that the provider maps keys to; an implementation builds a DeviceLocalProxy for the
 * given monitor info.
 */
package com.bradano.ews.localproxy.proxy.factory;

import com.bradano.ews.localproxy.proxy.DeviceLocalProxy;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;

/**
 * DeviceLocalProxy Factory creates DeviceLocalProxy for MonitorDcaInfo.
 */
public abstract class DeviceLocalProxyFactory {

   public abstract DeviceLocalProxy createDeviceLocalProxy(MonitorDcaInfo monitorDcaInfo);
}
