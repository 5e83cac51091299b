/*
 * Carries the XMPP settings held by the superclass plus a Smack ProxyInfo and a list of fallback
 * ports; XmppConnectionFactory.openConnection passes the proxy info to every attempt and tries the
 * ports only after the main port fails.
 */
package com.bradano.ews.localproxy.connection;

import com.bradano.ews.common.xmpp.XmppProxyInfo;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.proxy.ProxyInfo;

public final class ProxyConnectionInfo extends XmppProxyInfo {

	/**
	 * Backup ports, tried in list order.
	 */
	private List<Integer> alternatePorts;

	/**
	 * Passed unchanged to every connection attempt, on the main port and on each alternate port.
	 */
	private ProxyInfo proxyInfo;

	public final ProxyInfo getProxyInfo() {
		return proxyInfo;
	}

	public final List<Integer> getAlternatePorts() {
		return alternatePorts;
	}

	public ProxyConnectionInfo(String user, String password, String host, String domain, int port, long replyTimeout,
	                           int maxAsyncOperations, boolean compressionEnabled, SecurityMode securityMode,
	                           String clientUser, List<Integer> alternatePorts, ProxyInfo proxyInfo) {
		super(user, password, host, domain, port, replyTimeout, maxAsyncOperations, compressionEnabled, securityMode,
		          clientUser);
		// The list is stored as given, so changes the caller makes later show through
		// getAlternatePorts.
		this.alternatePorts = alternatePorts;
		this.proxyInfo = proxyInfo;
	}

}
