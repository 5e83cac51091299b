/*
 * Runs the given proxy action on its own thread. A ProxyConfigException from execute is logged
 * through LocalProxyApp's logger and ends the thread instead of propagating.
 */
package com.bradano.ews.localproxy;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.service.LocalProxyAction;

final class ServiceThread extends Thread {

	private LocalProxyAction service;
	
	ServiceThread(final LocalProxyAction service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		try {
			service.execute();
		} catch (ProxyConfigException rge) {
			LocalProxyApp.logger.error(rge.getMessage(), rge);
		}
	}

}
