/*
 * Runs the local proxy service. It loads dca info, builds and starts one device proxy per dca
 * entry, then loops: it sleeps a configured interval, checks the shared session manager for
 * timeout, and restarts all proxies when any has lost its XMPP connection. The dca list and proxy
 * list are fields shared by execute and startDeviceProxies, and each startDeviceProxies call
 * replaces the proxy list. The wait loop exits on session timeout or when reloaded dca info
 * reports running disabled. Interrupts and runtime errors inside it are logged and waiting
 * resumes.
 */
package com.bradano.ews.localproxy.settings;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.data.dca.DcaInfoSource;
import com.bradano.ews.localproxy.data.dca.db.DcaInfoCollector;
import com.bradano.ews.localproxy.service.LocalProxyAction;
import com.bradano.ews.localproxy.proxy.DeviceLocalProxy;
import com.bradano.ews.localproxy.proxy.DeviceLocalProxyFactories;
import com.bradano.ews.localproxy.proxy.DeviceLocalProxyProvider;
import com.bradano.ews.localproxy.session.SessionManagerHolder;
import com.bradano.ews.localproxy.session.XmppSessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProxyManager implements LocalProxyAction {

	private static Logger log = LoggerFactory.getLogger(DeviceProxyManager.class);

	/**
	 * Kept from the first load and reused on every restart. It is read again from the source only
	 * while it is null.
	 */
	private List<MonitorDcaInfo> dcaInfoList;

	/**
	 * Replaced with a new list by each startDeviceProxies call. Empty means no proxy could be
	 * built.
	 */
	private List<DeviceLocalProxy> deviceProxies;

	private XmppSessionManager sessionManager;

	public DeviceProxyManager() {
		super();
		// Shared session manager. Its timeout check ends the wait loop, and startDeviceProxies
		// resets its initial time.
		sessionManager = SessionManagerHolder.getInstance();
	}

	@Override
	public final void execute() throws ProxyConfigException {
		log.info("start: Begin");
		try {
			VersionInfo.loadVersion();
			String proxyVersion = VersionInfo.getVersion();
			log.info("version: {}", proxyVersion);
			// Sleep interval for each pass of the wait loop, in seconds.
			Long waitTimeSeconds = Settings.getLong("server.wait.time.seconds", ProxyDefaults.serverWaitTimeSeconds.longValue());

			log.info("Loading device local proxy info ...");
			DcaInfoSource dcaInfoSource = new DcaInfoCollector();
			Pair<Boolean, List<MonitorDcaInfo>> dcaInfoPair = dcaInfoSource.getDcaInfo();
			Boolean runEnabled = dcaInfoPair.getFirst();
			if (runEnabled.booleanValue()) {
				dcaInfoList = dcaInfoPair.getSecond();

				startDeviceProxies();

				// Waiting until dca disables it or the proxy times out; errors are logged and waiting resumes
				do {
					try {
						do {
							log.debug("Sleeping {} seconds ...", waitTimeSeconds);
							// Converts seconds to milliseconds. For example, a setting of 30 gives
							// a 30000 ms sleep.
							Thread.sleep(1000 * waitTimeSeconds.longValue());
							// Checks if the proxy has timed out
							if (sessionManager.isTimedOut()) {
								log.info("Local proxy shutting down by timeout ...");
								stopDeviceLocalProxyList();
								// Leaves the inner loop. The break after it then leaves the outer
								// loop, ending execute.
								break;
							}
							log.debug("deviceLocalProxyList: {}", deviceProxies);
							// Empty when startDeviceProxies built nothing, for example when it
							// failed on a null dca list, so creation is retried on this pass.
							if (deviceProxies == null || deviceProxies.size() <= 0) {
								log.debug("Loading device local proxy list ...");
								log.debug("monitorDcaInfoList: {}", dcaInfoList);

								// A null list is why nothing could be built, so the dca source is
								// read again before retrying.
								if (dcaInfoList == null) {
									// Reload dca info and check that the proxy is enabled
									dcaInfoPair = dcaInfoSource.getDcaInfo();
									runEnabled = dcaInfoPair.getFirst();

									// Ends the service like a timeout. No proxies need stopping,
									// since the list is empty at this point.
									if (!runEnabled.booleanValue()) {
										log.info("EWS PROXY RUN IS NOT ENABLED");
										break;
									}
									dcaInfoList = dcaInfoPair.getSecond();
								}
								startDeviceProxies();
							} else {
								// Restarts the proxies when any of them lost its connection
								long toBeReconnected = deviceProxies.stream()
								                           .filter(deviceLocalProxy -> !deviceLocalProxy.getXmppConnection().isConnected())
								                           .count();
								// One disconnected proxy is enough to rebuild and restart all of
								// them. For example, 1 of 3 down restarts all 3.
								boolean needToReconnect = toBeReconnected > 0;
								log.debug("toBeReconnected: {}", Boolean.valueOf(needToReconnect));
								if (needToReconnect) {
									startDeviceProxies();
								}
							}
						} while (true);
						// Reached only through a break from the inner loop. Caught exceptions skip
						// it and re-enter the inner loop.
						break;
					} catch (InterruptedException ie) {
						// An interrupt during the sleep is logged and waiting resumes; it does not
						// end the service.
						log.error(ie.getMessage(), ie);
					} catch (RuntimeException ie) {
						log.error(ie.getMessage(), ie);
					}
				} while (true);
			} else {
				log.info("EWS PROXY RUN IS NOT ENABLED");
			}
			log.debug("Local Proxy Server: End");
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
			// Wraps runtime failures from before the wait loop, such as reading settings or dca
			// info, into ProxyConfigException.
			throw new ProxyConfigException(ex);
		}
	}

	/**
	 * Stop device local proxy list
	 */
	private void stopDeviceLocalProxyList() {
		log.info("stopDeviceLocalProxyList: Begin");
		try {
			// A ProxyConfigException from one proxy is logged, so the remaining proxies are still
			// stopped.
			deviceProxies.stream().forEach(deviceLocalProxy -> {
				try {
					deviceLocalProxy.stop();
				} catch (ProxyConfigException ex) {
					log.error(ex.getMessage(), ex);
				}
			});
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
		}
		log.info("stopDeviceLocalProxyList: End");
	}

	/**
	 * Start device local proxy list
	 */
	private void startDeviceProxies() {
		log.info("startDeviceLocalProxyList: Begin");
		try {
			log.info("Creating device local proxies ...");
			// Replaced before building, so a failure midway leaves only the proxies created so
			// far.
			deviceProxies = new ArrayList<>();
			// Create instances of local proxies
			DeviceLocalProxyProvider deviceLocalProxyProvider = DeviceLocalProxyFactories
			                                                    .createDeviceLocalProxyProvider();
			// Builds one proxy per dca entry, in list order. A null dca list throws here; the
			// error is only logged, and the proxy list stays empty.
			Iterator<MonitorDcaInfo> localProxyIterator = dcaInfoList.iterator();
			while (localProxyIterator.hasNext()) {
				MonitorDcaInfo monitorDcaInfo = localProxyIterator.next();
				log.debug("monitorDcaInfo: {}", monitorDcaInfo);
				DeviceLocalProxy deviceLocalProxy = deviceLocalProxyProvider.getDeviceLocalProxy(monitorDcaInfo);
				deviceProxies.add(deviceLocalProxy);
			}

			// Start device local proxy list
			try {
				sessionManager.resetInitialTime();
				log.info("Starting device local proxies ...");
				Iterator<DeviceLocalProxy> deviceLocalProxyIterator = deviceProxies.iterator();
				while (deviceLocalProxyIterator.hasNext()) {
					DeviceLocalProxy deviceProxy = deviceLocalProxyIterator.next();
					// An exception from one proxy is logged, and the proxies after it in the list
					// are not started.
					deviceProxy.start();
					log.debug("deviceLocalProxy.isConnected: {}", 
					          Boolean.valueOf(deviceProxy.getXmppConnection().isConnected()));
					log.debug("xmppConnection.streamId: {}", deviceProxy.getXmppConnection().getStreamId());
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			log.info("Waiting for requests ...");
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
		} catch (ProxyConfigException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

}
